package com.calvitra.terms;

/**
 * One readability hint shown in a paragraph legend: the metric (hintType, a PlainLanguageStats
 * metric name) and the detail it is about: the passive verb, the hidden-verb noun or the word count
 * of a long sentence.
 */
public class LegendHint {
    public String hintType;
    public String verb;
    public String noun;
    public int wordCount;
}
