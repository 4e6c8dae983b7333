/*
 * Narrows stored acronym entries to the caller's active proofing checks. An entry is dropped only
 * when it has no definition, has statuses, and none of them is enabled. Each surviving entry and
 * its occurrences keep only their enabled statuses. New records and sets are built, so the stored
 * list is left as it was.
 */
package com.calvitra.nextgen.service.documenteditor.acronyms;

import com.calvitra.styleguide.enums.ProofingCheck;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Narrows the stored acronym result to the caller's active proofing checks.
 */
public final class AcronymResultFilter {

    private AcronymResultFilter() {
    }

    /**
     * Entry order is kept. With nothing enabled, an undefined entry with {NOT_DEFINED} is dropped.
     * A defined entry with {REPEATED_DEFINITION} is kept with an empty status set.
     */
    public static List<ScannedAcronym> filter(List<ScannedAcronym> stored, Set<ProofingCheck> enabled) {
        return stored.stream()
                .filter(acronym -> isKept(acronym, enabled))
                .map(acronym -> withEnabledStatuses(acronym, enabled))
                .toList();
    }

    // Defined entries and entries without statuses are always kept.
    private static boolean isKept(ScannedAcronym acronym, Set<ProofingCheck> enabled) {
        return acronym.definition() != null
                || acronym.statuses().isEmpty()
                || hasEnabledStatus(acronym.statuses(), enabled);
    }

    private static boolean hasEnabledStatus(Set<ProofingCheck> statuses, Set<ProofingCheck> enabled) {
        return statuses.stream().anyMatch(enabled::contains);
    }

    // Drop disabled statuses from the entry and its occurrences. Note this does not recompute
    // occurrence-level markers: they stay gated by the entry-level status.
    private static ScannedAcronym withEnabledStatuses(ScannedAcronym acronym, Set<ProofingCheck> enabled) {
        List<AcronymOccurrence> occurrences = acronym.occurrences().stream()
                .map(o -> new AcronymOccurrence(o.paragraphId(), o.paragraphCounter(), o.start(), o.end(),
                        o.text(), o.sentence(), o.location(), o.definitionSpan(), retain(o.statuses(), enabled)))
                .toList();
        return new ScannedAcronym(acronym.acronym(), acronym.definition(), retain(acronym.statuses(), enabled),
                occurrences, acronym.expansions(), acronym.forms());
    }

    private static Set<ProofingCheck> retain(Set<ProofingCheck> statuses, Set<ProofingCheck> enabled) {
        // A new EnumSet is built on every call, so filtered records never share a status set with
        // the stored ones.
        Set<ProofingCheck> kept = EnumSet.noneOf(ProofingCheck.class);
        statuses.stream().filter(enabled::contains).forEach(kept::add);
        return kept;
    }
}
