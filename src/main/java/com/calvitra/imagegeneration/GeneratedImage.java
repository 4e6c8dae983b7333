/*
 * Wraps one generated picture as a record whose factory method of() rejects empty, oversized or
 * unrecognised bytes before construction, so every instance built through it carries a PNG or JPEG
 * MIME type. The type comes from signature checks in detectMime(), and mimeOf() turns an empty
 * result into the unsupported-type failure. equals, hashCode and toString are overridden because
 * the record's generated versions would compare the byte array by reference and would not print
 * the byte count.
 */
package com.calvitra.imagegeneration;

import com.calvitra.imagegeneration.exception.ImageGenerationException;
import com.calvitra.llmusage.NormalizedUsage;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * One finished picture: its bytes, the detected MIME type, plus the latency and the token usage of
 * the call that produced it.
 */
public record GeneratedImage(byte[] bytes, String mime, long latencyMs,
        NormalizedUsage usage) {

    public static final String PNG_MIME = "image/png";

    public static final String JPEG_MIME = "image/jpeg";

    /** Shown when the model answers with a picture that is neither PNG nor JPEG. */
    private static final String UNSUPPORTED_TYPE =
            "The image model returned a picture that is not a PNG or JPEG";

    /** Shown when the model answers with a picture above {@link ImageCallDefaults#MAX_IMAGE_BYTES}. */
    private static final String TOO_LARGE = "The image model returned a picture that is too large";

    /** Shown when the model answers without any picture at all. */
    private static final String NO_IMAGE = "The image model returned no image";

    /** Validates the bytes, detects their MIME type and defaults missing usage to unreported. */
    public static GeneratedImage of(byte[] bytes, long latencyMs, NormalizedUsage usage)
            throws ImageGenerationException {
        // Null and zero-length arrays both count as no picture, and this check runs first so the
        // size check below never reads the length of a null array.
        if (bytes == null || bytes.length == 0) {
            throw new ImageGenerationException(NO_IMAGE);
        }
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes; a picture of exactly that size passes
        // and one byte more fails.
        if (bytes.length > ImageCallDefaults.MAX_IMAGE_BYTES) {
            throw new ImageGenerationException(TOO_LARGE);
        }
        // Unrecognised bytes throw here.
        return new GeneratedImage(bytes, mimeOf(bytes), latencyMs,
                usage == null ? NormalizedUsage.UNREPORTED : usage);
    }

    /** True when no picture bytes are present. */
    public boolean isEmpty() {
        // The public canonical constructor bypasses of(), so a record built directly can hold null
        // or empty bytes.
        return bytes == null || bytes.length == 0;
    }

    /**
     * The picture's format, from its leading signature bytes. Empty when the bytes are neither PNG
     * nor JPEG.
     */
    public static Optional<String> detectMime(byte[] bytes) {
        // Both length guards below run before any index is read, so arrays shorter than the
        // signature fall through to empty instead of throwing.
        if (bytes == null) {
            return Optional.empty();
        }
        // PNG: 89 'P' 'N' 'G'.
        if (bytes.length >= 4 && (bytes[0] & 0xFF) == 0x89
                && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return Optional.of(PNG_MIME);
        }
        // JPEG: FF D8 FF.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xFF
                && (bytes[1] & 0xFF) == 0xD8 && (bytes[2] & 0xFF) == 0xFF) {
            return Optional.of(JPEG_MIME);
        }
        return Optional.empty();
    }

    private static String mimeOf(byte[] bytes) throws ImageGenerationException {
        // Unrecognised bytes become UNSUPPORTED_TYPE here, which is why of() never constructs an
        // image without a MIME type.
        return detectMime(bytes).orElseThrow(() ->
                new ImageGenerationException(UNSUPPORTED_TYPE));
    }

    @Override
    public boolean equals(Object other) {
        // Arrays.equals compares picture content; mime and usage go through Objects.equals because
        // a directly built record may hold nulls.
        return other instanceof GeneratedImage that
                && latencyMs == that.latencyMs
                && Arrays.equals(bytes, that.bytes)
                && Objects.equals(mime, that.mime)
                && Objects.equals(usage, that.usage);
    }

    @Override
    public int hashCode() {
        // Hashes the array by content so that images equal under equals() also get equal hash
        // codes.
        return 31 * Objects.hash(mime, latencyMs, usage) + Arrays.hashCode(bytes);
    }

    /** Prints the byte count instead of the bytes themselves. */
    @Override
    public String toString() {
        // A null array is reported as 0 bytes, and usage is left out of the text.
        return "GeneratedImage[bytes=" + (bytes == null ? 0 : bytes.length)
                + ", mime=" + mime + ", latencyMs=" + latencyMs + "]";
    }
}
