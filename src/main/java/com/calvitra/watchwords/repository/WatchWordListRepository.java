/*
 * Reads and writes rows of WATCH_WORD_LISTS through jOOQ and turns each record into a
 * WatchWordListResponse with WatchWordListMapper, using the shared ObjectMapper for the JSONB
 * categories column. Nearly every query filters by workspace id as well as by list id, so a list
 * that belongs to another workspace behaves as if it did not exist. Lock state is kept in the
 * LOCKED and LOCKED_BY columns: the per-list, per-user and global updates clear LOCKED_BY whenever
 * they unlock. Single-row writes throw GenericNotFoundException when nothing matches, and the lock
 * and delete methods wrap any other failure in a checked SQLException.
 */
package com.calvitra.watchwords.repository;

import static com.calvitra.documentstore.db.Tables.WATCH_WORD_LISTS;
import static org.jooq.JSONB.jsonb;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.tables.records.WatchWordListsRecord;
import com.calvitra.exception.GenericNotFoundException;
import com.calvitra.watchwords.dto.CreateWatchWordListRequest;
import com.calvitra.watchwords.dto.UpdateWatchWordListRequest;
import com.calvitra.watchwords.dto.WatchWordListResponse;
import com.calvitra.watchwords.mapper.WatchWordListMapper;

