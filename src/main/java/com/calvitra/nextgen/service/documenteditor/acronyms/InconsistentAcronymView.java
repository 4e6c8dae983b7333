/*
 * Produces the acronym panel's row list by swapping the individual form rows for inconsistent-form
 * group rows; DocumentEditorAcronymService calls it on the raw stored scan, before statuses and
 * checks are filtered.
 */
package com.calvitra.nextgen.service.documenteditor.acronyms;

import com.calvitra.acronym.AcronymFormCount;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds the acronym list the document editor displays from the stored scan.
 *
 * <p>When the {@code INCONSISTENT_FORM} check is enabled and groups are stored, rows whose acronym is one of a
 * group's forms are dropped and the grouped rows are added, re-sorted alphabetically. Otherwise the stored
 * acronym list is returned unchanged.</p>
 */
public final class InconsistentAcronymView {

    private InconsistentAcronymView() {
    }

    /**
     * @param stored  the stored scan result
     * @param enabled whether the {@code INCONSISTENT_FORM} check is enabled for the effective guide
     * @return the acronym list to display, substituting grouped rows when the check is on
     */
    public static List<ScannedAcronym> apply(AcronymScanResult stored, boolean enabled) {
        List<ScannedAcronym> groups = stored.inconsistentGroups();
        // A null group list or a disabled check returns the stored list itself, not a copy; a
        // non-null empty group list still takes the path below and so re-sorts the rows.
        if (!enabled || groups == null) {
            return stored.acronyms();
        }
        // Collects every form string across all groups. Example: a group with forms NASA and Nasa,
        // plus stored rows NASA, Nasa and FBI, leaves FBI, adds the group row and sorts the two.
        Set<String> groupedForms = groups.stream()
                .flatMap(group -> group.forms().stream())
                .map(AcronymFormCount::form)
                .collect(Collectors.toSet());
        List<ScannedAcronym> substituted = new ArrayList<>();
        stored.acronyms().stream()
                .filter(entry -> !groupedForms.contains(entry.acronym()))
                .forEach(substituted::add);
        substituted.addAll(groups);
        // String natural order is case-sensitive, so uppercase letters sort before lowercase; the
        // returned list is unmodifiable.
        return substituted.stream()
                .sorted(Comparator.comparing(ScannedAcronym::acronym))
                .toList();
    }
}
