/*
 * Reading guidance for one document type, given to the outline prompts: which signals identify the
 * type, how to read the document, where its required points are stated, how to map it onto an
 * outline, and the label shown for the document.
 */
package com.calvitra.proposaloutline.frame;

public record DocumentFrame(
        OutlineDocumentType type,
        String classificationSignals,
        String howToRead,
        String whereRequiredPointsLive,
        String howToMapToOutline,
        String displayLabel) {
}
