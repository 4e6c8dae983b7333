/*
 * Gives jOOQ DAOImpl access to the COLLECTIONS_SETTINGS table, keyed by a Short id, with one
 * IN-based fetchBy method and one inclusive fetchRangeOf method per column. The Short key type
 * carries through getId, findById and every id method, so callers pass Short values rather than
 * int. Results are mapped to CollectionsSettings POJOs through the Configuration the DAO holds.
 * The no-argument constructor leaves that Configuration for setConfiguration to supply.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.CollectionsSettings;
import com.calvitra.documentstore.db.tables.records.CollectionsSettingsRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

public class CollectionsSettingsDao extends DAOImpl<CollectionsSettingsRecord, CollectionsSettings, Short> {

    /**
     * Leaves the configuration unset, so setConfiguration is needed before any call below.
     */
    public CollectionsSettingsDao() {
        super(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS, CollectionsSettings.class);
    }

    public CollectionsSettingsDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS, CollectionsSettings.class, configuration);
    }

    /**
     * DAOImpl reads the key through this when it updates, deletes or checks existence by POJO.
     */
    @Override
    public Short getId(CollectionsSettings object) {
        return object.getId();
    }

    /**
     * Java won't box an int literal to Short, so callers write fetchRangeOfId((short) 1, (short)
     * 5), which returns ids 1 through 5 inclusive.
     */
    public List<CollectionsSettings> fetchRangeOfId(Short lowerInclusive, Short upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.ID, lowerInclusive, upperInclusive);
    }

    public List<CollectionsSettings> fetchById(Short... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.ID, values);
    }

    /**
     * Returns null when no row has this id, and jOOQ throws if more than one row does.
     */
    public CollectionsSettings fetchOneById(Short value) {
        return fetchOne(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.ID, value);
    }

    /**
     * Reports a miss as an empty Optional, so callers can supply a default without a null check.
     */
    public Optional<CollectionsSettings> fetchOptionalById(Short value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.ID, value);
    }

    /**
     * (true, true) returns only enabled rows, while (false, true) returns every row with a
     * non-null value, because false sorts before true.
     */
    public List<CollectionsSettings> fetchRangeOfEnabled(Boolean lowerInclusive, Boolean upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.ENABLED, lowerInclusive, upperInclusive);
    }

    public List<CollectionsSettings> fetchByEnabled(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.ENABLED, values);
    }

    public List<CollectionsSettings> fetchRangeOfEndpoint(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.ENDPOINT, lowerInclusive, upperInclusive);
    }

    public List<CollectionsSettings> fetchByEndpoint(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.ENDPOINT, values);
    }

    /**
     * (null, 10) gives RETRIEVAL_SNIPPET_COUNT <= 10; a null bound drops that side of the
     * condition, and passing both null returns every row.
     */
    public List<CollectionsSettings> fetchRangeOfRetrievalSnippetCount(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.RETRIEVAL_SNIPPET_COUNT, lowerInclusive, upperInclusive);
    }

    public List<CollectionsSettings> fetchByRetrievalSnippetCount(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.RETRIEVAL_SNIPPET_COUNT, values);
    }

    public List<CollectionsSettings> fetchRangeOfSharingEnabled(Boolean lowerInclusive, Boolean upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.SHARING_ENABLED, lowerInclusive, upperInclusive);
    }

    public List<CollectionsSettings> fetchBySharingEnabled(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.SHARING_ENABLED, values);
    }

    /**
     * Both timestamp bounds are inclusive, so a row created exactly at upperInclusive is returned.
     */
    public List<CollectionsSettings> fetchRangeOfCreatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.CREATED_AT, lowerInclusive, upperInclusive);
    }

    public List<CollectionsSettings> fetchByCreatedAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.CREATED_AT, values);
    }

    public List<CollectionsSettings> fetchRangeOfUpdatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.UPDATED_AT, lowerInclusive, upperInclusive);
    }

    public List<CollectionsSettings> fetchByUpdatedAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.UPDATED_AT, values);
    }

    /**
     * String bounds compare under the database collation, not under Java's String ordering.
     */
    public List<CollectionsSettings> fetchRangeOfUpdatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.UPDATED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Matches exact stored strings with IN, with no pattern or prefix matching.
     */
    public List<CollectionsSettings> fetchByUpdatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS.UPDATED_BY, values);
    }
}
