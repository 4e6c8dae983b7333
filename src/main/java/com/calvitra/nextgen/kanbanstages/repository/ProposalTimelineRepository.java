/*
 * Reads the live (non-archived) proposals of a workspace as Timeline rows: the title, the buyer of
 * the opportunity it answers as subtitle, the started date as the start of the timeline, the
 * opportunity's response or submission deadline (or manual due date) and the proposal board
 * column the card sits in.
 */
package com.calvitra.nextgen.kanbanstages.repository;

import static com.calvitra.documentstore.db.Tables.KANBAN_COLUMNS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_KANBAN_POSITION;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ProposalTimelineRepository {

    private final DSLContext dslContext;

    /**
     * Takes no date window, unlike the opportunity reader: every live proposal of the workspace is
     * returned.
     */
    public List<TimelineEntityRow> findLiveRows(int workspaceId) {
        // Deadline and subtitle come from the opportunity the proposal answers, joined through
        // PROPOSAL.OPPORTUNITY_ID, with the same coalesce order as on the opportunity side.
        Field<OffsetDateTime> deadline = DSL.coalesce(OPPORTUNITY_DETAILS_SAM_GOV.RESPONSE_DEADLINE,
                OPPORTUNITY_DETAILS_OCDS.SUBMISSION_DEADLINE, OPPORTUNITY_DETAILS_MANUAL.DUE_DATE);
        Field<String> subtitle = DSL.coalesce(OPPORTUNITY_DETAILS_SAM_GOV.DEPARTMENT_AGENCY,
                OPPORTUNITY_DETAILS_OCDS.BUYER_NAME);
        // All joins are left joins, so a proposal with no opportunity details gets a null subtitle
        // and deadline, and one with no board position gets a null column id and name. Rows are
        // ordered by started date with nulls last, then by id. Timestamps become Instants, with
        // nulls kept.
        return dslContext.select(PROPOSAL.ID, PROPOSAL.TITLE, subtitle, PROPOSAL.STARTED_DATE, deadline,
                        PROPOSAL_KANBAN_POSITION.COLUMN_ID, KANBAN_COLUMNS.NAME)
                .from(PROPOSAL)
                .leftJoin(OPPORTUNITY_DETAILS_SAM_GOV).on(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(PROPOSAL.OPPORTUNITY_ID))
                .leftJoin(OPPORTUNITY_DETAILS_OCDS).on(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(PROPOSAL.OPPORTUNITY_ID))
                .leftJoin(OPPORTUNITY_DETAILS_MANUAL).on(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(PROPOSAL.OPPORTUNITY_ID))
                .leftJoin(PROPOSAL_KANBAN_POSITION).on(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID.eq(PROPOSAL.ID))
                .leftJoin(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(PROPOSAL_KANBAN_POSITION.COLUMN_ID))
                .where(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(PROPOSAL.ARCHIVED_AT.isNull())
                .orderBy(PROPOSAL.STARTED_DATE.asc().nullsLast(), PROPOSAL.ID)
                .fetch(r -> new TimelineEntityRow(
                        r.value1(), r.value2(), r.value3(),
                        r.value4() == null ? null : r.value4().toInstant(),
                        r.value5() == null ? null : r.value5().toInstant(),
                        r.value6(), r.value7()));
    }
}
