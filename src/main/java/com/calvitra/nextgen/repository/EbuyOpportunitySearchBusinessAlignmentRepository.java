/*
 * Stores the business alignment scores of eBuy search items per workspace in OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY, one row per workspace
 * and search row, written in batches.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY;

import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentEbuyRecord;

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
}
