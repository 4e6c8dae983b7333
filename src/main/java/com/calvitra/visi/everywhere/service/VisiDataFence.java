/*
 * Wraps quoted text in tags that carry a random per-fence id. newFence draws 8 bytes from one
 * shared SecureRandom and hex-encodes them, openTag and closeTag append that id to the tag name,
 * and wrap replaces the id inside the payload before placing it between the tags on lines of its
 * own.
 */
package com.calvitra.visi.everywhere.service;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * A fence around text handed to Visi for reading.
 *
 * <p>The text is wrapped in tags carrying a random fence id, so quoted text can be told apart from
 * the application's own instructions. The fence's own id is taken out of the wrapped text, so
 * nothing quoted can close the wrapper around it.
 */
public record VisiDataFence(String id) {

    /** Tag name for tool output. */
    public static final String TOOL_OUTPUT = "tool-output";

    /** Tag name for page state. */
    public static final String PAGE_STATE = "page-state";

    /* 8 bytes render as 16 lower-case hex characters. */
    private static final int FENCE_ID_BYTES = 8;
    /**
     * Substituted wherever the live id appears inside a payload.
     */
    private static final String NEUTRALISED_ID = "id-removed";

    private static final SecureRandom RNG = new SecureRandom();

    public static VisiDataFence newFence() {
        byte[] bytes = new byte[FENCE_ID_BYTES];
        RNG.nextBytes(bytes);
        return new VisiDataFence(HexFormat.of().formatHex(bytes));
    }

    public String openTag(String tag) {
        // With tag "tool-output" and id 0123456789abcdef this gives
        // <tool-output-0123456789abcdef>.
        return "<" + tag + "-" + id + ">";
    }

    public String closeTag(String tag) {
        return "</" + tag + "-" + id + ">";
    }

    /**
     * The text between the tags, with this fence's own id taken out of it first so nothing quoted
     * can close the wrapper around it.
     */
    public String wrap(String tag, String payload) {
        return openTag(tag) + "\n" + withoutTheLiveId(payload) + "\n" + closeTag(tag);
    }

    private String withoutTheLiveId(String payload) {
        // Null becomes an empty body, and a payload quoting </tool-output-0123456789abcdef> ends
        // up holding </tool-output-id-removed>, which no longer closes the fence.
        return payload == null ? "" : payload.replace(id, NEUTRALISED_ID);
    }
}
