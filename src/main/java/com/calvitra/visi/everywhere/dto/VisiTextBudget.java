/*
 * Shares a length budget across strings so that short strings keep their full text and the space
 * they leave goes to longer ones, then cuts each string to its allowance with VisiToolText.whole.
 * remainingAfter and sizeOf let a caller first take away the length of fixed text before it splits
 * the rest.
 */
package com.calvitra.visi.everywhere.dto;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Divides a length budget across several strings without starving the short ones.
 */
public final class VisiTextBudget {

    private VisiTextBudget() {
    }

    /**
     * Fits the strings into the budget, shortest first: each gets an equal share of what remains, and
     * whatever a short string does not use flows to the longer ones.
     */
    public static List<VisiToolText> fit(int budget, String... values) {

        long[] allowed = new long[values.length];
        // Indexes are sorted by length, with ties kept in argument order. Null counts as length 0.
        Integer[] shortestFirst = IntStream.range(0, values.length)
                .boxed()
                .sorted(Comparator.comparingInt((Integer index) -> lengthOf(values[index]))
                        .thenComparingInt(index -> index))
                .toArray(Integer[]::new);
        // A negative budget is treated as zero, so every non-empty string gets cut to nothing.
        long remaining = Math.max(0, budget);
        int stillOpen = values.length;
        for (int index : shortestFirst) {
            // stillOpen is at least 1 inside the loop. Example: budget 10 with lengths 2, 8, 10.
            // The first gets min(2, 10/3=3) = 2, leaving 8; the next gets min(8, 8/2=4) = 4,
            // leaving 4; the last gets 4.
            long share = remaining / stillOpen;
            allowed[index] = Math.min(lengthOf(values[index]), share);
            remaining -= allowed[index];
            stillOpen--;
        }

        // The results come back in argument order, not sorted order. The cast is exact because an
        // allowance never exceeds a string's length.
        return IntStream.range(0, values.length)
                .mapToObj(index -> VisiToolText.whole(values[index], (int) allowed[index]))
                .toList();
    }

    /** What is left of the budget after the reserved strings, never below zero. */
    public static int remainingAfter(int budget, String... reserved) {
        // The subtraction is done in long, so a very large reserved size cannot overflow before it
        // is clamped to zero.
        return (int) Math.max(0, budget - sizeOf(reserved));
    }

    public static long sizeOf(String... values) {
        return Arrays.stream(values).mapToLong(VisiTextBudget::lengthOf).sum();
    }

    private static int lengthOf(String value) {
        return value == null ? 0 : value.length();
    }
}
