/*
 * Turns proofing output into the per-paragraph issue lists the editor shows. fanOutFindings runs
 * once over the document-level findings and indexes their occurrences by paragraph index. map then
 * runs for each paragraph, joining that paragraph's own issues with its indexed finding
 * occurrences. The spelling-variant and capitalisation checks are taken only from findings, and
 * every other known check only from paragraph issues, so no check is reported from both sources.
 * Each item is bounds-checked against the paragraph text before its substring is taken.
 */
package com.calvitra.nextgen.service.documenteditor.proofing;

import com.calvitra.nextgen.dto.scoring.DocProofingFormDto;
import com.calvitra.nextgen.dto.scoring.DocProofingIssueDto;
import com.calvitra.vtapi.model.ParagraphAnalysis;
import com.calvitra.vtapi.model.ProofingFinding;
import com.calvitra.vtapi.model.ProofingIssue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Maps per-paragraph proofing issues and document-scoped proofing findings into per-check lists of
 * {@link DocProofingIssueDto} for a paragraph. Findings are fanned out to the paragraphs their occurrences
 * point at; entries outside the paragraph text are dropped.
 */

public final class ProofingIssueMapper {

    /**
     * Checks reported as document-scoped findings rather than per-paragraph issues.
     */
    private static final Set<ProofingCheck> FINDING_CHECKS = EnumSet.of(
            ProofingCheck.CAPITALISATION_OF_REPEATED_PHRASES,
            ProofingCheck.SPELLING_VARIANTS);

    private ProofingIssueMapper() {
    }

    /** One finding occurrence, with the finding's message, suggestions and forms. */
    public record FindingOccurrence(ProofingCheck check, int start, int end, String message,
                                    List<String> suggestions, List<ProofingFinding.PhraseForm> forms) {
    }

    /**
     * Builds the paragraph-index -> {@link FindingOccurrence} map. Each occurrence with a paragraph index and
     * offsets contributes one entry to that paragraph; findings whose {@code checkKey} is not in
     * {@link #FINDING_CHECKS} are skipped.
     */
    public static Map<Long, List<FindingOccurrence>> fanOutFindings(List<ProofingFinding> findings) {
        // Returns a mutable HashMap, which is empty for null input; null findings and findings
        // with an unknown or non-finding check key add nothing.
        Map<Long, List<FindingOccurrence>> byParagraph = new HashMap<>();
        if (findings == null) {
            return byParagraph;
        }
        findings.stream()
                .filter(Objects::nonNull)
                .forEach(finding -> ProofingCheck.fromKey(finding.checkKey())
                        .filter(FINDING_CHECKS::contains)
                        .ifPresent(check -> addOccurrences(check, finding, byParagraph)));
        return byParagraph;
    }

    /**
     * Returns the paragraph's issues and finding occurrences that fall within its text, keyed by
     * {@link ProofingCheck} and sorted by start offset. Out-of-range items are dropped.
     */
    public static Map<ProofingCheck, List<DocProofingIssueDto>> map(ParagraphAnalysis para,
                                                                    Map<Long, List<FindingOccurrence>> findingsByParagraph) {
        // A null text is treated as empty, so every item of such a paragraph fails isWithin and is
        // dropped.
        String text = para.text() == null ? "" : para.text();
        Map<ProofingCheck, List<DocProofingIssueDto>> byCheck = new EnumMap<>(ProofingCheck.class);

        // Offsets are checked before the key is resolved, and an issue with an unknown checkKey is
        // dropped without notice.
        nullToEmpty(para.proofingIssues()).stream()
                .filter(Objects::nonNull)
                .filter(issue -> isWithin(text, issue.start(), issue.end()))
                .forEach(issue -> ProofingCheck.fromKey(issue.checkKey())
                        // Finding checks come only from the fanned-out findings below.
                        .filter(check -> !FINDING_CHECKS.contains(check))
                        .ifPresent(check -> add(byCheck, check, toDto(check, issue, text))));

        // The cast makes the key a Long, which matches the Long keys built from paragraphIndex();
        // a boxed Integer is never equal to a Long. A paragraph without findings gets an empty
        // list.
        findingsByParagraph.getOrDefault((long) para.index(), List.of()).stream()
                .filter(occurrence -> isWithin(text, occurrence.start(), occurrence.end()))
                .forEach(occurrence -> add(byCheck, occurrence.check(), toDto(occurrence, text)));

        // The sort is stable, so items with the same start keep insertion order, with paragraph
        // issues before finding occurrences; the lists become unmodifiable, and a check with no
        // items has no map entry at all.
        byCheck.replaceAll((check, issues) -> issues.stream()
                .sorted(Comparator.comparingInt(DocProofingIssueDto::getStart))
                .toList());
        return byCheck;
    }

