/*
 * Finds the deadlines of live (not archived) opportunities and proposals that fall in a time
 * window: an opportunity's due date or response/submission deadline from whichever source details
 * it has (manual, eBuy, SAM.gov, Find a Tender), and a proposal's due date or response deadline.
 * Each source is read by its own query, so a source whose stored values cannot be read as
 * timestamps is logged and skipped without losing the others.
 */
package com.calvitra.notification.deadline.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DETAILS_EBUY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DETAILS_SAM_GOV;

import com.calvitra.entityassignment.EntityType;
import com.calvitra.notification.deadline.EntityDeadline;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.impl.SQLDataType;
import org.springframework.stereotype.Repository;

/**
 * Repository whose findDeadlinesBetween calls the two add helpers once per details table, seven
 * times in all. Each call appends to one shared list, so a query that fails is logged and the
 * remaining tables are still read.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
public class EntityDeadlineRepository {

    private final DSLContext dslContext;

    /** Deadlines after windowStart up to and including windowEnd. */
    public List<EntityDeadline> findDeadlinesBetween(OffsetDateTime windowStart, OffsetDateTime windowEnd) {
        // The helpers append in call order: the manual, eBuy, SAM.gov and OCDS opportunity
        // deadlines, then the manual, eBuy and SAM.gov proposal deadlines. Nothing is
        // deduplicated, so an opportunity with both a manual due date and a SAM.gov deadline in
        // the window appears twice.
        List<EntityDeadline> deadlines = new ArrayList<>();
        addOpportunityDeadlines(deadlines, OPPORTUNITY_DETAILS_MANUAL, OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID,
                OPPORTUNITY_DETAILS_MANUAL.DUE_DATE, windowStart, windowEnd);
        addOpportunityDeadlines(deadlines, OPPORTUNITY_DETAILS_EBUY, OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID,
                OPPORTUNITY_DETAILS_EBUY.DUE_DATE, windowStart, windowEnd);
        addOpportunityDeadlines(deadlines, OPPORTUNITY_DETAILS_SAM_GOV, OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID,
                OPPORTUNITY_DETAILS_SAM_GOV.RESPONSE_DEADLINE, windowStart, windowEnd);
        // The OCDS details table is read through SUBMISSION_DEADLINE, where the other opportunity
        // sources use a due date or response deadline column.
        addOpportunityDeadlines(deadlines, OPPORTUNITY_DETAILS_OCDS, OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID,
                OPPORTUNITY_DETAILS_OCDS.SUBMISSION_DEADLINE, windowStart, windowEnd);
        addProposalDeadlines(deadlines, PROPOSAL_DETAILS_MANUAL, PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID,
                PROPOSAL_DETAILS_MANUAL.DUE_DATE, windowStart, windowEnd);
        addProposalDeadlines(deadlines, PROPOSAL_DETAILS_EBUY, PROPOSAL_DETAILS_EBUY.PROPOSAL_ID,
                PROPOSAL_DETAILS_EBUY.DUE_DATE, windowStart, windowEnd);
        addProposalDeadlines(deadlines, PROPOSAL_DETAILS_SAM_GOV, PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID,
                PROPOSAL_DETAILS_SAM_GOV.RESPONSE_DEADLINE, windowStart, windowEnd);
        // The list is empty when nothing falls in the window or when every query failed.
        return deadlines;
    }

    /**
     * Takes any details table with its opportunity id column and deadline column. The deadline is
     * typed Field<?> because the columns can differ in type; all of them are cast to timestamp
     * with time zone below.
     */
    private void addOpportunityDeadlines(List<EntityDeadline> deadlines, Table<?> details,
                                         TableField<?, Integer> opportunityId, Field<?> deadline,
                                         OffsetDateTime windowStart, OffsetDateTime windowEnd) {
        // The cast happens in SQL, so text or date columns can be compared with the OffsetDateTime
        // bounds. A stored value the database cannot cast fails this table's whole query, and that
        // is the case the catch below handles.
        Field<OffsetDateTime> at = deadline.cast(SQLDataType.TIMESTAMPWITHTIMEZONE);
        try {
            // The window is open at the start and closed at the end. With windowStart 09:00 and
            // windowEnd 10:00, a 09:00 deadline is excluded and a 10:00 one is included, so
            // back-to-back windows sharing a bound report each deadline once. Opportunities with
            // ARCHIVED_AT set are skipped.
            dslContext.select(OPPORTUNITY.WORKSPACE_ID, OPPORTUNITY.ID, at)
                    .from(details)
                    .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(opportunityId))
                    .where(OPPORTUNITY.ARCHIVED_AT.isNull())
                    .and(deadline.isNotNull())
                    .and(at.gt(windowStart))
                    .and(at.le(windowEnd))
                    .fetch()
                    .forEach(row -> deadlines.add(
                            new EntityDeadline(row.value1(), EntityType.OPPORTUNITY, row.value2(), row.value3())));
        } catch (RuntimeException e) {
            // Only the exception message is logged, not its stack trace. Deadlines already added
            // from earlier tables stay in the list.
            log.warn("Skipping opportunity deadlines from {}: {}", details.getName(), e.getMessage());
        }
    }

    /**
     * Same shape as addOpportunityDeadlines, but joined to PROPOSAL and tagged
     * EntityType.PROPOSAL. A change to the filters or the window has to be made in both helpers.
     */
    private void addProposalDeadlines(List<EntityDeadline> deadlines, Table<?> details,
                                      TableField<?, Integer> proposalId, Field<?> deadline,
                                      OffsetDateTime windowStart, OffsetDateTime windowEnd) {
        Field<OffsetDateTime> at = deadline.cast(SQLDataType.TIMESTAMPWITHTIMEZONE);
        try {
            dslContext.select(PROPOSAL.WORKSPACE_ID, PROPOSAL.ID, at)
                    .from(details)
                    .join(PROPOSAL).on(PROPOSAL.ID.eq(proposalId))
                    .where(PROPOSAL.ARCHIVED_AT.isNull())
                    .and(deadline.isNotNull())
                    .and(at.gt(windowStart))
                    .and(at.le(windowEnd))
                    .fetch()
                    .forEach(row -> deadlines.add(
                            new EntityDeadline(row.value1(), EntityType.PROPOSAL, row.value2(), row.value3())));
        } catch (RuntimeException e) {
            log.warn("Skipping proposal deadlines from {}: {}", details.getName(), e.getMessage());
        }
    }
}
