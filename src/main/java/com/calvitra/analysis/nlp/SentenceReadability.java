/*
 * Computes two per-sentence readability scores from word, syllable and long-word counts, holding
 * no state; both return 0 when the sentence has no words.
 */
package com.calvitra.analysis.nlp;

/**
 * Pure calculations for the per-sentence readability metrics carried on
 * {@link com.calvitra.analysis.nlp.model.SentenceAnnotation}: the Flesch Reading Ease score and the
 * LIX readability score.
 */
public final class SentenceReadability {

    private static final int MAX_SCORE = 100;

    private SentenceReadability() {
        // static helpers only
    }

    /**
     * Flesch reading-ease {@code 206.835 - 1.015*(words/sentences) - 84.6*(syllables/words)}, computed at the
     * sentence level for a single sentence, so words/sentences is the word count; the score is clamped to
     * {@code [0, 100]}.
     *
     * @param wordCount     the number of words in the sentence
     * @param syllableCount the number of syllables in the sentence
     * @return the Flesch reading-ease score in {@code [0, 100]} ({@code 0} for an empty sentence)
     */
    public static int fleschReadingLevel(int wordCount, int syllableCount) {
        // The guard prevents division by zero in the average below.
        if (wordCount == 0) {
            return 0;
        }
        // Float division keeps the fraction: 30 syllables over 20 words gives 1.5, not 1.
        final float avgSyllableCount = (float) syllableCount / wordCount;
        // Example: 20 words and 30 syllables give 206.835 - 20.3 - 126.9 = 59.635, and the int
        // cast truncates this toward zero to 59 rather than rounding.
        final int score = (int) (206.835 - 1.015 * wordCount - 84.6 * avgSyllableCount);
        // Long or syllable-dense sentences go negative and are raised to 0; very short ones
        // overshoot, e.g. 1 word of 1 syllable gives 121, lowered to 100.
        return Math.max(0, Math.min(score, MAX_SCORE));
    }

    /**
     * LIX: round(words + 100 * longWords / words), capped at {@value #MAX_SCORE}.
     *
     * @param wordCount        the number of words in the sentence
     * @param lixLongWordCount the number of long words in the sentence
     * @return the LIX score ({@code 0} for an empty sentence)
     */
    public static int lixReadabilityScore(int wordCount, int lixLongWordCount) {
        if (wordCount == 0) {
            return 0;
        }
        // Example: 4 long words out of 20 is 20 percent.
        final double percentLongWords = ((double) lixLongWordCount / wordCount) * 100;
        // The word count is added to the percentage, so 20 + 20 = 40, with Math.round rounding
        // halves up; only an upper cap is applied after this.
        final int lix = (int) Math.round(percentLongWords + wordCount);
        return Math.min(lix, MAX_SCORE);
    }
}
