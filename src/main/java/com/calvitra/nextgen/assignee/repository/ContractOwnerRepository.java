/*
 * Stores and reads contract ownership rows through jOOQ; each row links a contract to a workspace
 * user and records who assigned it and when. addOwner and removeOwner report whether a row
 * changed. getOwners loads one contract's owners, and getOwnersByEntityIds loads several
 * contracts' owners in a single query; both join workspace users and users to fill AssigneeDTO.
 * Every database failure is logged by message and rethrown as a SQLException that wraps the cause,
 * so callers handle one checked exception type.
 */
package com.calvitra.nextgen.assignee.repository;

import com.calvitra.documentstore.db.tables.ContractOwners;
import com.calvitra.documentstore.db.tables.Users;
import com.calvitra.documentstore.db.tables.WorkspaceUsers;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;

import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Repository for contract ownership CRUD operations.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
public class ContractOwnerRepository implements EntityOwnerRepository {

    /**
     * The assigner's user name is selected under this alias and read back by the same string with
     * String.class, because the aliased field has no generated column constant.
     */
    private static final String ASSIGNED_BY_USER_NAME = "assigned_by_user_name";
    private final DSLContext dslContext;

    /**
     * ASSIGNED_AT is set from the application clock at insert time, and assignedBy may be null.
     * When the insert conflicts with an existing row, onConflictDoNothing writes nothing and
     * execute returns 0, so the method returns false instead of throwing.
     */
    @Override
    public boolean addOwner(int contractId, int workspaceUserId, Integer assignedBy)
            throws SQLException {
        try {
            return dslContext.insertInto(ContractOwners.CONTRACT_OWNERS)
                    .set(ContractOwners.CONTRACT_OWNERS.CONTRACT_ID, contractId)
                    .set(ContractOwners.CONTRACT_OWNERS.WORKSPACE_USER_ID, workspaceUserId)
                    .set(ContractOwners.CONTRACT_OWNERS.ASSIGNED_BY, assignedBy)
                    .set(ContractOwners.CONTRACT_OWNERS.ASSIGNED_AT, OffsetDateTime.now())
                    .onConflictDoNothing()
                    .execute() > 0;
        } catch (Exception e) {
            // Only the message is logged; the full cause is kept inside the thrown SQLException.
            log.error("Error adding contract owner: {}", e.getMessage());
            throw new SQLException("Error adding contract owner", e);
        }
    }

    /**
     * Returns true only when a row matched both the contract id and the workspace user id, so
     * removing an owner that is not stored returns false.
     */
    @Override
    public boolean removeOwner(int contractId, int workspaceUserId) throws SQLException {
        try {
            return dslContext.deleteFrom(ContractOwners.CONTRACT_OWNERS)
                    .where(ContractOwners.CONTRACT_OWNERS.CONTRACT_ID.eq(contractId))
                    .and(ContractOwners.CONTRACT_OWNERS.WORKSPACE_USER_ID.eq(workspaceUserId))
                    .execute() > 0;
        } catch (Exception e) {
            log.error("Error removing contract owner: {}", e.getMessage());
            throw new SQLException("Error removing contract owner", e);
        }
    }

    @Override
    public List<AssigneeDTO> getOwners(int contractId) throws SQLException {
        try {
            // A second alias of workspace_users is needed because the table is joined twice, once
            // for the owner and once for the user who made the assignment.
            WorkspaceUsers assignedByUser = WorkspaceUsers.WORKSPACE_USERS.as("assigned_by_user");

            // The inner joins drop any owner row without a matching workspace user, or without a
            // users row of the same user name. The left join keeps rows whose ASSIGNED_BY is null
            // or unmatched, and those rows get a null assignedByUserName. Rows come back oldest
            // assignment first.
            return dslContext
                    .select(
                            ContractOwners.CONTRACT_OWNERS.WORKSPACE_USER_ID,
                            WorkspaceUsers.WORKSPACE_USERS.USER_NAME,
                            Users.USERS.FIRST_NAME,
                            Users.USERS.LAST_NAME,
                            assignedByUser.USER_NAME.as(ASSIGNED_BY_USER_NAME),
                            ContractOwners.CONTRACT_OWNERS.ASSIGNED_AT)
                    .from(ContractOwners.CONTRACT_OWNERS)
                    .join(WorkspaceUsers.WORKSPACE_USERS)
                    .on(ContractOwners.CONTRACT_OWNERS.WORKSPACE_USER_ID
                            .eq(WorkspaceUsers.WORKSPACE_USERS.ID))
                    .join(Users.USERS)
                    .on(WorkspaceUsers.WORKSPACE_USERS.USER_NAME.eq(Users.USERS.USER_NAME))
                    .leftJoin(assignedByUser)
                    .on(ContractOwners.CONTRACT_OWNERS.ASSIGNED_BY.eq(assignedByUser.ID))
                    .where(ContractOwners.CONTRACT_OWNERS.CONTRACT_ID.eq(contractId))
                    .orderBy(ContractOwners.CONTRACT_OWNERS.ASSIGNED_AT)
                    .fetch(
                            r ->
                                    AssigneeDTO.builder()
                                            .workspaceUserId(
                                                    r.get(
                                                            ContractOwners.CONTRACT_OWNERS
                                                                    .WORKSPACE_USER_ID))
                                            .userName(
                                                    r.get(WorkspaceUsers.WORKSPACE_USERS.USER_NAME))
                                            .firstName(r.get(Users.USERS.FIRST_NAME))
                                            .lastName(r.get(Users.USERS.LAST_NAME))
                                            .assignedByUserName(
                                                    r.get(ASSIGNED_BY_USER_NAME, String.class))
                                            .assignedAt(
                                                    r.get(ContractOwners.CONTRACT_OWNERS.ASSIGNED_AT))
                                            .build());
        } catch (Exception e) {
            log.error("Error getting contract owners: {}", e.getMessage());
            throw new SQLException("Error getting contract owners", e);
        }
    }

