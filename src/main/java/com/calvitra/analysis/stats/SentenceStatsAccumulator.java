/*
 * Every sentence is added to both statistics objects at once, so the document totals already
 * include the open paragraph's sentences. Call resetParagraphStats at each paragraph boundary, or
 * a paragraph's sentences are counted into the next paragraph's figures.
 */
package com.calvitra.analysis.stats;

import com.calvitra.entity.ResultStatistics;
import com.calvitra.entity.SentenceStatistics;
import com.calvitra.properties.ThresholdSettings;

/**
 * Adds up sentence figures for the whole document and, separately, for the paragraph being
 * analysed; resetParagraphStats hands over the paragraph's totals and starts the next paragraph.
 */
public class SentenceStatsAccumulator {

    /**
     * Kept so that each fresh paragraph statistics object uses the same thresholds as the document
     * one.
     */
    private final ThresholdSettings thresholdSettings;
    private final SentenceStatistics documentStats;
    private SentenceStatistics paragraphStats;

    public SentenceStatsAccumulator(ThresholdSettings thresholdSettings) {
        this.thresholdSettings = thresholdSettings;
        this.documentStats = new SentenceStatistics(thresholdSettings);
        this.paragraphStats = new SentenceStatistics(thresholdSettings);
    }

    public void addSentence(int wordCount, int syllableCount, boolean passive, int lixLongWordCount) {
        documentStats.addSentence(wordCount, syllableCount, passive, lixLongWordCount);
        paragraphStats.addSentence(wordCount, syllableCount, passive, lixLongWordCount);
    }

    public SentenceStatistics resetParagraphStats() {
        // The returned object is no longer referenced here once it is replaced, so later sentences
        // cannot alter the figures the caller received.
        SentenceStatistics finished = paragraphStats;
        paragraphStats = new SentenceStatistics(thresholdSettings);
        return finished;
    }

    public ResultStatistics buildDocumentResultStats() {
        return new ResultStatistics(documentStats);
    }

    public SentenceStatistics getDocumentStats() {
        return documentStats;
    }
}
