/*
 * Holds one sentence of a paragraph: its start and end offsets, its word, syllable and long-word
 * counts, two readability scores, and flags for passive voice and a hidden verb.
 */
package com.calvitra.analysis.nlp.model;

import lombok.Builder;
import lombok.Getter;

/** One sentence of a paragraph with its counts and readability scores. */
@Getter
@Builder
public class SentenceAnnotation {
    private final String text;
    private final int start;
    private final int end;
    private final int wordCount;
    private final int syllableCount;
    private final int lixLongWordCount;
    private final int readability;
    private final int lixReadability;
    private final boolean isPassive;
    private final boolean isHiddenVerb;

    /**
     * These accessors are written by hand, and Lombok skips generating a getter whose name already
     * exists, so these are the methods callers get.
     */
    public boolean isPassive() {
        return isPassive;
    }

    public boolean isHiddenVerb() {
        return isHiddenVerb;
    }
}
