/*
 * Records links between miscellaneous analyses and amendment reports, and checks which amendment
 * report ids belong to live analyses in a workspace. The generated DAO is built from the same jOOQ
 * configuration as dslContext, so inserts and queries share connection and transaction settings.
 */
package com.calvitra.nextgen.miscanalysis.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.daos.MiscAnalysisAmendmentDao;
import com.calvitra.documentstore.db.tables.pojos.MiscAnalysisAmendment;

import java.util.Collection;
import java.util.Set;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class MiscAnalysisAmendmentRepository {
    private final DSLContext dslContext;
    private final MiscAnalysisAmendmentDao dao;

    @Autowired
    public MiscAnalysisAmendmentRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        this.dao = new MiscAnalysisAmendmentDao(this.dslContext.configuration());
    }

    /**
     * Inserts one link row without checking here that either id exists or belongs to a workspace.
     */
    public void createLink(int miscAnalysisId, int amendmentReportId){
        MiscAnalysisAmendment miscAnalysisAmendment = new MiscAnalysisAmendment();
        miscAnalysisAmendment.setMiscAnalysisId(miscAnalysisId);
        miscAnalysisAmendment.setAmendmentReportId(amendmentReportId);
        dao.insert(miscAnalysisAmendment);
    }

    /**
     * Returns the subset of the given ids whose report is linked to a non-deleted analysis in
     * workspaceId; for example, ids {4, 9} where only 9 qualifies give {9}.
     */
    public Set<Integer> fetchExistingAmendmentReportIds(Integer workspaceId, Collection<Integer> amendmentReportIds) {
        // Null or empty input returns an empty set without running a query.
        if (amendmentReportIds == null || amendmentReportIds.isEmpty()) {
            return Set.of();
        }

        return dslContext.select(Tables.AMENDMENT_REPORT.ID)
                .from(Tables.AMENDMENT_REPORT)
                .join(Tables.MISC_ANALYSIS_AMENDMENT).on(Tables.MISC_ANALYSIS_AMENDMENT.AMENDMENT_REPORT_ID.eq(Tables.AMENDMENT_REPORT.ID))
                .join(Tables.MISC_ANALYSIS).on(Tables.MISC_ANALYSIS.ID.eq(Tables.MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID))
                .where(Tables.AMENDMENT_REPORT.ID.in(amendmentReportIds))
                .and(Tables.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.MISC_ANALYSIS.DELETED.eq(false))
                .fetchSet(Tables.AMENDMENT_REPORT.ID);
    }
}
