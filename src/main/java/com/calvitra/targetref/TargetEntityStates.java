/*
 * Resolves a batch of (type, id) references into existence, title and archive flags. resolve
 * groups the keys by type. addStatesForType parses each type's ids, checks that the type is known,
 * and hands them to fetchStates, which runs the table-specific query (fetch, or fetchCollections
 * for collections). Every outcome goes into two collections shared by the whole batch: a state map
 * holding only rows actually found, and a set of types that could not be read. The returned
 * Resolution answers per-reference questions from those two, treating absence from the map as
 * missing unless the type is unreadable.
 */
package com.calvitra.targetref;

import static com.calvitra.documentstore.db.Tables.COLLECTION;
import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;

import com.calvitra.entityassignment.EntityType;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.TableField;
import org.springframework.stereotype.Component;

/**
 * Turns a batch of referenced entity ids into their current state: does the entity's row
 * still exist, and has it been archived?
 *
 * <p>Reads go per type in grouped fetches, scoped to the given workspace: an entity counts
 * as existing only if its row belongs to the current workspace. A missing or
 * cross-workspace id therefore comes back as {@code missing = true}.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class TargetEntityStates {

    /** Pseudo-type for document collections, which are not an {@link EntityType}. */
    private static final String COLLECTION_ENTITY_TYPE = "COLLECTION";

    private final DSLContext dslContext;

    /**
     * Resolve the state of each (type, id) pair against the given workspace. Keys with a
     * null type or id are skipped. Types that are unknown, carry non-numeric ids, or fail
     * to be fetched land in {@link Resolution#unreadableEntityTypes()} and their ids are
     * not called missing.
     */
    public Resolution resolve(int workspaceId, Collection<EntityKey> keys) {
        // Groups ids so each type is queried once. The LinkedHashSet drops duplicates, so
        // (OPPORTUNITY, "7") given twice yields one id. A set is created only when an id is added,
        // so no type reaches a query with an empty id list.
        var idsByEntityType = new HashMap<String, Set<String>>();
        for (var key : keys) {
            if (key.entityType() == null || key.entityId() == null) {
                continue;
            }
            idsByEntityType.computeIfAbsent(key.entityType(), ignored -> new LinkedHashSet<>())
                    .add(key.entityId());
        }

        // Shared accumulators: each type either lands in unreadable or adds the rows it found
        // (possibly none) to states. An empty keys collection returns a Resolution with both
        // empty.
        Map<EntityKey, EntityState> states = new HashMap<>();
        Set<String> unreadable = new HashSet<>();
        idsByEntityType.forEach((entityType, ids) ->
                addStatesForType(workspaceId, entityType, ids, states, unreadable));
        return new Resolution(states, unreadable);
    }

    private void addStatesForType(int workspaceId, String entityType, Set<String> rawIds,
                                  Map<EntityKey, EntityState> states, Set<String> unreadable) {
        List<Integer> ids;
        try {
            // Parsing runs before the type check, so a value past Integer.MAX_VALUE such as
            // "2147483648" also fails the whole type.
            ids = rawIds.stream().map(Integer::parseInt).toList();
        } catch (NumberFormatException e) {
            // A non-numeric id makes the whole type unreadable rather than missing.
            unreadable.add(entityType);
            return;
        }
        // Passes only the collection pseudo-type or an exact, case-sensitive EntityType constant
        // name, which also guarantees EntityType.valueOf later cannot throw.
        if (!isReadable(entityType)) {
            unreadable.add(entityType);
            return;
        }
        try {
            // States are keyed by String.valueOf of the parsed int, so an input id "007" is stored
            // as "7" and only the canonical decimal form finds it afterwards.
            fetchStates(entityType, workspaceId, ids).forEach(
                    (id, state) -> states.put(new EntityKey(entityType, String.valueOf(id)), state));
        } catch (Exception e) {
            // A query failure throws before any put runs, so the type ends up unreadable with no
            // partial states.
            log.warn("Failed to resolve state for entityType={} in workspace={}", entityType,
                    workspaceId, e);
            unreadable.add(entityType);
        }
    }

    private static boolean isReadable(String entityType) {
        return COLLECTION_ENTITY_TYPE.equals(entityType)
                || Arrays.stream(EntityType.values()).anyMatch(e -> e.name().equals(entityType));
    }

    private Map<Integer, EntityState> fetchStates(String entityType, int workspaceId,
                                                  List<Integer> ids) {
        if (COLLECTION_ENTITY_TYPE.equals(entityType)) {
            return fetchCollections(workspaceId, ids);
        }
        return switch (EntityType.valueOf(entityType)) {
            case OPPORTUNITY -> fetch(OPPORTUNITY.TITLE, OPPORTUNITY.ID, OPPORTUNITY.WORKSPACE_ID,
                    OPPORTUNITY.ARCHIVED_AT, workspaceId, ids);
            case PROPOSAL -> fetch(PROPOSAL.TITLE, PROPOSAL.ID, PROPOSAL.WORKSPACE_ID,
                    PROPOSAL.ARCHIVED_AT, workspaceId, ids);
            case CONTRACT -> fetch(CONTRACT.NAME, CONTRACT.ID, CONTRACT.WORKSPACE_ID,
                    CONTRACT.ARCHIVED_AT, workspaceId, ids);
            case MISC_ANALYSIS -> fetch(MISC_ANALYSIS.NAME, MISC_ANALYSIS.ID,
                    MISC_ANALYSIS.WORKSPACE_ID, MISC_ANALYSIS.ARCHIVED_AT, workspaceId, ids);
        };
    }

    /**
     * The FROM clause comes from idColumn's table alone, so all four columns passed must belong to
     * that same table.
     */
    private Map<Integer, EntityState> fetch(TableField<?, String> titleColumn,
                                            TableField<?, Integer> idColumn,
                                            TableField<?, Integer> workspaceColumn,
                                            TableField<?, OffsetDateTime> archivedColumn,
                                            int workspaceId, List<Integer> ids) {
        Map<Integer, EntityState> states = new HashMap<>();
        // Filtering on both id and workspace means a row in another workspace is simply not
        // returned, which Resolution then reports as missing.
        for (var row : dslContext.select(idColumn, titleColumn, archivedColumn)
                .from(idColumn.getTable())
                .where(idColumn.in(ids)).and(workspaceColumn.eq(workspaceId))
                .fetch()) {
            // archived is true for any non-null archived timestamp.
            states.put(row.value1(), new EntityState(usableTitle(row.value2()),
                    row.value3() != null));
        }
        return states;
    }

    private Map<Integer, EntityState> fetchCollections(int workspaceId, List<Integer> ids) {
        Map<Integer, EntityState> states = new HashMap<>();
        // Collections are tied to a workspace through their owning workspace user. With the inner
        // join, a collection whose user row is absent is not returned and counts as missing.
        for (var row : dslContext.select(COLLECTION.ID, COLLECTION.TITLE)
                .from(COLLECTION)
                .join(WORKSPACE_USERS).on(WORKSPACE_USERS.ID.eq(COLLECTION.WORKSPACE_USER_ID))
                .where(COLLECTION.ID.in(ids))
                .and(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .fetch()) {
            // Collections have no archived column, so they are never reported as archived.
            states.put(row.value1(), new EntityState(usableTitle(row.value2()), false));
        }
        return states;
    }

    /**
     * Collapses null, empty and whitespace-only titles to null (for example "  " becomes null), so
     * callers test a single case.
     */
    private String usableTitle(String title) {
        return (title == null || title.isBlank()) ? null : title;
    }

    /** Identity of a referenced entity: its type/id pair. */
    public record EntityKey(String entityType, String entityId) { }

    public record EntityState(String title, boolean archived) { }

    /**
     * Resolved states for a batch, plus the types that could not be read at all.
     */
    public record Resolution(Map<EntityKey, EntityState> states, Set<String> unreadableEntityTypes) {

        /**
         * True when the referenced row cannot be confirmed in the current workspace
         * (deleted, never existed, or cross-workspace). A reference of an unreadable type
         * is not called missing - see {@link #unreadableEntityTypes()}.
         */
        public boolean missing(String entityType, String entityId) {
            // Null arguments match the null keys resolve skipped. A type never passed to resolve
            // is neither unreadable nor in states, so any id of it reports missing.
            if (entityType == null || entityId == null
                    || unreadableEntityTypes.contains(entityType)) {
                return false;
            }
            return !states.containsKey(new EntityKey(entityType, entityId));
        }

        public boolean archived(String entityType, String entityId) {
            // Unknown, missing and unreadable references all answer false, so this cannot tell
            // "not archived" from "not found"; pair it with missing.
            var state = states.get(new EntityKey(entityType, entityId));
            return state != null && state.archived();
        }

        /** The current title; null when unknown or blank. */
        public String title(String entityType, String entityId) {
            var state = states.get(new EntityKey(entityType, entityId));
            return state == null ? null : state.title();
        }
    }
}
