/*
 * Reads the tracked, non-archived opportunities of a workspace as Timeline rows: the title, the
 * buyer as subtitle, the tracked date as the start of the timeline, the response or submission
 * deadline (or a manual due date) and the board column the card sits in. An optional posted-date
 * window keeps only opportunities posted (or, without a posted date, tracked) inside it.
 */
package com.calvitra.nextgen.kanbanstages.repository;

import static com.calvitra.documentstore.db.Tables.KANBAN_COLUMNS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_KANBAN_POSITION;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class OpportunityTimelineRepository {

    private final DSLContext dslContext;

    /**
     * Either bound may be null, which leaves that side of the window open. Both bounds are
     * inclusive: ge and le.
     */
    public List<TimelineEntityRow> findTrackedRows(int workspaceId, OffsetDateTime postedFrom, OffsetDateTime postedTo) {
        // The deadline prefers the SAM.gov response deadline, then the OCDS submission deadline,
        // then the manual due date; if all three are null, the deadline is null.
        Field<OffsetDateTime> deadline = DSL.coalesce(OPPORTUNITY_DETAILS_SAM_GOV.RESPONSE_DEADLINE,
                OPPORTUNITY_DETAILS_OCDS.SUBMISSION_DEADLINE, OPPORTUNITY_DETAILS_MANUAL.DUE_DATE);
        // Manual opportunities have no source for a subtitle here, so it is null unless SAM.gov or
        // OCDS details exist.
        Field<String> subtitle = DSL.coalesce(OPPORTUNITY_DETAILS_SAM_GOV.DEPARTMENT_AGENCY,
                OPPORTUNITY_DETAILS_OCDS.BUYER_NAME);
        // Posted falls back to the tracked date. If every source is null, the SQL comparison is
        // null, so the row drops out whenever a bound is set.
        Field<OffsetDateTime> posted = DSL.coalesce(OPPORTUNITY_DETAILS_SAM_GOV.POSTED_DATE,
                OPPORTUNITY_DETAILS_OCDS.PUBLISHED_DATE, OPPORTUNITY.TRACKED_DATE);

        Condition condition = OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)
                .and(OPPORTUNITY.TRACKED.isTrue())
                .and(OPPORTUNITY.ARCHIVED_AT.isNull());
        if (postedFrom != null) {
            condition = condition.and(posted.ge(postedFrom));
        }
        if (postedTo != null) {
            condition = condition.and(posted.le(postedTo));
        }
        // Left joins keep opportunities that have no details or no board position; column id and
        // name are then null. Rows are ordered by tracked date with nulls last, and id breaks
        // ties. Both dates are converted to Instant, with nulls kept.
        return dslContext.select(OPPORTUNITY.ID, OPPORTUNITY.TITLE, subtitle, OPPORTUNITY.TRACKED_DATE, deadline,
                        OPPORTUNITY_KANBAN_POSITION.COLUMN_ID, KANBAN_COLUMNS.NAME)
                .from(OPPORTUNITY)
                .leftJoin(OPPORTUNITY_DETAILS_SAM_GOV).on(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(OPPORTUNITY_DETAILS_OCDS).on(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(OPPORTUNITY_DETAILS_MANUAL).on(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(OPPORTUNITY_KANBAN_POSITION).on(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID))
                .where(condition)
                .orderBy(OPPORTUNITY.TRACKED_DATE.asc().nullsLast(), OPPORTUNITY.ID)
                .fetch(r -> new TimelineEntityRow(
                        r.value1(), r.value2(), r.value3(),
                        r.value4() == null ? null : r.value4().toInstant(),
                        r.value5() == null ? null : r.value5().toInstant(),
                        r.value6(), r.value7()));
    }
}
