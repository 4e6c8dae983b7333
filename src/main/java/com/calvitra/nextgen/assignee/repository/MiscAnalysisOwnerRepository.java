/*
 * Stores and reads the owners of misc analyses in the misc_analysis_owners table through jOOQ;
 * same shape as the proposal owner store (EntityOwnerRepository). Failures are logged and rethrown
 * as SQLException with the original cause.
 */
package com.calvitra.nextgen.assignee.repository;

import static com.calvitra.documentstore.db.tables.MiscAnalysisOwners.MISC_ANALYSIS_OWNERS;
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

/**
 * Spring bean whose only state is the injected DSLContext, so one instance serves every caller.
 * Each method runs a single statement and turns any failure, including unchecked jOOQ errors, into
 * a checked SQLException.
 */
@Repository
@RequiredArgsConstructor
@Slf4j
public class MiscAnalysisOwnerRepository implements EntityOwnerRepository {

    /**
     * Alias given to the assigning user's name in both reads. The select and the later record
     * lookup must use this same string, or the value reads back as missing.
     */
    private static final String ASSIGNED_BY_USER_NAME = "assigned_by_user_name";

    private final DSLContext dslContext;

    /**
     * Writes one row stamped with the application clock's current time. assignedBy may be null and
     * is stored as given.
     */
    @Override
    public boolean addOwner(int entityId, int workspaceUserId, Integer assignedBy) throws SQLException {
        try {
            // onConflictDoNothing makes an insert that conflicts with an existing row affect 0
            // rows instead of throwing. Adding the same owner twice therefore returns true, then
            // false.
            int updated = dslContext.insertInto(MISC_ANALYSIS_OWNERS)
                .set(MISC_ANALYSIS_OWNERS.MISC_ANALYSIS_ID, entityId)
                .set(MISC_ANALYSIS_OWNERS.WORKSPACE_USER_ID, workspaceUserId)
                .set(MISC_ANALYSIS_OWNERS.ASSIGNED_BY, assignedBy)
                .set(MISC_ANALYSIS_OWNERS.ASSIGNED_AT, OffsetDateTime.now())
                .onConflictDoNothing()
                .execute();
            return updated > 0;
        } catch (Exception e) {
            // Only the message is logged here; the full cause travels inside the thrown
            // SQLException.
            log.error("Error adding misc analysis owner: {}", e.getMessage());
            throw new SQLException("Error adding misc analysis owner", e);
        }
    }

    /**
     * Deletes only the row matching both ids. Removing a pairing that is absent affects 0 rows and
     * returns false rather than failing.
     */
    @Override
    public boolean removeOwner(int entityId, int workspaceUserId) throws SQLException {
        try {
            int deleted = dslContext.deleteFrom(MISC_ANALYSIS_OWNERS)
                .where(MISC_ANALYSIS_OWNERS.MISC_ANALYSIS_ID.eq(entityId))
                .and(MISC_ANALYSIS_OWNERS.WORKSPACE_USER_ID.eq(workspaceUserId))
                .execute();
            return deleted > 0;
        } catch (Exception e) {
            log.error("Error removing misc analysis owner: {}", e.getMessage());
            throw new SQLException("Error removing misc analysis owner", e);
        }
    }

