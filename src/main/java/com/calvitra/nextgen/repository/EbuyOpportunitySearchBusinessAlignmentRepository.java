/*
 * Stores the business alignment scores of eBuy search items per workspace in
 * OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY, one row per workspace and request (inserted in
 * batches, cleared per workspace or request), and reads the requests a workspace received.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_EBUY_WORKSPACE;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchEbuy;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentEbuyRecord;
import com.calvitra.utils.SystemUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Query;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class EbuyOpportunitySearchBusinessAlignmentRepository {

    private final DSLContext dslContext;

    /** Inserts the rows in one batch. */
    public void insertForWorkspace(List<OpportunitySearchBusinessAlignmentEbuyRecord> records) throws SQLException {
        if (records.isEmpty()) {
            return;
        }
        List<Query> inserts = new ArrayList<>(records.size());
        for (OpportunitySearchBusinessAlignmentEbuyRecord record : records) {
            inserts.add(dslContext.insertInto(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY).set(dslContext.newRecord(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY, record)));
        }
        dslContext.batch(inserts).execute();
    }

    /** Removes every eBuy search score of the workspace. */
    public void deleteForWorkspace(int workspaceId) {
        dslContext.deleteFrom(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY)
                .where(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /** Removes the workspace's score of one eBuy request. */
    public void deleteForRequest(int workspaceId, String requestId) {
        dslContext.deleteFrom(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY)
                .where(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY.REQUEST_ID.eq(requestId))
                .execute();
    }

    /** The eBuy requests that reached the workspace (on premises: the installation's), in request id order. */
    public List<OpportunitySearchEbuy> findSearchItemsForWorkspace(int workspaceId) {
        return dslContext.select(OPPORTUNITY_SEARCH_EBUY.fields())
                .from(OPPORTUNITY_SEARCH_EBUY)
                .join(OPPORTUNITY_SEARCH_EBUY_WORKSPACE)
                .on(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID.eq(OPPORTUNITY_SEARCH_EBUY.REQUEST_ID))
                .where(SystemUtils.isCloudMode() ? OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID.eq(workspaceId)
                        : OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID.isNull())
                .orderBy(OPPORTUNITY_SEARCH_EBUY.REQUEST_ID)
                .fetchInto(OpportunitySearchEbuy.class);
    }
}
