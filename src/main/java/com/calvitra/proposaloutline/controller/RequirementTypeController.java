/*
 * Serves REST endpoints that read and replace a workspace's requirement types and lock or unlock
 * them. Each call gets the workspace from the current request context. The update, lock and unlock
 * calls run the edit check before anything else, then pass the workspace id and the caller's
 * username to RequirementTypeSettingsService. Exceptions from these endpoints go first to
 * RequirementTypeControllerAdvisor, which is ordered ahead of the package-wide advice.
 */
package com.calvitra.proposaloutline.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.exception.LockingException;
import com.calvitra.proposaloutline.dto.RequirementTypesResponse;
import com.calvitra.proposaloutline.dto.RequirementTypesUpdateRequest;
import com.calvitra.proposaloutline.exception.RequirementTypeNotFoundException;
import com.calvitra.proposaloutline.exception.RequirementTypeValidationException;
import com.calvitra.proposaloutline.security.OutlineEditAuthorizer;
import com.calvitra.proposaloutline.service.RequirementTypeSettingsService;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/requirement-types")
@RequiredArgsConstructor
public class RequirementTypeController {

    private final RequirementTypeSettingsService requirementTypeSettingsService;
    private final OutlineEditAuthorizer outlineEditAuthorizer;
    private final ContextManagerService contextManagerService;

    /**
     * Unlike the other endpoints, reading the types runs no edit check.
     */
    @GetMapping
    public ResponseEntity<RequirementTypesResponse> getRequirementTypes() throws SQLException {
        // The workspace id is narrowed with intValue because getTypes takes an int. A null
        // workspace id would throw NullPointerException here.
        return ResponseEntity.ok(
                requirementTypeSettingsService.getTypes(contextManagerService.getContext().getWorkspaceId().intValue()));
    }

    @PutMapping
    public ResponseEntity<RequirementTypesResponse> updateRequirementTypes(@RequestBody RequirementTypesUpdateRequest request)
            throws RequirementTypeValidationException, RequirementTypeNotFoundException, SQLException, LockingException {
        // The edit check runs before the context is read or the service is called. Nothing reaches
        // updateTypes until the check has returned.
        outlineEditAuthorizer.requireCanEdit();
        Context context = contextManagerService.getContext();
        // Whatever response updateTypes builds is returned as the 200 body, so the client sees the
        // stored result of its update.
        return ResponseEntity.ok(
                requirementTypeSettingsService.updateTypes(context.getWorkspaceId().intValue(), context.getUsername(), request));
    }

    /**
     * Lock and unlock share one path and differ only in the flag passed to updateLock.
     */
    @PostMapping("/lock")
    public ResponseEntity<Void> lockRequirementTypes() throws LockingException {
        return updateLock(true);
    }

    @PostMapping("/unlock")
    public ResponseEntity<Void> unlockRequirementTypes() throws LockingException {
        return updateLock(false);
    }

    /**
     * Same order as the update endpoint: the edit check first, then the context, then the service.
     * The workspace id is passed boxed here, while getTypes and updateTypes receive an int.
     */
    private ResponseEntity<Void> updateLock(boolean lock) throws LockingException {
        outlineEditAuthorizer.requireCanEdit();
        Context context = contextManagerService.getContext();
        requirementTypeSettingsService.updateLock(context.getWorkspaceId(), context.getUsername(), lock);
        // Success is a 200 with an empty body. Any failure comes back as an exception for the
        // advisors to map.
        return ResponseEntity.ok().build();
    }
}
