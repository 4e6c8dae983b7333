/*
 * Every public method runs under one Spring transaction with rollbackFor set to Exception, so a
 * checked exception from the hand-over or from the caller's change rolls back both. The hand-over
 * always runs before the change is applied. leaveSystem hands over in every workspace,
 * leaveWorkspace only in the given one, and changePermissions hands over only when the user loses
 * licensed status.
 */
package com.calvitra.systemadmin.service;

import com.calvitra.collection.dto.CollectionTransfer;
import com.calvitra.collection.service.CollectionOwnershipService;
import com.calvitra.common.exception.LicenseException;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.enums.Roles;
import com.calvitra.exception.DatabaseConnectionException;
import com.calvitra.usermanagement.UserManagementException;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import javax.naming.NamingException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hands over a user's collections where required and applies the given
 * {@link UserAdminChange} within one transaction.
 */
@Service
@RequiredArgsConstructor
public class UserLeavingService {

    private final CollectionOwnershipService collectionOwnershipService;
    private final WorkspaceUsersRepository workspaceUsersRepository;

    @Transactional(rollbackFor = Exception.class)
    public void leaveSystem(
            String userName,
            List<CollectionTransfer> transfers,
            UserAdminChange userAdminChange) throws SQLException, UserManagementException,
            LicenseException, DatabaseConnectionException, NamingException {

        collectionOwnershipService.handOverEverywhere(userName, orNone(transfers));
        userAdminChange.apply();
    }

    @Transactional(rollbackFor = Exception.class)
    public void leaveWorkspace(
            String userName,
            int workspaceId,
            List<CollectionTransfer> transfers,
            UserAdminChange userAdminChange) throws SQLException, UserManagementException,
            LicenseException, DatabaseConnectionException, NamingException {

        collectionOwnershipService.handOver(userName, workspaceId, orNone(transfers));
        userAdminChange.apply();
    }

    @Transactional(rollbackFor = Exception.class)
    public void changePermissions(
            String userName,
            int workspaceId,
            boolean licensedAfterChange,
            List<CollectionTransfer> transfers,
            UserAdminChange userAdminChange) throws SQLException, UserManagementException,
            LicenseException, DatabaseConnectionException, NamingException {

        // Hand-over and stopEditing run only when the change leaves the user unlicensed and the
        // user currently holds the USER role in this workspace. For example, licensedAfterChange =
        // true skips straight to apply(). stopEditing is called only if a workspace user id is
        // found.
        if (!licensedAfterChange
                && workspaceUsersRepository.hasRoleInWorkspace(workspaceId, userName, Roles.UserRoles.USER)) {
            collectionOwnershipService.handOver(userName, workspaceId, orNone(transfers));
            workspaceUsersRepository.findWorkspaceUserId(workspaceId, userName)
                    .ifPresent(collectionOwnershipService::stopEditing);
        }

        userAdminChange.apply();
    }

    /**
     * A null list becomes an immutable empty list, so handOver never receives null.
     */
    private static List<CollectionTransfer> orNone(List<CollectionTransfer> transfers) {
        return Objects.requireNonNullElse(transfers, List.of());
    }
}
