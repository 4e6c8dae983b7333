/*
 * Totals sentence, word, syllable, passive and LIX long-word counts across sentences, and uses
 * ThresholdSettings to sort each sentence into a long or very-long bucket.
 */
package com.calvitra.entity;

import com.calvitra.properties.ThresholdSettings;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
public class SentenceStatistics {

    public int sentenceCount = 0;
    public int wordCount = 0;
    public int passiveSentenceCount = 0;
    public int syllableCount = 0;
    /**
     * The setter is private, so this total changes only through addSentence.
     */
    @Setter(AccessLevel.PRIVATE)
    private int lixLongWordCount = 0;
    public int longSentenceCount = 0;
    public int veryLongSentenceCount = 0;
    ThresholdSettings ts = null;
    public int analysisVersion = -1;

    public SentenceStatistics() {
        // With no settings given, this uses a fresh ThresholdSettings, so the cutoffs are whatever
        // its defaults are.
        ts = new ThresholdSettings();
    }

    public SentenceStatistics(ThresholdSettings ts) {
        this.ts = ts;
    }

    public void addSentence(int wordCount, int syllableCount,
            boolean passive, int lixLongWordCount) {
        sentenceCount++;
        this.wordCount += wordCount;
        this.syllableCount += syllableCount;
        setLixLongWordCount(getLixLongWordCount() + lixLongWordCount);
        // The very-long check runs first, so each sentence lands in at most one bucket. With
        // cutoffs of 25 and 40, a 30-word sentence counts as long and a 45-word sentence as very
        // long only.
        if (wordCount >= ts.getVeryLongSentenceCutOff()) {
            veryLongSentenceCount++;
        } else if (wordCount >= ts.getLongSentenceCutOff()) {
            longSentenceCount++;
        }
        if (passive) {
            passiveSentenceCount++;
        }
    }
}
