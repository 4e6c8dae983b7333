/*
 * REST endpoints that create, remove and list user assignments on outline documents. The workspace
 * always comes from the request context, not the caller. For changes, the acting user is found by
 * looking up the signed-in username in WorkspaceUsersRepository, and that id is passed to
 * EntityAssignmentService as the actor. The list endpoint only reads, so it needs no actor lookup.
 */
package com.calvitra.entityassignment.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.entityassignment.dto.AssignOutlineDocumentRequest;
import com.calvitra.entityassignment.dto.OutlineDocumentAssignmentResponse;
import com.calvitra.entityassignment.service.EntityAssignmentService;

import jakarta.validation.Valid;

import java.sql.SQLException;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
public class EntityAssignmentController {

    private final EntityAssignmentService entityAssignmentService;
    private final ContextManagerService contextManagerService;
    private final WorkspaceUsersRepository workspaceUsersRepository;

    @PostMapping("/api/outline-document-assignments")
    public ResponseEntity<Void> assignOutlineDocument(@RequestBody @Valid AssignOutlineDocumentRequest request)
            throws SQLException {
        // The workspace is read before the actor lookup because it scopes both that lookup and the
        // assignment.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // assigned_by is always the signed-in user — never trusted from the request body.
        int actorUserId = resolveActorUserId(workspaceId);
        entityAssignmentService.assignToOutlineDocument(
                workspaceId,
                request.getProposalOutlineId(),
                request.getDocumentId(),
                request.getUserId(),
                actorUserId
        );
        // Answers 201 with an empty body; the new assignment is not echoed back.
        return ResponseEntity.status(HttpStatus.CREATED).build();
    }

    @DeleteMapping("/api/outline-document-assignments")
    public ResponseEntity<Void> unassignOutlineDocument(
            @RequestParam int documentId,
            @RequestParam int userId
    ) throws SQLException {
        // Only documentId and userId are needed here, because removal is keyed by workspace,
        // document and user, not by outline.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        int actorUserId = resolveActorUserId(workspaceId);
        entityAssignmentService.unassignFromOutlineDocument(workspaceId, documentId, userId, actorUserId);
        return ResponseEntity.ok().build();
    }

    @GetMapping("/api/outline-document-assignments")
    public ResponseEntity<List<OutlineDocumentAssignmentResponse>> listOutlineDocumentAssignments(
            @RequestParam int documentId
    ) {
        // No actor lookup happens here, so this endpoint declares no SQLException.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(entityAssignmentService.listAssigneesForOutlineDocument(workspaceId, documentId));
    }

    // Maps the signed-in user to the workspace_user id used for assigned_by tracking.
    private int resolveActorUserId(int workspaceId) throws SQLException {
        // A SQLException from the lookup propagates to the calling endpoint before the service is
        // called, so nothing is changed.
        String username = contextManagerService.getContext().getUsername();
        return workspaceUsersRepository.getWorkspaceUserId(workspaceId, username);
    }
}
