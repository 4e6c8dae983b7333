/*
 * Document source of analyses owned by an opportunity: the documents linked in opportunity_docs.
 */
package com.calvitra.technicalalignment.owner;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Component;

/**
 * Serves owners of type OPPORTUNITY. Each lookup first resolves the opportunity's title in the
 * workspace, and OwnerDocumentQueries returns an empty list when that title is null. Unlike the
 * misc source, no deleted flag is checked.
 */
@Component
@RequiredArgsConstructor
public class OpportunityDocumentSource implements TaDocumentSource {

    private final DSLContext dslContext;

    @Override
    public TaOwnerType supportedType() {
        return TaOwnerType.OPPORTUNITY;
    }

    @Override
    public List<TaOpportunityDto> findDocuments(Integer ownerId, Integer workspaceId) {
        // A null selection adds no document filter, so every document linked through
        // opportunity_docs comes back.
        return OwnerDocumentQueries.documentsOf(dslContext, ownerId, nameOf(ownerId, workspaceId),
                OPPORTUNITY_DOCS, OPPORTUNITY_DOCS.OPPORTUNITY_ID, OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID, null);
    }

    @Override
    public List<TaOpportunityDto> resolveSelectedDocuments(Integer ownerId, Integer workspaceId, Integer[] documentIds) {
        // A missing selection is replaced by an empty array, not null. Null would widen the result
        // to all documents, whereas an empty IN selects none.
        return OwnerDocumentQueries.documentsOf(dslContext, ownerId, nameOf(ownerId, workspaceId),
                OPPORTUNITY_DOCS, OPPORTUNITY_DOCS.OPPORTUNITY_ID, OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID,
                documentIds == null ? new Integer[0] : documentIds);
    }

    /**
     * Returns null only when no opportunity has this id in this workspace. A found row with a null
     * title becomes, for example, "Opportunity 12" for owner 12, so the documents are still
     * listed.
     */
    private String nameOf(Integer ownerId, Integer workspaceId) {
        return dslContext.select(OPPORTUNITY.TITLE).from(OPPORTUNITY)
                .where(OPPORTUNITY.ID.eq(ownerId)).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(r -> r.value1() == null ? "Opportunity " + ownerId : r.value1())
                .orElse(null);
    }
}
