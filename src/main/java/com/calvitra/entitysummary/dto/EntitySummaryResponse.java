/*
 * Carries one entity's summary to the client as JSON: report counts, Matrix Shred totals, the
 * outline status and the documents grouped by type. Fields that a given entity type lacks are left
 * null and disappear from the output instead of appearing as null.
 */
package com.calvitra.entitysummary.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * The summary read model. One shape for every entity type -- {@code entityType} records what was
 * asked. Null values are omitted from the JSON.
 *
 * @param documents              the entity's documents, keyed by document type name
 * @param hasTechnicalAlignment  whether the latest completed Technical Alignment analysis has a
 *                               categorised extracted term; {@code null} for entity types without
 *                               Technical Alignment
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record EntitySummaryResponse(String entityType,
                                    int entityId,
                                    ReportCounts reportCounts,
                                    MatrixShredTotals matrixShreds,
                                    String outlineStatus,
                                    Boolean hasTechnicalAlignment,
                                    Map<String, List<SummaryDocument>> documents) {

    /**
     * @param acronym {@code null}, and omitted, for entity types without an acronym report link
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record ReportCounts(int shredding, int compare, Integer acronym) {
    }

    /**
     * All three are plain counts and are never omitted. Building counts PENDING and RUNNING
     * shreds, failed counts FAILED ones and total counts every status, so total is at least
     * building plus failed.
     */
    public record MatrixShredTotals(int total, int building, int failed) {
    }

    /**
     * Holds only what the client sees; the order index and creation date read alongside it stay in
     * SummaryDocumentRow.
     */
    public record SummaryDocument(int id, String title, String source, boolean hasLinkedOutlineItems) {
    }
}
