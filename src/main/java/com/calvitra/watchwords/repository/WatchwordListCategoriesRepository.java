/*
 * Reads and writes the workspace's watchword list categories (table WATCHWORD_LIST_CATEGORIES):
 * each row has an integer key used by the link table, a UUID exposed through the API, the name and
 * the edit lock (LOCKED with LOCKED_BY).
 */
package com.calvitra.watchwords.repository;

import static com.calvitra.documentstore.db.Tables.WATCHWORD_LIST_CATEGORIES;

import com.calvitra.watchwords.dto.WatchwordListCategory;

import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Record2;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@RequiredArgsConstructor
public class WatchwordListCategoriesRepository {

    private final DSLContext dslContext;

    /** The workspace's categories in creation order. */
    public List<WatchwordListCategory> findByWorkspaceId(int workspaceId) {
        return dslContext.select(WATCHWORD_LIST_CATEGORIES.WATCH_WORD_LIST_CAT_ID, WATCHWORD_LIST_CATEGORIES.TYPE_NAME)
                .from(WATCHWORD_LIST_CATEGORIES)
                .where(WATCHWORD_LIST_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .orderBy(WATCHWORD_LIST_CATEGORIES.ID.asc())
                .fetch(row -> new WatchwordListCategory(row.value1(), row.value2()));
    }

    /** The user holding the lock on any of the workspace's categories, or null. */
    public String findLockHolder(int workspaceId) {
        return dslContext.select(WATCHWORD_LIST_CATEGORIES.LOCKED_BY)
                .from(WATCHWORD_LIST_CATEGORIES)
                .where(WATCHWORD_LIST_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .and(WATCHWORD_LIST_CATEGORIES.LOCKED.isTrue())
                .and(WATCHWORD_LIST_CATEGORIES.LOCKED_BY.isNotNull())
                .orderBy(WATCHWORD_LIST_CATEGORIES.ID.asc())
                .limit(1)
                .fetchOne(WATCHWORD_LIST_CATEGORIES.LOCKED_BY);
    }

    /** Maps the given category UUIDs of the workspace to their integer keys; unknown ids are left out. */
    public Map<UUID, Integer> findInternalIdsByUuids(int workspaceId, Collection<UUID> uuids) {
        if (uuids == null || uuids.isEmpty()) {
            return Map.of();
        }
        return dslContext.select(WATCHWORD_LIST_CATEGORIES.WATCH_WORD_LIST_CAT_ID, WATCHWORD_LIST_CATEGORIES.ID)
                .from(WATCHWORD_LIST_CATEGORIES)
                .where(WATCHWORD_LIST_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .and(WATCHWORD_LIST_CATEGORIES.WATCH_WORD_LIST_CAT_ID.in(uuids))
                .fetch()
                .stream()
                .collect(Collectors.toMap(Record2::value1, Record2::value2));
    }

    public void insert(int workspaceId, String name, String username) {
        dslContext.insertInto(WATCHWORD_LIST_CATEGORIES)
                .set(WATCHWORD_LIST_CATEGORIES.WATCH_WORD_LIST_CAT_ID, UUID.randomUUID())
                .set(WATCHWORD_LIST_CATEGORIES.WORKSPACE_ID, workspaceId)
                .set(WATCHWORD_LIST_CATEGORIES.TYPE_NAME, name)
                .set(WATCHWORD_LIST_CATEGORIES.CREATED_BY, username)
                .set(WATCHWORD_LIST_CATEGORIES.UPDATED_BY, username)
                .set(WATCHWORD_LIST_CATEGORIES.LAST_UPDATED, OffsetDateTime.now())
                .execute();
    }

    public int rename(int workspaceId, UUID id, String name, String username) {
        return dslContext.update(WATCHWORD_LIST_CATEGORIES)
                .set(WATCHWORD_LIST_CATEGORIES.TYPE_NAME, name)
                .set(WATCHWORD_LIST_CATEGORIES.UPDATED_BY, username)
                .set(WATCHWORD_LIST_CATEGORIES.LAST_UPDATED, OffsetDateTime.now())
                .where(WATCHWORD_LIST_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .and(WATCHWORD_LIST_CATEGORIES.WATCH_WORD_LIST_CAT_ID.eq(id))
                .execute();
    }

    public void delete(int workspaceId, Collection<UUID> ids) {
        if (ids.isEmpty()) {
            return;
        }
        dslContext.deleteFrom(WATCHWORD_LIST_CATEGORIES)
                .where(WATCHWORD_LIST_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .and(WATCHWORD_LIST_CATEGORIES.WATCH_WORD_LIST_CAT_ID.in(ids))
                .execute();
    }

    /**
     * Sets or clears the lock on one category, or on all the workspace's categories when id is
     * null; returns the number of rows changed.
     */
    public int updateLock(int workspaceId, UUID id, boolean lock, String username) {
        var update = dslContext.update(WATCHWORD_LIST_CATEGORIES)
                .set(WATCHWORD_LIST_CATEGORIES.LOCKED, lock)
                .set(WATCHWORD_LIST_CATEGORIES.LOCKED_BY, lock ? username : null)
                .where(WATCHWORD_LIST_CATEGORIES.WORKSPACE_ID.eq(workspaceId));
        return id == null ? update.execute() : update.and(WATCHWORD_LIST_CATEGORIES.WATCH_WORD_LIST_CAT_ID.eq(id)).execute();
    }

    /** With lock false, releases every category lock the user holds in any workspace. */
    public void updateAllLocksForUser(boolean lock, String username) throws SQLException {
        try {
            dslContext.update(WATCHWORD_LIST_CATEGORIES)
                    .set(WATCHWORD_LIST_CATEGORIES.LOCKED, lock)
                    .set(WATCHWORD_LIST_CATEGORIES.LOCKED_BY, lock ? username : null)
                    .where(WATCHWORD_LIST_CATEGORIES.LOCKED_BY.eq(username))
                    .execute();
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new SQLException("Unexpected error updating watchword list category locks for user " + username);
        }
    }

    /** Clears every category lock in every workspace (start-up). */
    public void resetAllLocks() throws SQLException {
        try {
            dslContext.update(WATCHWORD_LIST_CATEGORIES)
                    .set(WATCHWORD_LIST_CATEGORIES.LOCKED, false)
                    .set(WATCHWORD_LIST_CATEGORIES.LOCKED_BY, (String) null)
                    .execute();
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new SQLException("Unexpected error resetting all watchword list category locks");
        }
    }
}
