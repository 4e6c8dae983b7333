/*
 * Turns an answer whose markers carry one sequential number per cited source into a numbering
 * where each marker is numbered by the passage of its source that it falls in. renumber resolves
 * the cited ids to chunks under sequential numbers 1, 2, and so on. byPassage then asks
 * CitationExcerptLocator to group each source's occurrences, rewrites every marker and builds one
 * CitedPassage per final number, in ascending order. Any RuntimeException on that path sends the
 * same sources to bySource, which keeps the sequential numbers and the text. Both paths locate
 * excerpts across the answer when no passage window is known.
 */
package com.calvitra.visi.service;

import com.calvitra.rag.entity.RagDocumentChunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assigns citation numbers once the final answer is known:
 *
 * <ul>
 *   <li>each marker of a cited source is numbered by the passage group its occurrence
 *       belongs to, so a number points at one passage of one source;</li>
 *   <li>markers that do not refer to a cited source are dropped from the answer;</li>
 *   <li>the answer is rewritten to the final numbers, and cited sources that no marker
 *       refers to still get a number of their own.</li>
 * </ul>
 *
 * <p>If numbering by passage fails, one number per source is kept and the answer is
 * returned unchanged.</p>
 */
public final class CitationRenumbering {

    private static final Logger log = LoggerFactory.getLogger(CitationRenumbering.class);

    /** A final citation, ready to be written into the answer and the citation payload. */
    public record CitedPassage(
            int citationNumber,
            int sourceId,
            RagDocumentChunk chunk,
            CitationExcerptLocator.CitationExcerpts excerpts) {}

    /**
     * The answer is null when the input answer was null. sourceIds follows passage order, so a
     * source split into several passages appears once per passage.
     */
    public record RenumberedAnswer(String answer, List<CitedPassage> passages) {
        public List<Integer> sourceIds() {
            return passages.stream().map(CitedPassage::sourceId).toList();
        }
    }

    private record CitedSource(int sourceId, RagDocumentChunk chunk) {}

    /** A passage of a cited source: its sequential number and the excerpt group within its chunk. */
    private record PassageKey(int sequentialNumber, int group) {}

    /**
     * Group used when a source has no grouping, when an occurrence lies past the known groups, and
     * for sources the answer never cites.
     */
    private static final int FIRST_GROUP = 0;

    private CitationRenumbering() {}

    public static RenumberedAnswer renumber(
            String answer, List<Integer> citedSourceIds, List<RagDocumentChunk> documentChunks) {

        // Built once and shared by both numberings, so the fallback starts from the same
        // sequential numbers.
        Map<Integer, CitedSource> sources = citedSources(citedSourceIds, documentChunks);
        try {
            return byPassage(answer, sources);
        } catch (RuntimeException e) {
            log.warn("Could not renumber Visi citations by passage, keeping one number per source", e);
            return bySource(answer, sources);
        }
    }

    /**
     * Ids are 1-based positions into documentChunks. Null or out-of-range ids are skipped without
     * using up a number: with 5 chunks, ids [3, 7, 1] give {1: source 3, 2: source 1}. A repeated
     * id gets a second number, and null lists give an empty map.
     */
    private static Map<Integer, CitedSource> citedSources(
            List<Integer> citedSourceIds, List<RagDocumentChunk> documentChunks) {

        Map<Integer, CitedSource> sources = new LinkedHashMap<>();
        if (citedSourceIds == null || documentChunks == null) {
            return sources;
        }
        int sequentialNumber = 1;
        for (Integer sourceId : citedSourceIds) {
            if (sourceId != null && sourceId >= 1 && sourceId <= documentChunks.size()) {
                sources.put(sequentialNumber++, new CitedSource(sourceId, documentChunks.get(sourceId - 1)));
            }
        }
        return sources;
    }

