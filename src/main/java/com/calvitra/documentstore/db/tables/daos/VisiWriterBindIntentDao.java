/*
 * Gives typed read access to the visi_writer_bind_intent table through jOOQ's DAOImpl, turning
 * each row into a VisiWriterBindIntent object. The inherited insert, update, delete and key lookup
 * methods find a row by the pair that getId returns. The methods added here each filter on one
 * column, either by an inclusive range or by a list of exact values. Every query runs through the
 * Configuration attached to the DAO, so an instance built with the no-argument constructor needs
 * one set before use.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.VisiWriterBindIntent;
import com.calvitra.documentstore.db.tables.records.VisiWriterBindIntentRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

/**
 * The third type parameter makes the primary key a two-column record, so inherited key methods
 * such as findById and deleteById take a Record2 of owner workspace user id and conversation key
 * rather than a single value.
 */
public class VisiWriterBindIntentDao extends DAOImpl<VisiWriterBindIntentRecord, VisiWriterBindIntent, Record2<Integer, UUID>> {

    /**
     * Create a new VisiWriterBindIntentDao without any configuration
     */
    public VisiWriterBindIntentDao() {
        // Binds the DAO to the generated table and POJO class only; with no Configuration
        // attached, no query can run until one is supplied through setConfiguration.
        super(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT, com.calvitra.documentstore.db.tables.pojos.VisiWriterBindIntent.class);
    }

    /**
     * Create a new VisiWriterBindIntentDao with an attached configuration
     */
    public VisiWriterBindIntentDao(Configuration configuration) {
        // Use this form when a Configuration is already at hand, so the DAO can query straight
        // away.
        super(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT, com.calvitra.documentstore.db.tables.pojos.VisiWriterBindIntent.class, configuration);
    }

    @Override
    public Record2<Integer, UUID> getId(VisiWriterBindIntent object) {
        // Inherited update, delete and exists calls read the key from the POJO here, so the values
        // must follow the table's primary key order: owner_workspace_user_id first,
        // conversation_key second. For an object with user id 7 and key k, this yields the record
        // (7, k).
        return compositeKeyRecord(object.getOwnerWorkspaceUserId(), object.getConversationKey());
    }

    /**
     * Fetch records that have <code>owner_workspace_user_id BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<VisiWriterBindIntent> fetchRangeOfOwnerWorkspaceUserId(Integer lowerInclusive, Integer upperInclusive) {
        // Both bounds are inclusive: a range of 3 to 5 returns the rows for user ids 3, 4 and 5.
        // Rows come back in no defined order, because no sort is applied.
        return fetchRange(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_WORKSPACE_USER_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>owner_workspace_user_id IN (values)</code>
     */
    public List<VisiWriterBindIntent> fetchByOwnerWorkspaceUserId(Integer... values) {
        // The primary key also includes conversation_key, so one user id can match many rows,
        // hence the list. Passing no values gives an empty IN list, which matches nothing.
        return fetch(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_WORKSPACE_USER_ID, values);
    }

    /**
     * Fetch records that have <code>conversation_key BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VisiWriterBindIntent> fetchRangeOfConversationKey(UUID lowerInclusive, UUID upperInclusive) {
        // The range follows the database's ordering of UUID values, which has no link to when the
        // keys were made.
        return fetchRange(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.CONVERSATION_KEY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>conversation_key IN (values)</code>
     */
    public List<VisiWriterBindIntent> fetchByConversationKey(UUID... values) {
        // A conversation key alone is not unique here, because rows are keyed by user id and key
        // together.
        return fetch(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.CONVERSATION_KEY, values);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VisiWriterBindIntent> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<VisiWriterBindIntent> fetchByWorkspaceId(Integer... values) {
        // workspace_id is not part of the key, so one workspace can return many intents.
        return fetch(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>owner_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VisiWriterBindIntent> fetchRangeOfOwnerType(String lowerInclusive, String upperInclusive) {
        // String bounds compare as text, so the range is alphabetical: it picks up every
        // owner_type that sorts between the two bounds, including both bounds.
        return fetchRange(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_TYPE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>owner_type IN (values)</code>
     */
    public List<VisiWriterBindIntent> fetchByOwnerType(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_TYPE, values);
    }

    /**
     * Fetch records that have <code>owner_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VisiWriterBindIntent> fetchRangeOfOwnerId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>owner_id IN (values)</code>
     */
    public List<VisiWriterBindIntent> fetchByOwnerId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_ID, values);
    }

    /**
     * Fetch records that have <code>document_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VisiWriterBindIntent> fetchRangeOfDocumentId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.DOCUMENT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>document_id IN (values)</code>
     */
    public List<VisiWriterBindIntent> fetchByDocumentId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.DOCUMENT_ID, values);
    }

    /**
     * Fetch records that have <code>editor_view BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VisiWriterBindIntent> fetchRangeOfEditorView(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.EDITOR_VIEW, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>editor_view IN (values)</code>
     */
    public List<VisiWriterBindIntent> fetchByEditorView(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.EDITOR_VIEW, values);
    }

    /**
     * Fetch records that have <code>created_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VisiWriterBindIntent> fetchRangeOfCreatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Both ends are inclusive, so an intent created exactly at either bound is returned.
        return fetchRange(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.CREATED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_at IN (values)</code>
     */
    public List<VisiWriterBindIntent> fetchByCreatedAt(OffsetDateTime... values) {
        // IN matches only stored timestamps that equal one of the given values exactly; a value
        // that is close to a stored timestamp will not match.
        return fetch(com.calvitra.documentstore.db.tables.VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.CREATED_AT, values);
    }
}
