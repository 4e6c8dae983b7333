/*
 * Immutable row of the pivot table: one person's identity, activity counts and a token grid
 * indexed first by bucket, then by feature. The compact constructor copies the grid so later
 * changes to the caller's lists cannot alter the row. Totals are not stored; they are summed from
 * the grid each time they are asked for.
 */
package com.calvitra.llmusage.report;

import java.util.Collection;
import java.util.List;

/**
 * One row of the usage pivot table: a person and what they spent in each bucket.
 *
 * @param key the person's key
 * @param userName their username
 * @param displayName the name shown for them
 * @param activeDays distinct days on which they spent any tokens
 * @param calls LLM calls
 * @param unmeasuredCalls calls that returned no usage figures
 * @param tokens [bucketIndex][featureIndex], in the order of {@link LlmUsageTimeline#features()}
 */
public record LlmUsageTimelinePerson(
        String key,
        String userName,
        String displayName,
        int activeDays,
        long calls,
        long unmeasuredCalls,
        List<List<Long>> tokens) {

    public LlmUsageTimelinePerson {
        // Each inner list is copied with List.copyOf and the outer list is rebuilt with toList, so
        // both levels are unmodifiable. List.copyOf rejects null elements.
        tokens = tokens.stream().map(List::copyOf).toList();
    }

    /**
     * Their total across the whole range, all features.
     */
    public long totalTokens() {
        // Flattens every bucket and feature into one sum. It is recomputed on each call, including
        // every comparison made while the service sorts people.
        return tokens.stream().flatMap(Collection::stream).mapToLong(Long::longValue).sum();
    }

    /**
     * Their total for one bucket, all features.
     */
    public long bucketTokens(int bucketIndex) {
        // Sums the feature columns of a single bucket. The index must be within the grid's bucket
        // count.
        return tokens.get(bucketIndex).stream().mapToLong(Long::longValue).sum();
    }
}
