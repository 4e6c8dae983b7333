/*
 * Serves the opportunity stage timeline by loading three inputs: the workspace's configured
 * opportunity stages, the tracked opportunity rows, and the owners of those rows. It hands all
 * three to the shared StageTimelineResponseBuilder. getTimeline narrows the rows to a posted-date
 * window and asks for the full build with gate detail. getStageHistory loads every tracked row,
 * keeps only the requested ids and uses the history build without gate detail. Both run in
 * read-only transactions.
 */
package com.calvitra.nextgen.kanbanstages.service;

import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.assignee.repository.OpportunityOwnerRepository;
import com.calvitra.nextgen.enums.BoardType;
import com.calvitra.nextgen.kanbanstages.dto.OpportunityStage;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineResponse;
import com.calvitra.nextgen.kanbanstages.repository.OpportunityTimelineRepository;
import com.calvitra.nextgen.kanbanstages.repository.TimelineEntityRow;
import com.calvitra.utils.CommonUtils;

import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Composes the opportunity Timeline view on the opportunity stage progression rail, optionally limited
 * to a {@code postedFrom}/{@code postedTo} posted-date range.
 */
@Service
@RequiredArgsConstructor
public class OpportunityTimelineService {

    private final OpportunityTimelineRepository opportunityTimelineRepository;
    private final OpportunityStagesService opportunityStagesService;
    private final OpportunityOwnerRepository opportunityOwnerRepository;
    /**
     * The same builder instance is shared with ProposalTimelineService, so both boards produce the
     * same response shape.
     */
    private final StageTimelineResponseBuilder stageTimelineResponseBuilder;

    @Transactional(readOnly = true)
    public StageTimelineResponse getTimeline(int workspaceId, String postedFrom, String postedTo)
            throws SQLException {
        List<OpportunityStage> configuredStages = configuredStages(workspaceId);
        // The start bound is parsed with the end-of-day flag off and the end bound with it on, so
        // the two ends of the range are not converted the same way.
        List<TimelineEntityRow> entityRows =
                opportunityTimelineRepository.findTrackedRows(workspaceId,
                        parsePostedDate(postedFrom, false), parsePostedDate(postedTo, true));
        // The owner lookup is keyed by int, so each long entityId is narrowed with a cast. The
        // builder narrows the same way when it fetches each row's team, so the keys line up.
        Map<Integer, List<AssigneeDTO>> teamByEntity = opportunityOwnerRepository.getOwnersByEntityIds(
                entityRows.stream().map(row -> (int) row.entityId()).toList());
        return stageTimelineResponseBuilder.build(workspaceId, BoardType.OPPORTUNITY, configuredStages,
                entityRows, teamByEntity);
    }

    /**
     * Stage history for an explicit set of opportunities, built with the same per-entity assembly as the
     * board response. The posted-date range is not applied.
     */
    @Transactional(readOnly = true)
    public StageTimelineResponse getStageHistory(int workspaceId, Collection<Integer> opportunityIds)
            throws SQLException {
        // Both date bounds are passed as null, and keepRequested then narrows the workspace's
        // tracked rows against opportunityIds. Only rows that findTrackedRows returns can appear
        // in the history.
        List<TimelineEntityRow> entityRows = TimelineEntityRow.keepRequested(
                opportunityTimelineRepository.findTrackedRows(workspaceId, null, null), opportunityIds);
        Map<Integer, List<AssigneeDTO>> teamByEntity = opportunityOwnerRepository.getOwnersByEntityIds(
                entityRows.stream().map(row -> (int) row.entityId()).toList());
        return stageTimelineResponseBuilder.buildStageHistory(workspaceId, BoardType.OPPORTUNITY,
                configuredStages(workspaceId), entityRows, teamByEntity);
    }

    /**
     * Parsing is delegated to CommonUtils with the US date formatter and the shared zone id, so
     * both bounds are read in the same format and zone.
     */
    private OffsetDateTime parsePostedDate(String value, boolean endOfDayInclusive) {
        return CommonUtils.getOffsetDateTime(value, CommonUtils.usDateFormatter,
                CommonUtils.zoneId, endOfDayInclusive);
    }

    private List<OpportunityStage> configuredStages(int workspaceId) {
        List<OpportunityStage> stages =
                opportunityStagesService.getStages(workspaceId).getOpportunityStages();
        // A null stage list becomes an empty one, so the builder streams over no columns instead
        // of failing on null.
        return stages == null ? List.of() : stages;
    }
}
