/*
 * Stores and reads the owners of proposal outline items in the proposal_outline_item_owners table
 * through jOOQ, as one implementation of EntityOwnerRepository. Writes go straight to that table
 * and skip any row that conflicts with an existing key, so adding the same owner twice is harmless
 * and just reports nothing inserted. Reads join each owner row to its workspace user and user
 * profile, plus a second copy of workspace_users for whoever made the assignment, and build
 * AssigneeDTO values ordered by assignment time. Every method logs the failure message and
 * rethrows it as an SQLException, so callers handle one checked exception type.
 */
package com.calvitra.nextgen.assignee.repository;

import static com.calvitra.documentstore.db.tables.ProposalOutlineItemOwners.PROPOSAL_OUTLINE_ITEM_OWNERS;
import static com.calvitra.documentstore.db.tables.Users.USERS;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;

import com.calvitra.documentstore.db.tables.WorkspaceUsers;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.assignee.dto.OutlineItemOwnerAssignment;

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
public class ProposalOutlineItemOwnerRepository implements EntityOwnerRepository {

    /**
     * Column alias shared by the select lists and the record reads below; both sides must use the
     * same name for the assigned-by name to be read back.
     */
    private static final String ASSIGNED_BY_USER_NAME = "assigned_by_user_name";

    /**
     * Injected through the Lombok-generated constructor; each method builds and runs its own
     * statement on it, and the class keeps no other state.
     */
    private final DSLContext dslContext;

    @Override
    public boolean addOwner(int outlineItemId, int workspaceUserId, Integer assignedBy) throws SQLException {
        try {
            // Returns true only when a row was actually written: a conflicting existing row makes
            // execute return 0, so a repeat call for the same item and user yields false rather
            // than an error. A null assignedBy is stored as null, and later reads then show a null
            // assigned-by name.
            int updated = dslContext.insertInto(PROPOSAL_OUTLINE_ITEM_OWNERS)
                .set(PROPOSAL_OUTLINE_ITEM_OWNERS.PROPOSAL_OUTLINE_ITEM_ID, outlineItemId)
                .set(PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID, workspaceUserId)
                .set(PROPOSAL_OUTLINE_ITEM_OWNERS.ASSIGNED_BY, assignedBy)
                .set(PROPOSAL_OUTLINE_ITEM_OWNERS.ASSIGNED_AT, OffsetDateTime.now())
                .onConflictDoNothing()
                .execute();
            return updated > 0;
        } catch (Exception e) {
            // Catching Exception also turns jOOQ's unchecked errors into the checked SQLException,
            // with the original kept as the cause.
            log.error("Error adding outline item owner: {}", e.getMessage());
            throw new SQLException("Error adding outline item owner", e);
        }
    }

    public int addOwners(List<OutlineItemOwnerAssignment> assignments, Integer assignedBy) throws SQLException {
        // Returning early means an empty list never builds or sends an INSERT with no rows.
        if (assignments == null || assignments.isEmpty()) {
            return 0;
        }

        try {
            // Taken once, so every row of the batch shares the same ASSIGNED_AT as well as the
            // same assignedBy.
            OffsetDateTime assignedAt = OffsetDateTime.now();
            var insertStep = dslContext.insertInto(
                    PROPOSAL_OUTLINE_ITEM_OWNERS,
                    PROPOSAL_OUTLINE_ITEM_OWNERS.PROPOSAL_OUTLINE_ITEM_ID,
                    PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID,
                    PROPOSAL_OUTLINE_ITEM_OWNERS.ASSIGNED_BY,
                    PROPOSAL_OUTLINE_ITEM_OWNERS.ASSIGNED_AT);
            // Each assignment appends one VALUES tuple to a single multi-row INSERT, so the whole
            // list goes to the database in one statement.
            for (OutlineItemOwnerAssignment assignment : assignments) {
                insertStep = insertStep.values(
                        assignment.outlineItemId(),
                        assignment.workspaceUserId(),
                        assignedBy,
                        assignedAt);
            }
            // The count can be below the list size when some pairs already exist: three
            // assignments of which one is already stored give 2.
            int inserted = insertStep.onConflictDoNothing().execute();
            log.debug("Bulk inserted {} of {} outline item owner rows", inserted, assignments.size());
            return inserted;
        } catch (Exception e) {
            log.error("Error bulk adding outline item owners: {}", e.getMessage());
            throw new SQLException("Error bulk adding outline item owners", e);
        }
    }

    @Override
    public boolean removeOwner(int outlineItemId, int workspaceUserId) throws SQLException {
        try {
            // Deletes by the exact item and user pair; false means no such owner existed, which is
            // not treated as an error.
            int deleted = dslContext.deleteFrom(PROPOSAL_OUTLINE_ITEM_OWNERS)
                .where(PROPOSAL_OUTLINE_ITEM_OWNERS.PROPOSAL_OUTLINE_ITEM_ID.eq(outlineItemId))
                .and(PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID.eq(workspaceUserId))
                .execute();
            return deleted > 0;
        } catch (Exception e) {
            log.error("Error removing outline item owner: {}", e.getMessage());
            throw new SQLException("Error removing outline item owner", e);
        }
    }

