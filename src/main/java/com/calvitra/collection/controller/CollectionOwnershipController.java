/*
 * Returns the collections a named user owns for GET requests, scoped by the caller's role. System
 * admins get that user's collections across all workspaces. Any other caller is limited to the
 * workspace in their own request context.
 */
package com.calvitra.collection.controller;

import com.calvitra.collection.dto.WorkspaceCollectionOwnership;
import com.calvitra.collection.service.CollectionOwnershipService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.SecurityContextHolderService;
import com.calvitra.enums.Roles;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Read-only lookup of the collections a given user owns. System admins see every
 * workspace; other callers only their current workspace.
 */
@RestController
@RequestMapping("/api/admin/collection-ownership")
@RequiredArgsConstructor
public class CollectionOwnershipController {

    private final CollectionOwnershipService collectionOwnershipService;
    private final SecurityContextHolderService securityContextHolderService;
    private final ContextManagerService contextManagerService;

    @GetMapping
    public ResponseEntity<List<WorkspaceCollectionOwnership>> getOwnership(@RequestParam String userName)
            throws SQLException {
        // The role is checked first, so the system-admin path never reads the workspace context.
        if (securityContextHolderService.hasSystemRole(Roles.SystemRoles.SYSTEM_ADMIN)) {
            return ResponseEntity.ok(collectionOwnershipService.ownershipOf(userName));
        }

        // The workspace comes from the caller's context rather than a request parameter, so a
        // non-admin caller has no way to choose a different workspace.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(collectionOwnershipService.ownershipOf(userName, workspaceId));
    }
}
