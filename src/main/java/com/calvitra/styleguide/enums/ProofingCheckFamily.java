/*
 * Names the groups that ProofingCheck constants belong to, each with a display label.
 */
package com.calvitra.styleguide.enums;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The families the proofing checks are grouped into.
 */
@Getter
@RequiredArgsConstructor
public enum ProofingCheckFamily {

    /**
     * Jackson writes each constant as its label, so CONSISTENCY appears in JSON as "Consistency",
     * and reading JSON expects the label too.
     */
    CONSISTENCY("Consistency"),

    HYPHENATION("Hyphenation"),

    CLEANUP("Cleanup"),

    WATCHWORDS("Watchwords"),

    READABILITY("Readability"),

    ACRONYMS("Acronyms");

    /** Serialised in place of the constant name. */
    @JsonValue
    private final String label;
}
