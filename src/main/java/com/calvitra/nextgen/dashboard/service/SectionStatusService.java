/*
 * Builds the section status widget: for each unarchived proposal of the current workspace started
 * in the reporting period, how many of its outline sections are not started, drafting, in review
 * or complete. A section without a status counts as not started. The due date is the opportunity's
 * manual, SAM.gov, eBuy or OCDS deadline, in that order.
 */
package com.calvitra.nextgen.dashboard.service;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_ITEM;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.capture.dashboard.util.DashboardQueryPredicates;
import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.dashboard.dto.SectionStatusResponse;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SectionStatusService {

    /**
     * Compared for equality against the stored section status; any other value, like a null
     * status, is not counted here and ends up as not started through the subtraction below.
     */
    private static final String DRAFTING = "DRAFTING";
    private static final String IN_REVIEW = "IN_REVIEW";
    private static final String COMPLETE = "COMPLETE";

    private final DSLContext dslContext;
    private final ContextManagerService contextManagerService;

    public SectionStatusResponse getSectionStatus(DashboardReportingPeriod period) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // COUNT of the item id ignores nulls, so a proposal whose left joins find no outline or no
        // items still yields a row, with a total of 0.
        Field<Integer> total = DSL.count(PROPOSAL_OUTLINE_ITEM.ID).as("total_sections");
        Field<Integer> drafting = statusCount(DRAFTING, "drafting");
        Field<Integer> inReview = statusCount(IN_REVIEW, "in_review");
        Field<Integer> complete = statusCount(COMPLETE, "complete");
        // COALESCE takes the first deadline present in the order manual, SAM.gov, eBuy, OCDS; MAX
        // is needed because the value is read from grouped rows, and it keeps the latest one if
        // joined rows differ.
        Field<OffsetDateTime> dueDate = DSL.max(DSL.coalesce(OPPORTUNITY_DETAILS_MANUAL.DUE_DATE,
                OPPORTUNITY_DETAILS_SAM_GOV.RESPONSE_DEADLINE, OPPORTUNITY_DETAILS_EBUY.DUE_DATE,
                OPPORTUNITY_DETAILS_OCDS.SUBMISSION_DEADLINE)).as("due_date");

        List<SectionStatusResponse.ProposalSectionStatusDTO> proposals = dslContext
                .select(PROPOSAL.ID, PROPOSAL.TITLE, dueDate, total, drafting, inReview, complete)
                .from(PROPOSAL)
                .leftJoin(PROPOSAL_OUTLINE).on(PROPOSAL_OUTLINE.OWNER_ID.eq(PROPOSAL.ID)
                        .and(PROPOSAL_OUTLINE.OWNER_TYPE.eq(OutlineOwnerType.PROPOSAL.name())))
                .leftJoin(PROPOSAL_OUTLINE_ITEM).on(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(PROPOSAL_OUTLINE.ID))
                .leftJoin(OPPORTUNITY_DETAILS_MANUAL).on(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(PROPOSAL.OPPORTUNITY_ID))
                .leftJoin(OPPORTUNITY_DETAILS_SAM_GOV).on(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(PROPOSAL.OPPORTUNITY_ID))
                .leftJoin(OPPORTUNITY_DETAILS_EBUY).on(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(PROPOSAL.OPPORTUNITY_ID))
                .leftJoin(OPPORTUNITY_DETAILS_OCDS).on(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(PROPOSAL.OPPORTUNITY_ID))
                .where(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(PROPOSAL.ARCHIVED_AT.isNull())
                .and(DashboardQueryPredicates.proposalStartedWithin(period))
                .groupBy(PROPOSAL.ID, PROPOSAL.TITLE)
                .orderBy(PROPOSAL.TITLE.asc(), PROPOSAL.ID.asc())
                .fetch(r -> {
                    // The counts come back as non-null integers, since COUNT returns 0 rather than
                    // null for an empty group.
                    int sections = r.get(total);
                    int draftingCount = r.get(drafting);
                    int inReviewCount = r.get(inReview);
                    int completeCount = r.get(complete);
                    // Not started is whatever is left: 10 sections with 3 drafting, 2 in review
                    // and 4 complete leave 1.
                    int notStarted = sections - draftingCount - inReviewCount - completeCount;
                    // Rounds to the nearest whole percent: 2 complete of 3 gives 66.67, so 67; 1
                    // of 3 gives 33. A proposal with no sections gets 0, which avoids dividing by
                    // zero.
                    int percentage = sections == 0 ? 0 : Math.round(completeCount * 100f / sections);
                    // Null when none of the four sources has a deadline; otherwise the date is
                    // taken in the value's own offset.
                    OffsetDateTime due = r.get(dueDate);
                    return new SectionStatusResponse.ProposalSectionStatusDTO(r.get(PROPOSAL.ID), r.get(PROPOSAL.TITLE),
                            due == null ? null : due.toLocalDate(), notStarted, draftingCount, inReviewCount,
                            completeCount, sections, percentage);
                });
        return new SectionStatusResponse(proposals);
    }

    /**
     * Counts only the items whose status equals the given one, by applying a FILTER clause to the
     * same item count as the total, under the given column alias.
     */
    private static Field<Integer> statusCount(String status, String alias) {
        return DSL.count(PROPOSAL_OUTLINE_ITEM.ID).filterWhere(PROPOSAL_OUTLINE_ITEM.SECTION_STATUS.eq(status)).as(alias);
    }
}