    @Override
    public List<AssigneeDTO> getOwners(int outlineItemId) throws SQLException {
        try {
            // Second alias of workspace_users to resolve who made the assignment
            WorkspaceUsers assignedByUser = WORKSPACE_USERS.as("assigned_by_user");

            // The inner join to USERS leaves out owners whose workspace user has no matching USERS
            // row, while the left join keeps owners whose ASSIGNED_BY is null or matches nobody,
            // giving them a null assignedByUserName. An item with no owners yields an empty list.
            return dslContext.select(
                    PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID,
                    WORKSPACE_USERS.USER_NAME,
                    USERS.FIRST_NAME,
                    USERS.LAST_NAME,
                    assignedByUser.USER_NAME.as(ASSIGNED_BY_USER_NAME),
                    PROPOSAL_OUTLINE_ITEM_OWNERS.ASSIGNED_AT
                )
                .from(PROPOSAL_OUTLINE_ITEM_OWNERS)
                .join(WORKSPACE_USERS).on(PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                .join(USERS).on(WORKSPACE_USERS.USER_NAME.eq(USERS.USER_NAME))
                .leftJoin(assignedByUser).on(PROPOSAL_OUTLINE_ITEM_OWNERS.ASSIGNED_BY.eq(assignedByUser.ID))
                .where(PROPOSAL_OUTLINE_ITEM_OWNERS.PROPOSAL_OUTLINE_ITEM_ID.eq(outlineItemId))
                .orderBy(PROPOSAL_OUTLINE_ITEM_OWNERS.ASSIGNED_AT)
                .fetch(record -> AssigneeDTO.builder()
                    .workspaceUserId(record.get(PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID))
                    .userName(record.get(WORKSPACE_USERS.USER_NAME))
                    .firstName(record.get(USERS.FIRST_NAME))
                    .lastName(record.get(USERS.LAST_NAME))
                    .assignedByUserName(record.get(ASSIGNED_BY_USER_NAME, String.class))
                    .assignedAt(record.get(PROPOSAL_OUTLINE_ITEM_OWNERS.ASSIGNED_AT))
                    .build());
        } catch (Exception e) {
            log.error("Error getting outline item owners: {}", e.getMessage());
            throw new SQLException("Error getting outline item owners", e);
        }
    }

    @Override
    public Map<Integer, List<AssigneeDTO>> getOwnersByEntityIds(List<Integer> outlineItemIds) throws SQLException {
        // A null or empty id list returns an empty map without a query, so no empty IN clause is
        // ever built.
        if (outlineItemIds == null || outlineItemIds.isEmpty()) {
            return Map.of();
        }

        try {
            WorkspaceUsers assignedByUser = WORKSPACE_USERS.as("assigned_by_user");

            // Same joins and ordering as getOwners, but the item id is selected too so that rows
            // for many items can be split apart after one query.
            var results = dslContext.select(
                    PROPOSAL_OUTLINE_ITEM_OWNERS.PROPOSAL_OUTLINE_ITEM_ID,
                    PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID,
                    WORKSPACE_USERS.USER_NAME,
                    USERS.FIRST_NAME,
                    USERS.LAST_NAME,
                    assignedByUser.USER_NAME.as(ASSIGNED_BY_USER_NAME),
                    PROPOSAL_OUTLINE_ITEM_OWNERS.ASSIGNED_AT
                )
                .from(PROPOSAL_OUTLINE_ITEM_OWNERS)
                .join(WORKSPACE_USERS).on(PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                .join(USERS).on(WORKSPACE_USERS.USER_NAME.eq(USERS.USER_NAME))
                .leftJoin(assignedByUser).on(PROPOSAL_OUTLINE_ITEM_OWNERS.ASSIGNED_BY.eq(assignedByUser.ID))
                .where(PROPOSAL_OUTLINE_ITEM_OWNERS.PROPOSAL_OUTLINE_ITEM_ID.in(outlineItemIds))
                .orderBy(PROPOSAL_OUTLINE_ITEM_OWNERS.ASSIGNED_AT)
                .fetch();

            Map<Integer, List<AssigneeDTO>> grouped = new HashMap<>();
            // Rows arrive sorted by ASSIGNED_AT and are appended in that order, so each list stays
            // in assignment order. For ids [5, 9] and rows (5, u1), (9, u2), (5, u3) the result is
            // {5: [u1, u3], 9: [u2]}; an id with no owners gets no key at all, so callers must
            // handle a missing entry rather than an empty list.
            for (var r : results) {
                int eid = r.get(PROPOSAL_OUTLINE_ITEM_OWNERS.PROPOSAL_OUTLINE_ITEM_ID);
                grouped.computeIfAbsent(eid, k -> new ArrayList<>())
                    .add(AssigneeDTO.builder()
                        .workspaceUserId(r.get(PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID))
                        .userName(r.get(WORKSPACE_USERS.USER_NAME))
                        .firstName(r.get(USERS.FIRST_NAME))
                        .lastName(r.get(USERS.LAST_NAME))
                        .assignedByUserName(r.get(ASSIGNED_BY_USER_NAME, String.class))
                        .assignedAt(r.get(PROPOSAL_OUTLINE_ITEM_OWNERS.ASSIGNED_AT))
                        .build());
            }
            return grouped;
        } catch (Exception e) {
            log.error("Error batch loading outline item owners: {}", e.getMessage());
            throw new SQLException("Error batch loading outline item owners", e);
        }
    }
}
