/*
 * Reads and writes collection editor grants in the collection_editor table through the injected
 * jOOQ context. editorIdsOf reads the current grants. licensedMembersOfOwnersWorkspace narrows the
 * requested ids to members who share the owner's workspace and hold a USER role. The add and
 * remove methods insert or delete grant rows. Each method runs one independent statement, and the
 * class keeps no state beyond the context. Every method that takes a set returns early when the
 * set is empty, so an empty IN list or VALUES clause never reaches the database.
 */
package com.calvitra.collection.repository;

import static com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR;
import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.UserRoles.USER_ROLES;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;

import com.calvitra.documentstore.db.tables.WorkspaceUsers;
import com.calvitra.enums.Roles;

import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Persistence for collection editor (share) assignment: who is on which
 * collection, grant/revoke, and removal of editor rows by collection or by
 * workspace membership.
 */
@Repository
@RequiredArgsConstructor
public class CollectionEditorRepository {

    private final DSLContext dslContext;

    /** Current editors of a collection, as workspace_user ids. */
    public Set<Integer> editorIdsOf(int collectionId) {
        // Wrapping the fetched list in a HashSet drops ordering and collapses any repeated id; a
        // collection with no editors yields an empty mutable set.
        return new HashSet<>(dslContext
                .select(COLLECTION_EDITOR.WORKSPACE_USER_ID)
                .from(COLLECTION_EDITOR)
                .where(COLLECTION_EDITOR.COLLECTION_ID.eq(collectionId))
                .fetch(COLLECTION_EDITOR.WORKSPACE_USER_ID));
    }

    /**
     * The subset of {@code candidateIds} that (a) belong to the workspace of
     * {@code ownerWorkspaceUserId} and (b) hold a USER role there.
     */
    public Set<Integer> licensedMembersOfOwnersWorkspace(
            int ownerWorkspaceUserId, Set<Integer> candidateIds) {

        // Returns an immutable empty set here, unlike the mutable HashSet returned below, so
        // callers must not add to the result without copying it.
        if (candidateIds.isEmpty()) {
            return Set.of();
        }

        // The owner's membership row pins the workspace — no cross-workspace read.
        WorkspaceUsers owner = WORKSPACE_USERS.as("owner_membership");

        // Self-joins workspace_users, with the alias row as the owner and the plain row as a
        // candidate, matched on equal workspace_id. Example: owner 5 is in workspace 9 and the
        // candidates are {7, 8, 12}. If 7 and 8 are in workspace 9 but only 7 has a USER role row,
        // the result is {7}. An owner id with no row matches nothing, so the result is empty.
        return new HashSet<>(dslContext
                .select(WORKSPACE_USERS.ID)
                .from(WORKSPACE_USERS)
                .join(owner).on(owner.WORKSPACE_ID.eq(WORKSPACE_USERS.WORKSPACE_ID))
                .where(owner.ID.eq(ownerWorkspaceUserId))
                .and(WORKSPACE_USERS.ID.in(candidateIds))
                .andExists(DSL.selectOne()
                        .from(USER_ROLES)
                        .join(ROLES).on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID))
                        .where(USER_ROLES.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                        .and(ROLES.ROLE_NAME.eq(Roles.UserRoles.USER.getRoleName())))
                .fetch(WORKSPACE_USERS.ID));
    }

    /** Grants editor on a collection to each workspaceUserId, recording who added them. ON CONFLICT DO NOTHING. */
    public void addEditors(int collectionId, Set<Integer> workspaceUserIds, int addedBy) {
        // Skips building an INSERT that would have no VALUES tuples.
        if (workspaceUserIds.isEmpty()) {
            return;
        }
        // Builds one multi-row INSERT in which each id appends a tuple sharing the same
        // collectionId and addedBy, so three ids become three rows in a single statement.
        var insert = dslContext.insertInto(
                COLLECTION_EDITOR,
                COLLECTION_EDITOR.COLLECTION_ID,
                COLLECTION_EDITOR.WORKSPACE_USER_ID,
                COLLECTION_EDITOR.ADDED_BY);
        workspaceUserIds.forEach(workspaceUserId ->
                insert.values(collectionId, workspaceUserId, addedBy));
        // A tuple that hits a key or unique conflict is skipped rather than failing the statement,
        // so the remaining tuples still insert.
        insert.onConflictDoNothing().execute();
    }

    /** Revokes a set of editors from a collection by workspace_user id. */
    public void removeEditors(int collectionId, Set<Integer> workspaceUserIds) {
        // Avoids issuing a DELETE with an empty IN list.
        if (workspaceUserIds.isEmpty()) {
            return;
        }
        // Only rows matching both the collection and an id in the set are deleted; ids that hold
        // no grant are ignored without error.
        dslContext.deleteFrom(COLLECTION_EDITOR)
                .where(COLLECTION_EDITOR.COLLECTION_ID.eq(collectionId))
                .and(COLLECTION_EDITOR.WORKSPACE_USER_ID.in(workspaceUserIds))
                .execute();
    }

    /** Drops a member's editor rows on the given collections. */
    public void removeEditorFrom(int workspaceUserId, Set<Integer> collectionIds) {
        // Avoids issuing a DELETE with an empty IN list.
        if (collectionIds.isEmpty()) {
            return;
        }
        // Mirror of removeEditors with the roles swapped: one member fixed, many collections, and
        // collections where the member is not an editor are left untouched.
        dslContext.deleteFrom(COLLECTION_EDITOR)
                .where(COLLECTION_EDITOR.WORKSPACE_USER_ID.eq(workspaceUserId))
                .and(COLLECTION_EDITOR.COLLECTION_ID.in(collectionIds))
                .execute();
    }

    /** Drops every editor row a member holds. */
    public void removeFromEveryCollection(int workspaceUserId) {
        // No guard is needed because the filter is a single id; a member with no grants deletes
        // zero rows.
        dslContext.deleteFrom(COLLECTION_EDITOR)
                .where(COLLECTION_EDITOR.WORKSPACE_USER_ID.eq(workspaceUserId))
                .execute();
    }

    /** Drops all editor rows of a collection. */
    public void removeAllEditors(int collectionId) {
        // Deletes grants regardless of who added them; a collection with no editors deletes
        // nothing.
        dslContext.deleteFrom(COLLECTION_EDITOR)
                .where(COLLECTION_EDITOR.COLLECTION_ID.eq(collectionId))
                .execute();
    }
}
