/*
 * Links shredding reports to proposals through proposal-shredding rows and computes the next free
 * numeric suffix for a report name within one proposal. Reports are reached via those link rows,
 * and the proposal is joined so the workspace id can be filtered as well.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_SHREDDING;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;
import static com.calvitra.utils.CommonUtils.determineAndExtractGeneratedSuffix;

import com.calvitra.documentstore.db.tables.daos.ProposalShreddingDao;
import com.calvitra.documentstore.db.tables.pojos.ProposalShredding;

import java.util.List;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ProposalShreddingRepository {

    private final DSLContext dslContext;

    private final ProposalShreddingDao dao;

    @Autowired
    public ProposalShreddingRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        this.dao = new ProposalShreddingDao(this.dslContext.configuration());
    }

    /**
     * One link row per call; the generated DAO does the insert and no existing link is checked
     * first.
     */
    public void createSaveNewProposalShredding(int proposalId, int shreddingReportId) {
        var proposalShredding = new ProposalShredding();
        proposalShredding.setProposalId(proposalId);
        proposalShredding.setShreddingReportId(shreddingReportId);
        dao.insert(proposalShredding);
    }

    /**
     * Next deduplication suffix for {@code baseName} among this proposal's shredding reports in the
     * given workspace: one more than the highest suffix already in use, or {@code 0} when no report is
     * named {@code baseName} or {@code "<baseName> (N)"}.
     *
     * @param entityId the proposal being shredded.
     * @param workspaceId the workspace of the proposal.
     * @param baseName the report name to de-duplicate.
     * @return the next deduplication suffix for this proposal and workspace.
     */
    public int getNextAvailableReportSuffix(Integer entityId, Integer workspaceId, String baseName) {
        // Matches the exact base name or any name of the form baseName followed by a parenthesised
        // part; escaping with backslash stops % or _ inside baseName acting as wildcards, e.g. for
        // Q3_plan the name Q3_plan (1) matches but Q3Xplan (1) does not.
        List<String> names = dslContext.select(SHREDDING_REPORT.NAME)
            .from(SHREDDING_REPORT)
                .join(PROPOSAL_SHREDDING).on(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
            .where(PROPOSAL.ID.eq(entityId))
            .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
            .and(SHREDDING_REPORT.NAME.eq(baseName)
                .or(SHREDDING_REPORT.NAME.like(DSL.escape(baseName, '\\') + " (%)", '\\')))
            .fetch(SHREDDING_REPORT.NAME);
        if (names.isEmpty()) {
            return 0;
        } else {
            // Each matching name goes through determineAndExtractGeneratedSuffix and the largest
            // result plus one is returned; since names is not empty, orElse is never used.
            // Example: suffixes 0, 1 and 4 give 5.
            return names.stream()
                .mapToInt(name -> determineAndExtractGeneratedSuffix(baseName, name))
                .max()
                .orElse(0) + 1;
        }
    }
}
