/*
 * Constant names double as the check key on the wire and must match the style-guide ProofingCheck
 * names. HiddenIssueTypes looks constants up by that name, and ProofingIssueMapper writes name()
 * into each DTO's checkKey and reads it back through fromKey.
 */
package com.calvitra.nextgen.service.documenteditor.proofing;

import java.util.Arrays;
import java.util.Optional;

/**
 * Proofing checks whose issues the document-centric paragraph view maps into its {@code issues} map, each with
 * its issue key, issue-type label and highlight background color.
 *
 * <p>{@code ProofingIssue.checkKey} carries the enum constant's name, resolved through {@link #fromKey(String)}.
 * {@link HiddenIssueTypes} also reads {@code issueKey} from here.</p>
 */
public enum ProofingCheck {

    /**
     * The label and color are display values only and play no part in lookup; several checks share
     * the same color.
     */
    SPELLING_VARIANTS("spellingVariants", "Spelling Variant", "#6690ff"),
    CAPITALISATION_OF_REPEATED_PHRASES("capitalisation", "Capitalisation", "#6690ff"),
    COMPOUND_MODIFIERS("compoundModifiers", "Hyphenation", "#f69125"),
    UNCLOSED_BRACKETS_AND_QUOTES("unclosedBrackets", "Unclosed Bracket", "#8393b3"),
    REPEATED_SPACES("repeatedSpaces", "Spacing", "#8393b3"),
    SPACE_BEFORE_PUNCTUATION("spaceBeforePunctuation", "Punctuation", "#8393b3"),
    ;

    private final String issueKey;
    private final String issueType;
    private final String backgroundColor;

    ProofingCheck(String issueKey, String issueType, String backgroundColor) {
        this.issueKey = issueKey;
        this.issueType = issueType;
        this.backgroundColor = backgroundColor;
    }

    /** The issue-type key (e.g. {@code spellingVariants}). */
    public String issueKey() {
        return issueKey;
    }

    /**
     * The display label for this proofing issue (e.g. "Hyphenation").
     */
    public String issueType() {
        return issueType;
    }

    /** The highlight background color for this check. */
    public String backgroundColor() {
        return backgroundColor;
    }

    /**
     * Resolves the enum constant from a serialized check key by matching the constant name (case-sensitive).
     * Empty for a null/blank or unknown key.
     */
    public static Optional<ProofingCheck> fromKey(String checkKey) {
        if (checkKey == null || checkKey.isBlank()) {
            return Optional.empty();
        }
        // Matches on name(), not issueKey: SPELLING_VARIANTS resolves, while spellingVariants and
        // spelling_variants give empty. A key of only spaces is rejected before the scan.
        return Arrays.stream(values()).filter(c -> c.name().equals(checkKey)).findFirst();
    }
}
