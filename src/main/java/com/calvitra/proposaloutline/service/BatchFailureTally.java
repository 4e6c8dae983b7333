/*
 * Counts failed analysis batches by cause and turns those counts into the exception reported when
 * too many segments were lost. Reason.of maps a thrown failure onto a cause. add and addAll build
 * up counts, including merging tallies gathered separately. lossException picks a rate-limit or a
 * generic error code depending on which cause dominates. The backing EnumMap is not synchronized,
 * so concurrent add calls on one tally are not coordinated here.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.exception.OutlineContentException;
import com.calvitra.proposaloutline.exception.OutlineErrorCode;
import com.calvitra.technicalalignment.llm.exception.LlmGenerationException;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

/**
 * The per-cause failure tally of analysis batches. Failed batches are bucketed
 * by {@link Reason} so the {@link OutlineContentException} raised when too many
 * were lost can tell a rate limit apart from other AI service errors.
 */
final class BatchFailureTally {

    /**
     * Why an analysis batch failed.
     */
    enum Reason {
        /** Provider rate limit. */
        RATE_LIMIT,
        /** LLM call timed out. */
        TIMEOUT,
        /** Other service error. */
        SERVICE_ERROR,
        /** Interrupted during an LLM call. */
        INTERRUPTED,
        /** Model returned empty/unusable content. */
        UNUSABLE_RESPONSE,
        /** The source document could not be read. */
        DOCUMENT_NOT_READ;

        /**
         * Classify a batch failure into its reason through the shared
         * {@link LlmGenerationException#classify} taxonomy, unwrapping an
         * {@link ExecutionException} first.
         */
        static Reason of(Throwable failure) {
            // Futures wrap the real error in an ExecutionException, and unwrapping it lets
            // classify see the provider failure. A wrapper with no cause is classified as itself.
            Throwable cause = (failure instanceof ExecutionException) && failure.getCause() != null
                    ? failure.getCause() : failure;
            // The switch expression has no default, so it compiles only while every category of
            // the shared taxonomy is mapped. DOCUMENT_NOT_READ is never produced here and can only
            // be recorded through add.
            return switch (LlmGenerationException.classify(cause).getCategory()) {
                case RATE_LIMIT -> RATE_LIMIT;
                case TIMEOUT -> TIMEOUT;
                case INTERRUPTED -> INTERRUPTED;
                case EMPTY_RESPONSE -> UNUSABLE_RESPONSE;
                case SERVICE_ERROR -> SERVICE_ERROR;
            };
        }
    }

    private final Map<Reason, Integer> batchesByReason = new EnumMap<>(Reason.class);

    void add(Reason reason) {
        add(reason, 1);
    }

    /**
     * Zero or negative counts are dropped, so every stored count is positive and toString never
     * lists an empty bucket.
     */
    void add(Reason reason, int batches) {
        if (batches > 0) {
            batchesByReason.merge(reason, batches, Integer::sum);
        }
    }

    void addAll(BatchFailureTally other) {
        // Each entry goes through add(reason, count), so the other tally's counts are summed into
        // this one and the other tally is only read.
        other.batchesByReason.forEach(this::add);
    }

    int total() {
        return batchesByReason.values().stream().mapToInt(Integer::intValue).sum();
    }

    /** True when rate-limit batches are the most common loss cause (ties count). */
    boolean isRateLimitMostCommon() {
        // With RATE_LIMIT=3 and TIMEOUT=3 the result is true, because ties count. With
        // RATE_LIMIT=2 and SERVICE_ERROR=3 it is false. An empty tally, or one with no rate-limit
        // entries, is always false.
        int rateLimited = batchesByReason.getOrDefault(Reason.RATE_LIMIT, 0);
        return rateLimited > 0
                && batchesByReason.values().stream().allMatch(count -> count <= rateLimited);
    }

    /**
     * The loss exception raised when too many segments could not be analyzed;
     * its error code distinguishes a rate limit from other failures.
     */
    OutlineContentException lossException(int totalBatches) {
        // total() counts failed batches only, so 3 failures out of 10 batches reads "Could not
        // analyze 3 of 10 document segments".
        String lost = "Could not analyze " + total() + " of " + totalBatches + " document segments";
        if (isRateLimitMostCommon()) {
            return new OutlineContentException(OutlineErrorCode.AI_PROVIDER_RATE_LIMITED,
                    lost + " because the AI provider's token rate limit was hit");
        }
        return new OutlineContentException(OutlineErrorCode.ANALYSIS_INCOMPLETE,
                lost + " due to AI service errors");
    }

    @Override
    public String toString() {
        // An empty tally prints "none". Otherwise entries follow enum declaration order, because
        // EnumMap iterates that way, for example "RATE_LIMIT=2, TIMEOUT=1".
        if (batchesByReason.isEmpty()) {
            return "none";
        }
        return batchesByReason.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", "));
    }
}
