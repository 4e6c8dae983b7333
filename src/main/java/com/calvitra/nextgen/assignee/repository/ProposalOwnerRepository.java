/*
 * Stores and reads the owners of whole proposals in the proposal_owners table through jOOQ,
 * implementing EntityOwnerRepository with the same shape as the outline-item owner store. Single
 * adds and removes act on one proposal and workspace user pair, and reads resolve each owner's
 * names plus the name of whoever assigned them, ordered by assignment time. Failures are logged by
 * message and rethrown as SQLException with the original cause.
 */
package com.calvitra.nextgen.assignee.repository;

import static com.calvitra.documentstore.db.tables.ProposalOwners.PROPOSAL_OWNERS;
import static com.calvitra.documentstore.db.tables.Users.USERS;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;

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

@Repository
@RequiredArgsConstructor
@Slf4j
public class ProposalOwnerRepository implements EntityOwnerRepository {

    private static final String ASSIGNED_BY_USER_NAME = "assigned_by_user_name";

    private final DSLContext dslContext;

    @Override
    public boolean addOwner(int proposalId, int workspaceUserId, Integer assignedBy) throws SQLException {
        try {
            // An existing conflicting row is skipped instead of raising an error, so the result is
            // true only when a new row was written; calling twice for the same pair gives true
            // then false. ASSIGNED_AT is always the current time, and a null assignedBy is stored
            // as null.
            int updated = dslContext.insertInto(PROPOSAL_OWNERS)
                .set(PROPOSAL_OWNERS.PROPOSAL_ID, proposalId)
                .set(PROPOSAL_OWNERS.WORKSPACE_USER_ID, workspaceUserId)
                .set(PROPOSAL_OWNERS.ASSIGNED_BY, assignedBy)
                .set(PROPOSAL_OWNERS.ASSIGNED_AT, OffsetDateTime.now())
                .onConflictDoNothing()
                .execute();
            return updated > 0;
        } catch (Exception e) {
            // Any exception, including jOOQ's unchecked ones, reaches the caller as a checked
            // SQLException.
            log.error("Error adding proposal owner: {}", e.getMessage());
            throw new SQLException("Error adding proposal owner", e);
        }
    }

    @Override
    public boolean removeOwner(int proposalId, int workspaceUserId) throws SQLException {
        try {
            // Matches on both proposal and workspace user, so only that single pairing is removed;
            // false means there was nothing to delete.
            int deleted = dslContext.deleteFrom(PROPOSAL_OWNERS)
                .where(PROPOSAL_OWNERS.PROPOSAL_ID.eq(proposalId))
                .and(PROPOSAL_OWNERS.WORKSPACE_USER_ID.eq(workspaceUserId))
                .execute();
            return deleted > 0;
        } catch (Exception e) {
            log.error("Error removing proposal owner: {}", e.getMessage());
            throw new SQLException("Error removing proposal owner", e);
        }
    }

