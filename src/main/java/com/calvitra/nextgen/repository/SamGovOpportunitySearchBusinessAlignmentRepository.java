/*
 * Stores the business alignment scores of SAM.gov search records per workspace in
 * OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV, one row per workspace and search row, written in
 * batches, and reads the score of one notice.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV;

import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentSamGovRecord;
import com.calvitra.nextgen.dto.SamGovBusinessAlignmentScore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Query;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class SamGovOpportunitySearchBusinessAlignmentRepository {

    private final DSLContext dslContext;

    public void deleteAllByWorkspace(int workspaceId) throws SQLException {
        // Removes only this workspace's rows; other workspaces' scores for the same notices stay.
        dslContext.deleteFrom(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV).where(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV.WORKSPACE_ID.eq(workspaceId)).execute();
    }

    /** Inserts the rows in one batch. */
    public void insertForWorkspace(List<OpportunitySearchBusinessAlignmentSamGovRecord> records) throws SQLException {
        // An empty list returns early, so no empty batch is sent.
        if (records.isEmpty()) {
            return;
        }
        List<Query> inserts = new ArrayList<>(records.size());
        for (OpportunitySearchBusinessAlignmentSamGovRecord record : records) {
            // newRecord loads each caller record's values into a new record of this table,
            // attached to this context, which set then inserts.
            inserts.add(dslContext.insertInto(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV).set(dslContext.newRecord(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV, record)));
        }
        // All inserts go to the database as one JDBC batch. There is no conflict handling, so a
        // row that breaks a unique key raises an error, unlike upsertForWorkspace.
        dslContext.batch(inserts).execute();
    }

    /** Writes the rows, replacing the scores of rows the workspace already has for a notice. */
    public void upsertForWorkspace(List<OpportunitySearchBusinessAlignmentSamGovRecord> records) throws SQLException {
        if (records.isEmpty()) {
            return;
        }
        List<Query> upserts = new ArrayList<>(records.size());
        for (OpportunitySearchBusinessAlignmentSamGovRecord record : records) {
            upserts.add(upsert(record));
        }
        // Each record becomes its own insert-or-update statement, and all are sent in one batch.
        dslContext.batch(upserts).execute();
    }

    private Query upsert(OpportunitySearchBusinessAlignmentSamGovRecord record) {
        OpportunitySearchBusinessAlignmentSamGovRecord copy = dslContext.newRecord(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV, record);
        // ON CONFLICT over workspace id and notice id needs a unique key on those two columns. On
        // a conflict every set field of the copy is written again, so the stored scores for that
        // workspace and notice are replaced, not merged.
        return dslContext.insertInto(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV)
                .set(copy)
                .onConflict(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV.WORKSPACE_ID, OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV.NOTICE_ID)
                .doUpdate()
                .set(copy);
    }

    /** The workspace's score of one notice, when it has been scored. */
    public Optional<SamGovBusinessAlignmentScore> findScore(int workspaceId, String noticeId) {
        var t = OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV;
        // limit 1 keeps fetchOptional from throwing if duplicates exist; the result is empty when
        // the notice is unscored. Some columns map back to score fields under other names:
        // TYPE_SCORE to contractTypeScore, CLASSIFICATION_CODE_SCORE to classificationScore,
        // NAICS_CODE_SCORE to naicsScore, POP_SCORE to placeOfPerformanceScore.
        return dslContext.selectFrom(t)
                .where(t.WORKSPACE_ID.eq(workspaceId))
                .and(t.NOTICE_ID.eq(noticeId))
                .limit(1)
                .fetchOptional(r -> SamGovBusinessAlignmentScore.builder()
                        .totalScore(r.getScore())
                        .classificationScore(r.getClassificationCodeScore())
                        .contractTypeScore(r.getTypeScore())
                        .setAsideScore(r.getSetAsideScore())
                        .naicsScore(r.getNaicsCodeScore())
                        .departmentAgencyScore(r.getDepartmentAgencyScore())
                        .subTierScore(r.getSubTierScore())
                        .officeScore(r.getOfficeScore())
                        .officeLocationScore(r.getOfficeLocationScore())
                        .placeOfPerformanceScore(r.getPopScore())
                        .build());
    }
}
