/*
 * Gives typed read access to the macros table through jOOQ's DAOImpl, mapping result rows into
 * Macros POJOs keyed by an Integer id. Each column has an inclusive-range finder and an
 * exact-value finder that pass the table's field constant to the base class. The id also has
 * single-row lookups that return null or an empty Optional when no row matches. Queries need a
 * jOOQ Configuration, given in the constructor or attached later.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.Macros;
import com.calvitra.documentstore.db.tables.records.MacrosRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class MacrosDao extends DAOImpl<MacrosRecord, Macros, Integer> {

    /**
     * Create a new MacrosDao without any configuration
     */
    public MacrosDao() {
        super(com.calvitra.documentstore.db.tables.Macros.MACROS, Macros.class);
    }

    /**
     * Create a new MacrosDao with an attached configuration
     */
    public MacrosDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.Macros.MACROS, Macros.class, configuration);
    }

    @Override
    public Integer getId(Macros object) {
        // DAOImpl reads the key through this when rows are handed to it as POJOs; a Macros with no
        // id set yields null.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<Macros> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Macros.MACROS.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<Macros> fetchById(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.Macros.MACROS.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Macros fetchOneById(Integer value) {
        // Returns null if no row has this id; jOOQ's fetchOne throws TooManyRowsException if more
        // than one did.
        return fetchOne(com.calvitra.documentstore.db.tables.Macros.MACROS.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<Macros> fetchOptionalById(Integer value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.Macros.MACROS.ID, value);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<Macros> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Macros.MACROS.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<Macros> fetchByWorkspaceId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.Macros.MACROS.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>content BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<Macros> fetchRangeOfContent(byte[] lowerInclusive, byte[] upperInclusive) {
        // Binary bounds are compared in the database's byte ordering, so a range here selects rows
        // whose whole content sorts between the two arrays, both ends included.
        return fetchRange(com.calvitra.documentstore.db.tables.Macros.MACROS.CONTENT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>content IN (values)</code>
     */
    public List<Macros> fetchByContent(byte[]... values) {
        // Each byte[] argument is one complete content value, so a single array passed here counts
        // as one value, not a list of bytes. A row matches only when its whole content equals one
        // of the arrays.
        return fetch(com.calvitra.documentstore.db.tables.Macros.MACROS.CONTENT, values);
    }

    /**
     * Fetch records that have <code>filename BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<Macros> fetchRangeOfFilename(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Macros.MACROS.FILENAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>filename IN (values)</code>
     */
    public List<Macros> fetchByFilename(String... values) {
        // Filenames are matched exactly as stored, so a partial path or a different extension
        // gives no match.
        return fetch(com.calvitra.documentstore.db.tables.Macros.MACROS.FILENAME, values);
    }
}
