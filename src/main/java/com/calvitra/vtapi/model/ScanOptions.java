/*
 * Holds the per-scan options and derives flattened forms of them. flatWhitelist and
 * flatHyphenationExceptions sort the lists by id with ListIdOrder.BY_ID and concatenate their
 * terms. flatWatchwordsJson merges every array-valued watchword list into one JSON object. The
 * canonical constructor replaces null lists with empty ones, so these methods never see a null
 * list.
 */
package com.calvitra.vtapi.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.styleguide.service.ListIdOrder;

import java.util.Comparator;
import java.util.List;

/**
 * Per-scan options: sentence-length thresholds, term lists, watchword lists, proofing
 * and the document language.
 */
public record ScanOptions(
        Integer longSentenceWordCount,
        Integer veryLongSentenceWordCount,
        List<ScanTermList> whiteLists,
        List<ScanWatchwordList> watchwordLists,
        boolean proofingChecks,
        List<ScanTermList> hyphenationExceptionLists,
        String documentLanguage) {

    /** Composite-JSON root key for watchword entries. */
    private static final String ENTRIES = "entries";

    /**
     * The shared mapper is used here only to create JSON nodes.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final String EMPTY_JSON_ARRAY = "[]";

    /** Canonical constructor: normalizes null lists to empty. */
    public ScanOptions {
        // Only the three lists are normalized. The thresholds and the language may stay null.
        whiteLists = whiteLists == null ? List.of() : whiteLists;
        watchwordLists = watchwordLists == null ? List.of() : watchwordLists;
        hyphenationExceptionLists = hyphenationExceptionLists == null ? List.of() : hyphenationExceptionLists;
    }

    /** Compatibility constructor without proofing checks, hyphenation exceptions or language. */
    public ScanOptions(
            Integer longSentenceWordCount,
            Integer veryLongSentenceWordCount,
            List<ScanTermList> whiteLists,
            List<ScanWatchwordList> watchwordLists) {
        // Proofing is off, and the null hyphenation lists become empty through the canonical
        // constructor. The language stays null.
        this(longSentenceWordCount, veryLongSentenceWordCount, whiteLists, watchwordLists, false, null, null);
    }

    public static ScanOptions defaults() {
        // Both thresholds are null, and every list is empty.
        return new ScanOptions(null, null, List.of(), List.of());
    }

    /**
     * The whitelist terms: all term lists concatenated in list-id order, so the term
     * order is stable regardless of how the caller ordered the lists.
     */
    public List<String> flatWhitelist() {
        return flatTerms(whiteLists);
    }

    /** The hyphenation exceptions, concatenated in list-id order. */
    public List<String> flatHyphenationExceptions() {
        return flatTerms(hyphenationExceptionLists);
    }

    /**
     * The watchword lists as a JSON object {@code {"entries": [...]}} — the array entries
     * of each list concatenated in list-id order — or {@code "[]"} when there are no lists.
     */
    public String flatWatchwordsJson() {
        if (watchwordLists.isEmpty()) {
            return EMPTY_JSON_ARRAY;
        }
        // A list whose entries node is not an array is skipped. If every list is skipped, the
        // result is {"entries":[]}, which differs from the "[]" returned when there are no lists.
        ArrayNode entries = OBJECT_MAPPER.createArrayNode();
        watchwordLists.stream()
                .sorted(Comparator.comparing(ScanWatchwordList::id, ListIdOrder.BY_ID))
                .map(ScanWatchwordList::entries)
                .filter(JsonNode::isArray)
                .forEach(list -> entries.addAll((ArrayNode) list));
        ObjectNode root = OBJECT_MAPPER.createObjectNode();
        root.set(ENTRIES, entries);
        return root.toString();
    }

    /**
     * The sort works on the stream, so the stored lists keep their order. Terms keep their order
     * within each list, and duplicates are kept. Every list's terms must be non-null.
     */
    private static List<String> flatTerms(List<ScanTermList> lists) {
        return lists.stream()
                .sorted(Comparator.comparing(ScanTermList::id, ListIdOrder.BY_ID))
                .flatMap(list -> list.terms().stream())
                .toList();
    }
}
