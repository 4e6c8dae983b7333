/*
 * Stores the business alignment scores of tracked UK tender opportunities in OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER: one row per
 * opportunity with the total and each field's score. Rows are scoped to a workspace through
 * OPPORTUNITY.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER;

import com.calvitra.documentstore.db.tables.records.OpportunityBusinessAlignmentUkTenderRecord;
import com.calvitra.nextgen.dto.UkTenderBusinessAlignmentScore;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Mirrors the SAM.gov score repository for UK tender opportunities, with its own set of field
 * scores.
 */
@Repository
@RequiredArgsConstructor
public class UkTenderOpportunityBusinessAlignmentRepository {

    private final DSLContext dslContext;

    /** Removes the scores of every opportunity of the workspace. */
    public void deleteAllByWorkspace(int workspaceId) {
        // The workspace's opportunities are found through OPPORTUNITY, so only their score rows
        // go; scores of other workspaces are left alone.
        dslContext.deleteFrom(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER)
                .where(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.OPPORTUNITY_ID.in(
                        DSL.select(OPPORTUNITY.ID).from(OPPORTUNITY).where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))))
                .execute();
    }

    /** Removes the opportunity's score; a workspace, when given, must own the opportunity. */
    public void deleteByOpportunityId(int opportunityId, Integer workspaceId) {
        // The delete is built first and runs only at execute, so conditions can still be added.
        var delete = dslContext.deleteFrom(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER).where(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.OPPORTUNITY_ID.eq(opportunityId));
        // A null workspace means deleting by opportunity id with no ownership check.
        if (workspaceId != null) {
            // When the opportunity is not one of the workspace's, this IN condition matches
            // nothing and the delete removes no rows, without an error.
            delete = delete.and(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.OPPORTUNITY_ID.in(DSL.select(OPPORTUNITY.ID).from(OPPORTUNITY)
                    .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))));
        }
        delete.execute();
    }

    /**
     * SCORE takes totalScore as passed, not a value from the score object. Ten field scores
     * follow, each in its like-named column: contracting authority, CPV code, notice type,
     * suitability, estimated value, delivery region, locality, country, buyer type and procedure
     * type. An existing row for the opportunity is not removed here.
     */
    public void insert(Integer opportunityId, UkTenderBusinessAlignmentScore score, int totalScore) throws SQLException {
        dslContext.insertInto(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER)
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.OPPORTUNITY_ID, opportunityId)
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.SCORE, totalScore)
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.CONTRACTING_AUTHORITY_SCORE, score.getContractingAuthorityScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.CPV_CODE_SCORE, score.getCpvCodeScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.NOTICE_TYPE_SCORE, score.getNoticeTypeScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.SUITABILITY_SCORE, score.getSuitabilityScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.ESTIMATED_VALUE_SCORE, score.getEstimatedValueScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.DELIVERY_REGION_SCORE, score.getDeliveryRegionScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.LOCALITY_SCORE, score.getLocalityScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.COUNTRY_SCORE, score.getCountryScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.BUYER_TYPE_SCORE, score.getBuyerTypeScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.PROCEDURE_TYPE_SCORE, score.getProcedureTypeScore())
                .execute();
    }

    /** The opportunity's score row, or null when it has none. */
    public OpportunityBusinessAlignmentUkTenderRecord findByOpportunityId(int opportunityId) {
        // Reads by opportunity id with no workspace scope. fetchOne throws when more than one row
        // matches.
        return dslContext.selectFrom(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER)
                .where(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.OPPORTUNITY_ID.eq(opportunityId))
                .fetchOne();
    }
}
