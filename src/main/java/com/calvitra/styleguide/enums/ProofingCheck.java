/*
 * Catalogues the proofing checks as constants, each carrying a unique string id, display text, a
 * ProofingCheckFamily and, for some, the StyleGuideListType it reads. fromId turns an id back into
 * its check. describeFor puts a language's label into the one description that holds the dialect
 * token. Only four checks name a list: the hyphenation exception, watchword, readability ignore
 * and acronym ignore lists. The rest pass null.
 */
package com.calvitra.styleguide.enums;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The proofing checks, each with its id, label, description, family and the
 * style guide list it reads, if any.
 */
@Getter
@RequiredArgsConstructor
public enum ProofingCheck {

    /**
     * Declaration order is the values() order that fromId scans, and the checks of each family sit
     * together in that order.
     */
    CAPITALISATION_OF_REPEATED_PHRASES("capitalisation-of-repeated-phrases",
            "Capitalisation of repeated phrases",
            "Flags a phrase written both ways and asks which form to keep.",
            ProofingCheckFamily.CONSISTENCY, null),

    /**
     * This is the only description that holds the dialect token. For EN_GB, describeFor gives
     * "Normalises spelling and -ise / -ize endings to English (UK)."
     */
    SPELLING_VARIANTS("spelling-variants",
            "Spelling variants",
            "Normalises spelling and -ise / -ize endings to {dialect}.",
            ProofingCheckFamily.CONSISTENCY, null),

    COMPOUND_MODIFIERS("compound-modifiers",
            "Compound modifiers",
            "long-term care, toll-free number, follow-up call.",
            ProofingCheckFamily.HYPHENATION, null),

    HYPHENATION_EXCEPTIONS_LIST("hyphenation-exceptions-list",
            "Hyphenation Exception List",
            "Phrases the compound-modifier rule leaves alone.",
            ProofingCheckFamily.HYPHENATION, StyleGuideListType.HYPHENATION_EXCEPTION),

    UNCLOSED_BRACKETS_AND_QUOTES("unclosed-brackets-and-quotes",
            "Unclosed brackets and quotes",
            "Never auto-fixed — the writer decides where it closes.",
            ProofingCheckFamily.CLEANUP, null),

    REPEATED_SPACES("repeated-spaces",
            "Repeated spaces",
            "Collapses two or more spaces to one.",
            ProofingCheckFamily.CLEANUP, null),

    SPACE_BEFORE_PUNCTUATION("space-before-punctuation",
            "Space before punctuation",
            "Removes the space preceding . , ; : ! ?",
            ProofingCheckFamily.CLEANUP, null),

    /**
     * Watchwords is both a family and a check, and the check reads the WATCHWORD list.
     */
    WATCHWORDS("watchwords",
            "Watchwords",
            "Flags words and phrases from the style guide's watchword list.",
            ProofingCheckFamily.WATCHWORDS, StyleGuideListType.WATCHWORD),

    /**
     * The label is shortened to "V. Long Sentences". Labels are display text only and play no part
     * in lookup.
     */
    VERY_LONG_SENTENCES("very-long-sentences",
            "V. Long Sentences",
            "Sentences over the very long sentence limit.",
            ProofingCheckFamily.READABILITY, null),

    LONG_SENTENCES("long-sentences",
            "Long Sentences",
            "Sentences over the long sentence limit.",
            ProofingCheckFamily.READABILITY, null),

    LONG_WORDS("long-words",
            "Long Words",
            "Words of three syllables or more.",
            ProofingCheckFamily.READABILITY, null),

    PASSIVE_VOICE("passive-voice",
            "Passive Voice",
            "Sentences written in the passive voice.",
            ProofingCheckFamily.READABILITY, null),

    HIDDEN_VERBS("hidden-verbs",
            "Hidden Verbs",
            "A verb buried in a noun — provide assistance, carry out a review.",
            ProofingCheckFamily.READABILITY, null),

    ADVERBS("adverbs",
            "Adverbs",
            "Adverbs that add length without adding meaning.",
            ProofingCheckFamily.READABILITY, null),

    READABILITY_IGNORE_LIST("readability-ignore-list",
            "Readability Ignore List",
            "Terms scored as two syllables per word, so specialist vocabulary does "
                    + "not lower the score.",
            ProofingCheckFamily.READABILITY, StyleGuideListType.READABILITY_IGNORE),

    /**
     * The acronyms family runs from here to the end, and ACRONYM_IGNORE_LIST is the only check in
     * it that reads a list.
     */
    CONFLICTING_DEFINITIONS("conflicting-definitions",
            "Conflicting definitions",
            "The same acronym defined with two different expansions.",
            ProofingCheckFamily.ACRONYMS, null),

    INCONSISTENT_FORM("inconsistent-form",
            "Inconsistent form",
            "One acronym written in two forms — SDoH and SDOH.",
            ProofingCheckFamily.ACRONYMS, null),

    USED_BEFORE_DEFINITION("used-before-definition",
            "Used before definition",
            "An acronym used earlier in the document than where it is defined.",
            ProofingCheckFamily.ACRONYMS, null),

    NOT_DEFINED("not-defined",
            "Not defined",
            "An acronym used without ever being spelled out.",
            ProofingCheckFamily.ACRONYMS, null),

    REPEATED_DEFINITION("repeated-definition",
            "Repeated definition",
            "An acronym defined more than once.",
            ProofingCheckFamily.ACRONYMS, null),

    /**
     * Every id is distinct, so fromId finds at most one match.
     */
    ACRONYM_IGNORE_LIST("acronym-ignore-list",
            "Acronym Ignore List",
            "Words never treated as acronyms.",
            ProofingCheckFamily.ACRONYMS, StyleGuideListType.ACRONYM_IGNORE);

    /** The token a check writes where the active dialect belongs in its copy. */
    private static final String DIALECT = "{dialect}";

    /**
     * This is the lowercase, hyphenated key that fromId compares exactly.
     */
    private final String id;
    private final String label;
    private final String description;
    private final ProofingCheckFamily family;

    /** The guide list this check reads, or null for a check that reads none. */
    private final StyleGuideListType listType;

    /**
     * The description with the dialect token replaced by the given language's
     * label. A description without the token is returned unchanged.
     */
    public String describeFor(DocumentLanguage language) {
        // String.replace swaps every occurrence as literal text with no regex, and a null language
        // throws.
        return description.replace(DIALECT, language.getLabel());
    }

    /**
     * An unknown or null id gives an empty result, because id.equals(null) is false. Matching is
     * case-sensitive, so "Watchwords" finds nothing while "watchwords" finds WATCHWORDS.
     */
    public static Optional<ProofingCheck> fromId(String id) {
        return Arrays.stream(values())
                .filter(check -> check.id.equals(id))
                .findFirst();
    }
}
