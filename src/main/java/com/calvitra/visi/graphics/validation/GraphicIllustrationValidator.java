/*
 * Checks the ILLUSTRATION form of a diagram and returns its first problem as a message, or empty.
 * problem first rejects any structure fields, then checks description, style and aspect in that
 * order, and only then an attached image. imageProblem is public, so an image can also be checked
 * on its own. It screens the mime and the encoded length before decoding, then requires the
 * decoded bytes to fit the byte cap and be detected as the declared type.
 */
package com.calvitra.visi.graphics.validation;

import com.calvitra.imagegeneration.GeneratedImage;
import com.calvitra.visi.graphics.model.GraphicDiagram;
import com.calvitra.visi.graphics.model.GraphicImage;

import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Sanity checks of an ILLUSTRATION spec, reporting the first problem as a message: a
 * {@code description} (1..2000 characters), a {@code style} of FLAT or PHOTO, an {@code aspect} of
 * WIDE or SQUARE, and an optional {@code image} — no structure part. When an image is present it must
 * carry an allow-listed {@code mime} (PNG or JPEG), base64 bytes whose detected type matches that
 * mime, and fit the 5 MB cap.
 */
public final class GraphicIllustrationValidator {

    /** Longest accepted description. */
    public static final int MAX_DESCRIPTION_CHARS = 2000;

    public static final String STYLE_FLAT = "FLAT";

    public static final String STYLE_PHOTO = "PHOTO";

    public static final String ASPECT_WIDE = "WIDE";

    public static final String ASPECT_SQUARE = "SQUARE";

    /**
     * The messages are built from the constants, so they follow any change to the limits or codes;
     * IMAGE_PROBLEM still states "5 MB" as fixed text.
     */
    public static final String DESCRIPTION_PROBLEM = "The description must be 1 to " + MAX_DESCRIPTION_CHARS + " characters.";

    public static final String STYLE_PROBLEM = "Style must be " + STYLE_FLAT + " or " + STYLE_PHOTO + ".";

    public static final String ASPECT_PROBLEM = "Aspect must be " + ASPECT_WIDE + " or " + ASPECT_SQUARE + ".";

    public static final String SHAPE_PROBLEM = "An ILLUSTRATION has no direction, nodes, edges or chart.";

    public static final String IMAGE_PROBLEM = "The picture must be a PNG or JPEG of at most 5 MB.";

    /**
     * Style and aspect codes are matched exactly and case-sensitively.
     */
    private static final Set<String> STYLES = Set.of(STYLE_FLAT, STYLE_PHOTO);

    private static final Set<String> ASPECTS = Set.of(ASPECT_WIDE, ASPECT_SQUARE);

    /** The allow-listed raster mimes. */
    private static final Set<String> IMAGE_MIMES = Set.of("image/png", "image/jpeg");

    /** 5 MB of image bytes, expressed as a base64 length cap. */
    private static final long MAX_BASE64_CHARS = 6990508L;

    private GraphicIllustrationValidator() {
    }

    /** First problem with the illustration spec, empty when renderable. */
    public static Optional<String> problem(GraphicDiagram diagram) {
        // Any direction, any non-empty node or edge list, or any chart fails before the other
        // checks run. Empty lists are accepted.
        boolean hasStructure = diagram.direction() != null
                || isPresent(diagram.nodes()) || isPresent(diagram.edges()) || diagram.chart() != null;
        if (hasStructure) {
            return Optional.of(SHAPE_PROBLEM);
        }
        // The length counts raw characters, so whitespace around the text counts toward the 2000.
        // A blank description fails.
        if (StringUtils.isBlank(diagram.description()) || diagram.description().length() > MAX_DESCRIPTION_CHARS) {
            return Optional.of(DESCRIPTION_PROBLEM);
        }
        if (diagram.style() == null || !STYLES.contains(diagram.style())) {
            return Optional.of(STYLE_PROBLEM);
        }
        if (diagram.aspect() == null || !ASPECTS.contains(diagram.aspect())) {
            return Optional.of(ASPECT_PROBLEM);
        }
        // The image is optional and is decoded only when present.
        return diagram.image() == null ? Optional.empty() : imageProblem(diagram.image());
    }

    /** The image problem, empty when the payload is a real PNG/JPEG of an allow-listed mime and size. */
    public static Optional<String> imageProblem(GraphicImage image) {
        // The length cap is checked before decoding, so an oversized string is never decoded.
        // 5242880 bytes (5 × 1024 × 1024) encode to 4 × ceil(5242880 / 3) = 6990508 base64
        // characters.
        if (image.mime() == null || !IMAGE_MIMES.contains(image.mime()) || image.base64() == null
                || image.base64().length() > MAX_BASE64_CHARS) {
            return Optional.of(IMAGE_PROBLEM);
        }
        // Malformed base64 yields an empty array instead of an exception, so the size and type
        // check decides the result.
        byte[] bytes = decode(image.base64());
        // at most 5 MB, and the detected image type must match the declared mime
        boolean real = bytes.length <= 5242880
                && GeneratedImage.detectMime(bytes).filter(image.mime()::equals).isPresent();
        return real ? Optional.empty() : Optional.of(IMAGE_PROBLEM);
    }

    /** Lenient decode: a malformed base64 string counts as empty bytes. */
    private static byte[] decode(String base64) {
        try {
            // The basic decoder rejects line breaks and URL-safe '-' or '_' characters, and such
            // strings are then treated as empty.
            return Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static boolean isPresent(List<?> items) {
        return items != null && !items.isEmpty();
    }
}
