/*
 * Records which opportunities an amendment report belongs to, and filters report ids down to those
 * reachable from an opportunity in a given workspace. The link insert and the filtering query run
 * on one jOOQ DSLContext. The generated DAO is built from that context's configuration, so both
 * paths use the same jOOQ setup.
 */
package com.calvitra.nextgen.repository.amendment;

import static com.calvitra.documentstore.db.Tables.AMENDMENT_REPORT;
import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_AMENDMENT;

import com.calvitra.documentstore.db.tables.daos.ContractAmendmentDao;
import com.calvitra.documentstore.db.tables.pojos.ContractAmendment;

import java.util.Collection;
import java.util.Set;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ContractAmendmentRepository {

  private final DSLContext dslContext;
  private final ContractAmendmentDao dao;

  @Autowired
  public ContractAmendmentRepository(DSLContext dslContext) {
    this.dslContext = dslContext;
    this.dao = new ContractAmendmentDao(dslContext.configuration());
  }

  /**
   * Writes one CONTRACT_AMENDMENT row per call, with no lookup for an existing identical link.
   */
  public void createLink(int contractId, int amendmentReportId) {
    var contractAmendment = new ContractAmendment();
    contractAmendment.setContractId(contractId);
    contractAmendment.setAmendmentReportId(amendmentReportId);
    dao.insert(contractAmendment);
  }

  public Set<Integer> fetchExistingAmendmentReportIds(int workspaceId, Collection<Integer> amendmentReportIds) {
    // Null or empty input yields an immutable empty set without querying.
    if (amendmentReportIds == null || amendmentReportIds.isEmpty()) {
      return Set.of();
    }
    // A report id is returned only when some link joins it to a contract with a matching
    // workspace. For ids [5, 7] where only 5 links to a contract in workspace 1, workspaceId 1
    // gives {5}. fetchSet collapses the repeat rows produced by a report linked to several
    // contracts.
    return dslContext.select(AMENDMENT_REPORT.ID)
        .from(AMENDMENT_REPORT)
        .join(CONTRACT_AMENDMENT).on(CONTRACT_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID))
        .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_AMENDMENT.CONTRACT_ID))
        .where(AMENDMENT_REPORT.ID.in(amendmentReportIds)
            .and(CONTRACT.WORKSPACE_ID.eq(workspaceId)))
        .fetchSet(AMENDMENT_REPORT.ID);
  }
}