    @Override
    public List<AssigneeDTO> getOwners(int entityId) throws SQLException {
        try {
            // The workspace users table is joined twice, once for the owner and once for the
            // assigner, so the second copy needs its own alias to be told apart.
            WorkspaceUsers assignedByUser = WORKSPACE_USERS.as("assigned_by_user");
            // Inner joins drop an owner whose workspace user or user row is missing. The left join
            // keeps owners with no assigner, leaving assignedByUserName null. Rows come out oldest
            // assignment first, and an analysis with no owners gives an empty list.
            return dslContext.select(
                    MISC_ANALYSIS_OWNERS.WORKSPACE_USER_ID,
                    WORKSPACE_USERS.USER_NAME,
                    USERS.FIRST_NAME,
                    USERS.LAST_NAME,
                    assignedByUser.USER_NAME.as(ASSIGNED_BY_USER_NAME),
                    MISC_ANALYSIS_OWNERS.ASSIGNED_AT
                )
                .from(MISC_ANALYSIS_OWNERS)
                .join(WORKSPACE_USERS).on(MISC_ANALYSIS_OWNERS.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                .join(USERS).on(WORKSPACE_USERS.USER_NAME.eq(USERS.USER_NAME))
                .leftJoin(assignedByUser).on(MISC_ANALYSIS_OWNERS.ASSIGNED_BY.eq(assignedByUser.ID))
                .where(MISC_ANALYSIS_OWNERS.MISC_ANALYSIS_ID.eq(entityId))
                .orderBy(MISC_ANALYSIS_OWNERS.ASSIGNED_AT)
                .fetch(record -> AssigneeDTO.builder()
                    .workspaceUserId(record.get(MISC_ANALYSIS_OWNERS.WORKSPACE_USER_ID))
                    .userName(record.get(WORKSPACE_USERS.USER_NAME))
                    .firstName(record.get(USERS.FIRST_NAME))
                    .lastName(record.get(USERS.LAST_NAME))
                    .assignedByUserName(record.get(ASSIGNED_BY_USER_NAME, String.class))
                    .assignedAt(record.get(MISC_ANALYSIS_OWNERS.ASSIGNED_AT))
                    .build());
        } catch (Exception e) {
            log.error("Error getting misc analysis owners: {}", e.getMessage());
            throw new SQLException("Error getting misc analysis owners", e);
        }
    }

    @Override
    public Map<Integer, List<AssigneeDTO>> getOwnersByEntityIds(List<Integer> entityIds) throws SQLException {
        // Returns an immutable empty map without touching the database, which also keeps an empty
        // IN list out of the SQL.
        if (entityIds == null || entityIds.isEmpty()) {
            return Map.of();
        }

        try {
            WorkspaceUsers assignedByUser = WORKSPACE_USERS.as("assigned_by_user");
            // Same joins and ordering as getOwners plus the misc analysis id, so all requested ids
            // are served by one query. A duplicate id in the input matches the same rows once and
            // does not repeat owners.
            var results = dslContext.select(
                    MISC_ANALYSIS_OWNERS.MISC_ANALYSIS_ID,
                    MISC_ANALYSIS_OWNERS.WORKSPACE_USER_ID,
                    WORKSPACE_USERS.USER_NAME,
                    USERS.FIRST_NAME,
                    USERS.LAST_NAME,
                    assignedByUser.USER_NAME.as(ASSIGNED_BY_USER_NAME),
                    MISC_ANALYSIS_OWNERS.ASSIGNED_AT
                )
                .from(MISC_ANALYSIS_OWNERS)
                .join(WORKSPACE_USERS).on(MISC_ANALYSIS_OWNERS.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                .join(USERS).on(WORKSPACE_USERS.USER_NAME.eq(USERS.USER_NAME))
                .leftJoin(assignedByUser).on(MISC_ANALYSIS_OWNERS.ASSIGNED_BY.eq(assignedByUser.ID))
                .where(MISC_ANALYSIS_OWNERS.MISC_ANALYSIS_ID.in(entityIds))
                .orderBy(MISC_ANALYSIS_OWNERS.ASSIGNED_AT)
                .fetch();

            // Rows arrive sorted by assignment time, so appending in fetch order keeps each
            // analysis's list oldest first. For example, rows (7,u1), (9,u2), (7,u3) give
            // {7:[u1,u3], 9:[u2]}.
            Map<Integer, List<AssigneeDTO>> grouped = new HashMap<>();
            for (var r : results) {
                // Unboxed to int; the id is never null here because the IN filter only matches
                // rows that have one.
                int eid = r.get(MISC_ANALYSIS_OWNERS.MISC_ANALYSIS_ID);
                grouped.computeIfAbsent(eid, k -> new ArrayList<>())
                    .add(AssigneeDTO.builder()
                        .workspaceUserId(r.get(MISC_ANALYSIS_OWNERS.WORKSPACE_USER_ID))
                        .userName(r.get(WORKSPACE_USERS.USER_NAME))
                        .firstName(r.get(USERS.FIRST_NAME))
                        .lastName(r.get(USERS.LAST_NAME))
                        .assignedByUserName(r.get(ASSIGNED_BY_USER_NAME, String.class))
                        .assignedAt(r.get(MISC_ANALYSIS_OWNERS.ASSIGNED_AT))
                        .build());
            }
            // A mutable HashMap, unlike the immutable empty map returned above. Ids that matched
            // no rows have no key, so callers must treat a missing key as no owners.
            return grouped;
        } catch (Exception e) {
            log.error("Error batch loading misc analysis owners: {}", e.getMessage());
            throw new SQLException("Error batch loading misc analysis owners", e);
        }
    }

}
