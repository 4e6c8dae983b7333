/*
 * Collects, for one turn, the sources that may be cited and the passages quoted from them, and
 * turns them into response payloads. register assigns 1-based ordinals in insertion order and
 * deduplicates by target id. recordQuote files text under quote keys built from an ordinal and an
 * optional part id. payloadFor and quotesFor later number the cited ordinals by the same rule, so
 * a quote's citationNumber matches its payload entry. Every public instance method synchronizes on
 * the registry, so concurrent callers see one consistent state.
 */
package com.calvitra.visi.everywhere.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The ordered set of sources one turn registered, plus the passages quoted from them.
 *
 * <p>Ordinals follow registration order, and registering the same target id again returns the ordinal it
 * already has.
 */
public final class VisiCitationRegistry {

    /** A {@code §n§} citation marker, with one optional leading whitespace character. */
    private static final Pattern MARKER = Pattern.compile("\\s?§\\d+§");

    /** The key under which a quote's state is reported. */
    private static final String QUOTE_STATE = "state";

    /** The citation number a passage is mapped to, present only for a passage whose source is cited. */
    private static final String QUOTE_CITATION_NUMBER = "citationNumber";

    /**
     * Together with ordered, this map keeps ordinal n pointing at the citation at index n-1.
     */
    private final Map<String, Integer> ordinalsByTarget = new LinkedHashMap<>();
    private final List<VisiCitation> ordered = new ArrayList<>();

    /**
     * The distinct passages recorded per quote key, in recording order. A key is the source's ordinal, optionally
     * followed by a part of that source (see {@link #quoteKey}).
     */
    private final Map<String, Set<String>> quotesByKey = new HashMap<>();

    /** Registers a source, returning the ordinal it will be cited by (its first one, if already present). */
    public synchronized int register(VisiCitation citation) {
        // A repeated target id keeps its first ordinal and its first label and snippet; the new
        // citation is discarded.
        Integer existing = ordinalsByTarget.get(citation.targetId());
        if (existing != null) {
            return existing;
        }
        ordered.add(citation);
        // The ordinal is the list size after adding, so the first source gets 1.
        int ordinal = ordered.size();
        ordinalsByTarget.put(citation.targetId(), ordinal);
        return ordinal;
    }

    public synchronized int size() {
        return ordered.size();
    }

