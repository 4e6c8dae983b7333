/*
 * Reads and writes OPPORTUNITY_DOCS, the links between opportunities and their nextgen documents, scoped to
 * a workspace through OPPORTUNITY.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Links opportunities to nextgen documents through OPPORTUNITY_DOCS rows of opportunity id and
 * document id, and looks those links up in either direction. Both lookups join OPPORTUNITY so only
 * links of opportunities in the given workspace come back, while the insert stores the ids as
 * given without any workspace check.
 */
@Repository
@RequiredArgsConstructor
public class OpportunityDocsRepository {

    private final DSLContext dslContext;

    /**
     * A document linked to several opportunities of the workspace yields just one of them because
     * of limit(1), and with no ordering no particular one; no link in the workspace gives an empty
     * Optional.
     */
    public Optional<Integer> findOpportunityIdByDocumentId(int workspaceId, Integer documentId) {
        return dslContext.select(OPPORTUNITY_DOCS.OPPORTUNITY_ID)
                .from(OPPORTUNITY_DOCS)
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .limit(1)
                .fetchOptional(OPPORTUNITY_DOCS.OPPORTUNITY_ID);
    }

    /** Links the document to the opportunity. */
    public void createOpportunityDocumentLink(Integer opportunityId, Integer documentId) {
        // Nothing here checks for an existing link first, so calling twice with the same pair
        // sends two inserts.
        dslContext.insertInto(OPPORTUNITY_DOCS, OPPORTUNITY_DOCS.OPPORTUNITY_ID, OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID)
                .values(opportunityId, documentId)
                .execute();
    }

    /** Ids of the documents linked to the opportunity of the workspace. */
    public List<Integer> findDocumentIdsByOpportunityId(int workspaceId, int opportunityId) {
        // An opportunity of another workspace, or one without links, gives an empty list.
        return dslContext.select(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID)
                .from(OPPORTUNITY_DOCS)
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(opportunityId))
                .fetch(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID);
    }
}
