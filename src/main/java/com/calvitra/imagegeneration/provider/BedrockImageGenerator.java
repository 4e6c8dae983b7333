/*
 * Makes one synchronous InvokeModel call per generate(): body() picks a JSON body from the
 * model-id prefix, the client call is timed, and firstImage() parses the reply, checks it for
 * refusal fields and decodes the first base64 picture, which GeneratedImage.of then validates. SDK
 * runtime errors go through failureOf(), which turns them into a refusal or a generic failure by
 * matching their message text. Editing always throws. close() releases only the resources in the
 * owned list, not the client field.
 */
package com.calvitra.imagegeneration.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.imagegeneration.GeneratedImage;
import com.calvitra.imagegeneration.ImageCallDefaults;
import com.calvitra.imagegeneration.ImageGenerator;
import com.calvitra.imagegeneration.ImageRequest;
import com.calvitra.imagegeneration.exception.ImageGenerationException;
import com.calvitra.imagegeneration.exception.ImageRefusedException;
import com.calvitra.llmusage.NormalizedUsage;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelRequest;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelResponse;

/**
 * Bedrock image backend. The request body shape is chosen by the model-id prefix: Stability
 * ({@code stability.}) or Amazon Nova ({@code amazon.}); any other model fails before a call is made.
 */
@Slf4j
public class BedrockImageGenerator implements ImageGenerator {

    /** The error for a model family this backend does not speak. */
    public static final String UNSUPPORTED_MODEL = "This Bedrock image model isn't supported yet.";

    /**
     * Package-private, unlike UNSUPPORTED_MODEL.
     */
    static final String EDIT_UNSUPPORTED = "Editing is not supported by this model";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String JSON_CONTENT_TYPE = "application/json";

    private static final String STABILITY_PREFIX = "stability.";

    private static final String AMAZON_PREFIX = "amazon.";

    private static final String TEXT_TO_IMAGE = "text-to-image";

    private static final String TEXT_IMAGE_TASK = "TEXT_IMAGE";

    private static final String NOVA_QUALITY = "standard";

    private static final String NO_IMAGE_RETURNED = "The image model returned no image";

    private static final String GENERATION_FAILED = "Image generation failed";

    /** Response field holding the base64 pictures. */
    private static final String IMAGES_FIELD = "images";

    /**
     * Nova has no aspect-ratio field, so pixels are sent: 1024x1024 for square, 1152x768 for wide
     * (1152 / 768 = 1.5, the 3:2 ratio).
     */
    private static final int SQUARE_EDGE = 1024;

    private static final int WIDE_WIDTH = 1152;

    private static final int WIDE_HEIGHT = 768;

    /**
     * Substrings that mark a provider safety/policy refusal, matched against the lower-cased SDK
     * exception message.
     */
    private static final List<String> REFUSAL_MARKERS = List.of(
            "content filter", "blocked", "responsible ai");

    private final BedrockRuntimeClient client;

    private final String modelId;

    /** Extra resources closed together with this generator. */
    private final List<AutoCloseable> owned;

    /**
     * With no owned resources, close() does nothing.
     */
    public BedrockImageGenerator(BedrockRuntimeClient client, String modelId) {
        this(client, modelId, List.of());
    }

    public BedrockImageGenerator(BedrockRuntimeClient client, String modelId, List<AutoCloseable> owned) {
        this.client = client;
        this.modelId = modelId;
        // List.copyOf keeps a snapshot, so later changes to the caller's list do not change what
        // close() releases.
        this.owned = List.copyOf(owned);
    }

    @Override
    public GeneratedImage generate(ImageRequest request) throws ImageGenerationException {
        // body() runs before invokeModel, so an unsupported model prefix throws before any network
        // call is made.
        InvokeModelRequest invoke = InvokeModelRequest.builder()
                .modelId(modelId)
                .contentType(JSON_CONTENT_TYPE)
                .accept(JSON_CONTENT_TYPE)
                .body(SdkBytes.fromUtf8String(body(request)))
                .build();

        // nanoTime is monotonic, and the timed span covers only the SDK call, not JSON parsing or
        // base64 decoding.
        long started = System.nanoTime();
        InvokeModelResponse response;
        try {
            response = client.invokeModel(invoke);
        } catch (RuntimeException ex) {
            // SDK errors are unchecked, so catching RuntimeException is enough to route every call
            // failure through failureOf().
            throw failureOf(ex);
        }
        // Integer division truncates; for example 2,499,999,999 ns gives 2499 ms.
        long latencyMs = (System.nanoTime() - started) / 1_000_000L;

        byte[] image = firstImage(response);
        // The response is not read for token counts, so usage is always UNREPORTED for this
        // backend.
        return GeneratedImage.of(image, latencyMs, NormalizedUsage.UNREPORTED);
    }

    @Override
    public GeneratedImage edit(byte[] image, String instruction, ImageRequest request) throws ImageGenerationException {
        throw new ImageGenerationException(EDIT_UNSUPPORTED);
    }

    @Override
    public boolean supportsEdit() {
        return false;
    }

