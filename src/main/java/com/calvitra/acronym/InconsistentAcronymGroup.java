/*
 * Holds the spellings of one acronym that occur in a document, their per-form counts, a
 * recommended form and every occurrence. The lead is built once in the constructor. It copies the
 * first occurrence, takes the definition of the first defined occurrence, and is linked back to
 * the group. The report shows it in place of the separate spellings, and name and totalOccurrences
 * supply its cells.
 */
package com.calvitra.acronym;

import com.calvitra.acronym.entity.Acronym;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A set of spellings of the same acronym that appear in the document.
 * Occurrences span the whole document and are kept in document order.
 */
public final class InconsistentAcronymGroup {

    private static final String NAME_SEPARATOR = " / ";

    private final String key;
    private final List<AcronymFormCount> forms;
    private final String recommendedForm;
    private final List<Acronym> occurrences;
    private final Acronym lead;

    public InconsistentAcronymGroup(String key, List<AcronymFormCount> forms,
                                    String recommendedForm, List<Acronym> occurrences) {
        this.key = key;
        // List.copyOf takes an unmodifiable snapshot and rejects null elements, so later changes
        // to the caller's lists do not reach the group.
        this.forms = List.copyOf(forms);
        this.recommendedForm = recommendedForm;
        this.occurrences = List.copyOf(occurrences);
        // Must run after occurrences is set, since buildLead reads it; an empty occurrence list
        // makes construction fail in firstOccurrence.
        this.lead = buildLead();
    }

    public String key() {
        return key;
    }

    public List<AcronymFormCount> forms() {
        return forms;
    }

    public String recommendedForm() {
        return recommendedForm;
    }

    /** All occurrences in document order, across every spelling. */
    public List<Acronym> occurrences() {
        return occurrences;
    }

    /** The spellings joined for display, e.g. "EMR / Emr / emr". */
    public String name() {
        // The forms keep the order they were given in, so the first form listed is the first name
        // shown.
        return forms.stream().map(AcronymFormCount::form).collect(Collectors.joining(NAME_SEPARATOR));
    }

    /** The spellings as they appear in the document, in the order of the forms. */
    public Set<String> spellings() {
        // The LinkedHashSet keeps form order and drops any repeated spelling.
        return forms.stream().map(AcronymFormCount::form).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Acronym firstOccurrence() {
        return occurrences.get(0);
    }

    /** The first defined occurrence anywhere in the document, if any. */
    public Optional<Acronym> firstDefinedOccurrence() {
        return occurrences.stream().filter(Acronym::isDefined).findFirst();
    }

    public int totalOccurrences() {
        // Counts occurrences of every spelling, which is the number a lead's report row shows.
        return occurrences.size();
    }

    /**
     * The single entry that represents this group in the report: a copy of the first occurrence
     * carrying the definition of the first defined occurrence, linked back to this group.
     */
    public Acronym lead() {
        return lead;
    }

    private Acronym buildLead() {
        Acronym first = firstOccurrence();
        // Position, text, sentence and location come from the first occurrence, while the
        // definition may come from a later one; it is null when no occurrence is defined.
        Acronym lead = new Acronym(first.getParagraphInfo(), first.getDocumentStart(),
                first.getParagraphStart(), first.getSentenceStart(), first.getAcronym(),
                firstDefinedOccurrence().map(Acronym::getDefinition).orElse(null),
                first.getSentence(), first.getLocation());
        lead.setParagraphEnd(first.getParagraphEnd());
        lead.setScanParagraph(first.getScanParagraph());
        // The back-link is the group the report helpers read through getInconsistentGroup for the
        // joined name and the total count.
        lead.setInconsistentGroup(this);
        return lead;
    }
}
