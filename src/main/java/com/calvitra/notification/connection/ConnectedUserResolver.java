/*
 * Finds the workspace users connected to an entity: its owners (the owner table of its type) and
 * the users assigned to it (entity_assignment). Both are workspace user ids; only members of the
 * entity's workspace are returned.
 */
package com.calvitra.notification.connection;

import static com.calvitra.documentstore.db.Tables.CONTRACT_OWNERS;
import static com.calvitra.documentstore.db.Tables.ENTITY_ASSIGNMENT;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_OWNERS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_OWNERS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OWNERS;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;

import com.calvitra.entityassignment.EntityType;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Select;
import org.springframework.stereotype.Component;

/**
 * Spring component whose resolve builds one SQL query: the owner subquery from ownersOf and the
 * assignment subquery go in as IN conditions, and the query runs only at fetch.
 */
@Component
@RequiredArgsConstructor
public class ConnectedUserResolver {

    private final DSLContext dslContext;

    public Set<Integer> resolve(int workspaceId, EntityType entityType, int entityId) {
        Select<? extends org.jooq.Record1<Integer>> owners = ownersOf(entityType, entityId);
        // Assignments are matched on the EntityType constant name stored in ENTITY_TYPE, so
        // renaming a constant would stop matching rows already stored under the old name.
        Select<? extends org.jooq.Record1<Integer>> assignees = dslContext.select(ENTITY_ASSIGNMENT.USER_ID)
                .from(ENTITY_ASSIGNMENT)
                .where(ENTITY_ASSIGNMENT.ENTITY_TYPE.eq(entityType.name()))
                .and(ENTITY_ASSIGNMENT.ENTITY_ID.eq(entityId));
        Field<Integer> userId = WORKSPACE_USERS.ID;
        // The workspace filter drops owners or assignees who are not members of this workspace. A
        // user who is both owner and assignee appears once, because each workspace user row is
        // read once. Ordering by id and copying into a LinkedHashSet gives a mutable set in
        // ascending order, e.g. {3, 7, 12}, which resolveExcluding then edits in place.
        return new LinkedHashSet<>(dslContext.select(userId)
                .from(WORKSPACE_USERS)
                .where(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .and(userId.in(owners).or(userId.in(assignees)))
                .orderBy(userId)
                .fetch(userId));
    }

    /** As resolve, without the actor (a null actor removes nobody). */
    public Set<Integer> resolveExcluding(int workspaceId, EntityType entityType, int entityId, Integer actorUserId) {
        Set<Integer> users = resolve(workspaceId, entityType, entityId);
        // With actorUserId 7, the set {3, 7, 12} from resolve becomes {3, 12}.
        users.removeIf(user -> Objects.equals(user, actorUserId));
        return users;
    }

    private Select<? extends org.jooq.Record1<Integer>> ownersOf(EntityType entityType, int entityId) {
        // This is a switch expression over an enum with no default, so adding an EntityType
        // constant without an owner-table case here stops compilation.
        return switch (entityType) {
            case OPPORTUNITY -> dslContext.select(OPPORTUNITY_OWNERS.WORKSPACE_USER_ID).from(OPPORTUNITY_OWNERS)
                    .where(OPPORTUNITY_OWNERS.OPPORTUNITY_ID.eq(entityId));
            case PROPOSAL -> dslContext.select(PROPOSAL_OWNERS.WORKSPACE_USER_ID).from(PROPOSAL_OWNERS)
                    .where(PROPOSAL_OWNERS.PROPOSAL_ID.eq(entityId));
            case CONTRACT -> dslContext.select(CONTRACT_OWNERS.WORKSPACE_USER_ID).from(CONTRACT_OWNERS)
                    .where(CONTRACT_OWNERS.CONTRACT_ID.eq(entityId));
            case MISC_ANALYSIS -> dslContext.select(MISC_ANALYSIS_OWNERS.WORKSPACE_USER_ID).from(MISC_ANALYSIS_OWNERS)
                    .where(MISC_ANALYSIS_OWNERS.MISC_ANALYSIS_ID.eq(entityId));
        };
    }
}
