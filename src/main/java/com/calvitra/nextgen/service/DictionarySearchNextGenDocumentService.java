/*
 * Term counts of a shred report: reads the per-term totals the dictionary analysis stored on the
 * report (analysis.documentDictionaryTerms.documentDictionaryTerm[{id, occurences}]) and groups the
 * report dictionary's terms that were found by category, optionally only for some categories and
 * after checking that the report was analysed with the dictionary's current version.
 */
package com.calvitra.nextgen.service;

import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.dictionarysearch.dto.DictionaryResponse;
import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.dictionarysearch.validator.DictionarySearchValidator;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.nextgen.dto.Categories;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.response.DocumentResponse;
import com.calvitra.response.GroupResponse;
import com.calvitra.response.TermResponse;
import com.calvitra.service.dictionary.model.Dictionary;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Stateless apart from its two collaborators. Both public methods read the per-term totals through
 * termTotals and then walk the report dictionary's term list, keeping only terms with a positive
 * total.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DictionarySearchNextGenDocumentService {

    /**
     * One shared mapper serves every call; Jackson's ObjectMapper can be shared across threads
     * when it is only used to read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Category given to a term that has no categories, so the term still shows up and callers can
     * ask for it by this name.
     */
    private static final String UNCATEGORISED = "Uncategorized";

    private final DictionaryService dictionaryService;
    private final DictionarySearchValidator dictionarySearchValidator;

    /**
     * The report's document with its total hits and its found terms grouped by category (only the
     * wanted categories when given); with validate, a report built from another version of its
     * dictionary is refused.
     */
    public List<DocumentResponse> getDictionaryTerms(ShreddingReport report, String docName, Integer docId,
                                                     boolean validate, Categories categories)
            throws DictionaryNotFoundException, ValidateException {
        Dictionary dictionary = dictionaryService.getDictionaryById(report.getDictionaryId());
        if (validate) {
            // Runs only on request and before any totals are read, so a refused report costs no
            // JSON parsing.
            dictionarySearchValidator.validateForNextgenDocument(dictionary, report);
        }
        Map<UUID, Long> totals = termTotals(report);
        // An empty list stands for no filter; a null Categories and a null category list both lead
        // here.
        List<String> wanted = categories == null || categories.getCategories() == null
                ? List.of() : categories.getCategories();

        // The LinkedHashMap keeps groups in the order their categories are first met while walking
        // the dictionary's terms, and that becomes the order of the returned groups.
        Map<String, List<TermResponse>> byCategory = new LinkedHashMap<>();
        long occurrences = 0;
        for (DictionaryTerm term : dictionaryService.mapDictionaryContentToDictionaryTermList(dictionary.getDictionaryContent())) {
            long count = totals.getOrDefault(term.getId(), 0L);
            // A term missing from the totals, or with a total of zero, is skipped, so no empty
            // group is ever built.
            if (count == 0) {
                continue;
            }
            Set<String> termCategories = term.getCategories() == null || term.getCategories().isEmpty()
                    ? Set.of(UNCATEGORISED) : term.getCategories();
            // A term placed in several wanted categories is listed in each of their groups but
            // adds to the document total only once. For example, a term found 4 times in
            // categories A and B, with both wanted, appears in both groups and adds 4, not 8; if
            // only C is wanted, it adds nothing.
            boolean counted = false;
            for (String category : termCategories) {
                if (!wanted.isEmpty() && !wanted.contains(category)) {
                    continue;
                }
                TermResponse item = new TermResponse();
                item.setItemName(term.getName());
                item.setOccurrences(count);
                byCategory.computeIfAbsent(category, k -> new ArrayList<>()).add(item);
                counted = true;
            }
            if (counted) {
                occurrences += count;
            }
        }

        List<GroupResponse> groups = new ArrayList<>();
        byCategory.forEach((category, items) -> {
            GroupResponse group = new GroupResponse();
            group.setCategoryName(category);
            group.setItems(items);
            groups.add(group);
        });
        DocumentResponse response = DocumentResponse.builder()
                .docId(docId)
                .docName(docName)
                .occurrences(occurrences)
                .dictionaryResponse(DictionaryResponse.builder()
                        .dictionaryId(dictionary.getId())
                        .dictionaryName(dictionary.getName())
                        .categories(groups)
                        .build())
                .build();
        // The single document is still returned as a list, the shape the response type is built
        // around.
        return List.of(response);
    }

    /** Names of the report dictionary's terms the report found at least once. */
    public List<String> extractAllMatchingTerms(ShreddingReport report, NextgenDocument document)
            throws DictionaryNotFoundException {
        Map<UUID, Long> totals = termTotals(report);
        // Returns early without loading the dictionary when the report holds no totals.
        if (totals.isEmpty()) {
            return List.of();
        }
        Dictionary dictionary = dictionaryService.getDictionaryById(report.getDictionaryId());
        return dictionaryService.mapDictionaryContentToDictionaryTermList(dictionary.getDictionaryContent()).stream()
                .filter(term -> totals.getOrDefault(term.getId(), 0L) > 0)
                .map(DictionaryTerm::getName)
                .distinct()
                .toList();
    }

    /** Occurrences per dictionary term id as stored on the report; empty when none are stored. */
    private static Map<UUID, Long> termTotals(ShreddingReport report) {
        Map<UUID, Long> totals = new HashMap<>();
        // A report without analysis data yields an empty map rather than an error.
        if (report.getAnalysis() == null || report.getAnalysis().data() == null) {
            return totals;
        }
        try {
            // path returns a missing node rather than null, so when either key is absent the loop
            // below simply runs zero times.
            JsonNode terms = MAPPER.readTree(report.getAnalysis().data())
                    .path("documentDictionaryTerms").path("documentDictionaryTerm");
            for (JsonNode term : terms) {
                // asText(null) gives null for a missing or JSON-null id, and such entries are
                // skipped.
                String id = term.path("id").asText(null);
                if (id == null) {
                    continue;
                }
                // Both spellings of the count key are read, with "occurences" preferred when it is
                // present; an entry that has neither key counts 0.
                long count = term.has("occurences") ? term.path("occurences").asLong() : term.path("occurrences").asLong();
                // An id listed more than once has its counts added together: entries of 2 and 3
                // for the same id give 5.
                totals.merge(UUID.fromString(id), count, Long::sum);
            }
        } catch (IOException | IllegalArgumentException e) {
            // Malformed JSON or an id that is not a UUID stops the reading. The totals gathered
            // before that point are still returned, and the failure is only logged.
            log.warn("Unreadable term totals on shred report {}: {}", report.getId(), e.getMessage());
        }
        return totals;
    }
}
