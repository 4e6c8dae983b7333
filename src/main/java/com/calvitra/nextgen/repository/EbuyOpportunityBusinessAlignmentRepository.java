/*
 * Stores the business alignment scores of tracked eBuy opportunities in OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY: one row per
 * opportunity with the total and each field's score. Rows are scoped to a workspace through
 * OPPORTUNITY.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY;

import com.calvitra.documentstore.db.tables.records.OpportunityBusinessAlignmentEbuyRecord;
import com.calvitra.nextgen.dto.EbuyBusinessAlignmentScore;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Writes, reads and deletes OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY rows keyed by opportunity id, each
 * holding a total plus the seven field scores copied from an EbuyBusinessAlignmentScore. The score
 * table is matched here only by opportunity id, so the deletes reach a workspace's rows through a
 * subquery on OPPORTUNITY. No method updates a row; a score is changed only by deleting and
 * inserting again.
 */
@Repository
@RequiredArgsConstructor
public class EbuyOpportunityBusinessAlignmentRepository {

    private final DSLContext dslContext;

    /** Removes the scores of every opportunity of the workspace. */
    public void deleteAllByWorkspace(int workspaceId) {
        // The IN subquery selects the workspace's opportunity ids; a workspace with no
        // opportunities deletes nothing and raises no error.
        dslContext.deleteFrom(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY)
                .where(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.OPPORTUNITY_ID.in(
                        DSL.select(OPPORTUNITY.ID).from(OPPORTUNITY).where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))))
                .execute();
    }

    /** Removes the opportunity's score; a workspace, when given, must own the opportunity. */
    public void deleteByOpportunityId(int opportunityId, Integer workspaceId) {
        // The delete starts from the opportunity-id match alone, so with a null workspaceId the
        // row is removed whichever workspace owns the opportunity.
        var delete = dslContext.deleteFrom(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY).where(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.OPPORTUNITY_ID.eq(opportunityId));
        if (workspaceId != null) {
            // The added subquery makes the delete a no-op for another workspace's opportunity:
            // opportunity 7 of workspace 2 asked for with workspaceId 3 removes nothing.
            delete = delete.and(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.OPPORTUNITY_ID.in(DSL.select(OPPORTUNITY.ID).from(OPPORTUNITY)
                    .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))));
        }
        delete.execute();
    }

    /**
     * The total is stored in SCORE as passed and is not summed here from the field scores; score
     * itself must not be null, since each of its getters is called.
     */
    public void insert(Integer opportunityId, EbuyBusinessAlignmentScore score, int totalScore) throws SQLException {
        dslContext.insertInto(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY)
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.OPPORTUNITY_ID, opportunityId)
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.SCORE, totalScore)
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.AGENCY_SCORE, score.getAgencyScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.CONTRACT_VEHICLE_SCORE, score.getContractVehicleScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.CONTRACT_TYPE_SCORE, score.getContractTypeScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.NAICS_CODE_SCORE, score.getNaicsCodeScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.CATEGORY_SCORE, score.getCategoryScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.SUB_AGENCY_SCORE, score.getSubAgencyScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.DELIVERY_SCORE, score.getDeliveryScore())
                .execute();
    }

    /** The opportunity's score row, or null when it has none. */
    public OpportunityBusinessAlignmentEbuyRecord findByOpportunityId(int opportunityId) {
        // fetchOne returns null when no row matches and throws if more than one row exists for the
        // opportunity.
        return dslContext.selectFrom(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY)
                .where(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.OPPORTUNITY_ID.eq(opportunityId))
                .fetchOne();
    }
}
