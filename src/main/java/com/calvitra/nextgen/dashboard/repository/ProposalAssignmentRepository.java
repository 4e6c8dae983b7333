/*
 * Counts, for one workspace dashboard, how many non-archived proposals started in the reporting
 * period each workspace user owns. A single query walks owner rows to the workspace user, then to
 * the user's names, then to the proposal. It filters, groups per user and returns AssigneeCountRow
 * records, largest count first.
 */
package com.calvitra.nextgen.dashboard.repository;

import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OWNERS;
import static com.calvitra.documentstore.db.Tables.USERS;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.capture.dashboard.util.DashboardQueryPredicates;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ProposalAssignmentRepository {

    private final DSLContext dslContext;

    /** Proposals per assignee, counted over the {@code proposal_owners} rows of non-archived proposals. */
    public List<AssigneeCountRow> findAssigneeCounts(int workspaceId, DashboardReportingPeriod period) {
        Field<Integer> proposalCount = DSL.count(PROPOSAL.ID).as("proposal_count");
        return dslContext.select(USERS.FIRST_NAME, USERS.LAST_NAME, proposalCount)
                .from(PROPOSAL_OWNERS)
                .join(WORKSPACE_USERS).on(PROPOSAL_OWNERS.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                .join(USERS).on(WORKSPACE_USERS.USER_NAME.eq(USERS.USER_NAME))
                .join(PROPOSAL).on(PROPOSAL_OWNERS.PROPOSAL_ID.eq(PROPOSAL.ID))
                .where(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .and(PROPOSAL.ARCHIVED_AT.isNull())
                .and(DashboardQueryPredicates.proposalStartedWithin(period))
                .groupBy(WORKSPACE_USERS.ID, USERS.FIRST_NAME, USERS.LAST_NAME)
                .orderBy(proposalCount.desc())
                .fetch(rec -> new AssigneeCountRow(rec.get(USERS.FIRST_NAME), rec.get(USERS.LAST_NAME), rec.get(proposalCount)));
    }

    public record AssigneeCountRow(String firstName, String lastName, int proposalCount) {
    }
}
