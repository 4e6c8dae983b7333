/*
 * Stores the business alignment scores of tracked SAM.gov opportunities in OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV: one row per
 * opportunity with the total and each field's score. Rows are scoped to a workspace through
 * OPPORTUNITY.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV;

import com.calvitra.documentstore.db.tables.records.OpportunityBusinessAlignmentSamGovRecord;
import com.calvitra.nextgen.dto.SamGovBusinessAlignmentScore;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class SamGovOpportunityBusinessAlignmentRepository {

    private final DSLContext dslContext;

    /** Removes the scores of every opportunity of the workspace. */
    public void deleteAllByWorkspace(int workspaceId) {
        // The subquery lists the workspace's opportunity ids, so score rows of other workspaces'
        // opportunities are untouched. A workspace with no opportunities deletes nothing.
        dslContext.deleteFrom(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV)
                .where(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID.in(
                        DSL.select(OPPORTUNITY.ID).from(OPPORTUNITY).where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))))
                .execute();
    }

    /** Removes the opportunity's score; a workspace, when given, must own the opportunity. */
    public void deleteByOpportunityId(int opportunityId, Integer workspaceId) {
        // The delete is built step by step, and the query runs only at execute below.
        var delete = dslContext.deleteFrom(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV).where(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID.eq(opportunityId));
        // A null workspace skips the ownership check and deletes by opportunity id alone.
        if (workspaceId != null) {
            // If the opportunity belongs to another workspace, this IN condition matches nothing,
            // so the delete removes no rows rather than failing.
            delete = delete.and(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID.in(DSL.select(OPPORTUNITY.ID).from(OPPORTUNITY)
                    .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))));
        }
        delete.execute();
    }

    /**
     * The total comes in separately from the per-field score object and goes to SCORE as given.
     * Nine field scores are mapped to columns, some under other names: classification to
     * CLASSIFICATION_CODE_SCORE, contract type to TYPE_SCORE, NAICS to NAICS_CODE_SCORE, place of
     * performance to POP_SCORE. Nothing here removes an earlier row for the opportunity;
     * deleteByOpportunityId does that.
     */
    public void insert(Integer opportunityId, SamGovBusinessAlignmentScore score, int totalScore) throws SQLException {
        dslContext.insertInto(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV)
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID, opportunityId)
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.SCORE, totalScore)
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.CLASSIFICATION_CODE_SCORE, score.getClassificationScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.TYPE_SCORE, score.getContractTypeScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.SET_ASIDE_SCORE, score.getSetAsideScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.NAICS_CODE_SCORE, score.getNaicsScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.DEPARTMENT_AGENCY_SCORE, score.getDepartmentAgencyScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.SUB_TIER_SCORE, score.getSubTierScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OFFICE_SCORE, score.getOfficeScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OFFICE_LOCATION_SCORE, score.getOfficeLocationScore())
                .set(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.POP_SCORE, score.getPlaceOfPerformanceScore())
                .execute();
    }

    /** The opportunity's score row, or null when it has none. */
    public OpportunityBusinessAlignmentSamGovRecord findByOpportunityId(int opportunityId) {
        // Not scoped to a workspace. fetchOne throws if the opportunity has more than one score
        // row.
        return dslContext.selectFrom(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV)
                .where(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID.eq(opportunityId))
                .fetchOne();
    }
}
