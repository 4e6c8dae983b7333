/*
 * Document source of analyses owned by a misc analysis: the documents linked in
 * misc_analysis_docs of a misc analysis that is not deleted.
 */
package com.calvitra.technicalalignment.owner;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Component;

/**
 * Serves owners of type MISC_ANALYSIS, the key under which the registry files it. Both lookups
 * resolve the owner's name first, so an analysis that is missing, deleted or in another workspace
 * yields an empty list instead of documents.
 */
@Component
@RequiredArgsConstructor
public class MiscAnalysisDocumentSource implements TaDocumentSource {

    private final DSLContext dslContext;

    @Override
    public TaOwnerType supportedType() {
        return TaOwnerType.MISC_ANALYSIS;
    }

    @Override
    public List<TaOpportunityDto> findDocuments(Integer ownerId, Integer workspaceId) {
        // A null selection tells OwnerDocumentQueries to apply no document filter, so every
        // document linked to the analysis is returned.
        return OwnerDocumentQueries.documentsOf(dslContext, ownerId, nameOf(ownerId, workspaceId),
                MISC_ANALYSIS_DOCS, MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID, null);
    }

    @Override
    public List<TaOpportunityDto> resolveSelectedDocuments(Integer ownerId, Integer workspaceId, Integer[] documentIds) {
        // A null selection becomes an empty array rather than being passed on, because a null
        // would mean all documents. jOOQ renders an IN over no ids as false, so nothing matches.
        return OwnerDocumentQueries.documentsOf(dslContext, ownerId, nameOf(ownerId, workspaceId),
                MISC_ANALYSIS_DOCS, MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID,
                documentIds == null ? new Integer[0] : documentIds);
    }

    /**
     * The name doubles as the existence check: it is null when no row matches id, workspace and
     * not deleted. A matching row with a null name gets a fallback, for example "Misc analysis 7"
     * for owner 7, so it still counts as found.
     */
    private String nameOf(Integer ownerId, Integer workspaceId) {
        return dslContext.select(MISC_ANALYSIS.NAME).from(MISC_ANALYSIS)
                .where(MISC_ANALYSIS.ID.eq(ownerId)).and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(MISC_ANALYSIS.DELETED.eq(false))
                .fetchOptional(r -> r.value1() == null ? "Misc analysis " + ownerId : r.value1())
                .orElse(null);
    }
}
