/*
 * Reads and writes COLLECTION_EDITOR rows through jOOQ's DAOImpl, keyed by each row's own Integer
 * id. Collection id and workspace user id are plain columns, queried with IN or inclusive range
 * conditions. Every method maps the matching rows to CollectionEditor POJOs using the
 * Configuration set on the DAO, so the no-argument constructor requires setConfiguration before
 * use.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.CollectionEditor;
import com.calvitra.documentstore.db.tables.records.CollectionEditorRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

public class CollectionEditorDao extends DAOImpl<CollectionEditorRecord, CollectionEditor, Integer> {

    /**
     * Leaves the configuration unset, so one must be supplied before calling any method below.
     */
    public CollectionEditorDao() {
        super(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR, CollectionEditor.class);
    }

    public CollectionEditorDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR, CollectionEditor.class, configuration);
    }

    @Override
    public Integer getId(CollectionEditor object) {
        // The key is the row's own id, not the collection and user pair, so findById and delete by
        // POJO need that id set.
        return object.getId();
    }

    public List<CollectionEditor> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR.ID, lowerInclusive, upperInclusive);
    }

    public List<CollectionEditor> fetchById(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR.ID, values);
    }

    /**
     * Returns null when no row has this id, and jOOQ throws if more than one row does.
     */
    public CollectionEditor fetchOneById(Integer value) {
        return fetchOne(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR.ID, value);
    }

    public Optional<CollectionEditor> fetchOptionalById(Integer value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR.ID, value);
    }

    public List<CollectionEditor> fetchRangeOfCollectionId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR.COLLECTION_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Takes several collection ids at once, so the editors of many collections come back in one
     * query, in no guaranteed order since no ORDER BY is applied.
     */
    public List<CollectionEditor> fetchByCollectionId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR.COLLECTION_ID, values);
    }

    public List<CollectionEditor> fetchRangeOfWorkspaceUserId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR.WORKSPACE_USER_ID, lowerInclusive, upperInclusive);
    }

    public List<CollectionEditor> fetchByWorkspaceUserId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR.WORKSPACE_USER_ID, values);
    }

    public List<CollectionEditor> fetchRangeOfAddedBy(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR.ADDED_BY, lowerInclusive, upperInclusive);
    }

    public List<CollectionEditor> fetchByAddedBy(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR.ADDED_BY, values);
    }

    /**
     * Both bounds are inclusive; (t, null) returns editors added at or after t, and (null, null)
     * returns every row.
     */
    public List<CollectionEditor> fetchRangeOfAddedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR.ADDED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Matches exact timestamps only, so use fetchRangeOfAddedAt for any span of time.
     */
    public List<CollectionEditor> fetchByAddedAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR.ADDED_AT, values);
    }
}