    @Override
    public List<AssigneeDTO> getOwners(int proposalId) throws SQLException {
        try {
            // Second alias of workspace_users to resolve who made the assignment
            WorkspaceUsers assignedByUser = WORKSPACE_USERS.as("assigned_by_user");

            // Owners without a matching USERS row are dropped by the inner join, while the left
            // join on the aliased workspace_users keeps rows whose ASSIGNED_BY is null or
            // unmatched and reports a null assignedByUserName for them. Results are oldest
            // assignment first, and a proposal with no owners gives an empty list.
            return dslContext.select(
                    PROPOSAL_OWNERS.WORKSPACE_USER_ID,
                    WORKSPACE_USERS.USER_NAME,
                    USERS.FIRST_NAME,
                    USERS.LAST_NAME,
                    assignedByUser.USER_NAME.as(ASSIGNED_BY_USER_NAME),
                    PROPOSAL_OWNERS.ASSIGNED_AT
                )
                .from(PROPOSAL_OWNERS)
                .join(WORKSPACE_USERS).on(PROPOSAL_OWNERS.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                .join(USERS).on(WORKSPACE_USERS.USER_NAME.eq(USERS.USER_NAME))
                .leftJoin(assignedByUser).on(PROPOSAL_OWNERS.ASSIGNED_BY.eq(assignedByUser.ID))
                .where(PROPOSAL_OWNERS.PROPOSAL_ID.eq(proposalId))
                .orderBy(PROPOSAL_OWNERS.ASSIGNED_AT)
                .fetch(record -> AssigneeDTO.builder()
                    .workspaceUserId(record.get(PROPOSAL_OWNERS.WORKSPACE_USER_ID))
                    .userName(record.get(WORKSPACE_USERS.USER_NAME))
                    .firstName(record.get(USERS.FIRST_NAME))
                    .lastName(record.get(USERS.LAST_NAME))
                    .assignedByUserName(record.get(ASSIGNED_BY_USER_NAME, String.class))
                    .assignedAt(record.get(PROPOSAL_OWNERS.ASSIGNED_AT))
                    .build());
        } catch (Exception e) {
            log.error("Error getting proposal owners: {}", e.getMessage());
            throw new SQLException("Error getting proposal owners", e);
        }
    }

    @Override
    public Map<Integer, List<AssigneeDTO>> getOwnersByEntityIds(List<Integer> proposalIds) throws SQLException {
        // Short-circuits null or empty input to an empty map, so no query with an empty IN list is
        // run.
        if (proposalIds == null || proposalIds.isEmpty()) {
            return Map.of();
        }

        try {
            WorkspaceUsers assignedByUser = WORKSPACE_USERS.as("assigned_by_user");

            // PROPOSAL_ID is added to the select list so one query can serve every requested
            // proposal and the rows can be grouped afterwards.
            var results = dslContext.select(
                    PROPOSAL_OWNERS.PROPOSAL_ID,
                    PROPOSAL_OWNERS.WORKSPACE_USER_ID,
                    WORKSPACE_USERS.USER_NAME,
                    USERS.FIRST_NAME,
                    USERS.LAST_NAME,
                    assignedByUser.USER_NAME.as(ASSIGNED_BY_USER_NAME),
                    PROPOSAL_OWNERS.ASSIGNED_AT
                )
                .from(PROPOSAL_OWNERS)
                .join(WORKSPACE_USERS).on(PROPOSAL_OWNERS.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                .join(USERS).on(WORKSPACE_USERS.USER_NAME.eq(USERS.USER_NAME))
                .leftJoin(assignedByUser).on(PROPOSAL_OWNERS.ASSIGNED_BY.eq(assignedByUser.ID))
                .where(PROPOSAL_OWNERS.PROPOSAL_ID.in(proposalIds))
                .orderBy(PROPOSAL_OWNERS.ASSIGNED_AT)
                .fetch();

            Map<Integer, List<AssigneeDTO>> grouped = new HashMap<>();
            // Appending rows in fetch order keeps each proposal's list sorted by ASSIGNED_AT.
            // Requested ids that have no owners never become keys, so for ids [3, 4] where only 3
            // has owners the map holds just key 3.
            for (var r : results) {
                int eid = r.get(PROPOSAL_OWNERS.PROPOSAL_ID);
                grouped.computeIfAbsent(eid, k -> new ArrayList<>())
                    .add(AssigneeDTO.builder()
                        .workspaceUserId(r.get(PROPOSAL_OWNERS.WORKSPACE_USER_ID))
                        .userName(r.get(WORKSPACE_USERS.USER_NAME))
                        .firstName(r.get(USERS.FIRST_NAME))
                        .lastName(r.get(USERS.LAST_NAME))
                        .assignedByUserName(r.get(ASSIGNED_BY_USER_NAME, String.class))
                        .assignedAt(r.get(PROPOSAL_OWNERS.ASSIGNED_AT))
                        .build());
            }
            return grouped;
        } catch (Exception e) {
            log.error("Error batch loading proposal owners: {}", e.getMessage());
            throw new SQLException("Error batch loading proposal owners", e);
        }
    }

}
