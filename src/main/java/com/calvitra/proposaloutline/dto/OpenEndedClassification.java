/*
 * An open-ended characterization of a document: the closest-archetype classification, a free-form
 * label of what the document is, and the signals the model saw.
 */
package com.calvitra.proposaloutline.dto;

import com.calvitra.proposaloutline.frame.OutlineDocumentType;

import java.util.List;

public record OpenEndedClassification(DocumentClassification classification, String freeFormLabel,
                                      List<String> signals) {

    /** No characterization: an unknown classification with no label and no signals. */
    public static OpenEndedClassification unknown(String reason) {
        return new OpenEndedClassification(DocumentClassification.unknown(reason), null, List.of());
    }

    /** True when the closest archetype is a known type rather than UNKNOWN. */
    public boolean hasArchetype() {
        return classification != null && classification.type() != OutlineDocumentType.UNKNOWN;
    }
}
