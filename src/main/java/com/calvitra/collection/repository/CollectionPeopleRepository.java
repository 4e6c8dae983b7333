/*
 * Supplies the data used to display who edits collections, each method issuing a single batched
 * query. findEditorIds returns each collection's editor ids in grant order. findPeople turns those
 * workspace_user ids into CollectionPerson values carrying name parts and a USER-role flag.
 * findDisplayNames maps user names to a combined display name. Empty inputs return an immutable
 * empty map without querying.
 */
package com.calvitra.collection.repository;

import static com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR;
import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.UserRoles.USER_ROLES;
import static com.calvitra.documentstore.db.tables.Users.USERS;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;

import com.calvitra.collection.domain.CollectionPerson;
import com.calvitra.enums.Roles;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Batched reads that hydrate collection editors at read time: names resolve
 * against {@code users} by {@code user_name}, and a member's {@code licensed}
 * flag is read from {@code user_roles}.
 */
@Repository
@RequiredArgsConstructor
public class CollectionPeopleRepository {

    private final DSLContext dslContext;

    /**
     * Hydrates editor people for the given workspace_user ids in one query.
     * Names join by user_name; {@code licensed} probes {@code user_roles} with
     * EXISTS.
     */
    public Map<Integer, CollectionPerson> findPeople(Set<Integer> workspaceUserIds) {
        if (workspaceUserIds.isEmpty()) {
            return Map.of();
        }

        // Correlated EXISTS tied to the outer WORKSPACE_USERS.ID and evaluated for each selected
        // row; it is true when the member has at least one role named USER, so several matching
        // role rows still give a single true.
        Field<Boolean> licensed = DSL.field(
                DSL.exists(DSL.selectOne()
                        .from(USER_ROLES)
                        .join(ROLES).on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID))
                        .where(USER_ROLES.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                        .and(ROLES.ROLE_NAME.eq(Roles.UserRoles.USER.getRoleName()))));

        // The left join keeps members with no users row, whose first and last names come back
        // null. Ids not found in workspace_users get no map entry. Boolean.TRUE.equals turns a
        // null flag into false.
        return dslContext
                .select(WORKSPACE_USERS.ID,
                        WORKSPACE_USERS.USER_NAME,
                        USERS.FIRST_NAME,
                        USERS.LAST_NAME,
                        licensed)
                .from(WORKSPACE_USERS)
                .leftJoin(USERS)
                .on(USERS.USER_NAME.eq(WORKSPACE_USERS.USER_NAME))
                .where(WORKSPACE_USERS.ID.in(workspaceUserIds))
                .fetchMap(WORKSPACE_USERS.ID, row -> new CollectionPerson(
                        row.value1(),
                        row.value2(),
                        row.value3(),
                        row.value4(),
                        Boolean.TRUE.equals(row.value5())));
    }

    /**
     * Batch-loads each collection's editor ids, ordered by grant time then id.
     */
    public Map<Integer, List<Integer>> findEditorIds(Set<Integer> collectionIds) {
        // Returns an immutable empty map instead of querying with an empty IN list.
        if (collectionIds.isEmpty()) {
            return Map.of();
        }
        // Rows are sorted before grouping, and the LinkedHashMap keeps first-seen order. Example:
        // c1/u4 at t3, c2/u9 at t2 and c1/u3 at t1 sort to u3, u9, u4 and group into {c1:[3,4],
        // c2:[9]}. Collections without editors are absent from the map.
        return dslContext
                .select(COLLECTION_EDITOR.COLLECTION_ID, COLLECTION_EDITOR.WORKSPACE_USER_ID)
                .from(COLLECTION_EDITOR)
                .where(COLLECTION_EDITOR.COLLECTION_ID.in(collectionIds))
                .orderBy(COLLECTION_EDITOR.ADDED_AT, COLLECTION_EDITOR.ID)
                .fetch()
                .stream()
                .collect(Collectors.groupingBy(
                        row -> row.value1(),
                        LinkedHashMap::new,
                        Collectors.mapping(row -> row.value2(), Collectors.toCollection(ArrayList::new))));
    }

    /**
     * Resolves member display names for a set of usernames in one query.
     * A blank name falls back to the username.
     */
    public Map<String, String> findDisplayNames(Set<String> userNames) {
        // Returns an immutable empty map instead of querying with an empty IN list.
        if (userNames.isEmpty()) {
            return Map.of();
        }

        // A user name with no users row is absent from the result and gets no fallback; only names
        // that exist but are blank fall back.
        return dslContext
                .select(USERS.USER_NAME, USERS.FIRST_NAME, USERS.LAST_NAME)
                .from(USERS)
                .where(USERS.USER_NAME.in(userNames))
                .fetchMap(USERS.USER_NAME,
                        row -> displayName(row.value1(), row.value2(), row.value3()));
    }

    /** "First Last", falling back to the user name when the name is blank. */
    private static String displayName(String userName, String firstName, String lastName) {
        // Example: a null first name with last name "Lee" gives " Lee", trimmed to "Lee"; when
        // both are null the result is " ", which trims to empty, so userName is returned.
        String combined = (nullToEmpty(firstName) + " " + nullToEmpty(lastName)).trim();
        return combined.isEmpty() ? userName : combined;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
