/*
 * A run of consecutive document paragraphs sent to the outline extraction model in one call. Each
 * paragraph keeps its document index and, when known, the section number and page it sits under,
 * so a quote found in the batch text can be traced back to its place in the document.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;
import java.util.stream.Collectors;

public record ParagraphBatch(List<BatchParagraph> paragraphs) {

    public ParagraphBatch(List<BatchParagraph> paragraphs) {
        this.paragraphs = List.copyOf(paragraphs);
    }

    /** The paragraphs' texts joined with newlines, the form the model is given. */
    public String text() {
        return paragraphs.stream().map(BatchParagraph::text).collect(Collectors.joining("\n"));
    }

    /** Document index of the first paragraph; -1 for an empty batch. */
    public int startIndex() {
        return paragraphs.isEmpty() ? -1 : paragraphs.get(0).index();
    }

    /** Document index of the last paragraph; -1 for an empty batch. */
    public int endIndex() {
        return paragraphs.isEmpty() ? -1 : paragraphs.get(paragraphs.size() - 1).index();
    }

    /**
     * One paragraph of a batch: its index in the document, its text, and the section number and
     * page number it was found under (either may be null).
     */
    public record BatchParagraph(int index, String text, String sectionNumber, Integer pageNumber) {

        /** A paragraph without a page number. */
        public BatchParagraph(int index, String text, String sectionNumber) {
            this(index, text, sectionNumber, null);
        }
    }
}
