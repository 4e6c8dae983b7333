/*
 * Reads LLM_CONNECTION rows into LlmConnection objects through jOOQ's DAOImpl, and here the
 * primary key is a Long rather than an Integer. Each column has a finder for an inclusive range
 * built on fetchRange and a finder for a set of values built on fetch. These columns run from name
 * and endpoint through api_key, the test results and the audit timestamps to modality. The id also
 * has single-row lookups, and getId supplies the key that the inherited update, delete and exists
 * operations use. Every query runs through the Configuration held by the base class, so one must
 * be attached before any call.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.LlmConnection;
import com.calvitra.documentstore.db.tables.records.LlmConnectionRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class LlmConnectionDao extends DAOImpl<LlmConnectionRecord, LlmConnection, Long> {

    /**
     * Create a new LlmConnectionDao without any configuration
     */
    public LlmConnectionDao() {
        // This form leaves the DAO detached, so setConfiguration must be called before a finder
        // runs, because every query is executed through that Configuration.
        super(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION, LlmConnection.class);
    }

    /**
     * Create a new LlmConnectionDao with an attached configuration
     */
    public LlmConnectionDao(Configuration configuration) {
        // Attaches the Configuration at once, so every finder and inherited write can run
        // immediately.
        super(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION, LlmConnection.class,
                configuration);
    }

    // Returns the Long key that the base class reads when it updates, deletes or checks whether a
    // POJO's row exists.
    @Override
    public Long getId(LlmConnection object) {
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfId(Long lowerInclusive, Long upperInclusive) {
        // Both bounds are inclusive: (100L, 102L) returns ids 100, 101 and 102. A null lower bound
        // turns the query into id <= upper, a null upper bound into id >= lower, and two nulls
        // return every row.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.ID, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<LlmConnection> fetchById(Long... values) {
        // An empty array gives an empty list. Unknown ids are left out without any error.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public LlmConnection fetchOneById(Long value) {
        // Returns null for a missing id and throws TooManyRowsException if more than one row
        // matches. The argument must be a Long such as 5L, because an int argument does not box to
        // Long and will not compile.
        return fetchOne(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<LlmConnection> fetchOptionalById(Long value) {
        // Wraps the single-row lookup in an Optional, which is empty when no row has that id.
        return fetchOptional(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.ID, value);
    }

    /**
     * Fetch records that have <code>name BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        // Names compare by the database's ordering for text. For example, ('a', 'b') includes 'a'
        // and 'apex' but not 'ba', which sorts after 'b'.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.NAME, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>name IN (values)</code>
     */
    public List<LlmConnection> fetchByName(String... values) {
        // The result is a list, so if several connections share a name, all of them are returned.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.NAME, values);
    }

    /**
     * Fetch records that have <code>framework BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfFramework(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.FRAMEWORK,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>framework IN (values)</code>
     */
    public List<LlmConnection> fetchByFramework(String... values) {
        // Only exact framework strings match. Passing several values returns the connections that
        // use any one of them.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.FRAMEWORK, values);
    }

    /**
     * Fetch records that have <code>endpoint BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfEndpoint(String lowerInclusive, String upperInclusive) {
        // Compares endpoints as plain strings, so the range follows text ordering, not any
        // structure inside the address.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.ENDPOINT,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>endpoint IN (values)</code>
     */
    public List<LlmConnection> fetchByEndpoint(String... values) {
        // Endpoints match only as identical strings. A value that differs from the stored one only
        // by a trailing slash finds nothing.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.ENDPOINT, values);
    }

    /**
     * Fetch records that have <code>model BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfModel(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.MODEL, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>model IN (values)</code>
     */
    public List<LlmConnection> fetchByModel(String... values) {
        // Model names must match the stored value exactly. Each value that matches adds its rows,
        // and the list can hold several connections that use the same model.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.MODEL, values);
    }

    /**
     * Fetch records that have <code>region BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfRegion(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.REGION, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>region IN (values)</code>
     */
    public List<LlmConnection> fetchByRegion(String... values) {
        // Regions match as exact strings. A connection whose region is NULL is never returned.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.REGION, values);
    }

    /**
     * Fetch records that have <code>auth_method BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfAuthMethod(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.AUTH_METHOD,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>auth_method IN (values)</code>
     */
    public List<LlmConnection> fetchByAuthMethod(String... values) {
        // Only the listed auth_method strings match. This finder does not check which methods are
        // allowed.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.AUTH_METHOD, values);
    }

    /**
     * Fetch records that have <code>api_key BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfApiKey(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.API_KEY,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>api_key IN (values)</code>
     */
    public List<LlmConnection> fetchByApiKey(String... values) {
        // Compares the given strings with api_key exactly as it is stored in the column. The
        // values are not transformed first.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.API_KEY, values);
    }

    /**
     * Fetch records that have <code>api_key_encrypted BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfApiKeyEncrypted(Boolean lowerInclusive, Boolean upperInclusive) {
        // With Boolean bounds, (false, true) spans both values, so it returns every row whose flag
        // is not NULL.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.API_KEY_ENCRYPTED,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>api_key_encrypted IN (values)</code>
     */
    public List<LlmConnection> fetchByApiKeyEncrypted(Boolean... values) {
        // The lists from fetchByApiKeyEncrypted(true) and fetchByApiKeyEncrypted(false) together
        // cover every row except those whose flag is NULL.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.API_KEY_ENCRYPTED, values);
    }

    /**
     * Fetch records that have <code>last_test_status BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfLastTestStatus(String lowerInclusive, String upperInclusive) {
        // Status strings compare by text ordering, so a range only makes sense when the stored
        // statuses sort in a meaningful order.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.LAST_TEST_STATUS,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>last_test_status IN (values)</code>
     */
    public List<LlmConnection> fetchByLastTestStatus(String... values) {
        // Collects the connections whose most recent test recorded any of the given statuses.
        // Connections that have never been tested and have NULL here are left out.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.LAST_TEST_STATUS, values);
    }

    /**
     * Fetch records that have <code>last_test_message BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfLastTestMessage(String lowerInclusive, String upperInclusive) {
        // A range over free-text messages selects by alphabetical position only, not by what the
        // messages mean.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.LAST_TEST_MESSAGE,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>last_test_message IN (values)</code>
     */
    public List<LlmConnection> fetchByLastTestMessage(String... values) {
        // A message must equal the stored last_test_message exactly to match.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.LAST_TEST_MESSAGE, values);
    }

    /**
     * Fetch records that have <code>last_tested_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfLastTestedAt(OffsetDateTime lowerInclusive,
            OffsetDateTime upperInclusive) {
        // OffsetDateTime bounds carry their own offset, so they compare by instant: 10:00+01:00
        // and 09:00Z denote the same moment. A null bound leaves that side open, as in the other
        // range finders.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.LAST_TESTED_AT,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>last_tested_at IN (values)</code>
     */
    public List<LlmConnection> fetchByLastTestedAt(OffsetDateTime... values) {
        // Matches exact instants only. A stored value with fractional seconds needs the same
        // fraction in the argument.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.LAST_TESTED_AT, values);
    }

    /**
     * Fetch records that have <code>created_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfCreatedAt(OffsetDateTime lowerInclusive,
            OffsetDateTime upperInclusive) {
        // Both ends are inclusive, so a row created exactly at the upper bound is returned. Two
        // back-to-back ranges that share a boundary would both contain that row.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.CREATED_AT,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_at IN (values)</code>
     */
    public List<LlmConnection> fetchByCreatedAt(OffsetDateTime... values) {
        // Each value must equal the stored created_at to the same precision.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.CREATED_AT, values);
    }

    /**
     * Fetch records that have <code>updated_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfUpdatedAt(OffsetDateTime lowerInclusive,
            OffsetDateTime upperInclusive) {
        // Finds connections changed within the span. A row whose updated_at is NULL never matches.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.UPDATED_AT,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>updated_at IN (values)</code>
     */
    public List<LlmConnection> fetchByUpdatedAt(OffsetDateTime... values) {
        // Matches exact update instants. Several values return the rows that match any of them.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.UPDATED_AT, values);
    }

    /**
     * Fetch records that have <code>created_by BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfCreatedBy(String lowerInclusive, String upperInclusive) {
        // Compares creator strings by text ordering, so ('a', 'm') takes every creator value that
        // sorts in that alphabetical span.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.CREATED_BY,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_by IN (values)</code>
     */
    public List<LlmConnection> fetchByCreatedBy(String... values) {
        // Returns the connections whose created_by equals one of the given strings.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.CREATED_BY, values);
    }

    /**
     * Fetch records that have <code>updated_by BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfUpdatedBy(String lowerInclusive, String upperInclusive) {
        // Same text-ordering range as fetchRangeOfCreatedBy, but applied to updated_by.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.UPDATED_BY,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>updated_by IN (values)</code>
     */
    public List<LlmConnection> fetchByUpdatedBy(String... values) {
        // Returns the connections last changed by any of the given updated_by values. A NULL
        // updated_by is never matched.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.UPDATED_BY, values);
    }

    /**
     * Fetch records that have <code>modality BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<LlmConnection> fetchRangeOfModality(String lowerInclusive, String upperInclusive) {
        // Modality values compare as strings by the database's ordering, so the range is
        // alphabetical.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.MODALITY,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>modality IN (values)</code>
     */
    public List<LlmConnection> fetchByModality(String... values) {
        // Only exact modality strings match. An empty array returns an empty list.
        return fetch(com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION.MODALITY, values);
    }
}
