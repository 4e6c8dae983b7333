/*
 * Gives typed jOOQ access to the MATRIX_SHRED_COUNT table, where each row stores a hit_count for
 * one pairing of matrix_shred_document_id and term_id, and that pairing is the key. DAOImpl
 * supplies the create, update, delete and key lookups. The methods here add per-column filters
 * that hand a column and its values to the inherited fetch or fetchRange, then return mapped
 * MatrixShredCount objects.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.MatrixShredCount;
import com.calvitra.documentstore.db.tables.records.MatrixShredCountRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

public class MatrixShredCountDao extends DAOImpl<MatrixShredCountRecord, MatrixShredCount, Record2<Integer, Integer>> {

    /**
     * Create a new MatrixShredCountDao without any configuration
     */
    public MatrixShredCountDao() {
        // Without a Configuration the DAO cannot reach a database; setConfiguration has to be
        // called before any query.
        super(com.calvitra.documentstore.db.tables.MatrixShredCount.MATRIX_SHRED_COUNT, MatrixShredCount.class);
    }

    /**
     * Create a new MatrixShredCountDao with an attached configuration
     */
    public MatrixShredCountDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.MatrixShredCount.MATRIX_SHRED_COUNT, MatrixShredCount.class, configuration);
    }

    @Override
    public Record2<Integer, Integer> getId(com.calvitra.documentstore.db.tables.pojos.MatrixShredCount object) {
        // Document id comes first and term id second, matching the key's column order: an object
        // for document 12 and term 3 yields the key (12, 3).
        return compositeKeyRecord(object.getMatrixShredDocumentId(), object.getTermId());
    }

    /**
     * Fetch records that have <code>matrix_shred_document_id BETWEEN
     * lowerInclusive AND upperInclusive</code>
     */
    public List<MatrixShredCount> fetchRangeOfMatrixShredDocumentId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredCount.MATRIX_SHRED_COUNT.MATRIX_SHRED_DOCUMENT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>matrix_shred_document_id IN (values)</code>
     */
    public List<MatrixShredCount> fetchByMatrixShredDocumentId(Integer... values) {
        // Passing several document ids reads all their term counts in one query. With no arguments
        // the IN list is empty and no rows come back.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredCount.MATRIX_SHRED_COUNT.MATRIX_SHRED_DOCUMENT_ID, values);
    }

    /**
     * Fetch records that have <code>term_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredCount> fetchRangeOfTermId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredCount.MATRIX_SHRED_COUNT.TERM_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>term_id IN (values)</code>
     */
    public List<MatrixShredCount> fetchByTermId(Integer... values) {
        // Term id is only half the key, so one term id can return a row for every document that
        // has a count for it.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredCount.MATRIX_SHRED_COUNT.TERM_ID, values);
    }

    /**
     * Fetch records that have <code>hit_count BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShredCount> fetchRangeOfHitCount(Integer lowerInclusive, Integer upperInclusive) {
        // Both ends count as matches: with bounds (1, 10), rows with hit_count 1 or 10 are
        // returned, while rows with 0 or 11 are left out.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredCount.MATRIX_SHRED_COUNT.HIT_COUNT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>hit_count IN (values)</code>
     */
    public List<MatrixShredCount> fetchByHitCount(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShredCount.MATRIX_SHRED_COUNT.HIT_COUNT, values);
    }
}
