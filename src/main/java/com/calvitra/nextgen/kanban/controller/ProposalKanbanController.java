/*
 * Serves the proposal board under /nextgen/proposals: the sorted proposal list with its people,
 * the columns with their cards, a card move (gated moves refused through NextgenControllerAdvisor)
 * and the stage timeline, each handed to its service for the caller's workspace.
 */
package com.calvitra.nextgen.kanban.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.dto.KanbanBoardResponse;
import com.calvitra.nextgen.dto.KanbanProposal;
import com.calvitra.nextgen.dto.ProposalListItem;
import com.calvitra.nextgen.exception.ProposalNotFoundException;
import com.calvitra.nextgen.kanban.dto.KanbanMoveRequest;
import com.calvitra.nextgen.kanban.service.ProposalKanbanService;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineResponse;
import com.calvitra.nextgen.kanbanstages.service.ProposalTimelineService;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each endpoint only delegates. Only the timeline reads the workspace here; the other calls pass
 * none, so the service must take the workspace from the context.
 */
@RestController
@RequestMapping("/nextgen/proposals")
@RequiredArgsConstructor
public class ProposalKanbanController {

    private final ProposalKanbanService proposalKanbanService;
    private final ProposalTimelineService proposalTimelineService;
    private final ContextManagerService contextManagerService;

    /** Newest started first unless a sort is given, as the proposal CSV export sorts. */
    @GetMapping("/list")
    public ResponseEntity<List<ProposalListItem>> getProposals(
            @RequestParam(defaultValue = "startedDate") String sortColumn,
            @RequestParam(defaultValue = "DESC") String sortOrder) throws SQLException {
        // sortColumn and sortOrder go to the service as given. How they map to columns and
        // directions is decided there.
        List<ProposalListItem> proposals = proposalKanbanService.getProposalsForListView(sortColumn, sortOrder);
        // Neither enrich call returns a result that is used here; the list the service produced is
        // the one sent back. Actors are filled before assignees.
        proposalKanbanService.enrichWithActors(proposals);
        proposalKanbanService.enrichWithAssignees(proposals);
        return ResponseEntity.ok(proposals);
    }

    @GetMapping("/kanban")
    public ResponseEntity<KanbanBoardResponse<KanbanProposal>> getBoard() throws SQLException {
        // No workspace is passed because the service supplies it.
        return ResponseEntity.ok(proposalKanbanService.getKanbanColumnsWithProposals());
    }

    @PostMapping("/kanban/{proposalId}/move")
    public ResponseEntity<Void> moveProposal(@PathVariable int proposalId, @RequestBody KanbanMoveRequest request)
            throws ProposalNotFoundException {
        // A null column or index is passed through for the service to read as "own column" or
        // "end".
        proposalKanbanService.moveProposal(proposalId, request.targetColumnId(), request.targetIndex(), request.gate());
        // The response is 204 on success, whatever the move changed.
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/timeline")
    public ResponseEntity<StageTimelineResponse> getTimeline() throws SQLException {
        // Unlike the opportunity timeline, this one takes no posted-date bounds; it takes only the
        // workspace from the current context.
        return ResponseEntity.ok(proposalTimelineService.getTimeline(contextManagerService.getContext().getWorkspaceId()));
    }
}
