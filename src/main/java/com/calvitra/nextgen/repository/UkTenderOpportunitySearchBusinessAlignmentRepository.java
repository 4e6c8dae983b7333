/*
 * Stores the business alignment scores of UK tender search records per workspace in OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER, one row per workspace
 * and search row, written in batches.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER;

import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentUkTenderRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Query;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class UkTenderOpportunitySearchBusinessAlignmentRepository {

    private final DSLContext dslContext;

    public void deleteAllByWorkspace(int workspaceId) throws SQLException {
        dslContext.deleteFrom(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER).where(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.WORKSPACE_ID.eq(workspaceId)).execute();
    }

    /** Inserts the rows in one batch. */
    public void insertForWorkspace(List<OpportunitySearchBusinessAlignmentUkTenderRecord> records) throws SQLException {
        if (records.isEmpty()) {
            return;
        }
        List<Query> inserts = new ArrayList<>(records.size());
        for (OpportunitySearchBusinessAlignmentUkTenderRecord record : records) {
            inserts.add(dslContext.insertInto(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER).set(dslContext.newRecord(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER, record)));
        }
        dslContext.batch(inserts).execute();
    }

    /** Writes the row, replacing the workspace's existing score for the record. */
    public void upsertScore(OpportunitySearchBusinessAlignmentUkTenderRecord record) throws SQLException {
        upsert(record).execute();
    }

    /** The workspace's score row for the OCDS record with this id, or null. */
    public OpportunitySearchBusinessAlignmentUkTenderRecord findByIdAndWorkspaceId(int id, int workspaceId) {
        return dslContext.selectFrom(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER)
                .where(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.ID.eq(id))
                .and(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.WORKSPACE_ID.eq(workspaceId))
                .fetchOne();
    }

    private Query upsert(OpportunitySearchBusinessAlignmentUkTenderRecord record) {
        OpportunitySearchBusinessAlignmentUkTenderRecord copy = dslContext.newRecord(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER, record);
        return dslContext.insertInto(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER)
                .set(copy)
                .onConflict(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.WORKSPACE_ID, OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.ID)
                .doUpdate()
                .set(copy);
    }
}
