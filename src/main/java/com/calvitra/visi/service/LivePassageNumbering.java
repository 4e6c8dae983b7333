/*
 * Maps each streamed citation marker's sequential number to a displayed number that is distinct
 * per passage, so markers for one source whose claims fall in different passages get different
 * numbers. State lives in three maps: a lazily built grouper per source id, a count of occurrences
 * per sequential number, and the number given to each pair of sequential number and group. The
 * first runtime error switches the instance to pass-through, and reset must run before a response
 * is replayed.
 */
package com.calvitra.visi.service;

import com.calvitra.rag.entity.RagDocumentChunk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Numbers citation markers by passage while a response streams: each marker's claim is grouped by the
 * passage of its source chunk it refers to, using {@link CitationExcerptLocator.PassageGrouper}, and each
 * distinct passage gets the next number in order of first appearance.
 *
 * <p>If numbering fails, it sets {@code failed} and returns the sequential numbers unchanged from then on,
 * until {@link #reset()} is called.</p>
 */
@Slf4j
public final class LivePassageNumbering implements CitationNumbering {

    /** The group used when a marker is not grouped by passage. */
    private static final int FIRST_GROUP = 0;

    private final List<RagDocumentChunk> documentChunks;
    private record PassageKey(int sequentialNumber, int group) {}
    /**
     * An empty Optional is stored when no grouper can be built for a source, so that chunk is not
     * examined again.
     */
    private final Map<Integer, Optional<CitationExcerptLocator.PassageGrouper>> groupersBySourceId = new HashMap<>();
    private final Map<Integer, Integer> occurrencesSeen = new HashMap<>();
    /**
     * Numbers are assigned as size plus one at first insertion, so they run 1, 2, 3 in order of
     * first appearance with no gaps.
     */
    private final Map<PassageKey, Integer> numbers = new HashMap<>();
    private boolean failed;

    public LivePassageNumbering(List<RagDocumentChunk> documentChunks) {
        // A null list becomes empty; any later chunk lookup then throws, which numberFor turns
        // into the failed state.
        this.documentChunks = documentChunks == null ? List.of() : documentChunks;
    }

    @Override
    public int numberFor(int sequentialNumber, int sourceId, String sourceNumberedTextBefore) {
        if (failed) {
            return sequentialNumber;
        }
        try {
            return passageNumber(sequentialNumber, sourceId, sourceNumberedTextBefore);
        } catch (RuntimeException e) {
            // Once set, every later call returns its sequential number without touching the maps.
            failed = true;
            log.warn("Could not number a Visi citation by passage while streaming, streaming source numbers", e);
            return sequentialNumber;
        }
    }

    @Override
    public boolean keepsUncitableMarkers() {
        return false;
    }

    /** Clears all numbering state, including an earlier failure, so a replayed response numbers afresh. */
    @Override
    public void reset() {
        groupersBySourceId.clear();
        occurrencesSeen.clear();
        numbers.clear();
        failed = false;
    }

    /**
     * Inside a code span the marker is code, not a citation: it keeps its sequential number and counts no
     * occurrence. Otherwise the pair of sequential number and passage group decides the displayed number.
     */
    private int passageNumber(int sequentialNumber, int sourceId, String before) {
        if (CitationExcerptLocator.endsInsideCode(before)) {
            return sequentialNumber;
        }

        // Only the first 32 occurrences of a sequential number are grouped by passage; later ones fall
        // into the first group.
        int occurrence = occurrencesSeen.merge(sequentialNumber, 1, Integer::sum) - 1;
        int group = FIRST_GROUP;
        if (occurrence < 32) {
            // Source ids are one-based: source 1 reads documentChunks.get(0). An id outside the
            // list throws and switches numbering off.
            Optional<CitationExcerptLocator.PassageGrouper> grouper = groupersBySourceId.computeIfAbsent(sourceId,
                    id -> CitationExcerptLocator.PassageGrouper.forChunk(
                            documentChunks.get(id - 1).getText()));
            if (grouper.isPresent()) {
                group = grouper.get().add(CitationExcerptLocator.claimForNextMarker(before));
            }
        }
        // Pairs (1, group 0), (1, group 2) and (2, group 0) get 1, 2 and 3; a later (1, group 2)
        // gets 2 again.
        return numbers.computeIfAbsent(new PassageKey(sequentialNumber, group), unused -> numbers.size() + 1);
    }

}
