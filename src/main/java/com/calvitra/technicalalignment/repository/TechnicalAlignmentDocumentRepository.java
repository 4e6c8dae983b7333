/*
 * Looks up which documents belong to an analysis and resolves document ids to id/name pairs,
 * keeping only documents reachable from a given workspace. getDocumentsFromAnalysis runs in two
 * steps: it first reads the analysis's document ids through getDocumentIdsFromAnalysis, then
 * queries nextgen_document for those ids. findDocumentsByIdsInWorkspace runs the same second query
 * on ids the caller supplies, but maps the rows to a different DTO. Both methods get their
 * workspace filter from WorkspaceDocumentReachability.reachableFromWorkspace, and both return an
 * empty list instead of an unfiltered result when the workspace is null.
 */
package com.calvitra.technicalalignment.repository;

import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.tables.TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS;

import com.calvitra.technicalalignment.dto.DocumentInfoDto;
import com.calvitra.technicalalignment.dto.TaOpportunityDocumentDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * JOOQ Repository for document-related operations in Technical Alignment feature.
 * Tables used: ta_analysis_documents (join), nextgen_document
 */
@Repository
@AllArgsConstructor
@Slf4j
public class TechnicalAlignmentDocumentRepository {

    /**
     * The single jOOQ context that every query in this class runs through, injected by the Lombok
     * all-args constructor.
     */
    private final DSLContext dslContext;

    /**
     * Get all document IDs associated with an analysis.
     * Uses JOOQ to query the ta_analysis_documents join table.
     *
     * @param analysisId The ID of the TA analysis
     * @return List of document IDs
     */
    public List<Integer> getDocumentIdsFromAnalysis(Integer analysisId) {
        // No workspace or reachability check happens here, so the ids come back exactly as stored
        // in the join table; an analysis with no rows yields an empty list.
        return dslContext
            .select(TA_ANALYSIS_DOCUMENTS.NEXTGEN_DOCUMENT_ID)
            .from(TA_ANALYSIS_DOCUMENTS)
            .where(TA_ANALYSIS_DOCUMENTS.TA_ANALYSIS_ID.eq(analysisId))
            .fetchInto(Integer.class);
    }

    /**
     * Get detailed document information for all documents in an analysis.
     * The document IDs come from the ta_analysis_documents join table.
     *
     * @param analysisId The ID of the TA analysis
     * @param workspaceId Required; reachability of each document is
     *                    checked via {@link WorkspaceDocumentReachability}.
     * @return List of document information (id, name)
     */
    public List<DocumentInfoDto> getDocumentsFromAnalysis(Integer analysisId, Integer workspaceId) {
        List<Integer> documentIds = getDocumentIdsFromAnalysis(analysisId);
        // The id query above has already run by this point, even when workspaceId is null. An
        // empty id list returns early so that no empty IN clause is built, and a null workspace
        // returns nothing rather than skipping the reachability filter.
        if (documentIds.isEmpty() || workspaceId == null) {
            return List.of();
        }

        // Ids that are not reachable from the workspace are silently dropped, so the result can be
        // shorter than documentIds. The query has no ORDER BY, so row order is not defined.
        return dslContext
            .select(
                NEXTGEN_DOCUMENT.ID,
                NEXTGEN_DOCUMENT.NAME
            )
            .from(NEXTGEN_DOCUMENT)
            .where(NEXTGEN_DOCUMENT.ID.in(documentIds))
            .and(WorkspaceDocumentReachability.reachableFromWorkspace(workspaceId))
            .fetch(record -> DocumentInfoDto.builder()
                .id(record.get(NEXTGEN_DOCUMENT.ID))
                .name(record.get(NEXTGEN_DOCUMENT.NAME))
                .build());
    }

    /**
     * Return id+name for the given document IDs that are reachable from the workspace.
     * Tables: nextgen_document (reachability via WorkspaceDocumentReachability)
     *
     * @param documentIds The document IDs (e.g. opportunity/contract document ids) to resolve
     * @param workspaceId The workspace context
     * @return List of {id, name} pairs; empty when input/context is null or empty
     */
    public List<TaOpportunityDocumentDto> findDocumentsByIdsInWorkspace(List<Integer> documentIds, Integer workspaceId) {
        // Unlike getDocumentsFromAnalysis, this guard also accepts a null id list and treats it as
        // empty.
        if (documentIds == null || documentIds.isEmpty() || workspaceId == null) {
            return List.of();
        }
        return dslContext
            .select(
                NEXTGEN_DOCUMENT.ID,
                NEXTGEN_DOCUMENT.NAME
            )
            .from(NEXTGEN_DOCUMENT)
            .where(NEXTGEN_DOCUMENT.ID.in(documentIds))
            .and(WorkspaceDocumentReachability.reachableFromWorkspace(workspaceId))
            .fetch(record -> {
                // Each record is copied into a new DTO through setters; the name is null whenever
                // the column is null.
                TaOpportunityDocumentDto doc = new TaOpportunityDocumentDto();
                doc.setDocumentId(record.get(NEXTGEN_DOCUMENT.ID));
                doc.setDocumentName(record.get(NEXTGEN_DOCUMENT.NAME));
                return doc;
            });
    }
}
