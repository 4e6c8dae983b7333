/*
 * Chooses which retrieved chunks go forward under both a count cap and a character cap. A single
 * accumulator holds the shared state: the seen keys, the chosen chunks and the running character
 * total. Pinned chunks are added before the ranked round-robin, so the ranked pass sees the pinned
 * keys and totals. Chunk identity comes from keyOf, which the sub-question retriever also uses to
 * compare its attempts.
 */
package com.calvitra.visi.service;

import com.calvitra.rag.entity.RagDocumentChunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Selects a capped working set of RAG chunks: pinned chunks first, then the
 * ranked chunks of every sub-question taken rank-major (every sub-question's
 * top chunk before any second one), deduplicated by chunk key and limited by
 * a chunk count and a character budget.
 */
final class RetrievedChunkBudget {

    private RetrievedChunkBudget() {
    }

    /**
     * The identity used to recognise that two retrieved chunks are the same:
     * the chunk id when it has one, and the text otherwise.
     */
    static String keyOf(RagDocumentChunk chunk) {
        // A chunk with neither an id nor text gets a null key; such chunks are skipped by the
        // selection and left out of the unique count.
        if (chunk.getId() != null) {
            return chunk.getId();
        }
        return chunk.getText();
    }

    /** The selected working set together with how many distinct chunks were offered. */
    record ChunkSelection(List<RagDocumentChunk> chunks, int uniqueCandidates) {
    }

    /**
     * Select the working set within the combined chunk and character budget.
     *
     * <p>{@code pinned} is taken unconditionally and first. {@code
     * rankedPerSubQuestion} is then offered rank-major: rank 0 of every
     * sub-question before anyone's rank 1, until the chunk cap is reached;
     * a chunk that would exceed the character budget is skipped.
     */
    static ChunkSelection select(
            List<RagDocumentChunk> pinned,
            List<List<RagDocumentChunk>> rankedPerSubQuestion,
            int maxChunks,
            int maxChars) {
        Accumulator accumulator = new Accumulator(maxChunks, maxChars);
        // Pinned chunks bypass the budget but still count toward it.
        pinned.forEach(accumulator::addPinned);
        fillByRank(accumulator, rankedPerSubQuestion);
        // uniqueCandidates counts the distinct chunks of the whole input,
        // regardless of which of them the budget admitted.
        return new ChunkSelection(List.copyOf(accumulator.chunks), countUniqueKeys(pinned, rankedPerSubQuestion));
    }

    /**
     * Offer every non-pinned chunk rank-major: the top chunk of every
     * sub-question, then the second of each, and so on. A sub-question with
     * fewer chunks simply contributes what it has.
     */
    private static void fillByRank(Accumulator accumulator, List<List<RagDocumentChunk>> rankedPerSubQuestion) {
        // Depth is the length of the longest sub-question list, or 0 when there are none. For list
        // A of size 3 and list B of size 1, the offer order is A0, B0, A1, A2.
        int depth = rankedPerSubQuestion.stream().mapToInt(List::size).max().orElse(0);
        for (int rank = 0; rank < depth; rank++) {
            for (List<RagDocumentChunk> ranked : rankedPerSubQuestion) {
                // The cap is checked before every offer, so once pinned chunks alone reach
                // maxChunks, no ranked chunk is considered. Pinned chunks are never cut, so the
                // result can exceed maxChunks.
                if (accumulator.isFull()) {
                    return;
                }
                if (rank < ranked.size()) {
                    accumulator.offer(ranked.get(rank));
                }
            }
        }
    }

    /**
     * The number of distinct chunk keys across pinned and ranked chunks,
     * independent of the budget.
     */
    private static int countUniqueKeys(List<RagDocumentChunk> pinned,
                                       List<List<RagDocumentChunk>> rankedPerSubQuestion) {
        // Null keys are filtered out before counting, in the same way the selection ignores
        // keyless chunks.
        return (int) Stream.concat(pinned.stream(),
                        rankedPerSubQuestion.stream().flatMap(Collection::stream))
                .map(RetrievedChunkBudget::keyOf)
                .filter(Objects::nonNull)
                .distinct()
                .count();
    }

    /** The running chunk/character totals that the caps are checked against. */
    private static final class Accumulator {
        private final int maxChunks;
        private final int maxChars;
        /**
         * This set is shared by pinned and ranked chunks, so a ranked chunk that repeats a pinned
         * one is dropped as a duplicate.
         */
        private final Set<String> keys = new HashSet<>();
        private final List<RagDocumentChunk> chunks = new ArrayList<>();
        /**
         * Running total of the text lengths of everything taken, pinned chunks included. Pinned
         * text can push it past maxChars, after which every ranked chunk is rejected.
         */
        private int chars;

        private Accumulator(int maxChunks, int maxChars) {
            this.maxChunks = maxChunks;
            this.maxChars = maxChars;
        }

        /**
         * Take a pinned chunk without a budget check, skipping chunks without
         * a key and duplicates. It still counts toward the totals.
         */
        private void addPinned(RagDocumentChunk chunk) {
            String key = keyOf(chunk);
            // Set.add returns false for a key already seen, so one call both detects the duplicate
            // and records a new key.
            if (key == null || !keys.add(key)) {
                return;
            }
            take(chunk);
        }

        /**
         * Offer a ranked candidate, dropping it when it has no key, is a
         * duplicate, or would exceed the character budget.
         */
        private void offer(RagDocumentChunk chunk) {
            String key = keyOf(chunk);
            // A chunk over the budget is skipped rather than ending the fill, so a smaller later
            // chunk can still fit. With maxChars 1000 and 900 used, a 150-character chunk is
            // skipped and an 80-character one is taken. The key is recorded only when the chunk is
            // taken.
            if (key == null
                    || keys.contains(key)
                    || chars + textLength(chunk) > maxChars) {
                return;
            }
            keys.add(key);
            take(chunk);
        }

        private boolean isFull() {
            return chunks.size() >= maxChunks;
        }

        private void take(RagDocumentChunk chunk) {
            chunks.add(chunk);
            chars += textLength(chunk);
        }

    }

    private static int textLength(RagDocumentChunk chunk) {
        // Null text counts as zero characters toward the budget.
        return chunk.getText() == null ? 0 : chunk.getText().length();
    }
}
