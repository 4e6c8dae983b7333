/*
 * Gives typed read access to the matrix_shred_category table through jOOQ's DAOImpl, mapping each
 * row to a MatrixShredCategory POJO keyed by an Integer id. Every column has an inclusive-range
 * finder and an exact-value finder that pass the table's field constant to the base class; only id
 * has single-row lookups. None of the finders sorts its result, so the order within a list is up
 * to the database. Queries need a jOOQ Configuration, given in the constructor or attached later.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.MatrixShredCategory;
import com.calvitra.documentstore.db.tables.records.MatrixShredCategoryRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class MatrixShredCategoryDao extends DAOImpl<MatrixShredCategoryRecord, MatrixShredCategory, Integer> {

    /**
     * Create a new MatrixShredCategoryDao without any configuration
     */
    public MatrixShredCategoryDao() {
        super(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY, MatrixShredCategory.class);
    }

    /**
     * Create a new MatrixShredCategoryDao with an attached configuration
     */
    public MatrixShredCategoryDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY, MatrixShredCategory.class, configuration);
    }

    @Override
    public Integer getId(MatrixShredCategory object) {
        // DAOImpl uses this to read the key of a MatrixShredCategory it is given as a POJO; an
        // unset id yields null.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredCategory> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<MatrixShredCategory> fetchById(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public MatrixShredCategory fetchOneById(Integer value) {
        // Returns null if no category has this id; jOOQ's fetchOne throws TooManyRowsException if
        // the query matched more than one row.
        return fetchOne(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<MatrixShredCategory> fetchOptionalById(Integer value) {
        // Same lookup as fetchOneById, with an absent row returned as Optional.empty() instead of
        // null.
        return fetchOptional(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY.ID, value);
    }

    /**
     * Fetch records that have <code>matrix_shred_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredCategory> fetchRangeOfMatrixShredId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY.MATRIX_SHRED_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>matrix_shred_id IN (values)</code>
     */
    public List<MatrixShredCategory> fetchByMatrixShredId(Integer... values) {
        // Returns all categories of the given shreds, e.g. fetchByMatrixShredId(3) for shred 3.
        // The list is unsorted, so a caller that shows categories in order must sort by position
        // itself.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY.MATRIX_SHRED_ID, values);
    }

    /**
     * Fetch records that have <code>position BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredCategory> fetchRangeOfPosition(Integer lowerInclusive, Integer upperInclusive) {
        // Position is filtered on its own across all shreds: fetchRangeOfPosition(0, 2) returns
        // positions 0, 1 and 2 of every shred, and (2, 0) returns nothing.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY.POSITION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>position IN (values)</code>
     */
    public List<MatrixShredCategory> fetchByPosition(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY.POSITION, values);
    }

    /**
     * Fetch records that have <code>name BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredCategory> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY.NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>name IN (values)</code>
     */
    public List<MatrixShredCategory> fetchByName(String... values) {
        // Names are compared exactly as stored. The lookup is not limited to one shred, so the
        // same name can come back once for each shred that uses it.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY.NAME, values);
    }

    /**
     * Fetch records that have <code>colour BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredCategory> fetchRangeOfColour(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY.COLOUR, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>colour IN (values)</code>
     */
    public List<MatrixShredCategory> fetchByColour(String... values) {
        // Colour values are matched as the exact strings stored, so two spellings of the same
        // colour count as different values.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredCategory.MATRIX_SHRED_CATEGORY.COLOUR, values);
    }
}
