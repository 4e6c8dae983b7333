package com.calvitra.acronym;

/**
 * One paragraph of acronym-extraction scan text, held together with its paragraph id and counter.
 */
public record ScanParagraph(long paragraphId, int paragraphCounter, String text) {
}
