/*
 * Checks an AI settings entry by generating one test image through a short-lived generator from
 * ImageGeneratorFactory. Validation and provider lookup run first, and try-with-resources closes
 * the generator on every path. ImageUsageMeter gets one OK event after any returned response or
 * one ERROR event after an ImageGenerationException. Generation failures and empty images reach
 * the caller as a 400 ResponseStatusException.
 */
package com.calvitra.imagegeneration.service;

import com.calvitra.imagegeneration.GeneratedImage;
import com.calvitra.imagegeneration.ImageCallDefaults;
import com.calvitra.imagegeneration.ImageGenerator;
import com.calvitra.imagegeneration.exception.ImageGenerationException;
import com.calvitra.imagegeneration.provider.ImageGeneratorFactory;
import com.calvitra.imagegeneration.usage.ImageUsageMeter;
import com.calvitra.llmusage.LlmProviderIdentity;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.usage.ConnectionTestMeter;
import com.calvitra.systemaisettings.utils.AiTestFailureMessage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * Generates a test image through a configured provider to verify the image path. A failure surfaces
 * the reason as a 400; a success is silent. Each probe records one usage event against the
 * initiating attribution, for success and failure alike.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ImageConnectionTester {

    private static final String EMPTY_IMAGE =
            "Failed - the image model accepted the request but returned no image. Check that the model is deployed and available.";

    private final ImageGeneratorFactory generatorFactory;
    private final ImageUsageMeter usageMeter;

    /**
     * @throws ResponseStatusException 400 with the failure reason; returns silently on success. A
     *                                 successful probe's usage is recorded whether or not the image
     *                                 was usable.
     */
    public void test(AiSettings settings, ConnectionTestMeter usage) {
        // If validate throws, no client is created and no usage is recorded.
        settings.validate();
        LlmProviderIdentity provider = usage.providerOf(settings);
        try (ImageGenerator generator = generatorFactory.create(settings)) {
            GeneratedImage image = generator.generate(ImageCallDefaults.connectionTest());
            // Recorded before the emptiness check, so an empty image still counts as an OK call
            // with whatever usage it reported.
            usageMeter.record(usage.attribution(), provider, image);
            if (image.isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, EMPTY_IMAGE);
            }
        } catch (ResponseStatusException ex) {
            throw ex;
        } catch (ImageGenerationException ex) {
            /* No usage was reported for a failed call, so it is recorded as a failure without usage. */
            usageMeter.recordFailure(usage.attribution(), provider);
            // Only the message after redact is logged, without the exception's stack trace.
            log.warn("Testing {} image generation failed: {}", settings.getFrameworkType(),
                    AiTestFailureMessage.redact(ex.getMessage(), null));
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, describe(settings, ex));
        }
    }

    /** A cause is a classifiable client failure; a bare message is only redacted. */
    private static String describe(AiSettings settings, ImageGenerationException failure) {
        // No cause means the generator built the message itself, such as the OpenAI-compatible
        // generator's no-image message, so it is only redacted; with a cause,
        // AiTestFailureMessage.describe classifies the failure for the framework type.
        if (failure.getCause() == null) {
            return AiTestFailureMessage.redact(failure.getMessage(), null);
        }
        return AiTestFailureMessage.describe(settings.getFrameworkType(), failure);
    }
}
