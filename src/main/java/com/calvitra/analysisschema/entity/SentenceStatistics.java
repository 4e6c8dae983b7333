/*
 * Snapshot of sentence figures, copied field by field from a ResultStatistics by the second
 * constructor. The no-argument constructor lets Jackson create instances when reading the analysis
 * JSON.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.entity.ResultStatistics;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sentence statistics of a paragraph or of a whole document, as stored in the analysis JSON. The
 * misspelt sysllableCount is the stored field name.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SentenceStatistics {
    private int averageSentenceLength;
    private int count;
    private int longSentenceCount;
    private int veryLongSentenceCount;
    private int passiveSentenceCount;
    private int sysllableCount;
    private int wordCount;
    private int lixReadability;
    /**
     * The two grade levels keep their fractions as doubles, while the remaining scores and counts
     * are whole numbers.
     */
    private double lixGradeLevel;
    private int fleschReadingLevel;
    private double fleschKincaidReadingLevel;

    /**
     * A null argument throws NullPointerException at the first getter. Some names differ from the
     * source: getSentenceCount fills count, getSyllableCount fills sysllableCount, and
     * getLixGradelevel fills lixGradeLevel.
     */
    public SentenceStatistics(ResultStatistics stats) {
        this.averageSentenceLength = stats.getAverageSentenceLength();
        this.count = stats.getSentenceCount();
        this.longSentenceCount = stats.getLongSentenceCount();
        this.veryLongSentenceCount = stats.getVeryLongSentenceCount();
        this.passiveSentenceCount = stats.getPassiveSentenceCount();
        this.sysllableCount = stats.getSyllableCount();
        this.wordCount = stats.getWordCount();
        this.lixReadability = stats.getLixReadability();
        this.lixGradeLevel = stats.getLixGradelevel();
        this.fleschReadingLevel = stats.getFleschReadingLevel();
        this.fleschKincaidReadingLevel = stats.getFleschKincaidReadingLevel();
    }
}
