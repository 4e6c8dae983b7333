/*
 * Reads rows of the dictionary types table through jOOQ and returns them as DictionaryTypes
 * objects. Each finder supplies a generated column constant to an inherited DAOImpl helper. For
 * the fetchBy methods that helper issues an IN query, and for the fetchRangeOf methods an
 * inclusive range query. It then maps each record to a DictionaryTypes instance. getId gives
 * DAOImpl the integer key it needs for deletes and existence checks.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.DictionaryTypes;
import com.calvitra.documentstore.db.tables.records.DictionaryTypesRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

public class DictionaryTypesDao extends DAOImpl<DictionaryTypesRecord, DictionaryTypes, Integer> {

    public DictionaryTypesDao() {
        super(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES, DictionaryTypes.class);
    }

    /**
     * Uses the given Configuration for all queries. The no-argument constructor above leaves it to
     * be set later.
     */
    public DictionaryTypesDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES, DictionaryTypes.class,
                configuration);
    }

    @Override
    public Integer getId(DictionaryTypes object) {
        return object.getId();
    }

    /**
     * With the lower bound above the upper, as in (9, 5), the BETWEEN test matches nothing and the
     * list is empty.
     */
    public List<DictionaryTypes> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.ID, lowerInclusive, upperInclusive);
    }

    public List<DictionaryTypes> fetchById(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.ID, values);
    }

    /**
     * Returns null if the id is unknown. The id is the DAO's key, so at most one row can match.
     */
    public DictionaryTypes fetchOneById(Integer value) {
        return fetchOne(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.ID, value);
    }

    public Optional<DictionaryTypes> fetchOptionalById(Integer value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.ID, value);
    }

    public List<DictionaryTypes> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    public List<DictionaryTypes> fetchByWorkspaceId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.WORKSPACE_ID, values);
    }

    public List<DictionaryTypes> fetchRangeOfTypeName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.TYPE_NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Type names are matched exactly as stored, subject only to the database collation.
     */
    public List<DictionaryTypes> fetchByTypeName(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.TYPE_NAME, values);
    }

    public List<DictionaryTypes> fetchRangeOfUpdatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.UPDATED_BY, lowerInclusive, upperInclusive);
    }

    public List<DictionaryTypes> fetchByUpdatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.UPDATED_BY, values);
    }

    /**
     * Unlike the Dictionary timestamps, this column maps to OffsetDateTime, so bounds carry an
     * offset. Both ends are inclusive.
     */
    public List<DictionaryTypes> fetchRangeOfLastUpdated(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.LAST_UPDATED, lowerInclusive, upperInclusive);
    }

    public List<DictionaryTypes> fetchByLastUpdated(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.LAST_UPDATED, values);
    }

    public List<DictionaryTypes> fetchRangeOfLocked(Boolean lowerInclusive, Boolean upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.LOCKED, lowerInclusive, upperInclusive);
    }

    /**
     * Passing no values gives an empty list, because jOOQ renders an IN over nothing as a false
     * condition.
     */
    public List<DictionaryTypes> fetchByLocked(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.LOCKED, values);
    }

    public List<DictionaryTypes> fetchRangeOfCreatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.CREATED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Creator names are matched as plain stored strings; nothing here resolves them to other
     * records.
     */
    public List<DictionaryTypes> fetchByCreatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.DictionaryTypes.DICTIONARY_TYPES.CREATED_BY, values);
    }
}
