/*
 * Holds one row of the documents query as it was read, before it is narrowed to the response
 * shape.
 */
package com.calvitra.entitysummary.repository;

import com.calvitra.entitysummary.dto.EntitySummaryResponse;

import java.time.LocalDateTime;

/**
 * One document as the entity summary read it, including the fields that
 * {@link #toSummaryDocument()} drops from the response.
 *
 * @param createdAt the document's {@code nextgen_document.creation_date}
 */
public record SummaryDocumentRow(String documentType, int id, String title, String source,
                                 boolean hasLinkedOutlineItems, Integer outlineOrderIndex,
                                 LocalDateTime createdAt) {

    /** The document as the response carries it. */
    public EntitySummaryResponse.SummaryDocument toSummaryDocument() {
        // Drops documentType, outlineOrderIndex and createdAt, and copies the remaining fields as
        // they are.
        return new EntitySummaryResponse.SummaryDocument(id, title, source, hasLinkedOutlineItems);
    }
}
