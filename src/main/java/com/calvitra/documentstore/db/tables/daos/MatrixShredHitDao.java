/*
 * Reads and writes rows of MATRIX_SHRED_HIT as MatrixShredHit objects through jOOQ's DAOImpl. This
 * table's key is the pair of matrix_shred_document_id and ordinal rather than a single column, so
 * the key type is a Record2. A single hit is reached through the inherited findById with such a
 * record, and every finder here returns a list. Each finder filters on one column and runs through
 * the attached Configuration.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.MatrixShredHit;
import com.calvitra.documentstore.db.tables.records.MatrixShredHitRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

public class MatrixShredHitDao extends DAOImpl<MatrixShredHitRecord, MatrixShredHit, Record2<Integer, Integer>> {

	/**
	 * Create a new MatrixShredHitDao without any configuration
	 */
	public MatrixShredHitDao() {
		super(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT, MatrixShredHit.class);
	}

	/**
	 * Create a new MatrixShredHitDao with an attached configuration
	 */
	public MatrixShredHitDao(Configuration configuration) {
		super(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT, MatrixShredHit.class, configuration);
	}

	/**
	 * The two values go into the key record in the order matrix_shred_document_id, ordinal,
	 * matching the Record2 type. A hit with document id 7 and ordinal 3 yields the key (7, 3), and
	 * update or delete match on both columns together.
	 */
	@Override
	public Record2<Integer, Integer> getId(MatrixShredHit object) {
		return compositeKeyRecord(object.getMatrixShredDocumentId(), object.getOrdinal());
	}

	/**
	 * Fetch records that have <code>matrix_shred_document_id BETWEEN
	 * lowerInclusive AND upperInclusive</code>
	 */
	public List<MatrixShredHit> fetchRangeOfMatrixShredDocumentId(Integer lowerInclusive, Integer upperInclusive) {
		// Inclusive bounds: fetchRangeOfMatrixShredDocumentId(4, 6) returns all hits of documents
		// 4, 5 and 6 in one query.
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT.MATRIX_SHRED_DOCUMENT_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have
	 * <code>matrix_shred_document_id IN (values)</code>
	 */
	public List<MatrixShredHit> fetchByMatrixShredDocumentId(Integer... values) {
		// Because ordinal is only half the key, this is the way to get every hit of one document,
		// for example fetchByMatrixShredDocumentId(7).
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT.MATRIX_SHRED_DOCUMENT_ID, values);
	}

	/**
	 * Fetch records that have
	 * <code>ordinal BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<MatrixShredHit> fetchRangeOfOrdinal(Integer lowerInclusive, Integer upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT.ORDINAL, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>ordinal IN (values)</code>
	 */
	public List<MatrixShredHit> fetchByOrdinal(Integer... values) {
		// Ordinal alone is not unique, so fetchByOrdinal(1) can return one hit for each document
		// that has that ordinal.
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT.ORDINAL, values);
	}

	/**
	 * Fetch records that have <code>term_id BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredHit> fetchRangeOfTermId(Integer lowerInclusive, Integer upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT.TERM_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>term_id IN (values)</code>
	 */
	public List<MatrixShredHit> fetchByTermId(Integer... values) {
		// Returns every hit of the given term ids across all documents, not just one.
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT.TERM_ID, values);
	}

	/**
	 * Fetch records that have <code>paragraph_id BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredHit> fetchRangeOfParagraphId(Integer lowerInclusive, Integer upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT.PARAGRAPH_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>paragraph_id IN (values)</code>
	 */
	public List<MatrixShredHit> fetchByParagraphId(Integer... values) {
		// Lists the hits recorded against the given paragraph_id values, across any documents that
		// reference them.
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT.PARAGRAPH_ID, values);
	}

	/**
	 * Fetch records that have <code>start_offset BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredHit> fetchRangeOfStartOffset(Integer lowerInclusive, Integer upperInclusive) {
		// start_offset and end_offset are filtered independently. Selecting hits that lie inside a
		// span needs both conditions, and these single-column finders each apply only one.
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT.START_OFFSET, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>start_offset IN (values)</code>
	 */
	public List<MatrixShredHit> fetchByStartOffset(Integer... values) {
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT.START_OFFSET, values);
	}

	/**
	 * Fetch records that have <code>end_offset BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredHit> fetchRangeOfEndOffset(Integer lowerInclusive, Integer upperInclusive) {
		// Inclusive on both ends, so fetchRangeOfEndOffset(0, 100) includes a hit whose end_offset
		// is exactly 100.
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT.END_OFFSET, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>end_offset IN (values)</code>
	 */
	public List<MatrixShredHit> fetchByEndOffset(Integer... values) {
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredHit.MATRIX_SHRED_HIT.END_OFFSET, values);
	}
}
