/*
 * Adapts an OpenAI SDK client to the ImageGenerator contract. generate and edit each build a
 * one-image request from the ImageRequest and run it through timed, which measures latency, turns
 * SDK failures into ImageGenerationException or ImageRefusedException, and decodes the first
 * base64 image with any reported usage. The editSupported flag is the only mutable state: edit
 * clears it after a 404, 405 or 501, and supportsEdit reports it. close closes the wrapped client.
 */
package com.calvitra.imagegeneration.provider;

import com.openai.client.OpenAIClient;
import com.openai.core.MultipartField;
import com.openai.errors.OpenAIServiceException;
import com.openai.models.images.Image;
import com.openai.models.images.ImageEditParams;
import com.openai.models.images.ImageGenerateParams;
import com.openai.models.images.ImagesResponse;
import com.calvitra.imagegeneration.GeneratedImage;
import com.calvitra.imagegeneration.ImageGenerator;
import com.calvitra.imagegeneration.ImageRequest;
import com.calvitra.imagegeneration.exception.ImageGenerationException;
import com.calvitra.imagegeneration.exception.ImageRefusedException;
import com.calvitra.llmusage.NormalizedUsage;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Image adapter over one OpenAI SDK client, for OpenAI-compatible image endpoints.
 *
 * <p>Editing is speculative per model: {@link #supportsEdit()} starts true, and the first edit a
 * deployment rejects with 404, 405 or 501 marks it unsupported, so every later edit fails fast with a
 * precise message.
 */
public class OpenAiCompatibleImageGenerator implements ImageGenerator {

    /** Raised when a model is asked to edit an image but does not support that endpoint. */
    static final String EDIT_UNSUPPORTED = "Editing is not supported by this model";

    private static final String PNG_FILENAME = "image.png";
    private static final String JPEG_FILENAME = "image.jpg";
    private static final String NO_IMAGE_RETURNED = "The image model returned no image";
    private static final String GENERATION_FAILED = "Image generation failed";

    /**
     * These statuses mean the deployment has no edit endpoint; any other failure, a 400 included,
     * leaves editing enabled, so one bad request never disables it.
     */
    private static final Set<Integer> EDIT_UNSUPPORTED_STATUSES = Set.of(404, 405, 501);

    /** Status under which a safety refusal is looked for. */
    private static final int BAD_REQUEST = 400;
    /** A 400 whose code names content moderation. */
    private static final Set<String> REFUSAL_MARKERS =
            Set.of("moderation", "content_policy", "content_filter", "contentfilter");
    /** Marker of a Responsible-AI policy violation in the raw error detail. */
    private static final String POLICY_VIOLATION_MARKER = "responsibleaipolicyviolation";

    private final OpenAIClient client;
    private final String model;
    /**
     * Volatile so that a false written after a rejected edit is seen by other threads calling edit
     * or supportsEdit; it only ever moves from true to false.
     */
    private volatile boolean editSupported = true;

    public OpenAiCompatibleImageGenerator(OpenAIClient client, String model) {
        this.client = client;
        this.model = model;
    }

    @Override
    public GeneratedImage generate(ImageRequest request) throws ImageGenerationException {
        // The output format is fixed to PNG and n to 1, so firstImage reads the single image
        // requested.
        ImageGenerateParams.Builder params = ImageGenerateParams.builder()
                .model(model)
                .prompt(request.prompt())
                .outputFormat(ImageGenerateParams.OutputFormat.PNG)
                .n(1L);
        // Size and quality are set only when the request carries them; null fields are left out of
        // the request entirely.
        if (request.size() != null) {
            params.size(ImageGenerateParams.Size.of(request.size()));
        }
        if (request.quality() != null) {
            params.quality(ImageGenerateParams.Quality.of(request.quality()));
        }
        // Built outside the lambda so the Supplier captures a finished, effectively final request.
        ImageGenerateParams built = params.build();
        return timed(() -> client.images().generate(built));
    }

    @Override
    public GeneratedImage edit(byte[] image, String instruction, ImageRequest request)
            throws ImageGenerationException {
        // Fails before any upload is built once this deployment has rejected an edit.
        if (!editSupported) {
            throw new ImageGenerationException(EDIT_UNSUPPORTED);
        }
        /* The upload part is named as a JPEG only when the bytes are detected as one; otherwise PNG. */
        boolean jpeg = GeneratedImage.detectMime(image).filter("image/jpeg"::equals).isPresent();
        // Unlike generate, no output format is set here. Example: bytes that detectMime reports as
        // image/jpeg upload as image.jpg with image/jpeg, and any other or undetected type uploads
        // as image.png with image/png.
        ImageEditParams.Builder params = ImageEditParams.builder()
                .model(model)
                .prompt(instruction)
                .image(MultipartField.<ImageEditParams.Image>builder()
                        .value(ImageEditParams.Image.ofInputStream(new ByteArrayInputStream(image)))
                        .filename(jpeg ? JPEG_FILENAME : PNG_FILENAME)
                        .contentType(jpeg ? "image/jpeg" : "image/png")
                        .build())
                .n(1L);
        if (request.size() != null) {
            params.size(ImageEditParams.Size.of(request.size()));
        }
        if (request.quality() != null) {
            params.quality(ImageEditParams.Quality.of(request.quality()));
        }
        ImageEditParams built = params.build();
        try {
            return timed(() -> client.images().edit(built));
        } catch (ImageGenerationException ex) {
            // Only a cause that is an OpenAIServiceException with 404, 405 or 501 disables editing
            // and is rethrown with the fixed message, keeping the SDK error as cause; every other
            // failure propagates unchanged.
            if (ex.getCause() instanceof OpenAIServiceException service
                    && EDIT_UNSUPPORTED_STATUSES.contains(service.statusCode())) {
                editSupported = false;
                throw new ImageGenerationException(EDIT_UNSUPPORTED, ex.getCause());
            }
            throw ex;
        }
    }

    @Override
    public boolean supportsEdit() {
        return editSupported;
    }

    @Override
    public void close() {
        client.close();
    }

    /** Times the call and stamps provider-reported token usage. */
    private static GeneratedImage timed(Supplier<ImagesResponse> call) throws ImageGenerationException {
        // nanoTime is monotonic, so wall-clock changes do not distort latency, and the timing
        // covers only the call, not decoding or usage mapping.
        long started = System.nanoTime();
        ImagesResponse response;
        try {
            response = call.get();
        } catch (OpenAIServiceException ex) {
            throw failureOf(ex);
        } catch (RuntimeException ex) {
            throw new ImageGenerationException(GENERATION_FAILED, ex);
        }
        // Integer division truncates, so 1,999,999 ns gives 1 ms.
        long latencyMs = (System.nanoTime() - started) / 1_000_000L;
        return GeneratedImage.of(firstImage(response), latencyMs, usageOf(response));
    }

    /**
     * A 400 whose code names content moderation, or whose raw detail names a Responsible-AI policy
     * violation, is a refusal. Everything else is a generic generation failure.
     */
    private static ImageGenerationException failureOf(OpenAIServiceException ex) {
        // Only a 400 is examined; a 403 or 500 whose code names moderation stays a generic
        // failure.
        if (ex.statusCode() == BAD_REQUEST && isRefusal(ex)) {
            return new ImageRefusedException(ex);
        }
        return new ImageGenerationException(GENERATION_FAILED, ex);
    }

    private static boolean isRefusal(OpenAIServiceException ex) {
        // An absent code matches no marker, so the decision falls to the raw detail. Example: code
        // "Content_Filter" lowercases to "content_filter" and matches, and "contentFilter" matches
        // through "contentfilter".
        String code = ex.code().orElse("").toLowerCase(Locale.ROOT);
        return REFUSAL_MARKERS.stream().anyMatch(code::contains) || reportsPolicyViolation(ex);
    }

    /**
     * Whether the error body or the exception message names a Responsible-AI policy violation,
     * matched case-insensitively.
     */
    private static boolean reportsPolicyViolation(OpenAIServiceException ex) {
        // The space keeps a marker from being formed across the joint between body and message,
        // and a null part contributes no "null" text.
        String detail = Objects.toString(ex.body(), "") + " " + Objects.toString(ex.getMessage(), "");
        return detail.toLowerCase(Locale.ROOT).contains(POLICY_VIOLATION_MARKER);
    }

    private static byte[] firstImage(ImagesResponse response) throws ImageGenerationException {
        // An absent or empty data list, or a first entry without b64Json, throws
        // NO_IMAGE_RETURNED; only index 0 is ever read.
        String b64 = response.data()
                .filter(images -> !images.isEmpty())
                .map(images -> images.get(0))
                .flatMap(Image::b64Json)
                .orElseThrow(() -> new ImageGenerationException(NO_IMAGE_RETURNED));
        try {
            // Malformed base64 is a generic failure carrying the decoder's exception, not a
            // missing image.
            return Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException ex) {
            throw new ImageGenerationException(GENERATION_FAILED, ex);
        }
    }

    /** The provider usage block when present; an absent block is "unreported", never zero. */
    private static NormalizedUsage usageOf(ImagesResponse response) {
        try {
            // Only input and output token counts are mapped; the two remaining NormalizedUsage
            // fields are passed null.
            return response.usage()
                    .map(usage -> new NormalizedUsage(
                            usage.inputTokens(), usage.outputTokens(), null, null))
                    .orElse(NormalizedUsage.UNREPORTED);
        } catch (RuntimeException unreadable) {
            /* A usage block the SDK cannot read degrades to "unreported" rather than discarding the
             * image the model already produced. */
            return NormalizedUsage.UNREPORTED;
        }
    }
}
