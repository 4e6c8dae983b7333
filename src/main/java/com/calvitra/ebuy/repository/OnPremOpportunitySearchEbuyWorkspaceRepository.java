/*
 * On premises one mailbox serves the whole installation, so each eBuy request has one shared
 * status row (workspace_id NULL, unique by request id: opportunity_search_ebuy_workspace_onprem_idx)
 * that every workspace reads; the cloud keeps one row per workspace
 * (CloudOpportunitySearchEbuyWorkspaceRepository).
 */
package com.calvitra.ebuy.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_EBUY_WORKSPACE;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class OnPremOpportunitySearchEbuyWorkspaceRepository {

    private final DSLContext dslContext;

    /** Adds the request's row unless it has one. */
    public void insert(String requestId, String status) {
        dslContext.insertInto(OPPORTUNITY_SEARCH_EBUY_WORKSPACE)
                .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID, requestId)
                .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS, status)
                .onConflict(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID)
                .where(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID.isNull())
                .doNothing()
                .execute();
    }

    public Optional<String> findStatusByRequestId(String requestId) {
        return dslContext.select(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS)
                .from(OPPORTUNITY_SEARCH_EBUY_WORKSPACE)
                .where(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID.eq(requestId))
                .and(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID.isNull())
                .fetchOptional(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS);
    }

    /** Adds the request's row or sets its status and time. */
    public void upsert(String requestId, String status, OffsetDateTime updatedAt) {
        dslContext.insertInto(OPPORTUNITY_SEARCH_EBUY_WORKSPACE)
                .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID, requestId)
                .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS, status)
                .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.UPDATED_AT, updatedAt)
                .onConflict(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID)
                .where(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID.isNull())
                .doUpdate()
                .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS, status)
                .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.UPDATED_AT, updatedAt)
                .execute();
    }
}
