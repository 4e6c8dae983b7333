/*
 * Maintains the links between proposals and amendment reports, all scoped by workspace through a
 * join to PROPOSAL. It lists the reports linked to one proposal, filters candidate report ids to
 * those linked within a workspace, and deletes amendment reports only when such a link exists.
 * Inserts go through a DAO built from the shared DSLContext's configuration, while reads and the
 * delete use that context directly.
 */
package com.calvitra.nextgen.repository.amendment;

import static com.calvitra.documentstore.db.Tables.AMENDMENT_REPORT;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_AMENDMENT;
import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.daos.ProposalAmendmentDao;
import com.calvitra.documentstore.db.tables.pojos.ProposalAmendment;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ProposalAmendmentRepository {

  private final DSLContext dslContext;
  private final ProposalAmendmentDao dao;

  @Autowired
  public ProposalAmendmentRepository(DSLContext dslContext) {
    this.dslContext = dslContext;
    this.dao = new ProposalAmendmentDao(dslContext.configuration());
  }

  /**
   * Inserts one PROPOSAL_AMENDMENT row per call, with no duplicate check.
   */
  public void createProposalAmendmentLink(int proposalId, int amendmentReportId) {
    var proposalAmendment = new ProposalAmendment();
    proposalAmendment.setProposalId(proposalId);
    proposalAmendment.setAmendmentReportId(amendmentReportId);
    dao.insert(proposalAmendment);
  }

  /**
   * Returns an empty list when the proposal belongs to another workspace, since the join to
   * PROPOSAL then filters out every row. One id is returned per link row and no deduplication
   * happens, unlike the Set returned below.
   */
  public List<Integer> fetchAmendmentReportIdsByProposal(int workspaceId, int proposalId) {
    return dslContext.select(Tables.PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID)
        .from(Tables.PROPOSAL_AMENDMENT)
        .join(PROPOSAL).on(PROPOSAL.ID.eq(Tables.PROPOSAL_AMENDMENT.PROPOSAL_ID))
        .where(Tables.PROPOSAL_AMENDMENT.PROPOSAL_ID.eq(proposalId)
            .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
        .fetchInto(Integer.class);
  }

  public Set<Integer> fetchExistingAmendmentReportIds(int workspaceId, Collection<Integer> amendmentReportIds) {
    // Null or empty input returns an immutable empty set without touching the database.
    if (amendmentReportIds == null || amendmentReportIds.isEmpty()) {
      return Set.of();
    }
    // Keeps only ids linked through PROPOSAL_AMENDMENT to a proposal in workspaceId. A report
    // linked to several proposals still appears once.
    return dslContext.select(AMENDMENT_REPORT.ID)
        .from(AMENDMENT_REPORT)
        .join(PROPOSAL_AMENDMENT).on(PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID))
        .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_AMENDMENT.PROPOSAL_ID))
        .where(AMENDMENT_REPORT.ID.in(amendmentReportIds)
            .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
        .fetchSet(AMENDMENT_REPORT.ID);
  }

  public void deleteAmendmentReportsByIds(int workspaceId, Collection<Integer> amendmentReportIds) {
    // Nothing is executed for null or empty input.
    if (amendmentReportIds == null || amendmentReportIds.isEmpty()) {
      return;
    }
    // The correlated EXISTS restricts the delete to reports linked to a proposal in workspaceId.
    // For example, ids [2, 6] where only 2 links to a proposal in workspace 8 delete just report 2
    // when workspaceId is 8. Unlinked ids are left untouched.
    dslContext.deleteFrom(AMENDMENT_REPORT)
        .where(AMENDMENT_REPORT.ID.in(amendmentReportIds)
            .andExists(dslContext.selectOne()
                .from(PROPOSAL_AMENDMENT)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_AMENDMENT.PROPOSAL_ID))
                .where(PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID)
                    .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))))
        .execute();
  }
}