    @Override
    public void close() {
        // Each resource is closed in list order, and a failure is logged and skipped so that the
        // remaining resources still get closed.
        for (AutoCloseable resource : owned) {
            try {
                resource.close();
            } catch (Exception ex) {
                log.warn("Could not close a Bedrock image client resource: {}", ex.getMessage());
            }
        }
    }

    private String body(ImageRequest request) throws ImageGenerationException {
        // For example "stability.x" takes the Stability body and "amazon.x" the Nova body;
        // anything else throws UNSUPPORTED_MODEL.
        if (modelId.startsWith(STABILITY_PREFIX)) {
            return stabilityBody(request);
        }
        if (modelId.startsWith(AMAZON_PREFIX)) {
            return novaBody(request);
        }
        // Unknown families fail before any call is made.
        throw new ImageGenerationException(UNSUPPORTED_MODEL);
    }

    /** Stability text-to-image body: aspect ratio only (no explicit pixels), PNG output. */
    private static String stabilityBody(ImageRequest request) {
        // The request's size and quality are not sent; only the aspect ratio picks the shape.
        return MAPPER.createObjectNode()
                .put("prompt", request.prompt())
                .put("mode", TEXT_TO_IMAGE)
                .put("aspect_ratio", aspectRatioOf(request))
                .put("output_format", ImageCallDefaults.OUTPUT_FORMAT)
                .toString();
    }

    /** Nova TEXT_IMAGE body: one picture, with explicit pixels for wide or square. */
    private static String novaBody(ImageRequest request) {
        // The request's quality tier is ignored here; Nova always gets NOVA_QUALITY and
        // numberOfImages 1.
        ObjectNode body = MAPPER.createObjectNode().put("taskType", TEXT_IMAGE_TASK);
        body.putObject("textToImageParams").put("text", request.prompt());
        // Only an exact "3:2" counts as wide; any other ratio, including null, yields 1024x1024.
        boolean wide = ImageCallDefaults.WIDE_ASPECT_RATIO.equals(request.aspectRatio());
        body.putObject("imageGenerationConfig")
                .put("numberOfImages", 1)
                .put("quality", NOVA_QUALITY)
                .put("width", wide ? WIDE_WIDTH : SQUARE_EDGE)
                .put("height", wide ? WIDE_HEIGHT : SQUARE_EDGE);
        return body.toString();
    }

    /** The request's aspect ratio; a missing one means square. */
    private static String aspectRatioOf(ImageRequest request) {
        // The null fallback matches novaBody, where a missing ratio also means square.
        return request.aspectRatio() == null ? ImageCallDefaults.SQUARE_ASPECT_RATIO : request.aspectRatio();
    }

    private static ImageGenerationException failureOf(RuntimeException ex) {
        // String.valueOf turns a null message into the text "null", so the match below never
        // throws; for example "Request BLOCKED" lowercases to contain "blocked" and becomes a
        // refusal.
        String message = String.valueOf(ex.getMessage()).toLowerCase();
        if (REFUSAL_MARKERS.stream().anyMatch(message::contains)) {
            return new ImageRefusedException(ex);
        }
        return new ImageGenerationException(GENERATION_FAILED, ex);
    }

    /**
     * Decodes the first base64 picture under "images", after checking the response for a refusal.
     */
    private static byte[] firstImage(InvokeModelResponse response) throws ImageGenerationException {
        JsonNode json;
        try {
            // Any body that is not valid JSON becomes a generation failure instead of a parsing
            // exception.
            json = MAPPER.readTree(response.body().asUtf8String());
        } catch (IOException ex) {
            throw new ImageGenerationException("The image model returned an unreadable response", ex);
        }
        // The refusal check runs before the image check, so a refused reply with no images reports
        // a refusal rather than "no image".
        requireNotRefused(json);
        // path() returns a missing node instead of null, so an absent "images" field, an empty
        // array or a non-string entry all reach the no-image error below.
        JsonNode image = json.path(IMAGES_FIELD).path(0);
        if (!image.isTextual() || image.asText().isEmpty()) {
            throw new ImageGenerationException(NO_IMAGE_RETURNED);
        }
        try {
            // The basic decoder rejects characters outside the base64 alphabet, such as line
            // breaks, with IllegalArgumentException, which is reported as a generic generation
            // failure.
            return Base64.getDecoder().decode(image.asText());
        } catch (IllegalArgumentException ex) {
            throw new ImageGenerationException(GENERATION_FAILED, ex);
        }
    }

    /** Treats a present finish reason or a non-blank error text as a refusal. */
    private static void requireNotRefused(JsonNode json) throws ImageRefusedException {
        // Any first finish reason that is present and not JSON null counts as a refusal, whatever
        // its value.
        JsonNode reason = json.path("finish_reasons").path(0);
        if (!reason.isMissingNode() && !reason.isNull()) {
            throw new ImageRefusedException();
        }
        JsonNode error = json.path("error");
        // A missing, non-text or blank error field is ignored.
        if (error.isTextual() && !error.asText().isBlank()) {
            throw new ImageRefusedException();
        }
    }
}
