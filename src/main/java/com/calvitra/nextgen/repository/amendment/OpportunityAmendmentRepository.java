package com.calvitra.nextgen.repository.amendment;

import static com.calvitra.documentstore.db.Tables.AMENDMENT_REPORT;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_AMENDMENT;

import com.calvitra.documentstore.db.tables.daos.OpportunityAmendmentDao;
import com.calvitra.documentstore.db.tables.pojos.OpportunityAmendment;

import java.util.Collection;
import java.util.Set;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OpportunityAmendmentRepository {

  private final DSLContext dslContext;
  private final OpportunityAmendmentDao dao;

  @Autowired
  public OpportunityAmendmentRepository(DSLContext dslContext) {
    this.dslContext = dslContext;
    this.dao = new OpportunityAmendmentDao(dslContext.configuration());
  }

  /**
   * Builds the join-table row from the two ids and inserts it in one DAO call, without first
   * checking whether the pair is already linked.
   */
  public void createOpportunityAmendmentLink(int opportunityId, int amendmentReportId) {
    var opportunityAmendment = new OpportunityAmendment();
    opportunityAmendment.setOpportunityId(opportunityId);
    opportunityAmendment.setAmendmentReportId(amendmentReportId);
    dao.insert(opportunityAmendment);
  }

  public Set<Integer> fetchExistingAmendmentReportIds(int workspaceId, Collection<Integer> amendmentReportIds) {
    // A null or empty collection returns an immutable empty set with no database round trip.
    if (amendmentReportIds == null || amendmentReportIds.isEmpty()) {
      return Set.of();
    }
    // The join runs through OPPORTUNITY_AMENDMENT to OPPORTUNITY, so a report id survives only if
    // it is linked to an opportunity in workspaceId. For example, given ids [3, 9] where only 9
    // links to an opportunity in workspace 4, the result for workspaceId 4 is {9}. Ids with no
    // link at all are dropped as well.
    return dslContext.select(AMENDMENT_REPORT.ID)
        .from(AMENDMENT_REPORT)
        .join(OPPORTUNITY_AMENDMENT).on(OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID))
        .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID))
        .where(AMENDMENT_REPORT.ID.in(amendmentReportIds)
            .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
        .fetchSet(AMENDMENT_REPORT.ID);
  }
}
