/*
 * Decides which paragraph-stats issue types to suppress, based on the checks the effective style
 * guide enables. ISSUE_TYPES ties each style-guide check to a string key and to an action that
 * nulls the matching DocParagraphStatsDto field. of() turns an enabled-check set into the keys
 * whose check is absent, and hide() applies such a key list to a stats object. The key strings are
 * the only link between the two calls: a key that is not in ISSUE_TYPES matches nothing. Six of
 * the keys come from this package's ProofingCheck enum; the rest are literals.
 */
package com.calvitra.nextgen.service.documenteditor.proofing;

import com.calvitra.nextgen.dto.scoring.DocParagraphStatsDto;
import com.calvitra.styleguide.service.EffectiveStyleGuide;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Computes which issue-type keys are hidden because their
 * {@link com.calvitra.styleguide.enums.ProofingCheck} is disabled in the resolved guide, and clears the
 * matching fields of a {@link DocParagraphStatsDto}.
 */
public final class HiddenIssueTypes {

    /**
     * clear mutates the DTO passed to it in place rather than returning a copy.
     */
    private record IssueType(com.calvitra.styleguide.enums.ProofingCheck check, String key,
                             Consumer<DocParagraphStatsDto> clear) {
    }

    // Each check-gated issue type with its key and the paragraph stats field it clears.
    private static final List<IssueType> ISSUE_TYPES = List.of(
            new IssueType(com.calvitra.styleguide.enums.ProofingCheck.VERY_LONG_SENTENCES, "veryLongSentences", s -> s.setVeryLongSentences(null)),
            new IssueType(com.calvitra.styleguide.enums.ProofingCheck.LONG_SENTENCES, "longSentences", s -> s.setLongSentences(null)),
            new IssueType(com.calvitra.styleguide.enums.ProofingCheck.LONG_WORDS, "longWords", s -> s.setLongWords(null)),
            new IssueType(com.calvitra.styleguide.enums.ProofingCheck.PASSIVE_VOICE, "passives", s -> s.setPassives(null)),
            new IssueType(com.calvitra.styleguide.enums.ProofingCheck.HIDDEN_VERBS, "hiddenVerbs", s -> s.setHiddenVerbs(null)),
            new IssueType(com.calvitra.styleguide.enums.ProofingCheck.ADVERBS, "adverbs", s -> s.setAdverbs(null)),
            new IssueType(com.calvitra.styleguide.enums.ProofingCheck.WATCHWORDS, "watchwords", s -> s.setWatchwords(null)),
            proofingIssueType(com.calvitra.styleguide.enums.ProofingCheck.SPELLING_VARIANTS, s -> s.setSpellingVariants(null)),
            proofingIssueType(com.calvitra.styleguide.enums.ProofingCheck.CAPITALISATION_OF_REPEATED_PHRASES, s -> s.setCapitalisation(null)),
            proofingIssueType(com.calvitra.styleguide.enums.ProofingCheck.COMPOUND_MODIFIERS, s -> s.setCompoundModifiers(null)),
            proofingIssueType(com.calvitra.styleguide.enums.ProofingCheck.UNCLOSED_BRACKETS_AND_QUOTES, s -> s.setUnclosedBrackets(null)),
            proofingIssueType(com.calvitra.styleguide.enums.ProofingCheck.REPEATED_SPACES, s -> s.setRepeatedSpaces(null)),
            proofingIssueType(com.calvitra.styleguide.enums.ProofingCheck.SPACE_BEFORE_PUNCTUATION, s -> s.setSpaceBeforePunctuation(null))
    );

    /**
     * Checks that have no issue type of their own in {@link #ISSUE_TYPES}.
     */
    public static final Set<com.calvitra.styleguide.enums.ProofingCheck> CHECKS_WITHOUT_ISSUE_TYPE = Collections.unmodifiableSet(EnumSet.of(
            com.calvitra.styleguide.enums.ProofingCheck.READABILITY_IGNORE_LIST,
            com.calvitra.styleguide.enums.ProofingCheck.HYPHENATION_EXCEPTIONS_LIST,
            com.calvitra.styleguide.enums.ProofingCheck.ACRONYM_IGNORE_LIST,
            com.calvitra.styleguide.enums.ProofingCheck.CONFLICTING_DEFINITIONS,
            com.calvitra.styleguide.enums.ProofingCheck.INCONSISTENT_FORM,
            com.calvitra.styleguide.enums.ProofingCheck.USED_BEFORE_DEFINITION,
            com.calvitra.styleguide.enums.ProofingCheck.NOT_DEFINED,
            com.calvitra.styleguide.enums.ProofingCheck.REPEATED_DEFINITION));

    private HiddenIssueTypes() {
    }

    /**
     * The issue-type keys whose check the guide has disabled.
     */
    public static List<String> of(EffectiveStyleGuide guide) {
        return of(guide.enabledChecks());
    }

    /** Same as {@link #of(EffectiveStyleGuide)} but over a raw enabled-check set. */
    public static List<String> of(Set<com.calvitra.styleguide.enums.ProofingCheck> enabledChecks) {
        // Keys come out in ISSUE_TYPES order. An empty enabled set hides all thirteen keys, and a
        // set holding every listed check hides none; checks in CHECKS_WITHOUT_ISSUE_TYPE never
        // affect the result.
        return ISSUE_TYPES.stream()
                .filter(it -> !enabledChecks.contains(it.check()))
                .map(IssueType::key)
                .toList();
    }

    /**
     * For each hidden issue-type key, clears the corresponding paragraph field in {@code stats}.
     */
    public static void hide(DocParagraphStatsDto stats, List<String> hiddenIssueTypes) {
        // Each issue type is visited once, so duplicate keys in the list change nothing and
        // unknown keys are ignored; every match nulls its field on the given stats object.
        ISSUE_TYPES.stream()
                .filter(it -> hiddenIssueTypes.contains(it.key()))
                .forEach(it -> it.clear().accept(stats));
    }

    /**
     * The unqualified ProofingCheck.valueOf resolves to this package's enum and throws
     * IllegalArgumentException when no constant has the same name. It runs while ISSUE_TYPES is
     * being built, so a check added here without a matching constant fails class initialization.
     */
    private static IssueType proofingIssueType(com.calvitra.styleguide.enums.ProofingCheck check,
                                               java.util.function.Consumer<DocParagraphStatsDto> clear) {
        // The key comes from the same-named constant of this package's ProofingCheck.
        String key = ProofingCheck.valueOf(check.name()).issueKey();
        return new IssueType(check, key, clear);
    }
}
