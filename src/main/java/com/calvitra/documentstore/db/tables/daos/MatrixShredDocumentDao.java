/*
 * Reads and writes rows of the MATRIX_SHRED_DOCUMENT table as MatrixShredDocument objects through
 * jOOQ's DAOImpl, which supplies the insert, update, delete and generic fetch logic. Every finder
 * here passes one column constant of the table and the caller's values to an inherited fetchRange,
 * fetch, fetchOne or fetchOptional call. The base class then builds and runs the SQL against
 * whatever Configuration is attached and maps each row back into a pojo. The id column is the
 * single Integer key, which getId reads so the base class can locate a row for update, delete or
 * existence checks.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.MatrixShredDocument;
import com.calvitra.documentstore.db.tables.records.MatrixShredDocumentRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

public class MatrixShredDocumentDao extends DAOImpl<MatrixShredDocumentRecord, MatrixShredDocument, Integer> {

	/**
	 * Create a new MatrixShredDocumentDao without any configuration
	 */
	public MatrixShredDocumentDao() {
		super(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT, MatrixShredDocument.class);
	}

	/**
	 * Create a new MatrixShredDocumentDao with an attached configuration
	 */
	public MatrixShredDocumentDao(Configuration configuration) {
		super(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT, MatrixShredDocument.class, configuration);
	}

	/**
	 * DAOImpl calls this whenever it needs a row's key, for example to build the WHERE clause of
	 * an update or delete. The id must therefore be set on a pojo before it is passed to those
	 * operations.
	 */
	@Override
	public Integer getId(MatrixShredDocument object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredDocument> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
		// Both bounds are inclusive and compared in SQL: fetchRangeOfId(10, 12) returns ids 10, 11
		// and 12, while fetchRangeOfId(12, 10) returns nothing because BETWEEN does not swap its
		// bounds.
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<MatrixShredDocument> fetchById(Integer... values) {
		// Each vararg becomes one entry of an IN list, so fetchById(3, 8) returns at most two
		// documents. Ids with no row are simply absent, and no ORDER BY is added, so the result
		// order is whatever the database gives.
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public MatrixShredDocument fetchOneById(Integer value) {
		// Because id is the key, there is at most one match, and the result is null when no row
		// has that id.
		return fetchOne(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.ID, value);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Optional<MatrixShredDocument> fetchOptionalById(Integer value) {
		// Same lookup as fetchOneById, but an absent row comes back as Optional.empty instead of
		// null.
		return fetchOptional(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.ID, value);
	}

	/**
	 * Fetch records that have
	 * <code>matrix_shred_id BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<MatrixShredDocument> fetchRangeOfMatrixShredId(Integer lowerInclusive, Integer upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.MATRIX_SHRED_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>matrix_shred_id IN (values)</code>
	 */
	public List<MatrixShredDocument> fetchByMatrixShredId(Integer... values) {
		// Passing a single value lists every document that carries that matrix_shred_id, in
		// database order.
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.MATRIX_SHRED_ID, values);
	}

	/**
	 * Fetch records that have
	 * <code>position BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<MatrixShredDocument> fetchRangeOfPosition(Integer lowerInclusive, Integer upperInclusive) {
		// Filters on position alone, so rows from every matrix_shred_id are mixed together in the
		// result.
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.POSITION, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>position IN (values)</code>
	 */
	public List<MatrixShredDocument> fetchByPosition(Integer... values) {
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.POSITION, values);
	}

	/**
	 * Fetch records that have
	 * <code>nextgen_document_id BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<MatrixShredDocument> fetchRangeOfNextgenDocumentId(Integer lowerInclusive, Integer upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.NEXTGEN_DOCUMENT_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>nextgen_document_id IN (values)</code>
	 */
	public List<MatrixShredDocument> fetchByNextgenDocumentId(Integer... values) {
		// Exact matches only; fetchByNextgenDocumentId(5) returns every document row whose
		// nextgen_document_id is 5, which may be more than one.
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.NEXTGEN_DOCUMENT_ID, values);
	}

	/**
	 * Fetch records that have <code>name BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredDocument> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
		// Strings are compared with the database collation. Under ordinary lexicographic order,
		// fetchRangeOfName("a", "c") includes "b.docx" but not "cat.docx", since "cat.docx" sorts
		// after the upper bound "c".
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.NAME, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>name IN (values)</code>
	 */
	public List<MatrixShredDocument> fetchByName(String... values) {
		// Matches whole names by SQL equality, with no pattern or LIKE matching.
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.NAME, values);
	}

	/**
	 * Fetch records that have <code>file_type BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredDocument> fetchRangeOfFileType(String lowerInclusive, String upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.FILE_TYPE, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>file_type IN (values)</code>
	 */
	public List<MatrixShredDocument> fetchByFileType(String... values) {
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.FILE_TYPE, values);
	}

	/**
	 * Fetch records that have <code>status BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredDocument> fetchRangeOfStatus(String lowerInclusive, String upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.STATUS, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>status IN (values)</code>
	 */
	public List<MatrixShredDocument> fetchByStatus(String... values) {
		// Each value is compared by SQL equality, so whether letter case matters depends on the
		// column's collation.
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.STATUS, values);
	}

	/**
	 * Fetch records that have
	 * <code>total_hits BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<MatrixShredDocument> fetchRangeOfTotalHits(Integer lowerInclusive, Integer upperInclusive) {
		// With inclusive bounds, fetchRangeOfTotalHits(1, Integer.MAX_VALUE) returns every
		// document whose total_hits is at least one.
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.TOTAL_HITS, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>total_hits IN (values)</code>
	 */
	public List<MatrixShredDocument> fetchByTotalHits(Integer... values) {
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredDocument.MATRIX_SHRED_DOCUMENT.TOTAL_HITS, values);
	}
}
