/*
 * Assigns workspace users to documents written for a proposal outline, removes such assignments
 * and lists them. An assignment is accepted only for a document linked to an outline of the
 * workspace and for a user of the workspace; assigning twice keeps the first assignment.
 */
package com.calvitra.entityassignment.service;

import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.entityassignment.dto.OutlineDocumentAssignmentResponse;
import com.calvitra.entityassignment.repository.OutlineDocumentAssignmentRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Slf4j
@Service
@RequiredArgsConstructor
public class EntityAssignmentService {

    private final OutlineDocumentAssignmentRepository outlineDocumentAssignmentRepository;
    private final WorkspaceUsersRepository workspaceUsersRepository;

    /**
     * Assigns the workspace user to the outline document. 404 when the document is not linked to
     * that outline in the workspace, 400 when the user is not a member of the workspace.
     */
    @Transactional
    public void assignToOutlineDocument(int workspaceId, int proposalOutlineId, int documentId, int userId,
                                        int assignedByUserId) {
        if (!outlineDocumentAssignmentRepository.documentBelongsToOutlineInWorkspace(
                workspaceId, proposalOutlineId, documentId)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND,
                    "Document " + documentId + " is not part of outline " + proposalOutlineId);
        }
        if (!workspaceUsersRepository.isUserInWorkspace(userId, workspaceId)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "User " + userId + " is not a member of this workspace");
        }
        outlineDocumentAssignmentRepository.assign(workspaceId, proposalOutlineId, documentId, userId, assignedByUserId);
        log.debug("User {} assigned to outline document {} by {}", userId, documentId, assignedByUserId);
    }

    /** Removes the assignment; removing one that does not exist does nothing. */
    @Transactional
    public void unassignFromOutlineDocument(int workspaceId, int documentId, int userId, int actorUserId) {
        outlineDocumentAssignmentRepository.unassign(workspaceId, documentId, userId);
        log.debug("User {} unassigned from outline document {} by {}", userId, documentId, actorUserId);
    }

    /** The users assigned to the document, oldest assignment first. */
    public List<OutlineDocumentAssignmentResponse> listAssigneesForOutlineDocument(int workspaceId, int documentId) {
        return outlineDocumentAssignmentRepository.listAssigneesFor(workspaceId, documentId).stream()
                .map(OutlineDocumentAssignmentResponse::from)
                .toList();
    }
}
