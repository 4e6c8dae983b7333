/*
 * Counts the noun phrases of a document, case-insensitively. Each phrase keeps how often each
 * spelling occurred, so it can be reported in its most popular case, together with its constituent
 * nouns counted the same way.
 */
package com.calvitra.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Phrases are grouped on their trimmed, lower-cased text, so "Data Set" and "data set" count as
 * one phrase, while each spelling is still counted separately.
 */
public class NounFrequencyList {

    /**
     * Insertion order is kept so that phrases with equal frequency come out in the order they were
     * first seen.
     */
    private final Map<String, NounFrequencyInfo> phrases = new LinkedHashMap<>();

    /** Adds one occurrence of a phrase with its nouns. */
    public void add(String nounPhrase, List<String> nouns) {
        // A null or blank phrase is skipped and counts nothing, but a null noun list still counts
        // the phrase, with no nouns.
        if (nounPhrase == null || nounPhrase.isBlank()) {
            return;
        }
        // Trimming comes before both the key and the recorded spelling, so " Data" and "Data" are
        // one spelling.
        String phrase = nounPhrase.trim();
        phrases.computeIfAbsent(phrase.toLowerCase(Locale.ROOT), key -> new NounFrequencyInfo())
                .addOccurrence(phrase, nouns == null ? List.of() : nouns);
    }

    /** The phrases, most frequent first (ties in first-seen order). */
    public List<NounFrequencyInfo> getNounPhraseList() {
        List<NounFrequencyInfo> list = new ArrayList<>(phrases.values());
        // List.sort is stable, so reversing the comparator still leaves tied phrases in first-seen
        // order.
        list.sort(Comparator.comparingInt((NounFrequencyInfo info) -> info.frequency).reversed());
        return list;
    }

    public int getMaxOccurrenceCount() {
        // Both extremes are 0 when no phrase has been added.
        return phrases.values().stream().mapToInt(info -> info.frequency).max().orElse(0);
    }

    public int getMinOccurrenceCount() {
        return phrases.values().stream().mapToInt(info -> info.frequency).min().orElse(0);
    }

    public boolean isEmpty() {
        return phrases.isEmpty();
    }

    public static class NounFrequencyInfo {

        /** Words never counted as nouns of a phrase. */
        public static final Set<String> ignoreWords = Set.of(
                "a", "an", "the", "this", "that", "these", "those", "it", "its", "they", "them", "their",
                "we", "us", "our", "you", "your", "he", "him", "his", "she", "her", "i", "me", "my",
                "which", "who", "whom", "what", "all", "any", "each", "some", "such", "other", "one");

        /**
         * Always equals the sum of the phraseCases counts, e.g. "Data Set" twice and "data set"
         * once give 3, with {Data Set=2, data set=1}.
         */
        public int frequency;
        private final Map<String, Integer> phraseCases = new LinkedHashMap<>();
        private final Map<String, Map<String, Integer>> nounCases = new LinkedHashMap<>();

        void addOccurrence(String phrase, List<String> nouns) {
            frequency++;
            phraseCases.merge(phrase, 1, Integer::sum);
            for (String noun : nouns) {
                // The ignore check lower-cases the noun, so "The" and "THE" are skipped too; a
                // noun that appears twice in one list is counted twice.
                if (noun == null || noun.isBlank() || ignoreWords.contains(noun.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                nounCases.computeIfAbsent(noun.toLowerCase(Locale.ROOT), key -> new LinkedHashMap<>())
                        .merge(noun, 1, Integer::sum);
            }
        }

        public String getNounPhraseByMostPopularCase() {
            return mostPopular(phraseCases);
        }

        public List<String> getNounsByMostPopularCase() {
            // One entry per distinct lower-cased noun, in the order nouns were first seen.
            return nounCases.values().stream().map(NounFrequencyInfo::mostPopular).toList();
        }

        /**
         * Stream.max keeps the earlier entry on a tie, so when two spellings are equally common,
         * the first one seen wins; an empty map gives "".
         */
        private static String mostPopular(Map<String, Integer> cases) {
            return cases.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse("");
        }
    }
}
