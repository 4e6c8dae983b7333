/*
 * A requirement extracted with its provenance: the restated text and category, the origin the
 * model reported, the quote backing it and where that quote was found (document, paragraph range,
 * section, page), how well it was verified, and the other places the same requirement was seen.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

public record ProvenancedRequiredPoint(
        String text,
        String category,
        String llmOrigin,
        String quote,
        Integer sourceDocumentId,
        Integer paragraphStart,
        Integer paragraphEnd,
        String sectionRef,
        Integer pageNumber,
        RequirementVerification verification,
        List<AlternateLocation> alternates) {

    /** Another place a merged duplicate of this requirement was found. */
    public record AlternateLocation(Integer sourceDocumentId, Integer paragraphStart, Integer paragraphEnd,
                                    String quote, String verification) {
    }
}
