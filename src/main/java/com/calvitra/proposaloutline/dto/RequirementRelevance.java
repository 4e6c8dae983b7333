/*
 * How much an extracted requirement should shape the outline, as rated by the relevance scorer:
 * DIRECT (shapes it), SUPPORTING (enriches a section's notes) or LOW (unlikely to belong).
 */
package com.calvitra.proposaloutline.dto;

import java.util.Locale;

public enum RequirementRelevance {
    DIRECT,
    SUPPORTING,
    LOW;

    /** The relevance a model reply names, ignoring case and blanks; null when it names none. */
    public static RequirementRelevance fromString(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (RequirementRelevance relevance : values()) {
            if (relevance.name().equals(normalized)) {
                return relevance;
            }
        }
        return null;
    }
}
