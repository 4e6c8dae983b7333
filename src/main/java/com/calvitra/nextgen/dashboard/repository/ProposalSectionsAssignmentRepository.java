/*
 * Counts, per workspace user, the proposal sections (outline items) they own across non-archived
 * proposals started in the reporting period. The query climbs from section owner rows to the
 * workspace user and the user's names. It also climbs from each item to its outline and to the
 * proposal that owns it. It then groups per user and orders by count, highest first.
 */
package com.calvitra.nextgen.dashboard.repository;

import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_ITEM;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_ITEM_OWNERS;
import static com.calvitra.documentstore.db.Tables.USERS;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.capture.dashboard.util.DashboardQueryPredicates;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ProposalSectionsAssignmentRepository {

    private final DSLContext dslContext;

    /** One row per workspace user who owns a proposal section in this workspace plus the section count. */
    public List<PersonCountRow> findPersonSectionCounts(int workspaceId, DashboardReportingPeriod period) {
        Field<Integer> sectionCount =
                DSL.count(PROPOSAL_OUTLINE_ITEM_OWNERS.PROPOSAL_OUTLINE_ITEM_ID).as("section_count");
        return dslContext.select(USERS.FIRST_NAME, USERS.LAST_NAME, sectionCount)
                .from(PROPOSAL_OUTLINE_ITEM_OWNERS)
                .join(WORKSPACE_USERS).on(PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                .join(USERS).on(WORKSPACE_USERS.USER_NAME.eq(USERS.USER_NAME))
                .join(PROPOSAL_OUTLINE_ITEM)
                .on(PROPOSAL_OUTLINE_ITEM_OWNERS.PROPOSAL_OUTLINE_ITEM_ID.eq(PROPOSAL_OUTLINE_ITEM.ID))
                .join(PROPOSAL_OUTLINE).on(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(PROPOSAL_OUTLINE.ID))
                .join(PROPOSAL).on(PROPOSAL_OUTLINE.OWNER_ID.eq(PROPOSAL.ID))
                .where(PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .and(PROPOSAL_OUTLINE.OWNER_TYPE.eq(OutlineOwnerType.PROPOSAL.name()))
                .and(PROPOSAL.ARCHIVED_AT.isNull())
                .and(DashboardQueryPredicates.proposalStartedWithin(period))
                .groupBy(WORKSPACE_USERS.ID, USERS.FIRST_NAME, USERS.LAST_NAME)
                .orderBy(sectionCount.desc())
                .fetch(rec -> new PersonCountRow(rec.get(USERS.FIRST_NAME), rec.get(USERS.LAST_NAME), rec.get(sectionCount)));
    }

    public record PersonCountRow(String firstName, String lastName, int sectionCount) {
    }
}
