/*
 * Links shredding reports to opportunities through rows of the opportunity-shredding table and
 * picks a numeric suffix so a new report name does not repeat one already used by the same
 * opportunity. The suffix query reaches reports through those link rows and joins the opportunity
 * so its workspace can be checked too.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SHREDDING;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;
import static com.calvitra.utils.CommonUtils.determineAndExtractGeneratedSuffix;

import com.calvitra.documentstore.db.tables.daos.OpportunityShreddingDao;
import com.calvitra.documentstore.db.tables.pojos.OpportunityShredding;

import java.util.List;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OpportunityShreddingRepository {

    private final DSLContext dslContext;

    private final OpportunityShreddingDao dao;

    @Autowired
    public OpportunityShreddingRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        this.dao = new OpportunityShreddingDao(this.dslContext.configuration());
    }

    /**
     * Inserts a single link row; no check is made here for an existing link between the same
     * opportunity and report.
     */
    public void createSaveNewOpportunityShredding(int opportunityId, int shreddingReportId) {
        var opportunityShredding = new OpportunityShredding();
        opportunityShredding.setOpportunityId(opportunityId);
        opportunityShredding.setShreddingReportId(shreddingReportId);
        dao.insert(opportunityShredding);
    }

    /**
     * Next deduplication suffix for {@code baseName} among this opportunity's shredding reports in the
     * given workspace: one more than the highest suffix already in use, or {@code 0} when no report is
     * named {@code baseName} or {@code "<baseName> (N)"}.
     *
     * @param entityId the opportunity being shredded.
     * @param workspaceId the workspace of the opportunity.
     * @param baseName the report name to de-duplicate.
     * @return the next deduplication suffix for this opportunity and workspace.
     */
    public int getNextAvailableReportSuffix(Integer entityId, Integer workspaceId, String baseName) {
        // DSL.escape backslash-escapes % and _ in baseName so they match literally, and the second
        // argument names backslash as LIKE's escape character; the trailing (%) then accepts any
        // text in the parentheses, leaving determineAndExtractGeneratedSuffix to read the number.
        List<String> names = dslContext.select(SHREDDING_REPORT.NAME)
            .from(SHREDDING_REPORT)
                .join(OPPORTUNITY_SHREDDING).on(OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
            .where(OPPORTUNITY.ID.eq(entityId))
            .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
            .and(SHREDDING_REPORT.NAME.eq(baseName)
                .or(SHREDDING_REPORT.NAME.like(DSL.escape(baseName, '\\') + " (%)", '\\')))
            .fetch(SHREDDING_REPORT.NAME);
        if (names.isEmpty()) {
            return 0;
        } else {
            // names is non-empty here, so max always has a value; if the helper reads 0 and 2 from
            // Plan and Plan (2), the result is 3.
            return names.stream()
                .mapToInt(name -> determineAndExtractGeneratedSuffix(baseName, name))
                .max()
                .orElse(0) + 1;
        }
    }
}
