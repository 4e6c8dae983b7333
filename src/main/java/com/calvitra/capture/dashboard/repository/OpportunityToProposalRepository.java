/*
 * Lists a workspace's tracked, unarchived opportunities whose tracked date falls in the period,
 * each with a possible linked proposal and counts of its artifacts. Every extra column is a scalar
 * subquery correlated on the outer OPPORTUNITY.ID, so these fields only make sense inside the
 * single select at the end of findOpportunityArtifacts. Rows are mapped straight into
 * OpportunityArtifactRow in title order.
 */
package com.calvitra.capture.dashboard.repository;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.enums.TaOwnerType;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Raw opportunity-side inputs for the artifact readiness of the opportunity-to-proposal
 * conversion: per active tracked opportunity in the period, its optional linked proposal id
 * and counts of the artifacts written for it.
 */
@Repository
@RequiredArgsConstructor
public class OpportunityToProposalRepository {

  private final DSLContext dslContext;

  /**
   * Runs one query; the result is an empty list when no opportunity qualifies.
   */
  public List<OpportunityArtifactRow> findOpportunityArtifacts(
      int workspaceId, DashboardReportingPeriod period) {
    // Picks an unarchived proposal of this opportunity. LIMIT 1 keeps the subquery scalar when
    // several exist, and with none the value is null, which is why proposalId is an Integer.
    Field<Integer> proposalId =
        DSL.select(Tables.PROPOSAL.ID)
            .from(Tables.PROPOSAL)
            .where(Tables.PROPOSAL.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
            .and(Tables.PROPOSAL.ARCHIVED_AT.isNull())
            .limit(1)
            .<Integer>asField()
            .as("proposalId");

    // Counts every linked document whatever its type, so it already includes the research and
    // compare documents counted below.
    Field<Integer> documentCount =
        DSL.selectCount()
            .from(Tables.OPPORTUNITY_DOCS)
            .where(Tables.OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
            .<Integer>asField()
            .as("documentCount");

    Field<Integer> shredCount =
        DSL.selectCount()
            .from(Tables.OPPORTUNITY_SHREDDING)
            .where(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
            .<Integer>asField()
            .as("shredCount");

    // The inner joins drop documents with no type mapping, so only documents linked to a type
    // named RESEARCH are counted.
    Field<Integer> researchDocCount =
        DSL.selectCount()
            .from(Tables.OPPORTUNITY_DOCS)
            .join(Tables.NEXTGEN_DOCUMENT_TYPES)
            .on(
                Tables.NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(
                    Tables.OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID))
            .join(Tables.DOCUMENT_TYPE)
            .on(Tables.DOCUMENT_TYPE.ID.eq(Tables.NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
            .where(Tables.OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
            .and(Tables.DOCUMENT_TYPE.NAME.eq("RESEARCH"))
            .<Integer>asField()
            .as("researchDocCount");

    // Uses the same joins as researchDocCount but matches four type names. It counts joined rows,
    // so a document linked to two of these types adds 2.
    Field<Integer> compareDocCount =
        DSL.selectCount()
            .from(Tables.OPPORTUNITY_DOCS)
            .join(Tables.NEXTGEN_DOCUMENT_TYPES)
            .on(
                Tables.NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(
                    Tables.OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID))
            .join(Tables.DOCUMENT_TYPE)
            .on(Tables.DOCUMENT_TYPE.ID.eq(Tables.NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
            .where(Tables.OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
            .and(Tables.DOCUMENT_TYPE.NAME.in(
                "BASELINE_DOCUMENT", "LATEST_DOCUMENT", "BASELINE_EXCEL", "LATEST_EXCEL"))
            .<Integer>asField()
            .as("compareDocCount");

    // The owner-type filter keeps analyses of other owner kinds that share this numeric id out of
    // the count, and the workspace filter limits it to the given workspace.
    Field<Integer> technicalAlignmentCount =
        DSL.selectCount()
            .from(Tables.TA_ANALYSES)
            .where(Tables.TA_ANALYSES.OWNER_ID.eq(Tables.OPPORTUNITY.ID))
            .and(Tables.TA_ANALYSES.OWNER_TYPE.eq(TaOwnerType.OPPORTUNITY))
            .and(Tables.TA_ANALYSES.WORKSPACE_ID.eq(workspaceId))
            .<Integer>asField()
            .as("technicalAlignmentCount");

    // COUNT subqueries return 0 rather than null, so the int components never receive null and an
    // opportunity with no artifacts still appears; between includes both period endpoints.
    return dslContext
        .select(
            Tables.OPPORTUNITY.ID,
            Tables.OPPORTUNITY.TITLE,
            proposalId,
            documentCount,
            shredCount,
            researchDocCount,
            compareDocCount,
            technicalAlignmentCount)
        .from(Tables.OPPORTUNITY)
        .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
        .and(Tables.OPPORTUNITY.TRACKED.eq(true))
        .and(Tables.OPPORTUNITY.ARCHIVED_AT.isNull())
        .and(Tables.OPPORTUNITY.TRACKED_DATE.between(period.periodStart(), period.periodEnd()))
        .orderBy(Tables.OPPORTUNITY.TITLE.asc())
        .fetch(
            record ->
                new OpportunityArtifactRow(
                    record.get(Tables.OPPORTUNITY.ID),
                    record.get(Tables.OPPORTUNITY.TITLE),
                    record.get(proposalId),
                    record.get(documentCount),
                    record.get(shredCount),
                    record.get(researchDocCount),
                    record.get(compareDocCount),
                    record.get(technicalAlignmentCount)));
  }

  /**
   * The artifact inputs for one opportunity's readiness check: which proposal (if any) it
   * has been converted to, and how many documents, shreds, research documents, compare
   * documents and technical alignment analyses it has.
   */
  public record OpportunityArtifactRow(
      int opportunityId,
      String opportunityName,
      Integer proposalId,
      int documentCount,
      int shredCount,
      int researchDocCount,
      int compareDocCount,
      int technicalAlignmentCount) {}
}
