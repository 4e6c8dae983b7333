/*
 * Gives typed jOOQ access to the MATRIX_SHRED_CATEGORY_TERM table by extending DAOImpl, which
 * already supplies insert, update, delete and lookup by key. Each row is identified by its
 * category id and term id together. Every finder below names one column and passes it to the
 * inherited fetch or fetchRange, which runs the SELECT through the DAO's Configuration and maps
 * each row to a MatrixShredCategoryTerm.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.MatrixShredCategoryTerm;
import com.calvitra.documentstore.db.tables.records.MatrixShredCategoryTermRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

/**
 * The third type argument, Record2<Integer, Integer>, is the key type, so the inherited findById,
 * existsById and deleteById take a two-field record here rather than a single value.
 */
public class MatrixShredCategoryTermDao
    extends DAOImpl<MatrixShredCategoryTermRecord, MatrixShredCategoryTerm, Record2<Integer, Integer>> {

    /**
     * Create a new MatrixShredCategoryTermDao without any configuration
     */
    public MatrixShredCategoryTermDao() {
        // A DAO built this way has nothing to run queries against, so it must be given one through
        // setConfiguration before any fetch method is used.
        super(com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM, MatrixShredCategoryTerm.class);
    }

    /**
     * Create a new MatrixShredCategoryTermDao with an attached configuration
     */
    public MatrixShredCategoryTermDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM, MatrixShredCategoryTerm.class, configuration);
    }

    @Override
    public Record2<Integer, Integer> getId(com.calvitra.documentstore.db.tables.pojos.MatrixShredCategoryTerm object) {
        // Field order must match the key, category first and term second: an object with category
        // 7 and term 42 yields the key (7, 42), and swapping the two would address a different
        // row.
        return compositeKeyRecord(object.getCategoryId(), object.getTermId());
    }

    /**
     * Fetch records that have <code>category_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredCategoryTerm> fetchRangeOfCategoryId(Integer lowerInclusive, Integer upperInclusive) {
        // Both bounds are inclusive under SQL BETWEEN, so (3, 5) returns categories 3, 4 and 5,
        // while (5, 3) returns nothing.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM.CATEGORY_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>category_id IN (values)</code>
     */
    public List<MatrixShredCategoryTerm> fetchByCategoryId(Integer... values) {
        // All values go into one IN list, so a single call collects several categories; a null
        // among them never matches a NULL column.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM.CATEGORY_ID, values);
    }

    /**
     * Fetch records that have <code>term_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredCategoryTerm> fetchRangeOfTermId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM.TERM_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>term_id IN (values)</code>
     */
    public List<MatrixShredCategoryTerm> fetchByTermId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM.TERM_ID, values);
    }

    /**
     * Fetch records that have <code>position BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredCategoryTerm> fetchRangeOfPosition(Integer lowerInclusive, Integer upperInclusive) {
        // Position is not part of the key, so fetchByPosition(1) can return one row from each
        // category.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM.POSITION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>position IN (values)</code>
     */
    public List<MatrixShredCategoryTerm> fetchByPosition(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM.POSITION, values);
    }

    /**
     * Fetch records that have <code>colour BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredCategoryTerm> fetchRangeOfColour(String lowerInclusive, String upperInclusive) {
        // Colours compare as text under the database's collation: a range from "a" to "c" includes
        // "blue" but not "cyan", which sorts after "c".
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM.COLOUR, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>colour IN (values)</code>
     */
    public List<MatrixShredCategoryTerm> fetchByColour(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM.COLOUR, values);
    }
}
