/*
 * The classifier's verdict on a document: its type, the confidence in it, the ranked alternatives
 * and the reason given.
 */
package com.calvitra.proposaloutline.dto;

import com.calvitra.proposaloutline.frame.OutlineDocumentType;

import java.util.List;

public record DocumentClassification(OutlineDocumentType type, double confidence,
                                     List<ClassificationCandidate> candidates, String reason) {

    /** The neutral verdict: UNKNOWN at zero confidence with no candidates. */
    public static DocumentClassification unknown(String reason) {
        return new DocumentClassification(OutlineDocumentType.UNKNOWN, 0.0, List.of(), reason);
    }
}
