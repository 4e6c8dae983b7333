/*
 * Reads rows of the matrix_shred_term table into MatrixShredTerm objects through jOOQ's DAOImpl,
 * which supplies the query building, the row-to-POJO mapping and the inherited insert, update and
 * delete calls. Each finder names one column of that table and passes it, with the caller's
 * values, to an inherited helper. fetchRange runs an inclusive BETWEEN, fetch runs an IN list, and
 * fetchOne or fetchOptional returns the single row for an Integer primary key. A Configuration
 * must be attached, either by the second constructor or later through setConfiguration, before any
 * finder can reach a database.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.MatrixShredTerm;
import com.calvitra.documentstore.db.tables.records.MatrixShredTermRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * Silences every warning for the class, among them unchecked and raw generic casts and javac's
 * this-escape lint on constructors that hand the object to DAOImpl.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class MatrixShredTermDao extends DAOImpl<MatrixShredTermRecord, MatrixShredTerm, Integer> {

    /**
     * Create a new MatrixShredTermDao without any configuration
     */
    public MatrixShredTermDao() {
        // Binds the DAO to the MATRIX_SHRED_TERM table and to the POJO type each fetched row is
        // mapped into; no Configuration is attached, so queries cannot run until setConfiguration
        // supplies one.
        super(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM, MatrixShredTerm.class);
    }

    /**
     * Create a new MatrixShredTermDao with an attached configuration
     */
    public MatrixShredTermDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM, MatrixShredTerm.class,
                configuration);
    }

    @Override
    public Integer getId(MatrixShredTerm object) {
        // DAOImpl calls this to read the Integer key out of a POJO when an operation is given
        // objects rather than ids, such as delete or exists; an object whose id is still null
        // yields null.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredTerm> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // Both bounds are inclusive: fetchRangeOfId(10, 20) returns ids 10 and 20 and everything
        // between, while fetchRangeOfId(20, 10) matches nothing, because SQL BETWEEN does not swap
        // reversed bounds.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.ID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<MatrixShredTerm> fetchById(Integer... values) {
        // Several ids become one IN query; ids with no row are simply absent from the result, and
        // the list follows the database's row order, not the order of the arguments.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public MatrixShredTerm fetchOneById(Integer value) {
        // Returns null when no row has this id; jOOQ throws TooManyRowsException only if more than
        // one row matches.
        return fetchOne(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<MatrixShredTerm> fetchOptionalById(Integer value) {
        // Same lookup as fetchOneById, but a missing row gives an empty Optional instead of null.
        return fetchOptional(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.ID, value);
    }

    /**
     * Fetch records that have
     * <code>matrix_shred_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredTerm> fetchRangeOfMatrixShredId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.MATRIX_SHRED_ID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>matrix_shred_id IN (values)</code>
     */
    public List<MatrixShredTerm> fetchByMatrixShredId(Integer... values) {
        // Collects the terms of the given matrix shreds; a row whose matrix_shred_id is NULL never
        // matches an IN list.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.MATRIX_SHRED_ID,
                values);
    }

    /**
     * Fetch records that have <code>position BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredTerm> fetchRangeOfPosition(Integer lowerInclusive, Integer upperInclusive) {
        // position compares numerically, so fetchRangeOfPosition(0, 2) returns rows at positions
        // 0, 1 and 2.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.POSITION,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>position IN (values)</code>
     */
    public List<MatrixShredTerm> fetchByPosition(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.POSITION, values);
    }

    /**
     * Fetch records that have <code>term_uuid BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredTerm> fetchRangeOfTermUuid(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.TERM_UUID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>term_uuid IN (values)</code>
     */
    public List<MatrixShredTerm> fetchByTermUuid(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.TERM_UUID, values);
    }

    /**
     * Fetch records that have <code>name BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredTerm> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        // String bounds follow the database's text ordering, so fetchRangeOfName("a", "c")
        // includes "b" and "c" but not "cat", which sorts after "c".
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.NAME,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>name IN (values)</code>
     */
    public List<MatrixShredTerm> fetchByName(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.NAME, values);
    }

    /**
     * Fetch records that have <code>term_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredTerm> fetchRangeOfTermType(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.TERM_TYPE,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>term_type IN (values)</code>
     */
    public List<MatrixShredTerm> fetchByTermType(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.TERM_TYPE, values);
    }

    /**
     * Fetch records that have <code>case_sensitive BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredTerm> fetchRangeOfCaseSensitive(Boolean lowerInclusive, Boolean upperInclusive) {
        // SQL orders false before true, so the range (false, true) returns every row with a
        // non-null case_sensitive, and (true, true) returns only the case-sensitive ones.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.CASE_SENSITIVE,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>case_sensitive IN (values)</code>
     */
    public List<MatrixShredTerm> fetchByCaseSensitive(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.CASE_SENSITIVE, values);
    }

    /**
     * Fetch records that have <code>colour BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredTerm> fetchRangeOfColour(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.COLOUR,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>colour IN (values)</code>
     */
    public List<MatrixShredTerm> fetchByColour(String... values) {
        // Each value is matched by SQL equality under the column's collation; repeating a colour
        // among the arguments does not repeat rows in the result.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredTerm.MATRIX_SHRED_TERM.COLOUR, values);
    }
}