    private static RenumberedAnswer byPassage(String answer, Map<Integer, CitedSource> sources) {
        // Sources for which the locator finds no grouping are absent here, which later sends them
        // to FIRST_GROUP and to locatedExcerpts.
        Map<Integer, CitationExcerptLocator.PassageGroups> groups = new HashMap<>();
        sources.forEach((sequentialNumber, source) -> CitationExcerptLocator
                .groupOccurrences(source.chunk().getText(), answer, sequentialNumber)
                .ifPresent(found -> groups.put(sequentialNumber, found)));

        // Each new key gets size() + 1, so insertion order equals number order and the passage
        // list below comes out ascending.
        Map<PassageKey, Integer> numbers = new LinkedHashMap<>();
        Map<Integer, Integer> markersPerNumber = new HashMap<>();
        Map<Integer, Integer> occurrencesSeen = new HashMap<>();
        String rewritten = null;

        if (answer != null) {
            StringBuilder text = new StringBuilder();
            int copied = 0;
            for (CitationExcerptLocator.CitationMarker marker : CitationExcerptLocator.citationMarkers(answer)) {
                Integer sequentialNumber = marker.citationNumber();
                if (!sources.containsKey(sequentialNumber)) {
                    // A marker without a cited source is dropped from the answer.
                    text.append(answer, copied, marker.start());
                    copied = marker.end();
                    continue;
                }
                // Zero-based index of this marker among the markers of the same source, used as
                // the index into groupOfOccurrence.
                int occurrence = occurrencesSeen.merge(sequentialNumber, 1, Integer::sum) - 1;
                PassageKey key = new PassageKey(sequentialNumber, groupOf(groups.get(sequentialNumber), occurrence));
                // Example: markers for sequential numbers 1, 2, 1, where source 1's occurrences
                // fall in groups [0, 1], give keys (1,0), (2,0), (1,1) and final numbers 1, 2, 3.
                // Had both occurrences been in group 0, the third marker would reuse 1.
                int number = numbers.computeIfAbsent(key, unused -> numbers.size() + 1);
                markersPerNumber.merge(number, 1, Integer::sum);

                text.append(answer, copied, marker.start()).append('\u00A7').append(number).append('\u00A7');
                copied = marker.end();
            }
            // Copies the text after the last marker; an answer without markers comes back as it
            // was.
            rewritten = text.append(answer, copied, answer.length()).toString();
        }

        // Every source keeps its place in the panel, even when the model never cited it.
        for (Integer sequentialNumber : sources.keySet()) {
            // Only sources with no marker at all are added, after every cited passage, so their
            // keys cannot collide and their numbers are the highest.
            if (!occurrencesSeen.containsKey(sequentialNumber)) {
                numbers.put(new PassageKey(sequentialNumber, FIRST_GROUP), numbers.size() + 1);
            }
        }

        List<CitedPassage> passages = new ArrayList<>();
        numbers.forEach((entryKey, number) -> {
            CitedSource source = sources.get(entryKey.sequentialNumber());
            // Cited passages repeat their window once per marker; an uncited source gets an empty
            // per-occurrence list.
            CitationExcerptLocator.CitationExcerpts excerpts =
                    excerptsOf(groups.get(entryKey.sequentialNumber()), entryKey.group(), markersPerNumber.getOrDefault(number, 0))
                            // No passage group for this source: locate its excerpts across the answer.
                            .orElseGet(() -> locatedExcerpts(source, answer, entryKey.sequentialNumber()));
            passages.add(new CitedPassage(number, source.sourceId(), source.chunk(), excerpts));
        });

        return new RenumberedAnswer(rewritten, List.copyOf(passages));
    }

    /**
     * Occurrences past the end of the list merge into the first passage.
     */
    private static int groupOf(CitationExcerptLocator.PassageGroups groups, int occurrence) {
        if (groups == null || occurrence >= groups.groupOfOccurrence().size()) {
            return FIRST_GROUP;
        }
        return groups.groupOfOccurrence().get(occurrence);
    }

    private static Optional<CitationExcerptLocator.CitationExcerpts> excerptsOf(
            CitationExcerptLocator.PassageGroups groups, int group, int markers) {
        // An empty result makes the caller locate excerpts across the whole answer instead.
        if (groups == null || group >= groups.excerpts().size()) {
            return Optional.empty();
        }
        CitationExcerptLocator.Excerpt window = groups.excerpts().get(group);
        return Optional.of(new CitationExcerptLocator.CitationExcerpts(
                window, Collections.nCopies(markers, window)));
    }

    /**
     * One passage per source under its sequential number. The answer is returned as given,
     * including markers whose number has no source.
     */
    private static RenumberedAnswer bySource(String answer, Map<Integer, CitedSource> sources) {
        List<CitedPassage> passages = new ArrayList<>();
        sources.forEach((sequentialNumber, source) -> passages.add(new CitedPassage(
                sequentialNumber,
                source.sourceId(),
                source.chunk(),
                locatedExcerpts(source, answer, sequentialNumber))));
        return new RenumberedAnswer(answer, List.copyOf(passages));
    }

    /**
     * Null means no excerpt was found or the locator threw; the citation is still sent.
     */
    private static CitationExcerptLocator.CitationExcerpts locatedExcerpts(
            CitedSource source, String answer, int sequentialNumber) {
        try {
            return CitationExcerptLocator.locateAll(source.chunk().getText(), answer, sequentialNumber).orElse(null);
        } catch (RuntimeException e) {
            log.warn("Could not pick an excerpt for citation {}, the panel falls back to the chunk start",
                    sequentialNumber, e);
            return null;
        }
    }
}
