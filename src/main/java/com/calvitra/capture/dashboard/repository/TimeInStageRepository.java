/*
 * Reads, for each tracked, unarchived opportunity whose tracked date falls in the period, its
 * current kanban column, the time of its latest move on the opportunity board, and a customer
 * name. It is one query: inner joins to the position and column tables, left joins to the customer
 * and detail tables, and a correlated MAX subquery for the move time. No order is applied, so rows
 * come back in whatever order the database returns.
 */
package com.calvitra.capture.dashboard.repository;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.documentstore.db.Tables;
import com.calvitra.nextgen.enums.BoardType;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Raw opportunity-side inputs for the time-in-stage distribution: per active tracked
 * opportunity, its current kanban column and the timestamp of its most recent
 * {@code kanban_stage_move}, enriched with the customer display name.
 */
@Repository
@RequiredArgsConstructor
public class TimeInStageRepository {

  private final DSLContext dslContext;

  /**
   * The move subquery casts OPPORTUNITY.ID to Long to compare it with ENTITY_ID. MAX over no
   * matching moves yields null, giving a null lastMoveAt. lastMoveAt is a LocalDateTime without
   * offset while trackedDate carries one, so comparing them needs a chosen zone.
   */
  public List<OpportunityStageAgeRow> findOpportunityStageAges(
      int workspaceId, DashboardReportingPeriod period) {
    // Latest move of this opportunity on the opportunity board within the workspace.
    Field<LocalDateTime> lastMoveAt =
        DSL.field(
                DSL.select(DSL.max(Tables.KANBAN_STAGE_MOVE.MOVED_AT))
                    .from(Tables.KANBAN_STAGE_MOVE)
                    .where(Tables.KANBAN_STAGE_MOVE.WORKSPACE_ID.eq(workspaceId))
                    .and(
                        Tables.KANBAN_STAGE_MOVE.BOARD_TYPE.eq(
                            BoardType.OPPORTUNITY.name()))
                    .and(
                        Tables.KANBAN_STAGE_MOVE.ENTITY_ID.eq(
                            Tables.OPPORTUNITY.ID.cast(Long.class))))
            .as("last_move_at");

    // Aliased so this same field instance can be read back from each record in the mapper.
    Field<String> customerName = PipelineValueByCustomerRepository.customerName().as("customer_name");

    // Inner joins drop opportunities with no kanban position and repeat one that has several. Left
    // joins keep opportunities lacking detail or customer rows, but repeat an opportunity once per
    // combination of matching detail rows. between includes both period endpoints.
    return dslContext
        .select(
            Tables.OPPORTUNITY.ID,
            Tables.OPPORTUNITY.TITLE,
            Tables.OPPORTUNITY.TRACKED_DATE,
            customerName,
            Tables.KANBAN_COLUMNS.ID,
            Tables.KANBAN_COLUMNS.NAME,
            Tables.KANBAN_COLUMNS.COLOR,
            lastMoveAt)
        .from(Tables.OPPORTUNITY)
        .join(Tables.OPPORTUNITY_KANBAN_POSITION)
        .on(Tables.OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
        .join(Tables.KANBAN_COLUMNS)
        .on(Tables.KANBAN_COLUMNS.ID.eq(Tables.OPPORTUNITY_KANBAN_POSITION.COLUMN_ID))
        .leftJoin(Tables.OPPORTUNITY_DETAILS_MANUAL)
        .on(Tables.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
        .leftJoin(Tables.CUSTOMER)
        .on(Tables.CUSTOMER.ID.eq(Tables.OPPORTUNITY_DETAILS_MANUAL.CUSTOMER_ID))
        .leftJoin(Tables.OPPORTUNITY_DETAILS_SAM_GOV)
        .on(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
        .leftJoin(Tables.OPPORTUNITY_DETAILS_EBUY)
        .on(Tables.OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
        .leftJoin(Tables.OPPORTUNITY_DETAILS_OCDS)
        .on(Tables.OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
        .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
        .and(Tables.OPPORTUNITY.TRACKED.eq(true))
        .and(Tables.OPPORTUNITY.ARCHIVED_AT.isNull())
        .and(Tables.OPPORTUNITY.TRACKED_DATE.between(period.periodStart(), period.periodEnd()))
        .fetch(
            record ->
                new OpportunityStageAgeRow(
                    record.get(Tables.OPPORTUNITY.ID),
                    record.get(Tables.OPPORTUNITY.TITLE),
                    record.get(Tables.OPPORTUNITY.TRACKED_DATE),
                    record.get(customerName),
                    record.get(Tables.KANBAN_COLUMNS.ID),
                    record.get(Tables.KANBAN_COLUMNS.NAME),
                    record.get(Tables.KANBAN_COLUMNS.COLOR),
                    record.get(lastMoveAt)));
  }

  /**
   * One active tracked opportunity for the time-in-stage metric: display fields for the
   * drill-down rows plus the current column and its latest move timestamp. A null
   * {@code lastMoveAt} means no move is recorded for the opportunity.
   */
  public record OpportunityStageAgeRow(
      int opportunityId,
      String opportunityName,
      OffsetDateTime trackedDate,
      String customerName,
      int stageId,
      String stageName,
      String stageColor,
      LocalDateTime lastMoveAt) {}
}