import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class WatchWordListRepository {

    /**
     * This one message is used for every not-found case, whether the id is missing or belongs to
     * another workspace.
     */
    private static final String WATCHWORD_LIST_NOT_FOUND = "Watchword list not found";

    private final DSLContext dslContext;
    private final ObjectMapper objectMapper;

    public WatchWordListRepository(DSLContext dslContext, ObjectMapper objectMapper) {
        this.dslContext = dslContext;
        this.objectMapper = objectMapper;
    }

    public List<WatchWordListResponse> getWatchWordListsByWorkspaceId(int workspaceId, String username) {
        // Ordering by the numeric ID column keeps the returned order stable between calls; the
        // caller's username is passed to the mapper for each row.
        return dslContext.selectFrom(WATCH_WORD_LISTS)
                .where(WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId))
                .orderBy(WATCH_WORD_LISTS.ID.asc())
                .fetch(dbRecord -> WatchWordListMapper.toWatchWordListResponse(username, dbRecord, objectMapper));
    }

    public WatchWordListResponse createWatchWordList(int workspaceId, String username, CreateWatchWordListRequest request) {
        // Categories are serialized to a JSON string first and stored as JSONB; CREATED_BY and
        // UPDATED_BY both start as the creator.
        String categoriesJson = WatchWordListMapper.extractWatchWordCategoriesToJson(request, objectMapper);
        WatchWordListsRecord dbRecord = dslContext.insertInto(WATCH_WORD_LISTS)
                .set(WATCH_WORD_LISTS.WORKSPACE_ID, workspaceId)
                .set(WATCH_WORD_LISTS.NAME, request.getName())
                .set(WATCH_WORD_LISTS.DESCRIPTION, request.getDescription())
                .set(WATCH_WORD_LISTS.CATEGORIES, jsonb(categoriesJson))
                .set(WATCH_WORD_LISTS.CREATED_BY, username)
                .set(WATCH_WORD_LISTS.UPDATED_BY, username)
                .returning()
                .fetchOne();
        return WatchWordListMapper.toWatchWordListResponse(username, dbRecord, objectMapper);
    }

    public WatchWordListResponse getWatchWordListById(int workspaceId, String username, UUID id) {
        WatchWordListsRecord dbRecord = dslContext.selectFrom(WATCH_WORD_LISTS)
                .where(WATCH_WORD_LISTS.WATCH_WORD_LIST_ID.eq(id))
                .and(WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId))
                .fetchOne();
        // The record is null both when the id does not exist and when it belongs to a different
        // workspace.
        if (dbRecord == null) {
            throw new GenericNotFoundException(WATCHWORD_LIST_NOT_FOUND);
        }
        return WatchWordListMapper.toWatchWordListResponse(username, dbRecord, objectMapper);
    }

    /**
     * Only the name column is read, and an empty Optional is returned instead of an exception when
     * nothing matches.
     */
    public java.util.Optional<String> findName(int workspaceId, UUID id) {
        return dslContext.select(WATCH_WORD_LISTS.NAME)
                .from(WATCH_WORD_LISTS)
                .where(WATCH_WORD_LISTS.WATCH_WORD_LIST_ID.eq(id))
                .and(WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(WATCH_WORD_LISTS.NAME);
    }

    public java.util.Map<UUID, WatchWordListResponse> getWatchWordListsByIds(int workspaceId, String username, java.util.Collection<UUID> ids) {
        java.util.Map<UUID, WatchWordListResponse> lists = dslContext.selectFrom(WATCH_WORD_LISTS)
                .where(WATCH_WORD_LISTS.WATCH_WORD_LIST_ID.in(ids))
                .and(WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId))
                .fetch(dbRecord -> WatchWordListMapper.toWatchWordListResponse(username, dbRecord, objectMapper))
                .stream()
                .collect(java.util.stream.Collectors.toMap(WatchWordListResponse::getId, java.util.function.Function.identity()));
        // Any requested id that has no matching row in this workspace fails the whole call; for
        // example, ids {A, B} with only A stored gives key set {A}, which lacks B, so the method
        // throws. An empty ids collection passes this check.
        if (!lists.keySet().containsAll(ids)) {
            throw new GenericNotFoundException(WATCHWORD_LIST_NOT_FOUND);
        }
        return lists;
    }

    public WatchWordListResponse updateWatchWordList(int workspaceId, String username, UUID id, UpdateWatchWordListRequest request) {
        // Name, description and categories are all replaced, and the categories are sent as a
        // whole new JSON array rather than merged with the stored value.
        String categoriesJson = WatchWordListMapper.convertUpdateCategoriesToJson(request.getCategories(), objectMapper);
        WatchWordListsRecord dbRecord = dslContext.update(WATCH_WORD_LISTS)
                .set(WATCH_WORD_LISTS.NAME, request.getName())
                .set(WATCH_WORD_LISTS.DESCRIPTION, request.getDescription())
                .set(WATCH_WORD_LISTS.CATEGORIES, jsonb(categoriesJson))
                .set(WATCH_WORD_LISTS.UPDATED_BY, username)
                .set(WATCH_WORD_LISTS.UPDATED_ON, OffsetDateTime.now())
                .where(WATCH_WORD_LISTS.WATCH_WORD_LIST_ID.eq(id))
                .and(WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId))
                .returning()
                .fetchOne();
        // With returning(), fetchOne yields null when no row matched the id and workspace, which
        // is treated as not found.
        if (dbRecord == null) {
            throw new GenericNotFoundException(WATCHWORD_LIST_NOT_FOUND);
        }
        return WatchWordListMapper.toWatchWordListResponse(username, dbRecord, objectMapper);
    }

    public void updateLock(int workspaceId, UUID id, boolean locked, String username) throws SQLException {
        try {
            int rows = dslContext.update(WATCH_WORD_LISTS)
                    .set(WATCH_WORD_LISTS.LOCKED, locked)
                    .set(WATCH_WORD_LISTS.LOCKED_BY, locked ? username : null)
                    .set(WATCH_WORD_LISTS.UPDATED_ON, OffsetDateTime.now())
                    .where(WATCH_WORD_LISTS.WATCH_WORD_LIST_ID.eq(id))
                    .and(WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId))
                    .execute();
            if (rows == 0) {
                throw new GenericNotFoundException(WATCHWORD_LIST_NOT_FOUND);
            }
        } catch (GenericNotFoundException e) {
            throw e;
        } catch (Exception e) {
            // Only the message is logged, and the new SQLException does not carry the original
            // exception as its cause.
            log.error(e.getMessage());
            throw new SQLException("Unexpected error updating watchword list lock");
        }
    }

    /**
     * Matches on LOCKED_BY across all workspaces; with lock false it releases every list the user
     * holds, and with lock true it changes only rows that already name this user. UPDATED_ON is
     * left unchanged here.
     */
    public void updateAllLocksForUser(boolean lock, String username) throws SQLException {
        try {
            dslContext.update(WATCH_WORD_LISTS)
                    .set(WATCH_WORD_LISTS.LOCKED, lock)
                    .set(WATCH_WORD_LISTS.LOCKED_BY, lock ? username : null)
                    .where(WATCH_WORD_LISTS.LOCKED_BY.eq(username))
                    .execute();
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new SQLException("Unexpected error updating watchword list locks for user " + username);
        }
    }

    /**
     * This runs with no where clause, so it clears every lock in every workspace.
     */
    public void resetAllLocks() throws SQLException {
        try {
            dslContext.update(WATCH_WORD_LISTS)
                    .set(WATCH_WORD_LISTS.LOCKED, false)
                    .set(WATCH_WORD_LISTS.LOCKED_BY, (String) null)
                    .execute();
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new SQLException("Unexpected error resetting all watchword list locks");
        }
    }

    public void setDefaultWatchWordList(int workspaceId, UUID watchWordListId) {
        // A single statement sets DEFAULT_LIST to the result of the id comparison for each row;
        // for lists A, B and C with B chosen, B becomes true and A and C become false. An id that
        // is not in the workspace leaves every row false.
        dslContext.update(WATCH_WORD_LISTS)
                .set(WATCH_WORD_LISTS.DEFAULT_LIST, WATCH_WORD_LISTS.WATCH_WORD_LIST_ID.eq(watchWordListId))
                .where(WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    public Optional<WatchWordListResponse> getDefaultWatchWordList(int workspaceId) {
        WatchWordListsRecord dbRecord = dslContext.selectFrom(WATCH_WORD_LISTS)
                .where(WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId))
                .and(WATCH_WORD_LISTS.DEFAULT_LIST.isTrue())
                .fetchOne();
        if (dbRecord == null) {
            return Optional.empty();
        }
        // The mapper receives a null username here because no user context is passed in.
        return Optional.of(WatchWordListMapper.toWatchWordListResponse(null, dbRecord, objectMapper));
    }

    public void deleteWatchWordList(int workspaceId, UUID id) throws SQLException {
        try {
            int rows = dslContext.deleteFrom(WATCH_WORD_LISTS)
                    .where(WATCH_WORD_LISTS.WATCH_WORD_LIST_ID.eq(id))
                    .and(WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId))
                    .execute();
            // Zero deleted rows means no list with this id exists in the workspace; the catch
            // order below keeps that error as not found.
            if (rows == 0) {
                throw new GenericNotFoundException(WATCHWORD_LIST_NOT_FOUND);
            }
        } catch (GenericNotFoundException e) {
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new SQLException("Unexpected error deleting watchword list");
        }
    }
}
