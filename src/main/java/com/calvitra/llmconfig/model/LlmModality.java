/*
 * Parses the modality from two sources, a request value or a stored value, with different
 * tolerance for each.
 */
package com.calvitra.llmconfig.model;

/**
 * The kinds of output an LLM provider produces, and so the kinds of connection there are.
 */
public enum LlmModality {

    /** Produces a block of text. */
    TEXT,

    /** Produces an image. */
    IMAGE;

    /**
     * Parses the modality given in a request; a missing or blank one is {@link #TEXT}.
     */
    public static LlmModality fromRequest(String value) {
        // Both null and whitespace-only values become TEXT rather than raising an error.
        if (value == null || value.isBlank()) return TEXT;
        try {
            // The value is trimmed but its case is left as is, so " IMAGE " parses while "image"
            // is rejected with an error that quotes the raw value.
            return LlmModality.valueOf(value.trim());
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Unknown provider type: " + value);
        }
    }

    /**
     * Reads a stored modality; a missing one is {@link #TEXT}.
     */
    public static LlmModality fromStored(String value) {
        // Stored values are neither trimmed nor caught, so an unrecognised stored value throws
        // valueOf's own IllegalArgumentException.
        return value == null ? TEXT : LlmModality.valueOf(value);
    }
}
