/*
 * Groups extracted acronym occurrences by exact spelling and turns each group into a
 * ScannedAcronym with per-occurrence proofing statuses. Inconsistent-form groups from the
 * extractor are added as separate entries. Occurrences are sorted by paragraph counter and then
 * start offset, which decides the first definition and the first early use. Each occurrence's text
 * is sliced from its paragraph by offset, so the offsets must lie within the paragraph text.
 */
package com.calvitra.nextgen.service.documenteditor.acronyms;

import com.calvitra.acronym.InconsistentAcronymGroup;
import com.calvitra.acronym.ScanParagraph;
import com.calvitra.acronym.entity.Acronym;
import com.calvitra.styleguide.enums.ProofingCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class AcronymScanResultBuilder {

    private static final Comparator<Acronym> DOCUMENT_ORDER =
            Comparator.<Acronym>comparingInt(a -> a.getScanParagraph().paragraphCounter())
                    .thenComparingInt(Acronym::getParagraphStart);

    private AcronymScanResultBuilder() {
    }

    /** Build with no inconsistent-form groups (the single-form case). */
    public static AcronymScanResult build(List<Acronym> occurrences, Set<String> ignored) {
        return build(occurrences, ignored, List.of());
    }

    public static AcronymScanResult build(List<Acronym> occurrences,
                                          Set<String> ignored,
                                          List<InconsistentAcronymGroup> groups) {
        // TreeMap orders spellings by case-sensitive String order. "ABC" and "Abc" become separate
        // entries, and uppercase letters sort before lowercase.
        Map<String, List<Acronym>> bySpelling = new TreeMap<>();
        for (Acronym occurrence : occurrences) {
            bySpelling.computeIfAbsent(occurrence.getAcronym(), spelling -> new ArrayList<>())
                    .add(occurrence);
        }
        List<ScannedAcronym> scanned = bySpelling.entrySet().stream()
                .map(entry -> scannedAcronym(entry.getKey(), entry.getValue()))
                .toList();
        // Null rather than an empty list when there are no groups, so NON_NULL leaves the field
        // out of the stored JSON.
        List<ScannedAcronym> groupEntries = groups.isEmpty()
                ? null : groups.stream().map(AcronymScanResultBuilder::groupEntry).toList();
        return new AcronymScanResult(ignored.size(), scanned, false, groupEntries);
    }

    /** One inconsistent-form group as a finding keyed by the recommended spelling. */
    private static ScannedAcronym groupEntry(InconsistentAcronymGroup group) {
        // One set instance is shared by the group entry and all its occurrences.
        Set<ProofingCheck> statuses = EnumSet.of(ProofingCheck.INCONSISTENT_FORM);
        List<AcronymOccurrence> built = group.occurrences().stream()
                .sorted(DOCUMENT_ORDER)
                .map(o -> occurrenceOf(o, statuses))
                .toList();
        // The group's definition is the content of its first defined occurrence, or null when none
        // is defined.
        String definition = group.firstDefinedOccurrence()
                .map(d -> d.getDefinition().getContent())
                .orElse(null);
        return new ScannedAcronym(group.recommendedForm(), definition, statuses, built, List.of(),
                group.forms());
    }

    private static ScannedAcronym scannedAcronym(String spelling, List<Acronym> unordered) {
        List<Acronym> ordered = unordered.stream().sorted(DOCUMENT_ORDER).toList();
        List<Acronym> definitions = ordered.stream().filter(Acronym::isDefined).toList();
        List<AcronymExpansion> expansions = distinctExpansions(definitions);
        // Conflicting means at least two expansions that still differ after lowercasing.
        boolean conflicting = expansions.size() > 1;

        Acronym firstDefinition = definitions.isEmpty() ? null : definitions.get(0);
        Acronym firstUseBeforeDefinition = ordered.stream()
                .filter(Acronym::isUsedBeforeDefinition)
                .findFirst()
                .orElse(null);

        List<AcronymOccurrence> built = new ArrayList<>();
        Set<ProofingCheck> entryStatuses = EnumSet.noneOf(ProofingCheck.class);
        for (Acronym occurrence : ordered) {
            Set<ProofingCheck> statuses = EnumSet.noneOf(ProofingCheck.class);
            // When no occurrence of this spelling is defined, every occurrence gets NOT_DEFINED.
            if (firstDefinition == null) {
                statuses.add(ProofingCheck.NOT_DEFINED);
            }
            // Only the first occurrence in document order flagged as used before definition gets
            // this status; the match is by identity.
            if (occurrence == firstUseBeforeDefinition) {
                statuses.add(ProofingCheck.USED_BEFORE_DEFINITION);
            }
            // "Service Level Agreement" in paragraph 1 and "service level agreement" in paragraph
            // 4 lowercase to one key, so they are not conflicting. The paragraph-4 one then gets
            // REPEATED_DEFINITION. "Standard Level Agreement" in its place would make both
            // definitions CONFLICTING_DEFINITIONS instead.
            if (conflicting && occurrence.isDefined()) {
                statuses.add(ProofingCheck.CONFLICTING_DEFINITIONS);
            }
            if (!conflicting && occurrence.isDefined() && occurrence != firstDefinition) {
                statuses.add(ProofingCheck.REPEATED_DEFINITION);
            }
            // The entry's statuses are the union of its occurrences' statuses.
            entryStatuses.addAll(statuses);
            built.add(occurrenceOf(occurrence, statuses));
        }

        String definition = firstDefinition == null ? null : firstDefinition.getDefinition().getContent();
        // Expansions are stored only for a conflicting entry.
        return new ScannedAcronym(spelling, definition, entryStatuses, built, conflicting ? expansions : List.of());
    }

    private static List<AcronymExpansion> distinctExpansions(Collection<Acronym> definitions) {
        // Insertion-ordered maps keep first-seen order. The shown text is the first spelling seen
        // for each lowercase key, and firstLocation is always null here.
        Map<String, String> firstSpelling = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Acronym definition : definitions) {
            String content = definition.getDefinition().getContent();
            String key = content.toLowerCase(Locale.ROOT);
            firstSpelling.putIfAbsent(key, content);
            counts.merge(key, 1, Integer::sum);
        }
        return counts.entrySet().stream()
                .map(entry -> new AcronymExpansion(firstSpelling.get(entry.getKey()), entry.getValue(), null))
                .toList();
    }

    private static AcronymOccurrence occurrenceOf(Acronym occurrence, Set<ProofingCheck> statuses) {
        ScanParagraph paragraph = occurrence.getScanParagraph();
        String text = paragraph.text();
        DefinitionSpan span = null;
        // Only a definition that carries span offsets gets a span.
        if (occurrence.isDefined() && occurrence.getDefinitionSpanStart() >= 0) {
            span = new DefinitionSpan(
                    occurrence.getDefinitionSpanStart(),
                    occurrence.getDefinitionSpanEnd(),
                    text.substring(occurrence.getDefinitionSpanStart(), occurrence.getDefinitionSpanEnd()),
                    occurrence.getDefinition().getContent());
        }
        // location is always null here.
        return new AcronymOccurrence(
                paragraph.paragraphId(),
                paragraph.paragraphCounter(),
                occurrence.getParagraphStart(),
                occurrence.getParagraphEnd(),
                text.substring(occurrence.getParagraphStart(), occurrence.getParagraphEnd()),
                occurrence.getSentence(),
                null,
                span,
                statuses);
    }
}
