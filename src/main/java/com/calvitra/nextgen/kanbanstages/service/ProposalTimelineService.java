/*
 * Serves the proposal stage timeline with the same flow as the opportunity service, but its rows
 * come from findLiveRows and there is no posted-date window. Each method loads the configured
 * proposal stages, the rows and their owners, then passes them to the shared builder. getTimeline
 * requests the build with gate detail. getStageHistory filters the live rows to the requested ids
 * and builds without gate questions or responses.
 */
package com.calvitra.nextgen.kanbanstages.service;

import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.assignee.repository.ProposalOwnerRepository;
import com.calvitra.nextgen.enums.BoardType;
import com.calvitra.nextgen.kanbanstages.dto.ProposalStage;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineResponse;
import com.calvitra.nextgen.kanbanstages.repository.ProposalTimelineRepository;
import com.calvitra.nextgen.kanbanstages.repository.TimelineEntityRow;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Composes the proposal Timeline view on the stage progression rail from the live proposals;
 * response assembly lives in {@link StageTimelineResponseBuilder}.
 */
@Service
@RequiredArgsConstructor
public class ProposalTimelineService {

    private final ProposalTimelineRepository proposalTimelineRepository;
    private final ProposalStagesService proposalStagesService;
    private final ProposalOwnerRepository proposalOwnerRepository;
    private final StageTimelineResponseBuilder stageTimelineResponseBuilder;

    @Transactional(readOnly = true)
    public StageTimelineResponse getTimeline(int workspaceId) throws SQLException {
        List<ProposalStage> configuredStages = configuredStages(workspaceId);
        // There is no date filter here; every live row of the workspace is plotted.
        List<TimelineEntityRow> entityRows = proposalTimelineRepository.findLiveRows(workspaceId);
        // Entity ids are narrowed from long to int because the owner map is keyed by Integer. The
        // builder uses the same cast when it looks up each row's team.
        Map<Integer, List<AssigneeDTO>> teamByEntity = proposalOwnerRepository.getOwnersByEntityIds(
                entityRows.stream().map(row -> (int) row.entityId()).toList());
        return stageTimelineResponseBuilder.build(workspaceId, BoardType.PROPOSAL, configuredStages,
                entityRows, teamByEntity);
    }

    /**
     * Stage history for an explicit set of proposals, built with the same per-entity assembly as the
     * board response.
     */
    @Transactional(readOnly = true)
    public StageTimelineResponse getStageHistory(int workspaceId, Collection<Integer> proposalIds)
            throws SQLException {
        // All live rows of the workspace are fetched first and then narrowed against proposalIds.
        // An id with no live row in this workspace therefore yields no row in the response.
        List<TimelineEntityRow> entityRows = TimelineEntityRow.keepRequested(
                proposalTimelineRepository.findLiveRows(workspaceId), proposalIds);
        Map<Integer, List<AssigneeDTO>> teamByEntity = proposalOwnerRepository.getOwnersByEntityIds(
                entityRows.stream().map(row -> (int) row.entityId()).toList());
        // Stages are loaded after the rows here, unlike getTimeline; neither call depends on the
        // other.
        return stageTimelineResponseBuilder.buildStageHistory(workspaceId, BoardType.PROPOSAL,
                configuredStages(workspaceId), entityRows, teamByEntity);
    }

    private List<ProposalStage> configuredStages(int workspaceId) {
        List<ProposalStage> stages =
                proposalStagesService.getStages(workspaceId).getProposalStages();
        // A null stage list becomes an empty one, so the response has no columns rather than a
        // null failure.
        return stages == null ? List.of() : stages;
    }
}