    /**
     * Builds the citation payload for the cited ordinals, in the given order. Ordinals naming no registered
     * source are skipped; the rest are numbered from 1 in the order they are kept.
     */
    public synchronized Map<String, Object> payloadFor(List<Integer> citedOrdinals) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Integer cited : citedOrdinals == null ? List.<Integer>of() : citedOrdinals) {
            // Null or out-of-range ordinals are skipped without using up a number, but duplicates
            // are kept: [2, 9, 2] with two sources gives two entries, numbered 1 and 2, both for
            // ordinal 2.
            if (cited != null && cited >= 1 && cited <= ordered.size()) {
                entries.add(entryFor(entries.size() + 1, ordered.get(cited - 1)));
            }
        }
        // "citations" is the count of kept entries, not the number of registered sources.
        return Map.of("citations", entries.size(), "citationChunks", entries, "done", true);
    }

    /**
     * Records a passage quoted from a registered source. Unknown ordinals and {@code null} text are ignored.
     *
     * <p>{@code partId} keys the whole source when null and one part of it when not.
     */
    public synchronized void recordQuote(int ordinal, String text) {
        recordQuote(ordinal, null, text);
    }

    public synchronized void recordQuote(int ordinal, String partId, String text) {
        // The range is checked against current registrations, so a quote recorded before its
        // source is registered is dropped.
        if (ordinal < 1 || ordinal > ordered.size() || text == null) {
            return;
        }
        // The LinkedHashSet ignores an identical repeat, so the same text recorded twice is still
        // one passage; different text under the same key makes it ambiguous.
        quotesByKey.computeIfAbsent(quoteKey(ordinal, partId), k -> new LinkedHashSet<>()).add(text);
    }

    /** The key part quotes are recorded and looked up under. */
    public static String quoteKey(int ordinal, String partId) {
        // Ordinal 3 with part "p2" gives "3:p2" and without a part gives "3", so whole-source and
        // per-part quotes are filed apart.
        return partId == null ? String.valueOf(ordinal) : ordinal + ":" + partId;
    }

    /**
     * The quotes for the given quote keys, each keyed by its quote key.
     *
     * <p>Each entry has a {@code state}: {@code quoted} with its {@code text}; {@code unavailable} when nothing was
     * recorded; {@code ambiguous} when more than one passage was recorded; {@code omitted} when quoting it would
     * exceed the budget.
     *
     * @param budgetChars quoted characters the result may carry; a repeated key counts once per occurrence
     */
    public synchronized Map<String, Object> quotesFor(Collection<String> marks, int budgetChars) {
        return quotesFor(marks, List.of(), budgetChars);
    }

    /**
     * As {@link #quotesFor(Collection, int)}, and each entry whose source is cited also carries the
     * {@code citationNumber} that source was given.
     *
     * @param citedOrdinals the cited ordinals in order, numbered the same way as {@link #payloadFor(List)}
     */
    public synchronized Map<String, Object> quotesFor(Collection<String> marks,
            List<Integer> citedOrdinals, int budgetChars) {
        Map<Integer, Integer> citedNumberByOrdinal = citationNumbersOf(citedOrdinals);
        Map<String, Object> payload = new LinkedHashMap<>();
        long used = 0;
        // countByKey collapses repeated keys in first-seen order, so each key gets one entry and
        // its occurrence count scales its cost.
        for (Map.Entry<String, Long> mark : countByKey(marks).entrySet()) {
            Set<String> matches = quotesByKey.get(mark.getKey());
            String key = mark.getKey();
            Map<String, Object> entry = new LinkedHashMap<>();
            if (matches == null || matches.isEmpty()) {
                entry.put(QUOTE_STATE, "unavailable");
            } else if (matches.size() > 1) {
                // More than one passage was recorded under this key, so none of them is quoted.
                entry.put(QUOTE_STATE, "ambiguous");
            } else {
                String text = matches.iterator().next();
                // The cost is text length times occurrences: a 120-char passage marked 3 times
                // costs 360.
                long badge = (long) text.length() * mark.getValue();
                // The budget is applied greedily in key order; an omitted entry uses no budget, so
                // a later, shorter quote can still fit.
                if (used + badge > budgetChars) {
                    entry.put(QUOTE_STATE, "omitted");
                } else {
                    used += badge;
                    entry.put(QUOTE_STATE, "quoted");
                    entry.put("text", text);
                }
            }
            // Absent when the source was quoted but never cited.
            Integer citationNumber = citedNumberByOrdinal.get(ordinalOf(key));
            if (citationNumber != null) {
                entry.put(QUOTE_CITATION_NUMBER, citationNumber);
            }
            payload.put(key, entry);
        }
        return payload;
    }

    /**
     * Each cited ordinal's citation number, counted the same way {@link #payloadFor(List)} numbers its entries;
     * an ordinal cited more than once keeps the number of its first citation.
     */
    private Map<Integer, Integer> citationNumbersOf(List<Integer> citedOrdinals) {
        Map<Integer, Integer> numberByOrdinal = new HashMap<>();
        // Counts only the ordinals that are kept, matching the entries.size() + 1 numbering in
        // payloadFor.
        int brackets = 0;
        for (Integer ordinal : citedOrdinals == null ? List.<Integer>of() : citedOrdinals) {
            if (ordinal == null || ordinal < 1 || ordinal > ordered.size()) {
                continue;
            }
            brackets++;
            // putIfAbsent keeps the first number: [2, 1, 2] maps ordinal 2 to 1 and ordinal 1 to
            // 2, while the repeat still uses up number 3.
            numberByOrdinal.putIfAbsent(ordinal, brackets);
        }
        return numberByOrdinal;
    }

    /** The ordinal a quote key was filed under, whatever part of the source it addressed. */
    private static int ordinalOf(String quoteKey) {
        int colon = quoteKey.indexOf(':');
        // Both "3:p2" and "3" give 3.
        return Integer.parseInt(colon < 0 ? quoteKey : quoteKey.substring(0, colon));
    }

    private static Map<String, Long> countByKey(Collection<String> marks) {
        Map<String, Long> counts = new LinkedHashMap<>();
        if (marks == null) {
            return counts;
        }
        marks.stream()
                .filter(Objects::nonNull)
                .forEach(key -> counts.merge(key, 1L, Long::sum));
        return counts;
    }

    /** Removes every {@code §n§} marker; {@code null} becomes the empty string. */
    public static String stripMarkers(String draft) {
        // The optional leading whitespace goes with the marker, so "text §1§." becomes "text.".
        return draft == null ? "" : MARKER.matcher(draft).replaceAll("");
    }

    private static Map<String, Object> entryFor(int citationNumber, VisiCitation citation) {
        Map<String, Object> entry = new LinkedHashMap<>();
        // This key matches QUOTE_CITATION_NUMBER, so the citation payload and the quote payload
        // use the same field name.
        entry.put("citationNumber", citationNumber);
        entry.put("targetId", citation.targetId());
        entry.put("label", citation.label());
        entry.put("snippet", citation.snippet());
        // Always present, empty when the citation carries no anchor hints.
        entry.put("anchor", citation.anchor());
        return entry;
    }
}
