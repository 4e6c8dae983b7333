/*
 * Text similarity of required points. Texts are compared as sets of lower-cased word tokens with
 * common stop words left out. containment is the share of the first text's tokens found in the
 * second; two points are near duplicates when either contains at least NEAR_DUPLICATE_CONTAINMENT
 * of the other.
 */
package com.calvitra.proposaloutline.service;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

final class RequiredPointDeduper {

    /** Containment from which two points count as the same requirement. */
    static final double NEAR_DUPLICATE_CONTAINMENT = 0.85;

    private static final Set<String> STOP_WORDS = Set.of(
            "a", "an", "and", "are", "as", "at", "be", "by", "for", "from", "in", "into", "is", "it", "its",
            "of", "on", "or", "shall", "that", "the", "their", "this", "to", "will", "with", "must", "should");

    private RequiredPointDeduper() {
    }

    /** Whether {@code text} is a near duplicate of any of the accepted texts. */
    static boolean isNearDuplicate(String text, List<String> acceptedTexts) {
        Set<String> tokens = tokens(text);
        if (tokens.isEmpty()) {
            return true;
        }
        for (String accepted : acceptedTexts) {
            Set<String> other = tokens(accepted);
            if (!other.isEmpty() && (share(tokens, other) >= NEAR_DUPLICATE_CONTAINMENT
                    || share(other, tokens) >= NEAR_DUPLICATE_CONTAINMENT)) {
                return true;
            }
        }
        return false;
    }

    /** How many distinct content tokens the text has. */
    static int tokenCount(String text) {
        return tokens(text).size();
    }

    /** The share (0..1) of {@code text}'s tokens that occur in {@code in}; 0 when either is empty. */
    static double containment(String text, String in) {
        Set<String> tokens = tokens(text);
        Set<String> other = tokens(in);
        return tokens.isEmpty() || other.isEmpty() ? 0.0 : share(tokens, other);
    }

    private static double share(Set<String> tokens, Set<String> in) {
        long found = tokens.stream().filter(in::contains).count();
        return (double) found / tokens.size();
    }

    private static Set<String> tokens(String text) {
        if (text == null || text.isBlank()) {
            return Set.of();
        }
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(token -> !token.isEmpty() && !STOP_WORDS.contains(token))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
