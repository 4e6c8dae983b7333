/*
 * Reads the vt_insights_records table through jOOQ's DAOImpl, returning VtInsightsRecords objects
 * keyed by a single integer id. Unlike the composite-keyed DAOs, getId returns that id directly.
 * The id column is the only one with unique lookups, which give either a nullable result or an
 * Optional. Every other column has a range filter and an exact-values filter, both built on the
 * inherited fetchRange and fetch. As in the other DAOs, the attached Configuration decides which
 * database is queried.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.VtInsightsRecords;
import com.calvitra.documentstore.db.tables.records.VtInsightsRecordsRecord;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * The Integer key type lets inherited methods such as findById, deleteById and existsById take a
 * plain id.
 */
public class VtInsightsRecordsDao extends DAOImpl<VtInsightsRecordsRecord, VtInsightsRecords, Integer> {

    /**
     * Create a new VtInsightsRecordsDao without any configuration
     */
    public VtInsightsRecordsDao() {
        // With no Configuration attached, this DAO cannot query until one is set through
        // setConfiguration.
        super(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS, com.calvitra.documentstore.db.tables.pojos.VtInsightsRecords.class);
    }

    /**
     * Create a new VtInsightsRecordsDao with an attached configuration
     */
    public VtInsightsRecordsDao(Configuration configuration) {
        // Ready to query at once, through the connection and dialect held in the given
        // Configuration.
        super(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS, com.calvitra.documentstore.db.tables.pojos.VtInsightsRecords.class, configuration);
    }

    @Override
    public Integer getId(VtInsightsRecords object) {
        // Inherited update and delete calls read the key from here, so the id field must hold the
        // row's stored id for them to reach the right row.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VtInsightsRecords> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // Example: bounds 10 and 12 return the rows with ids 10, 11 and 12, whichever of those
        // exist, in no set order.
        return fetchRange(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<VtInsightsRecords> fetchById(Integer... values) {
        // Each id matches at most one row, so duplicate values do not repeat rows in the result,
        // and ids with no row are simply absent.
        return fetch(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public VtInsightsRecords fetchOneById(Integer value) {
        // Returns null when no row has this id. Because id is the primary key, jOOQ's check for
        // more than one match cannot trip.
        return fetchOne(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<VtInsightsRecords> fetchOptionalById(Integer value) {
        // Same lookup as fetchOneById, but a missing row becomes an empty Optional instead of
        // null.
        return fetchOptional(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.ID, value);
    }

    /**
     * Fetch records that have <code>username BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VtInsightsRecords> fetchRangeOfUsername(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.USERNAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>username IN (values)</code>
     */
    public List<VtInsightsRecords> fetchByUsername(String... values) {
        // Many records can share a username, so this returns every record for each given name.
        return fetch(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.USERNAME, values);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VtInsightsRecords> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<VtInsightsRecords> fetchByWorkspaceId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>document_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VtInsightsRecords> fetchRangeOfDocumentId(Integer lowerInclusive, Integer upperInclusive) {
        // document_id is not unique in this table, so one document can contribute many records
        // across the range.
        return fetchRange(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.DOCUMENT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>document_id IN (values)</code>
     */
    public List<VtInsightsRecords> fetchByDocumentId(Integer... values) {
        // Returns every record tied to any of the given documents; an empty values array gives an
        // empty list.
        return fetch(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.DOCUMENT_ID, values);
    }

    /**
     * Fetch records that have <code>document_name BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VtInsightsRecords> fetchRangeOfDocumentName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.DOCUMENT_NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>document_name IN (values)</code>
     */
    public List<VtInsightsRecords> fetchByDocumentName(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.DOCUMENT_NAME, values);
    }

    /**
     * Fetch records that have <code>event_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VtInsightsRecords> fetchRangeOfEventType(String lowerInclusive, String upperInclusive) {
        // Compared as text, so the range covers every event_type that sorts alphabetically between
        // the two bounds, including the bounds themselves.
        return fetchRange(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.EVENT_TYPE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>event_type IN (values)</code>
     */
    public List<VtInsightsRecords> fetchByEventType(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.EVENT_TYPE, values);
    }

    /**
     * Fetch records that have <code>statistics BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VtInsightsRecords> fetchRangeOfStatistics(String lowerInclusive, String upperInclusive) {
        // statistics is compared as text, so ranges order character by character: "10" sorts
        // before "9", and a numeric-looking range can miss values.
        return fetchRange(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.STATISTICS, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>statistics IN (values)</code>
     */
    public List<VtInsightsRecords> fetchByStatistics(String... values) {
        // Matches only when the whole stored statistics string equals one of the values exactly.
        return fetch(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.STATISTICS, values);
    }

    /**
     * Fetch records that have <code>doc_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VtInsightsRecords> fetchRangeOfDocType(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.DOC_TYPE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>doc_type IN (values)</code>
     */
    public List<VtInsightsRecords> fetchByDocType(String... values) {
        // Matches each doc_type exactly, with no partial or pattern matching.
        return fetch(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.DOC_TYPE, values);
    }

    /**
     * Fetch records that have <code>language_detected BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VtInsightsRecords> fetchRangeOfLanguageDetected(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.LANGUAGE_DETECTED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>language_detected IN (values)</code>
     */
    public List<VtInsightsRecords> fetchByLanguageDetected(String... values) {
        // Exact match only: a record is returned just when its stored language_detected value
        // equals one of the given strings.
        return fetch(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.LANGUAGE_DETECTED, values);
    }

    /**
     * Fetch records that have <code>store_date BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<VtInsightsRecords> fetchRangeOfStoreDate(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // store_date is a LocalDateTime with no offset, so the bounds are compared as plain clock
        // readings and no time zone is applied.
        return fetchRange(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.STORE_DATE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>store_date IN (values)</code>
     */
    public List<VtInsightsRecords> fetchByStoreDate(LocalDateTime... values) {
        // Returns records whose store_date equals one of the given values to the full stored
        // precision.
        return fetch(com.calvitra.documentstore.db.tables.VtInsightsRecords.VT_INSIGHTS_RECORDS.STORE_DATE, values);
    }
}
