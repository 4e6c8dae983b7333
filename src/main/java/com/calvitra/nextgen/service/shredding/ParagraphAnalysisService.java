/*
 * Reads and writes the criticality and notes stored in the stats JSON of shredding report
 * paragraphs. initializeParagraphSentences resets a paragraph's stats to UNMARKED with empty notes
 * and drops its analysis. It then rebuilds report.sentence as a list of start/end ranges produced
 * by the sentence splitter. The extraction methods read either the paragraph-level fields or, in
 * sentence mode, the stats parsed as a Paragraph, picking the sentence whose range contains the
 * paragraph's text position. Before searching, a numbering symbol resolved through the map from
 * extractSymbolsMap is stripped from that text. Parse failures are logged and give null or empty
 * results instead of exceptions.
 */
package com.calvitra.nextgen.service.shredding;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.analysisschema.entity.Paragraph;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.nextgen.domain.ReportSentence;
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.report.TermListManager;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.TermInstanceHelper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ParagraphAnalysisService {

    // Field name constants
    private static final String FIELD_CRITICALITY = "criticality";
    /**
     * Keys in the stats JSON; the criticality and notes keys are used both at paragraph level and
     * inside each sentence object.
     */
    private static final String FIELD_NOTES = "notes";
    private static final String FIELD_SENTENCE = "sentence";
    private static final String FIELD_REPORT = "report";
    private static final String FIELD_ANALYSIS = "analysis";
    private static final String FIELD_TEXT = "text";
    private static final String FIELD_START = "start";
    private static final String FIELD_END = "end";

    // Default values
    private static final String DEFAULT_CRITICALITY = "UNMARKED";
    /**
     * Initialisation writes UNMARKED and empty notes at both levels; the empty JSON object is the
     * fallback returned by extractStatsIgnoreEmpty.
     */
    private static final String DEFAULT_NOTES = "";
    private static final String DEFAULT_EMPTY_JSON = "{}";

    /**
     * Shared type token, so Jackson reads stats as a String-keyed map that
     * initializeParagraphSentences edits in place.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE_REF =
            new TypeReference<Map<String, Object>>() {};

    private final ObjectMapper objectMapper;

    public ParagraphAnalysisService(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Extracts criticality and notes from paragraph or sentence stats
     */
    public Map.Entry<AmendmentReportCriticality, String> extractCriticalityAndNotes(JSONB stats,
                                                                                    boolean byParagraph,
                                                                                    ParagraphInfo info,
                                                                                    Map<String, String> symbolsMap) {
        // byParagraph picks the source: either the paragraph-level fields for this paragraph id,
        // or the sentence range that contains this paragraph's text.
        return byParagraph ?
                extractParagraphCriticalityAndNotes(stats, info.getParagraphId()) :
                extractSentenceCriticalityAndNotes(stats, info, symbolsMap);
    }

    /**
     * Initializes a paragraph's stats with default values for criticality and notes,
     * and splits the paragraph into sentences with default criticality and notes
     */
    public void initializeParagraphSentences(ShreddingReportParagraph paragraph, String docName) {
        // The stats are rewritten in four steps: set defaults, remove analysis, build a fresh
        // sentence list, then serialize back onto the paragraph.
        JSONB originalStats = paragraph.getStats();

        try {
            Map<String, Object> statsMap = objectMapper.readValue(
                    originalStats.data(),
                    MAP_TYPE_REF
            );

            initializeParagraphMetadata(statsMap);
            List<Map<String, Object>> sentenceList = initializeSentenceList(statsMap);

            // Missing text is treated as an empty string before it is split.
            String paragraphText = statsMap.getOrDefault(FIELD_TEXT, "").toString();
            splitSentencesFromParagraph(paragraphText, sentenceList, docName);

            // Reached only when parsing and serialization succeed; on a JSON error the paragraph
            // keeps its original stats and the failure is logged.
            paragraph.setStats(JSONB.jsonb(objectMapper.writeValueAsString(statsMap)));
        } catch (JsonProcessingException e) {
            log.error("Error initializing report sentences for paragraph {}", paragraph.getId(), e);
        }
    }

    /**
     * Extracts criticality and notes directly from paragraph-level stats
     */
    public Map.Entry<AmendmentReportCriticality, String> extractParagraphCriticalityAndNotes(JSONB statsJson, int paragraphId) {
        // parseStatsJson returns an empty map for bad JSON, so both fields then come back null.
        Map<String, Object> statsMap = parseStatsJson(statsJson, paragraphId);

        if (statsMap == null) {
            return createEntry(null, null);
        }

        // Criticality is null for non-string or unknown values; notes are null unless stored as a
        // string.
        AmendmentReportCriticality criticality = parseCriticality(statsMap.get(FIELD_CRITICALITY));
        String notes = convertToString(statsMap.get(FIELD_NOTES));

        return createEntry(criticality, notes);
    }

    /**
     * Extracts criticality and notes from a paragraph by finding the matching report sentence
     */
    private Map.Entry<AmendmentReportCriticality, String> extractSentenceCriticalityAndNotes(
            JSONB statsJson, ParagraphInfo paragraphInfo, Map<String, String> symbolsMap) {

        AmendmentReportCriticality criticality = null;
        String notes = null;
        String symbol = null;

        // Null stats, a null parsed paragraph or a missing report all return a pair of nulls.
        if (statsJson == null) {
            return createEntry(null, null);
        }

        try {
            Paragraph paragraph = objectMapper.readValue(statsJson.data(), Paragraph.class);

            if (paragraph == null || paragraph.getReport() == null) {
                return createEntry(null, null);
            }

            // The numbering symbol id is looked up as a string key in the symbols map; an unknown
            // id leaves symbol null, so no prefix is stripped.
            if (paragraph.getNumbering() != null) {
                String symbolId = String.valueOf(paragraph.getNumbering().getSymbolId());
                symbol = symbolsMap.get(symbolId);
            }

            // Both values are assigned only after a sentence matches, so any exception in this
            // block is logged and the result is a pair of nulls.
            ReportSentence sentence = findMatchingSentence(paragraph, paragraphInfo.getPlainTextParagraph(), symbol);
            if (sentence != null) {
                criticality = parseCriticality(sentence.getCriticality());
                notes = sentence.getNotes();
            }

        } catch (Exception e) {
            log.error("Error extracting sentence criticality for paragraph {}", paragraphInfo.getParagraphId(), e);
        }

        return createEntry(criticality, notes);
    }

    /**
     * Finds the report sentence that contains the given text position
     */
    private ReportSentence findMatchingSentence(Paragraph paragraph, String text, String symbol) {
        List<ReportSentence> sentences = paragraph.getReport().getSentence();
        if (sentences == null || sentences.isEmpty()) {
            return null;
        }

        // The plain-text paragraph can start with its numbering symbol followed by a space, so
        // that prefix is removed before searching the stats text.
        String normalizedText = removeSymbolPrefix(text, symbol);
        // The first occurrence of the text sets the position, and a sentence matches when start <=
        // position < end. For example, position 5 falls in the range 0 to 12, but position 12 does
        // not. Text that is not found gives position -1.
        int startIdx = paragraph.getText().indexOf(normalizedText);

        return sentences.stream()
                .filter(s -> startIdx >= s.getStart() && startIdx < s.getEnd())
                .findFirst()
                .orElse(null);
    }

    /**
     * Safely parses criticality enum from object
     */
    private AmendmentReportCriticality parseCriticality(Object value) {
        // Empty strings, non-strings and names that are not AmendmentReportCriticality constants
        // all give null; only an invalid name is logged.
        if (value instanceof String s && !s.isEmpty()) {
            try {
                return AmendmentReportCriticality.valueOf(s);
            } catch (IllegalArgumentException e) {
                log.warn("Invalid criticality value: {}", s);
                return null;
            }
        }
        return null;
    }

    /**
     * Safely converts object to String
     */
    private String convertToString(Object obj) {
        return obj instanceof String s ? s : null;
    }

    /**
     * Creates a Map.Entry result pair
     */
    private Map.Entry<AmendmentReportCriticality, String> createEntry(AmendmentReportCriticality criticality, String notes) {
        // SimpleEntry accepts a null key and value, which callers read as no criticality or no
        // notes.
        return new AbstractMap.SimpleEntry<>(criticality, notes);
    }

    /**
     * Parses stats JSON into a Map
     */
    private Map<String, Object> parseStatsJson(JSONB statsJson, int paragraphId) {
        try {
            return objectMapper.readValue(statsJson.data(), MAP_TYPE_REF);
        } catch (Exception e) {
            log.error("Failed to parse stats JSON for paragraph {}", paragraphId, e);
            return new HashMap<>();
        }
    }

    /**
     * Extracts the symbols map from the source document
     */
    public Map<String, String> extractSymbolsMap(NextgenDocument nextgenDocument) {
        try {
            // The helper is created per call from the document name. A parser-configuration
            // failure yields an empty map, so later symbol lookups find nothing.
            TermInstanceHelper helper = TermListManager.createTermInstanceHelper(nextgenDocument.getName());
            return helper.getMapOfSymbolsNextgen(nextgenDocument);
        } catch (ParserConfigurationException e) {
            log.error("Error extracting symbols map from nextgenDocument: {}", e.getMessage(), e);
            return new HashMap<>();
        }
    }

    /**
     * Safely extracts stats JSON with empty object fallback
     */
    public static JSONB extractStatsIgnoreEmpty(Map<Integer, ShreddingReportParagraph> paragraphMap,
                                                ParagraphInfo paragraphInfo) {
        try {
            // A paragraph id missing from the map makes get return null; the resulting
            // NullPointerException is turned into an empty JSON object.
            return paragraphMap.get(paragraphInfo.getParagraphId()).getStats();
        } catch (NullPointerException e) {
            return JSONB.jsonb(DEFAULT_EMPTY_JSON);
        }
    }

    /**
     * Initializes paragraph-level metadata with default values
     */
    private void initializeParagraphMetadata(Map<String, Object> statsMap) {
        // Resets the paragraph fields to UNMARKED with empty notes and drops any analysis entry.
        statsMap.put(FIELD_CRITICALITY, DEFAULT_CRITICALITY);
        statsMap.put(FIELD_NOTES, DEFAULT_NOTES);
        statsMap.remove(FIELD_ANALYSIS);
    }

    /**
     * Initializes the sentence list structure
     */
    private List<Map<String, Object>> initializeSentenceList(Map<String, Object> statsMap) {
        List<Map<String, Object>> sentenceList = new ArrayList<>();
        // Replaces any existing report entry with one holding only the empty sentence list, so
        // earlier sentence criticality and notes are discarded. The returned list is filled in
        // place by the caller.
        Map<String, Object> reportMap = new LinkedHashMap<>();
        reportMap.put(FIELD_SENTENCE, sentenceList);
        statsMap.put(FIELD_REPORT, reportMap);
        return sentenceList;
    }

    /**
     * Splits paragraph text into individual sentences and adds them to the list
     */
    private void splitSentencesFromParagraph(String paragraphText, List<Map<String, Object>> sentenceList, String docName) {
        TermInstanceHelper helper = TermListManager.createTermInstanceHelper(docName);
        // Each key is taken as the sentence's start offset in the paragraph text, and end is start
        // plus the sentence length. For example, key 13 with "Bids close." gives the range 13 to
        // 24.
        Map<Integer, String> sentences = helper.parseSentences(paragraphText);

        for (Map.Entry<Integer, String> entry : sentences.entrySet()) {
            int start = entry.getKey();
            String sentenceText = entry.getValue();
            int end = start + sentenceText.length();

            // An empty sentence gives start equal to end and is skipped.
            if (start < end) {
                Map<String, Object> sentenceObj = createSentenceObject(start, end);
                sentenceList.add(sentenceObj);
            }
        }
    }

    /**
     * Creates a sentence object with default values
     */
    private Map<String, Object> createSentenceObject(int start, int end) {
        // LinkedHashMap keeps start, end, criticality and notes in that order in the serialized
        // JSON.
        Map<String, Object> sentenceObj = new LinkedHashMap<>();
        sentenceObj.put(FIELD_START, start);
        sentenceObj.put(FIELD_END, end);
        sentenceObj.put(FIELD_CRITICALITY, DEFAULT_CRITICALITY);
        sentenceObj.put(FIELD_NOTES, DEFAULT_NOTES);
        return sentenceObj;
    }

    /**
     * Removes symbol prefix from text if present
     */
    private String removeSymbolPrefix(String text, String symbol) {
        // For example, symbol "1." with text "1. Scope" strips the prefix "1. " to leave "Scope";
        // text without that exact prefix is returned unchanged.
        if (symbol == null || symbol.isEmpty()) {
            return text;
        }

        String prefix = symbol + " ";
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }
}
