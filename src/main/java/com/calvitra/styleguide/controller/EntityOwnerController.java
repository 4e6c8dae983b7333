/*
 * Lists, assigns and removes the owners of an opportunity, proposal, contract, misc analysis or
 * outline item, at /nextgen/{entityType}/{id}/owners. Each method answers a record that is not in
 * the caller's workspace with 404 ENTITY_NOT_FOUND, as EntityStyleGuideController does, and
 * otherwise passes to EntityAssigneeService and answers the owner list it returns. The entityType
 * path segment is bound to AssignableEntityType as for EntityStyleGuideController; the workspace
 * user to assign or remove is its workspace user id, and cascadeToSubsections (outline items only)
 * is optional.
 */
package com.calvitra.styleguide.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.assignee.exception.WorkspaceMismatchException;
import com.calvitra.nextgen.assignee.service.EntityAssigneeService;
import com.calvitra.nextgen.domain.enums.AssignableEntityType;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisNotFoundException;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.styleguide.exception.StyleGuideEntityNotFoundException;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/nextgen")
@RequiredArgsConstructor
public class EntityOwnerController {

    private static final String OWNERS_PATH = "/{entityType}/{id}/owners";

    private final EntityAssigneeService entityAssigneeService;
    private final NextgenEntityManager nextgenEntityManager;
    private final ContextManagerService contextManagerService;

    @GetMapping(OWNERS_PATH)
    public ResponseEntity<List<AssigneeDTO>> getOwners(@PathVariable AssignableEntityType entityType,
                                                       @PathVariable int id)
            throws SQLException, StyleGuideEntityNotFoundException {
        requireEntity(entityType, id);
        return ResponseEntity.ok(entityAssigneeService.getOwners(entityType, id));
    }

    @PostMapping(OWNERS_PATH + "/{workspaceUserId}")
    public ResponseEntity<List<AssigneeDTO>> assignOwner(@PathVariable AssignableEntityType entityType,
                                                         @PathVariable int id,
                                                         @PathVariable int workspaceUserId,
                                                         @RequestParam(defaultValue = "false") boolean cascadeToSubsections)
            throws SQLException, WorkspaceMismatchException, StyleGuideEntityNotFoundException {
        requireEntity(entityType, id);
        return ResponseEntity.ok(
                entityAssigneeService.assignOwner(entityType, id, workspaceUserId, cascadeToSubsections));
    }

    @DeleteMapping(OWNERS_PATH + "/{workspaceUserId}")
    public ResponseEntity<List<AssigneeDTO>> removeOwner(@PathVariable AssignableEntityType entityType,
                                                         @PathVariable int id,
                                                         @PathVariable int workspaceUserId,
                                                         @RequestParam(defaultValue = "false") boolean cascadeToSubsections)
            throws SQLException, WorkspaceMismatchException, StyleGuideEntityNotFoundException {
        requireEntity(entityType, id);
        return ResponseEntity.ok(
                entityAssigneeService.removeOwner(entityType, id, workspaceUserId, cascadeToSubsections));
    }

    // NextgenEntityManager tells an unknown record by SQLException or MiscAnalysisNotFoundException,
    // which EntityAssigneeService would let through as 500 or 409.
    private void requireEntity(AssignableEntityType entityType, int id) throws StyleGuideEntityNotFoundException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        try {
            nextgenEntityManager.validateNextgenEntityAccess(workspaceId, id, entityType.getEntityTypeEnum());
        } catch (SQLException | MiscAnalysisNotFoundException e) {
            throw new StyleGuideEntityNotFoundException(entityType, id, workspaceId);
        }
    }
}
