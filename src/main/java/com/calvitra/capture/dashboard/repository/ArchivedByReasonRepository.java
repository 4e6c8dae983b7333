/*
 * Counts and values the entities of one type archived in a reporting period, grouped by archive
 * reason. aggregateArchivedByReason first runs totalsByStatusId. That method groups the per-entity
 * derived table from archivedEntitiesWithValue, which is itself built over the join chain from
 * withOpportunityValueSources. It then reads the workspace's status table and gives each status
 * row its totals from that map, or zero. The status table therefore decides which reasons appear
 * and in what order.
 */
package com.calvitra.capture.dashboard.repository;

import com.calvitra.archivestatus.ArchiveStatusEntityType;
import com.calvitra.archivestatus.repository.ArchiveStatusTableDescriptor;
import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.documentstore.db.Tables;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Per outcome for one entity type: how many entities archived inside the range
 * carry that status-table row as their {@code entity_archive_status_id}, and the
 * summed resolved value of those entities (0 where none carries one). One row per
 * status-table row, zeros included: the rows come from the status table itself,
 * so a reason with no archives surfaces as an explicit zero. Entities with a null
 * archive-status id roll up into a final synthetic {@link #UNRECORDED_REASON_NAME}
 * row that appears only when some such archives exist. The value is the
 * opportunity's resolved value per {@link PipelineValueByCustomerRepository}; an
 * entity resolving no value still counts.
 */
@Repository
@RequiredArgsConstructor
public class ArchivedByReasonRepository {

  /** Display label for entities archived with a null archive-status id. */
  public static final String UNRECORDED_REASON_NAME = "Not recorded";

  /** Synthetic status id for the {@link #UNRECORDED_REASON_NAME} bucket. */
  private static final int UNRECORDED_REASON_ID = 0;

  /** Name of the resolved-value column in the archived-entity value derived table. */
  private static final String ENTITY_VALUE = "entity_value";

  private final DSLContext dslContext;

  /**
   * Count and value archived per status-table row for this entity type in the
   * workspace — one row per status-table row, ordered by status id, with zero rows
   * included so each configured reason appears even when nothing was archived under
   * it, plus a {@link #UNRECORDED_REASON_NAME} row when some archives carry no reason.
   */
  public List<ReasonAggregateRow> aggregateArchivedByReason(
      ArchiveStatusEntityType entityType, int workspaceId, DashboardReportingPeriod period,
      Map<String, BigDecimal> rates) {
    ArchiveStatusTableDescriptor descriptor = entityType.getDescriptor();
    Map<Integer, ReasonTotals> totalsByStatusId =
        totalsByStatusId(entityType, workspaceId, period, rates);
    // For example, statuses 1 and 2 with totals {1: (3, 500), null: (2, 0)} yield rows (1, 3, 500)
    // and (2, 0, 0), and then (0, Not recorded, 2, 0) is appended after them.
    List<ReasonAggregateRow> rows = new ArrayList<>(dslContext
        .select(descriptor.id(), descriptor.name())
        .from(descriptor.statusTable())
        .where(descriptor.workspaceId().eq(workspaceId))
        .orderBy(descriptor.id().asc())
        .fetch(record -> toRow(record.get(descriptor.id()), record.get(descriptor.name()),
            totalsByStatusId.getOrDefault(record.get(descriptor.id()), ReasonTotals.NONE))));
    // The HashMap accepts the null key produced by grouping archives with no status id.
    // Status-table ids are never looked up as null, so this is the only place those archives
    // surface.
    ReasonTotals unrecorded = totalsByStatusId.get(null);
    if (unrecorded != null) {
      rows.add(toRow(UNRECORDED_REASON_ID, UNRECORDED_REASON_NAME, unrecorded));
    }
    // The returned list is unmodifiable.
    return List.copyOf(rows);
  }

  /**
   * Per-status totals keyed by archive-status id (null for archives with no
   * reason recorded).
   */
  private Map<Integer, ReasonTotals> totalsByStatusId(
      ArchiveStatusEntityType entityType, int workspaceId, DashboardReportingPeriod period,
      Map<String, BigDecimal> rates) {
    Table<?> archivedEntities = archivedEntitiesWithValue(entityType, workspaceId, period, rates);
    // Columns are taken from the derived table, so the outer query reads archived_entity's columns
    // rather than the base entity table's.
    Field<Integer> statusId = archivedEntities.field(entityType.getDescriptor().entityArchiveStatusId());
    Field<BigDecimal> entityValue = archivedEntities.field(ENTITY_VALUE, BigDecimal.class);
    // The derived table holds one row per entity, so this counts entities, not joined detail rows.
    Field<Integer> count = DSL.count().as("count");
    // SUM over only null values is null; coalesce turns that into 0, so a reason whose entities
    // resolve no value keeps its count with value 0.
    Field<BigDecimal> value = DSL.coalesce(DSL.sum(entityValue), DSL.val(BigDecimal.ZERO)).as("value");
    Map<Integer, ReasonTotals> totals = new HashMap<>();
    dslContext
        .select(statusId, count, value)
        .from(archivedEntities)
        .groupBy(statusId)
        .forEach(rec -> totals.put(rec.get(statusId),
            new ReasonTotals(rec.get(count), rec.get(value))));
    return totals;
  }

  /**
   * One row per entity archived in the period with the largest resolved value
   * across its joined value-source rows.
   */
  private Table<?> archivedEntitiesWithValue(
      ArchiveStatusEntityType entityType, int workspaceId, DashboardReportingPeriod period,
      Map<String, BigDecimal> rates) {
    ArchiveStatusTableDescriptor descriptor = entityType.getDescriptor();
    // Grouping by entity id collapses the left joins. An opportunity matching two detail rows that
    // resolve 100 and 250 contributes one row with 250, since MAX ignores nulls and keeps the
    // largest.
    Field<Integer> entityId = descriptor.entityTable().field("id", Integer.class);
    // between includes both period endpoints. An entity whose joined rows all resolve null still
    // yields a row, with a null entity_value.
    return dslContext
        .select(entityId, descriptor.entityArchiveStatusId(),
            DSL.max(PipelineValueByCustomerRepository.resolvedValue(rates)).as(ENTITY_VALUE))
        .from(withOpportunityValueSources(entityType))
        .where(descriptor.entityWorkspaceId().eq(workspaceId))
        .and(descriptor.entityArchivedAt().between(period.periodStart(), period.periodEnd()))
        .groupBy(entityId, descriptor.entityArchiveStatusId())
        .asTable("archived_entity");
  }

  /**
   * The value-source chain for final outcomes: a tracked opportunity's own
   * fields, or a proposal widened through its opportunity. Other entity types
   * are rejected.
   */
  private static Table<?> withOpportunityValueSources(ArchiveStatusEntityType entityType) {
    // Only these two types have a value chain. Any other throws IllegalArgumentException, which
    // escapes aggregateArchivedByReason before any query runs.
    return switch (entityType) {
      case TRACKED_OPPORTUNITY -> withOpportunityDetails(Tables.OPPORTUNITY);
      // The left join keeps proposals without an opportunity; their OPPORTUNITY columns are null,
      // so neither detail join matches them.
      case PROPOSAL -> withOpportunityDetails(Tables.PROPOSAL.leftJoin(Tables.OPPORTUNITY)
          .on(Tables.OPPORTUNITY.ID.eq(Tables.PROPOSAL.OPPORTUNITY_ID)));
      default -> throw new IllegalArgumentException("No value source for " + entityType);
    };
  }

  /**
   * Both detail joins key on OPPORTUNITY.ID, so source must already contain the OPPORTUNITY table.
   */
  private static Table<?> withOpportunityDetails(Table<?> source) {
    return source
        .leftJoin(Tables.OPPORTUNITY_DETAILS_SAM_GOV)
        .on(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
        .leftJoin(Tables.OPPORTUNITY_DETAILS_OCDS)
        .on(Tables.OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID));
  }

  private static ReasonAggregateRow toRow(int statusId, String statusName, ReasonTotals totals) {
    return new ReasonAggregateRow(statusId, statusName, totals.count(), totals.value());
  }

  /** Aggregate count/value for one outcome reason, keyed by its archive-status id. */
  public record ReasonAggregateRow(int statusId, String statusName, int count, BigDecimal value) {}

  /** Private working totals for one status id before it becomes an {@link ReasonAggregateRow}. */
  private record ReasonTotals(int count, BigDecimal value) {
    /**
     * Used for status-table rows missing from the grouped totals, that is, reasons with no
     * archives in the period.
     */
    static final ReasonTotals NONE = new ReasonTotals(0, BigDecimal.ZERO);
  }
}
