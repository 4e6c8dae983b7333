/*
 * Reads the visi_writer_retired_key table through jOOQ's DAOImpl, returning VisiWriterRetiredKey
 * objects. An owner workspace user id and a conversation key together identify a row, and the
 * inherited update and delete methods rely on getId to build that pair. The added methods filter
 * on one column at a time, either by an inclusive range or by exact values.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.VisiWriterRetiredKey;
import com.calvitra.documentstore.db.tables.records.VisiWriterRetiredKeyRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

public class VisiWriterRetiredKeyDao extends DAOImpl<VisiWriterRetiredKeyRecord, VisiWriterRetiredKey, Record2<Integer, UUID>> {

    /**
     * Create a new VisiWriterRetiredKeyDao without any configuration
     */
    public VisiWriterRetiredKeyDao() {
        // No Configuration is attached here, so queries fail until one is set on the DAO.
        super(com.calvitra.documentstore.db.tables.VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY, com.calvitra.documentstore.db.tables.pojos.VisiWriterRetiredKey.class);
    }

    /**
     * Create a new VisiWriterRetiredKeyDao with an attached configuration
     */
    public VisiWriterRetiredKeyDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY, com.calvitra.documentstore.db.tables.pojos.VisiWriterRetiredKey.class, configuration);
    }

    @Override
    public Record2<Integer, UUID> getId(VisiWriterRetiredKey object) {
        // Values must follow the primary key column order, owner_workspace_user_id and then
        // conversation_key, or inherited key-based calls will look for the wrong row.
        return compositeKeyRecord(object.getOwnerWorkspaceUserId(), object.getConversationKey());
    }

    /**
     * Fetch records that have <code>owner_workspace_user_id BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<VisiWriterRetiredKey> fetchRangeOfOwnerWorkspaceUserId(Integer lowerInclusive, Integer upperInclusive) {
        // Inclusive on both ends: bounds 1 and 2 return the retired keys of users 1 and 2 only.
        return fetchRange(com.calvitra.documentstore.db.tables.VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.OWNER_WORKSPACE_USER_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>owner_workspace_user_id IN (values)</code>
     */
    public List<VisiWriterRetiredKey> fetchByOwnerWorkspaceUserId(Integer... values) {
        // One user can own many retired keys, each under a different conversation key, so this
        // returns a list.
        return fetch(com.calvitra.documentstore.db.tables.VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.OWNER_WORKSPACE_USER_ID, values);
    }

    /**
     * Fetch records that have <code>conversation_key BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VisiWriterRetiredKey> fetchRangeOfConversationKey(UUID lowerInclusive, UUID upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.CONVERSATION_KEY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>conversation_key IN (values)</code>
     */
    public List<VisiWriterRetiredKey> fetchByConversationKey(UUID... values) {
        // Rows that share this conversation key under different users all match.
        return fetch(com.calvitra.documentstore.db.tables.VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.CONVERSATION_KEY, values);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VisiWriterRetiredKey> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        // workspace_id is outside the key, so a single workspace can yield many rows.
        return fetchRange(com.calvitra.documentstore.db.tables.VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<VisiWriterRetiredKey> fetchByWorkspaceId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>retired_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VisiWriterRetiredKey> fetchRangeOfRetiredAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Both bounds are inclusive, so a key retired exactly at either moment is included.
        return fetchRange(com.calvitra.documentstore.db.tables.VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.RETIRED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>retired_at IN (values)</code>
     */
    public List<VisiWriterRetiredKey> fetchByRetiredAt(OffsetDateTime... values) {
        // Only rows whose retired_at equals one of the given values exactly are returned; an empty
        // values array matches nothing.
        return fetch(com.calvitra.documentstore.db.tables.VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.RETIRED_AT, values);
    }
}
