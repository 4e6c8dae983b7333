/*
 * Gives typed read access to the OPPORTUNITY_VERSION table on top of jOOQ's DAOImpl, with rows
 * mapped into OpportunityVersion objects keyed by a Long id. Every finder names one column of that
 * table and hands it, with the caller's values, to an inherited fetch, fetchRange, fetchOne or
 * fetchOptional, which builds and runs the query. The inherited insert, update and delete paths
 * find the key through getId. The no-argument constructor attaches no Configuration, so one must
 * be set before any query can reach a database; the other constructor attaches it at once.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.OpportunityVersion;
import com.calvitra.documentstore.db.tables.records.OpportunityVersionRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jooq.Configuration;
import org.jooq.JSONB;
import org.jooq.impl.DAOImpl;

/**
 * The type arguments bind the record type, the mapped class and the key type; the key column is
 * ID, as getId and fetchOneById show.
 */
public class OpportunityVersionDao extends DAOImpl<OpportunityVersionRecord, OpportunityVersion, Long> {
    public OpportunityVersionDao() {
        super(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION, OpportunityVersion.class);
    }

    /**
     * The given Configuration supplies the connection and SQL dialect for every query this object
     * runs.
     */
    public OpportunityVersionDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION, OpportunityVersion.class, configuration);
    }

    /**
     * Reads the Long id from the mapped object so the keyed methods inherited from DAOImpl can
     * match it to a row; passing a null object throws NullPointerException here.
     */
    @Override
    public Long getId(OpportunityVersion object) {
        return object.getId();
    }

    /**
     * Both bounds are inclusive, so 10 and 12 return the rows with ids 10, 11 and 12; in jOOQ a
     * null bound leaves that side of the range open.
     */
    public List<OpportunityVersion> fetchRangeOfId(Long lowerInclusive, Long upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Each value becomes one entry of an IN list, so fetchById(3L, 7L) returns up to two rows, and
     * an empty argument matches nothing.
     */
    public List<OpportunityVersion> fetchById(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.ID, values);
    }

    /**
     * Returns null when no row has this id and throws if more than one does; ID is the key, so at
     * most one row can match.
     */
    public OpportunityVersion fetchOneById(Long value) {
        return fetchOne(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.ID, value);
    }

    /**
     * Same lookup as fetchOneById, but a missing row yields an empty Optional instead of null.
     */
    public Optional<OpportunityVersion> fetchOptionalById(Long value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.ID, value);
    }

    /**
     * Opportunity ids are Integer here, while this table's own id is Long.
     */
    public List<OpportunityVersion> fetchRangeOfOpportunityId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.OPPORTUNITY_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Returns every version row for the given opportunity ids; no order is requested.
     */
    public List<OpportunityVersion> fetchByOpportunityId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.OPPORTUNITY_ID, values);
    }

    public List<OpportunityVersion> fetchRangeOfVersionNo(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.VERSION_NO, lowerInclusive, upperInclusive);
    }

    public List<OpportunityVersion> fetchByVersionNo(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.VERSION_NO, values);
    }

    /**
     * String bounds follow the database's text ordering, so "A" to "C" also takes "B9" but not
     * "C1".
     */
    public List<OpportunityVersion> fetchRangeOfNoticeId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.NOTICE_ID, lowerInclusive, upperInclusive);
    }

    public List<OpportunityVersion> fetchByNoticeId(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.NOTICE_ID, values);
    }

    public List<OpportunityVersion> fetchRangeOfOrigin(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.ORIGIN, lowerInclusive, upperInclusive);
    }

    public List<OpportunityVersion> fetchByOrigin(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.ORIGIN, values);
    }

    /**
     * The comparison uses the instants the offsets denote, so equal instants written with
     * different offsets fall at the same point in the range.
     */
    public List<OpportunityVersion> fetchRangeOfSourcePostedDate(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.SOURCE_POSTED_DATE, lowerInclusive, upperInclusive);
    }

    public List<OpportunityVersion> fetchBySourcePostedDate(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.SOURCE_POSTED_DATE, values);
    }

    public List<OpportunityVersion> fetchRangeOfRecordedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.RECORDED_AT, lowerInclusive, upperInclusive);
    }

    public List<OpportunityVersion> fetchByRecordedAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.RECORDED_AT, values);
    }

    public List<OpportunityVersion> fetchRangeOfKind(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.KIND, lowerInclusive, upperInclusive);
    }

    public List<OpportunityVersion> fetchByKind(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.KIND, values);
    }

    /**
     * JSONB bounds compare whole documents by the database's ordering for that type, not by any
     * key inside them.
     */
    public List<OpportunityVersion> fetchRangeOfSnapshot(JSONB lowerInclusive, JSONB upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.SNAPSHOT, lowerInclusive, upperInclusive);
    }

    /**
     * Matches only rows whose whole JSON value equals one of the given values.
     */
    public List<OpportunityVersion> fetchBySnapshot(JSONB... values) {
        return fetch(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.SNAPSHOT, values);
    }

    public List<OpportunityVersion> fetchRangeOfChanges(JSONB lowerInclusive, JSONB upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.CHANGES, lowerInclusive, upperInclusive);
    }

    public List<OpportunityVersion> fetchByChanges(JSONB... values) {
        return fetch(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.CHANGES, values);
    }

    /**
     * UUID bounds use the database's ordering of UUID values, not the time at which each run was
     * made.
     */
    public List<OpportunityVersion> fetchRangeOfImportRunId(UUID lowerInclusive, UUID upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.IMPORT_RUN_ID, lowerInclusive, upperInclusive);
    }

    public List<OpportunityVersion> fetchByImportRunId(UUID... values) {
        return fetch(com.calvitra.documentstore.db.tables.OpportunityVersion.OPPORTUNITY_VERSION.IMPORT_RUN_ID, values);
    }
}
