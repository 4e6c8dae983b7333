/*
 * Reads and writes rows of the SSE_RUN_AUDIENCE table as SseRunAudience objects through jOOQ's
 * DAOImpl, which supplies insert, update, delete, findById and the fetch helpers called here. Each
 * row is keyed by the pair of run id and user id. Every query method passes one column of the
 * table to a DAOImpl helper and runs on the DAO's Configuration.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.SseRunAudience;
import com.calvitra.documentstore.db.tables.records.SseRunAudienceRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * The key type is a two-field record, so findById, existsById and deleteById on this DAO take a
 * Record2 of run id and user id, not a single value.
 */
@SuppressWarnings({"this-escape", "all"})
public class SseRunAudienceDao extends DAOImpl<SseRunAudienceRecord, SseRunAudience, org.jooq.Record2<java.util.UUID, String>> {

    /**
     * Create a new SseRunAudienceDao without any configuration
     */
    public SseRunAudienceDao() {
        super(com.calvitra.documentstore.db.tables.SseRunAudience.SSE_RUN_AUDIENCE, SseRunAudience.class);
    }

    /**
     * Create a new SseRunAudienceDao with an attached configuration
     */
    public SseRunAudienceDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.SseRunAudience.SSE_RUN_AUDIENCE, SseRunAudience.class, configuration);
    }

    @Override
    public org.jooq.Record2<java.util.UUID, String> getId(SseRunAudience object) {
        // Builds the key in run id, user id order, which must match the Record2 type parameter;
        // DAOImpl uses it when it acts on an object by key.
        return compositeKeyRecord(object.getRunId(), object.getUserId());
    }

    /**
     * Fetch records that have <code>run_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseRunAudience> fetchRangeOfRunId(java.util.UUID lowerInclusive, java.util.UUID upperInclusive) {
        // Bounds are compared by the database's UUID ordering, which need not agree with Java's
        // UUID.compareTo.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRunAudience.SSE_RUN_AUDIENCE.RUN_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>run_id IN (values)</code>
     */
    public List<SseRunAudience> fetchByRunId(java.util.UUID... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseRunAudience.SSE_RUN_AUDIENCE.RUN_ID, values);
    }

    /**
     * Fetch records that have <code>user_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseRunAudience> fetchRangeOfUserId(String lowerInclusive, String upperInclusive) {
        // String bounds follow the column's collation, so ("a", "b") includes "abc" but not "ba".
        return fetchRange(com.calvitra.documentstore.db.tables.SseRunAudience.SSE_RUN_AUDIENCE.USER_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>user_id IN (values)</code>
     */
    public List<SseRunAudience> fetchByUserId(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseRunAudience.SSE_RUN_AUDIENCE.USER_ID, values);
    }
}
