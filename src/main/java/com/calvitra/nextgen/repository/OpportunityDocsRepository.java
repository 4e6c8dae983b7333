/*
 * Reads OPPORTUNITY_DOCS, the links between opportunities and their nextgen documents, scoped to
 * a workspace through OPPORTUNITY.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class OpportunityDocsRepository {

    private final DSLContext dslContext;

    public Optional<Integer> findOpportunityIdByDocumentId(int workspaceId, Integer documentId) {
        return dslContext.select(OPPORTUNITY_DOCS.OPPORTUNITY_ID)
                .from(OPPORTUNITY_DOCS)
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .limit(1)
                .fetchOptional(OPPORTUNITY_DOCS.OPPORTUNITY_ID);
    }
}
