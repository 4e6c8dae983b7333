package com.calvitra.paragraphs;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Immutable group of paragraphs that derives its joined text, its index range and its length from
 * the list.
 */
public record ParagraphBatch(List<Paragraph> paragraphs) {

    public ParagraphBatch(List<Paragraph> paragraphs) {
        // List.copyOf isolates the batch from the caller's list, which ParagraphBatcher clears
        // right after emitting, and it rejects null elements.
        this.paragraphs = List.copyOf(paragraphs);
    }

    public String text() {
        return paragraphs.stream().map(Paragraph::text).collect(Collectors.joining("\n"));
    }

    public int startIndex() {
        // Fails on an empty list; ParagraphBatcher never emits one.
        return paragraphs.get(0).index();
    }

    public int endIndex() {
        return paragraphs.get(paragraphs.size() - 1).index();
    }

    public int charCount() {
        // Includes the separators, so the texts "ab" and "cd" give "ab\ncd", which is 5
        // characters.
        return text().length();
    }

    public int size() {
        return paragraphs.size();
    }
}
