/*
 * Maintains MISC_ANALYSIS_DOCS, the links between misc analyses and their nextgen documents,
 * scoped to a workspace through MISC_ANALYSIS where a workspace is given.
 */
package com.calvitra.nextgen.miscanalysis.repository;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class MiscAnalysisDocsRepository {

    private final DSLContext dslContext;

    /** Adds the link unless it is already there. */
    public void linkDocument(Integer miscAnalysisId, Integer documentId) {
        // The existence check and the insert are separate queries. The check makes a repeated call
        // for the same pair do nothing.
        if (!documentLinkExists(miscAnalysisId, documentId)) {
            dslContext.insertInto(MISC_ANALYSIS_DOCS, MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID)
                    .values(miscAnalysisId, documentId)
                    .execute();
        }
    }

    /**
     * The join keeps a link only when its analysis belongs to the given workspace. Because of
     * limit 1 and no ordering, a document linked to several analyses returns any one of them.
     */
    public Optional<Integer> findMiscAnalysisIdByDocumentId(int workspaceId, Integer documentId) {
        return dslContext.select(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID)
                .from(MISC_ANALYSIS_DOCS)
                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .limit(1)
                .fetchOptional(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID);
    }

    /**
     * Counts links by analysis id alone, without a workspace check. An analysis with no documents
     * gives 0.
     */
    public int countDocuments(Integer miscAnalysisId) {
        return dslContext.fetchCount(MISC_ANALYSIS_DOCS, MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(miscAnalysisId));
    }

    /**
     * Not scoped to a workspace: it matches only on the analysis id and document id pair.
     */
    public boolean documentLinkExists(Integer miscAnalysisId, Integer documentId) {
        return dslContext.fetchExists(MISC_ANALYSIS_DOCS, MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(miscAnalysisId)
                .and(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId)));
    }

    /** True when a link was removed. */
    public boolean unlinkDocument(Integer miscAnalysisId, Integer documentId) {
        // execute returns the number of deleted rows. A link that does not exist gives false
        // instead of an error. No workspace check is made.
        return dslContext.deleteFrom(MISC_ANALYSIS_DOCS)
                .where(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(miscAnalysisId))
                .and(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .execute() > 0;
    }

    /**
     * Returns the ids in ascending order. The list is empty both when the analysis has no
     * documents and when it belongs to another workspace.
     */
    public List<Integer> findDocumentIdsByAnalysisId(Integer workspaceId, Integer miscAnalysisId) {
        return dslContext.select(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID)
                .from(MISC_ANALYSIS_DOCS)
                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(miscAnalysisId))
                .orderBy(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID)
                .fetch(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID);
    }
}
