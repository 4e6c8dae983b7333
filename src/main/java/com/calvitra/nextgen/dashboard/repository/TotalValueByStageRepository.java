/*
 * Builds the stage summary for a workspace's proposal kanban board: for each column, how many
 * proposals sit there and what they are worth in total. The caller's currency rates map is passed
 * to PipelineValueByCustomerRepository.resolvedValue, and that expression is summed per column in
 * the same query. Columns come back in board position order, including columns that hold no
 * qualifying proposal.
 */
package com.calvitra.nextgen.dashboard.repository;

import static com.calvitra.documentstore.db.Tables.KANBAN_BOARDS;
import static com.calvitra.documentstore.db.Tables.KANBAN_COLUMNS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_KANBAN_POSITION;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.capture.dashboard.repository.PipelineValueByCustomerRepository;
import com.calvitra.capture.dashboard.util.DashboardQueryPredicates;
import com.calvitra.nextgen.enums.BoardType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class TotalValueByStageRepository {

    private final DSLContext dslContext;

    /**
     * One row per column of the workspace's proposal board, in column order, with the count and the
     * summed resolved value of the non-archived proposals in that column started within the period.
     */
    public List<StageAggregateRow> findValueByStage(
            int workspaceId,
            DashboardReportingPeriod period,
            Map<String, BigDecimal> rates
    ) {
        Field<Integer> proposalCount = DSL.count(PROPOSAL.ID).as("proposal_count");
        // COALESCE turns the SUM for a column with no qualifying proposals, which SQL returns as
        // NULL, into zero.
        Field<BigDecimal> totalValue = DSL.coalesce(
                DSL.sum(PipelineValueByCustomerRepository.resolvedValue(rates)),
                DSL.val(BigDecimal.ZERO)
        ).as("total_value");

        return dslContext.select(
                        KANBAN_COLUMNS.ID,
                        KANBAN_COLUMNS.NAME,
                        KANBAN_COLUMNS.COLOR,
                        proposalCount,
                        totalValue
                )
                .from(KANBAN_BOARDS)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.BOARD_ID.eq(KANBAN_BOARDS.ID))
                .leftJoin(PROPOSAL_KANBAN_POSITION)
                .on(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(KANBAN_COLUMNS.ID))
                .leftJoin(PROPOSAL)
                .on(PROPOSAL.ID.eq(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID)
                        .and(PROPOSAL.ARCHIVED_AT.isNull())
                        .and(DashboardQueryPredicates.proposalStartedWithin(period)))
                .leftJoin(OPPORTUNITY)
                .on(OPPORTUNITY.ID.eq(PROPOSAL.OPPORTUNITY_ID))
                .leftJoin(OPPORTUNITY_DETAILS_SAM_GOV)
                .on(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(OPPORTUNITY_DETAILS_OCDS)
                .on(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .where(KANBAN_BOARDS.WORKSPACE_ID.eq(workspaceId))
                .and(KANBAN_BOARDS.BOARD_TYPE.eq(BoardType.PROPOSAL.name()))
                .groupBy(
                        KANBAN_COLUMNS.ID, KANBAN_COLUMNS.NAME, KANBAN_COLUMNS.POSITION, KANBAN_COLUMNS.COLOR
                )
                .orderBy(KANBAN_COLUMNS.POSITION.asc())
                .fetch(rec -> new StageAggregateRow(
                        rec.get(KANBAN_COLUMNS.ID),
                        rec.get(KANBAN_COLUMNS.NAME),
                        rec.get(KANBAN_COLUMNS.COLOR),
                        rec.get(proposalCount),
                        rec.get(totalValue) != null ? rec.get(totalValue) : BigDecimal.ZERO
                ));
    }

    public record StageAggregateRow(
            int stageId,
            String stageName,
            String stageColor,
            int proposalCount,
            BigDecimal totalValue
    ) {
    }
}
