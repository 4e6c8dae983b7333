/*
 * Holds the sizes, tiers, format, timeout and byte limit shared by every image backend, plus three
 * factories that build ImageRequest values from them. Because the factories pair each size with
 * its matching aspect ratio, wide, square and connection-test requests stay consistent.
 */
package com.calvitra.imagegeneration;

import java.time.Duration;

/**
 * Shared tuning for image-generation calls.
 */
public final class ImageCallDefaults {

    /** Wide size (3:2). */
    public static final String WIDE_SIZE = "1536x1024";

    /** Square size. */
    public static final String SQUARE_SIZE = "1024x1024";

    /** The picture tier used for every real generation. */
    public static final String PICTURE_QUALITY = "medium";

    /** Aspect-ratio equivalents of the wide/square sizes. */
    public static final String WIDE_ASPECT_RATIO = "3:2";
    public static final String SQUARE_ASPECT_RATIO = "1:1";

    /** The tier used for connection tests. */
    public static final String CONNECTION_TEST_QUALITY = "low";

    /**
     * Used only by connectionTest(), which pairs it with the square size and the low tier.
     */
    public static final String CONNECTION_TEST_PROMPT = "A simple flat blue circle icon on a white background";

    /** Requested output format. */
    public static final String OUTPUT_FORMAT = "png";

    /** How long one image call may take end to end. */
    public static final Duration CALL_TIMEOUT = Duration.ofSeconds(180);

    /** Ceiling on a received picture, in bytes. */
    public static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;

    /**
     * Only static members, so the class is never instantiated.
     */
    private ImageCallDefaults() {
    }

    /** Request shape for a wide picture. */
    public static ImageRequest wide(String prompt) {
        // 1536 / 1024 = 1.5, which matches the 3:2 ratio sent alongside it.
        return new ImageRequest(prompt, WIDE_SIZE, PICTURE_QUALITY, WIDE_ASPECT_RATIO);
    }

    /** Request shape for a square picture. */
    public static ImageRequest square(String prompt) {
        return new ImageRequest(prompt, SQUARE_SIZE, PICTURE_QUALITY, SQUARE_ASPECT_RATIO);
    }

    /** The request used for connection tests. */
    public static ImageRequest connectionTest() {
        // The only request that uses the low tier; every other request uses PICTURE_QUALITY.
        return new ImageRequest(CONNECTION_TEST_PROMPT, SQUARE_SIZE, CONNECTION_TEST_QUALITY,
                SQUARE_ASPECT_RATIO);
    }
}
