/*
 * Pairs paragraph batches with the read result they came from.
 */
package com.calvitra.proposaloutline.dto;

import com.calvitra.paragraphs.ParagraphReadResult;

import java.util.List;

/** Paragraph batches together with the paragraph read result. */
public record DocumentParagraphBatches(List<ParagraphBatch> batches, ParagraphReadResult read) {

    public DocumentParagraphBatches {
        // List.copyOf makes the batches unmodifiable and throws on a null list or null element.
        batches = List.copyOf(batches);
    }
}