    /**
     * Adds one {@link FindingOccurrence} per locatable occurrence, sharing the finding's forms sorted by count
     * descending. Skips occurrences without a paragraph index or offsets.
     */
    private static void addOccurrences(ProofingCheck check, ProofingFinding finding,
                                       Map<Long, List<FindingOccurrence>> byParagraph) {
        // The forms are sorted once per finding, and that same list is shared by all of its
        // occurrences.
        List<ProofingFinding.PhraseForm> forms = sortedByCountDescending(finding.forms());
        // An occurrence with no paragraph index, start or end is skipped; the offsets are narrowed
        // with intValue here and range-checked only later, in map.
        nullToEmpty(finding.occurrences()).stream()
                .filter(Objects::nonNull)
                .filter(occurrence -> occurrence.paragraphIndex() != null
                        && occurrence.start() != null && occurrence.end() != null)
                .forEach(occurrence -> byParagraph
                        .computeIfAbsent(occurrence.paragraphIndex(), key -> new ArrayList<>())
                        .add(new FindingOccurrence(check, occurrence.start().intValue(), occurrence.end().intValue(),
                                finding.message(), finding.suggestions(), forms)));
    }

    private static List<ProofingFinding.PhraseForm> sortedByCountDescending(List<ProofingFinding.PhraseForm> forms) {
        // reversed() turns ascending counts into descending ones, and equal counts keep their
        // input order. Example: counts 3, null and 5 sort as 5, 3, then the null one counted as 0.
        return nullToEmpty(forms).stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(ProofingIssueMapper::countOf).reversed())
                .toList();
    }

    /** A null count is treated as 0 so it sorts last. */
    private static int countOf(ProofingFinding.PhraseForm form) {
        return form.count() == null ? 0 : form.count().intValue();
    }

    private static boolean isWithin(String text, Integer start, Integer end) {
        // Requires 0 <= start < end <= length, so empty spans are rejected. Example: for text abc,
        // (1, 3) passes and yields bc, while (2, 2) and (1, 4) are dropped. This check is what
        // keeps the substring call in baseDto in range.
        return start != null && end != null && start >= 0 && start < end && end <= text.length();
    }

    private static void add(Map<ProofingCheck, List<DocProofingIssueDto>> byCheck,
                            ProofingCheck check, DocProofingIssueDto dto) {
        byCheck.computeIfAbsent(check, key -> new ArrayList<>()).add(dto);
    }

    private static DocProofingIssueDto toDto(ProofingCheck check, ProofingIssue issue, String text) {
        return baseDto(check, issue.start(), issue.end(), text)
                .message(issue.message())
                .suggestions(issue.suggestions())
                .build();
    }

    /**
     * Builds the payload for one finding occurrence, including its forms with their counts.
     */
    private static DocProofingIssueDto toDto(FindingOccurrence occurrence, String text) {
        // Forms keep their count-descending order, and a null count is sent as 0.
        return baseDto(occurrence.check(), occurrence.start(), occurrence.end(), text)
                .message(occurrence.message())
                .suggestions(occurrence.suggestions())
                .forms(occurrence.forms().stream()
                        .map(form -> new DocProofingFormDto(form.text(), countOf(form)))
                        .toList())
                .build();
    }

    private static DocProofingIssueDto.DocProofingIssueDtoBuilder baseDto(
            ProofingCheck check, int start, int end, String text) {
        // checkKey is the constant name, the same form fromKey accepts, so a DTO's key can be
        // resolved back to its constant.
        return DocProofingIssueDto.builder()
                .start(start)
                .end(end)
                .text(text.substring(start, end))
                .checkKey(check.name())
                .issueType(check.issueType())
                .backgroundColor(check.backgroundColor());
    }

    private static <T> List<T> nullToEmpty(List<T> list) {
        return list == null ? List.of() : list;
    }
}