    @Override
    public Map<Integer, List<AssigneeDTO>> getOwnersByEntityIds(List<Integer> contractIds)
            throws SQLException {
        // A null or empty list returns an empty immutable map without querying, so no IN clause
        // with an empty list is ever built.
        if (contractIds == null || contractIds.isEmpty()) {
            return Map.of();
        }

        try {
            WorkspaceUsers assignedByUser = WorkspaceUsers.WORKSPACE_USERS.as("assigned_by_user");

            // Uses the same joins and ordering as getOwners, but also selects CONTRACT_ID so that
            // each row can be assigned to its contract.
            var results =
                    dslContext
                            .select(
                                    ContractOwners.CONTRACT_OWNERS.CONTRACT_ID,
                                    ContractOwners.CONTRACT_OWNERS.WORKSPACE_USER_ID,
                                    WorkspaceUsers.WORKSPACE_USERS.USER_NAME,
                                    Users.USERS.FIRST_NAME,
                                    Users.USERS.LAST_NAME,
                                    assignedByUser.USER_NAME.as(ASSIGNED_BY_USER_NAME),
                                    ContractOwners.CONTRACT_OWNERS.ASSIGNED_AT)
                            .from(ContractOwners.CONTRACT_OWNERS)
                            .join(WorkspaceUsers.WORKSPACE_USERS)
                            .on(
                                    ContractOwners.CONTRACT_OWNERS.WORKSPACE_USER_ID.eq(
                                            WorkspaceUsers.WORKSPACE_USERS.ID))
                            .join(Users.USERS)
                            .on(WorkspaceUsers.WORKSPACE_USERS.USER_NAME.eq(Users.USERS.USER_NAME))
                            .leftJoin(assignedByUser)
                            .on(ContractOwners.CONTRACT_OWNERS.ASSIGNED_BY.eq(assignedByUser.ID))
                            .where(ContractOwners.CONTRACT_OWNERS.CONTRACT_ID.in(contractIds))
                            .orderBy(ContractOwners.CONTRACT_OWNERS.ASSIGNED_AT)
                            .fetch();

            // Rows are appended in query order, so each list stays sorted by ASSIGNED_AT. For
            // example, rows (7, A), (9, B), (7, C) give {7: [A, C], 9: [B]}.
            Map<Integer, List<AssigneeDTO>> grouped = new HashMap<>();
            for (var r : results) {
                int eid = r.get(ContractOwners.CONTRACT_OWNERS.CONTRACT_ID);
                grouped.computeIfAbsent(eid, k -> new ArrayList<>())
                        .add(
                                AssigneeDTO.builder()
                                        .workspaceUserId(
                                                r.get(ContractOwners.CONTRACT_OWNERS.WORKSPACE_USER_ID))
                                        .userName(r.get(WorkspaceUsers.WORKSPACE_USERS.USER_NAME))
                                        .firstName(r.get(Users.USERS.FIRST_NAME))
                                        .lastName(r.get(Users.USERS.LAST_NAME))
                                        .assignedByUserName(r.get(ASSIGNED_BY_USER_NAME, String.class))
                                        .assignedAt(
                                                r.get(ContractOwners.CONTRACT_OWNERS.ASSIGNED_AT))
                                        .build());
            }
            // Contracts with no owner rows have no key in the map, so a missing key means no
            // owners. Unlike the empty-input case, the returned map is a mutable HashMap.
            return grouped;
        } catch (Exception e) {
            log.error("Error batch loading contract owners: {}", e.getMessage());
            throw new SQLException("Error batch loading contract owners", e);
        }
    }
}
