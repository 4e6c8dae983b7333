/*
 * Builds the document sample the genre classifier reads: paragraphs picked evenly across the
 * whole document (so the end of a long document is seen as well as its start), each prefixed with
 * its position as a percentage, up to MAX_SAMPLE_CHARS characters. Null and blank paragraphs are
 * skipped but still count for the positions.
 */
package com.calvitra.technicalalignment.service;

import java.util.Iterator;
import java.util.stream.Stream;

public final class GenreSampleBuilder {

    static final int MAX_SAMPLE_CHARS = 12_000;
    static final int MAX_SAMPLE_PARAGRAPHS = 80;
    static final int MAX_PARAGRAPH_CHARS = 600;

    private GenreSampleBuilder() {
    }

    public static String build(Stream<String> paragraphTexts, int totalParagraphs) {
        if (totalParagraphs <= 0) {
            return "";
        }
        int step = Math.max(1, (int) Math.ceil((double) totalParagraphs / MAX_SAMPLE_PARAGRAPHS));
        int lineBudget = MAX_SAMPLE_CHARS / ((totalParagraphs + step - 1) / step);
        StringBuilder sample = new StringBuilder();
        Iterator<String> texts = paragraphTexts.iterator();
        int index = 0;
        while (texts.hasNext()) {
            String text = texts.next();
            int position = index++;
            if (position % step != 0 || text == null || text.isBlank()) {
                continue;
            }
            String clipped = text.strip();
            String prefix = "[" + (100 * position / totalParagraphs) + "%] ";
            int maxChars = Math.min(MAX_PARAGRAPH_CHARS, lineBudget - prefix.length() - "...\n".length());
            if (clipped.length() > maxChars) {
                clipped = clipped.substring(0, maxChars) + "...";
            }
            String line = prefix + clipped + "\n";
            if (sample.length() + line.length() > MAX_SAMPLE_CHARS) {
                break;
            }
            sample.append(line);
        }
        return sample.toString().strip();
    }
}
