/*
 * Computes a document's headline acronym counts from an AcronymExtractor and packs them into one
 * immutable record. The legacy figures read the extractor's own counters. The form-aware figures
 * drop every spelling that belongs to an inconsistent group and count each group once instead.
 * Both derive the valid percentage from the same valid and unique values, and the legacy path
 * always reports zero groups.
 */
package com.calvitra.acronym;

import com.calvitra.acronym.entity.Acronym;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The acronym and invalid definition figures of a document.
 * {@link #of} picks the legacy figures (inconsistent forms not separated) or the form-aware
 * figures.
 */
public record AcronymFigures(int undefinedCount, int multipleDefinitionsCount,
                             int usedBeforeDefinitionCount, int validCount, int uniqueCount,
                             int percentValid, int inconsistentCount) {

    public static AcronymFigures of(AcronymExtractor extractor, boolean inconsistentEnabled) {
        if (!inconsistentEnabled) {
            return legacy(extractor);
        }
        return withInconsistentForms(extractor);
    }

    private static AcronymFigures legacy(AcronymExtractor extractor) {
        int unique = distinctNames(extractor.getAcronymsForReport());
        int valid = extractor.getValidDefinitionsCount();
        return new AcronymFigures(extractor.getUndefinedCount(), extractor.getMultipleDefinitionsCount(),
                extractor.getUsedBeforeDefinitionCount(), valid, unique, percentOf(valid, unique), 0);
    }

    private static AcronymFigures withInconsistentForms(AcronymExtractor extractor) {
        // Spellings merged into a group count only as that group, not as separate name entries.
        Set<String> inconsistent = extractor.getInconsistentSpellings();
        Predicate<Acronym> consistent =
                a -> !inconsistent.contains(a.getAcronym());
        int groups = extractor.getInconsistentGroups().size();
        // Undefined acronyms that are flagged as used before their definition are left out here,
        // since the usedBefore count picks them up.
        int undefined = (int) extractor.getUndefinedAcronyms().stream()
                .filter(consistent).filter(a -> !a.isUsedBeforeDefinition()).count();
        int multiple = distinctNames(extractor.getDefinedAcronyms().stream().filter(consistent)
                .filter(Acronym::hasMultipleDefinitions).toList());
        int valid = distinctNames(extractor.getDefinedAcronyms().stream().filter(consistent)
                .filter(a -> !a.hasMultipleDefinitions()).toList());
        // Counts every flagged occurrence, not distinct names, so an acronym flagged twice adds
        // two.
        int usedBefore = (int) extractor.acronyms.stream()
                .filter(consistent).filter(Acronym::isUsedBeforeDefinition).count();
        // Each inconsistent group adds one to the unique total, so three consistent names plus two
        // groups give five.
        int unique = distinctNames(extractor.getAcronymsForReport().stream().filter(consistent).toList()) + groups;
        return new AcronymFigures(undefined, multiple, usedBefore, valid, unique,
                percentOf(valid, unique), groups);
    }

    /**
     * Collecting into a TreeSet ordered by acronym text collapses repeated occurrences of one
     * acronym into a single entry; an empty collection gives 0.
     */
    private static int distinctNames(Collection<Acronym> acronyms) {
        return acronyms.stream()
                .collect(Collectors.toCollection(
                        () -> new TreeSet<>(
                                Comparator.comparing(Acronym::getAcronym))))
                .size();
    }

    /**
     * The float quotient is truncated, not rounded: 2 valid of 3 unique gives 66, and zero unique
     * gives 0 instead of dividing by zero.
     */
    private static int percentOf(int valid, int unique) {
        return unique > 0 ? (int) ((float) valid / unique * 100) : 0;
    }
}
