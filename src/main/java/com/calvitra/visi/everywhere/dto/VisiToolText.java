/*
 * Cuts free text to a maximum length and records whether it was cut. abbreviate adds an ellipsis
 * within the limit, while whole cuts without adding anything, which VisiTextBudget relies on to
 * keep each string exactly within its share.
 */
package com.calvitra.visi.everywhere.dto;

import org.apache.commons.lang3.StringUtils;

/**
 * A free-text field cut down for a tool result, together with whether it was cut.
 */
public record VisiToolText(String text, boolean truncated) {

    /**
     * Abbreviates the value to the maximum length with an ellipsis; the flag says whether it was longer.
     */
    public static VisiToolText abbreviate(String value, int max) {
        if (value == null) {
            return new VisiToolText(null, false);
        }
        // StringUtils.abbreviate needs a maximum of at least 4 and throws otherwise; the flag
        // compares the original length to max.
        return new VisiToolText(StringUtils.abbreviate(value, max), value.length() > max);
    }

    /**
     * Cuts the value to the maximum length and appends nothing, never splitting a surrogate pair.
     */
    public static VisiToolText whole(String value, int max) {
        // Text that already fits is returned as it is, and its flag stays false.
        if (value == null || value.length() <= max) {
            return new VisiToolText(value, false);
        }
        // A zero or negative maximum gives empty text marked as truncated.
        if (max < 1) {
            return new VisiToolText("", true);
        }
        // If the last kept char is a high surrogate, it is dropped, so the text is max - 1 chars
        // long rather than ending in half a pair.
        int end = Character.isHighSurrogate(value.charAt(max - 1)) ? max - 1 : max;
        return new VisiToolText(value.substring(0, end), true);
    }
}
