/*
 * Serves the opportunity board under /nextgen/entities: the columns with their cards, a card move
 * (gated moves refused through NextgenControllerAdvisor) and the stage timeline, each handed to its
 * service for the caller's workspace.
 */
package com.calvitra.nextgen.kanban.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.dto.KanbanBoardResponse;
import com.calvitra.nextgen.dto.KanbanOpportunity;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.kanban.dto.KanbanMoveRequest;
import com.calvitra.nextgen.kanban.service.OpportunityKanbanService;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineResponse;
import com.calvitra.nextgen.kanbanstages.service.OpportunityTimelineService;

import java.sql.SQLException;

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
 * Each endpoint only delegates. The board and the move read the workspace from the context inside
 * the service; only the timeline reads it here.
 */
@RestController
@RequestMapping("/nextgen/entities")
@RequiredArgsConstructor
public class OpportunityKanbanController {

    private final OpportunityKanbanService opportunityKanbanService;
    private final OpportunityTimelineService opportunityTimelineService;
    private final ContextManagerService contextManagerService;

    @GetMapping("/kanban")
    public ResponseEntity<KanbanBoardResponse<KanbanOpportunity>> getBoard() throws SQLException {
        // No workspace is passed because the service takes it from the current context.
        return ResponseEntity.ok(opportunityKanbanService.getKanbanColumnsWithOpportunities());
    }

    @PostMapping("/kanban/{opportunityId}/move")
    public ResponseEntity<Void> moveOpportunity(@PathVariable int opportunityId, @RequestBody KanbanMoveRequest request)
            throws OpportunityNotFoundException {
        // A null targetColumnId or targetIndex is passed through unchanged, and the service reads
        // them as "own column" and "end". The gate answers go along as given for the service to
        // check.
        opportunityKanbanService.moveOpportunity(opportunityId, request.targetColumnId(), request.targetIndex(),
                request.gate());
        // The response is 204 even when the move changes nothing, since the service then returns
        // early without error.
        return ResponseEntity.noContent().build();
    }

    /** The posted-date bounds are yyyy-MM-dd days, both optional. */
    @GetMapping("/timeline")
    public ResponseEntity<StageTimelineResponse> getTimeline(@RequestParam(required = false) String postedFrom,
                                                             @RequestParam(required = false) String postedTo)
            throws SQLException {
        // The date bounds stay raw strings here, and null when absent. Parsing them is left to the
        // timeline service.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(opportunityTimelineService.getTimeline(workspaceId, postedFrom, postedTo));
    }
}
