/*
 * Turns a raw template id string into a positive int. Every bad input raises
 * ShredTemplateRequiredException carrying the original raw value.
 */
package com.calvitra.nextgen.util;

import com.calvitra.nextgen.exception.ShredTemplateRequiredException;

public final class ShredTemplateIds {

    private ShredTemplateIds() {
    }

    /** Parses a positive template id, rejecting blank, malformed or non-positive input. */
    public static int requireId(String rawTemplateId) throws ShredTemplateRequiredException {
        if (rawTemplateId == null || rawTemplateId.isBlank()) {
            throw new ShredTemplateRequiredException(rawTemplateId);
        }
        final int templateId;
        try {
            // Surrounding whitespace is stripped first, so " 42 " parses to 42. Text such as "4x",
            // or a value beyond int range such as "3000000000", throws NumberFormatException and
            // is rejected below.
            templateId = Integer.parseInt(rawTemplateId.strip());
        } catch (NumberFormatException e) {
            throw new ShredTemplateRequiredException(rawTemplateId);
        }
        // Zero and negatives parse successfully but are still rejected, for example "0" or "-3".
        if (templateId <= 0) {
            throw new ShredTemplateRequiredException(rawTemplateId);
        }
        return templateId;
    }
}
