package com.calvitra.vtapi.model;


/**
 * A long word inside a paragraph, by character span.
 */
public record LongWord(int start, int end, String text) {
}
