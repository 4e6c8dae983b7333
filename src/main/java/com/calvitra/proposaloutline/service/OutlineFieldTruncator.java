/*
 * Cuts text written into bounded outline columns to the column's length, logging which field
 * was cut so a lost tail is visible in the server log. Null stays null.
 */
package com.calvitra.proposaloutline.service;

import lombok.extern.slf4j.Slf4j;

@Slf4j
final class OutlineFieldTruncator {

    private OutlineFieldTruncator() {
    }

    /** The value, cut to {@code maxLength} characters. */
    static String truncateField(String field, String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value;
        }
        log.warn("Truncating outline field {} from {} to {} characters", field, value.length(), maxLength);
        return value.substring(0, maxLength);
    }
}
