package com.calvitra.vtapi.model;


/**
 * A long or very long sentence inside a paragraph, by character span.
 */
public record LongSentence(int start, int end, int wordCount) {
}
