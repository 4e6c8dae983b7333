/*
 * Scans an exception and its chain of causes for a provider message that states the highest number
 * of completion tokens allowed, and returns that number. allowedLimit walks the causes outermost
 * first and passes each message to limitIn. limitIn tries the patterns in a fixed order and stops
 * at the first one that matches.
 */
package com.calvitra.systemaisettings.utils;

import java.util.List;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts a provider's reported completion-token ceiling from a rejection.
 */
public final class OutputTokenLimitRejection {

    /**
     * Bounds the walk so that a very long or cyclic cause chain still ends. Causes after the tenth
     * are never read.
     */
    private static final int MAX_CAUSE_DEPTH = 10;

    /**
     * Group 1 of each pattern captures the limit. Allowing at most nine digits keeps
     * Integer.parseInt inside int range.
     */
    private static final List<Pattern> LIMIT_PATTERNS = List.of(
            // "... supports at most 10240 completion tokens ..."
            Pattern.compile("supports at most (\\d{1,9}) completion tokens"),
            // "... exceeds the model limit of 65536"
            Pattern.compile("exceeds the model limit of (\\d{1,9})"),
            // "... > 128000, which is the maximum allowed number of output tokens"
            Pattern.compile("> (\\d{1,9}), which is the maximum allowed number of output tokens"));

    private OutputTokenLimitRejection() {
    }

    /**
     * Walks {@code failure} and its cause chain, returning the first reported completion-token
     * limit found. Empty when no rejection names a limit.
     */
    public static OptionalInt allowedLimit(Throwable failure) {
        int depth = 0;
        // The walk stops at the first null cause or once the depth bound is reached, whichever
        // comes first.
        for (Throwable cause = failure; cause != null && depth < MAX_CAUSE_DEPTH; cause = cause.getCause(), depth++) {
            OptionalInt limit = limitIn(cause.getMessage());
            if (limit.isPresent()) {
                return limit;
            }
        }
        return OptionalInt.empty();
    }

    private static OptionalInt limitIn(String message) {
        if (message == null) {
            return OptionalInt.empty();
        }
        for (Pattern pattern : LIMIT_PATTERNS) {
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                // The group contains only digits, so the parse cannot throw.
                int limit = Integer.parseInt(matcher.group(1));
                // The first pattern that matches decides the result, even when it yields 0. For
                // example, "exceeds the model limit of 0" returns empty and no later pattern is
                // tried.
                return limit > 0 ? OptionalInt.of(limit) : OptionalInt.empty();
            }
        }
        return OptionalInt.empty();
    }
}
