package com.calvitra.vtapi.model;


/**
 * An adverb inside a paragraph.
 */
public record Adverb(int start, int end, String text) {
}
