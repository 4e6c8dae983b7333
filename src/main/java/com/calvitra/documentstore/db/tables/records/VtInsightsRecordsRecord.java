/*
 * Holds one row of public.vt_insights_records as a mutable jOOQ record with ten positional slots,
 * from id at index 0 to store_date at index 9. The primary key is the single Integer id. The
 * timestamp is a LocalDateTime, so store_date carries no zone offset. Statistics, event type and
 * document type are plain strings, and the record neither parses nor checks them. Values come from
 * setters, the ten-argument constructor, or a copy of the matching pojo, and both filling
 * constructors end by resetting change flags.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.VtInsightsRecords;

import java.time.LocalDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The raw Record1 cast in key() and the Object casts in the getters would otherwise produce
 * compiler warnings.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class VtInsightsRecordsRecord extends UpdatableRecordImpl<VtInsightsRecordsRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.vt_insights_records.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.vt_insights_records.id</code>.
	 */
	public Integer getId() {
		// id sits in slot 0 and is the whole primary key that key() returns.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>public.vt_insights_records.username</code>.
	 */
	public void setUsername(String value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.vt_insights_records.username</code>.
	 */
	public String getUsername() {
		return (String) get(1);
	}

	/**
	 * Setter for <code>public.vt_insights_records.workspace_id</code>.
	 */
	public void setWorkspaceId(Integer value) {
		set(2, value);
	}

	/**
	 * Getter for <code>public.vt_insights_records.workspace_id</code>.
	 */
	public Integer getWorkspaceId() {
		return (Integer) get(2);
	}

	/**
	 * Setter for <code>public.vt_insights_records.document_id</code>.
	 */
	public void setDocumentId(Integer value) {
		set(3, value);
	}

	/**
	 * Getter for <code>public.vt_insights_records.document_id</code>.
	 */
	public Integer getDocumentId() {
		return (Integer) get(3);
	}

	/**
	 * Setter for <code>public.vt_insights_records.document_name</code>.
	 */
	public void setDocumentName(String value) {
		set(4, value);
	}

	/**
	 * Getter for <code>public.vt_insights_records.document_name</code>.
	 */
	public String getDocumentName() {
		return (String) get(4);
	}

	/**
	 * Setter for <code>public.vt_insights_records.event_type</code>.
	 */
	public void setEventType(String value) {
		set(5, value);
	}

	/**
	 * Getter for <code>public.vt_insights_records.event_type</code>.
	 */
	public String getEventType() {
		return (String) get(5);
	}

	/**
	 * Setter for <code>public.vt_insights_records.statistics</code>.
	 */
	public void setStatistics(String value) {
		set(6, value);
	}

	/**
	 * Getter for <code>public.vt_insights_records.statistics</code>.
	 */
	public String getStatistics() {
		// statistics is typed as a String, so any structure in its text is the caller's concern.
		// The record stores and returns it unchanged.
		return (String) get(6);
	}

	/**
	 * Setter for <code>public.vt_insights_records.doc_type</code>.
	 */
	public void setDocType(String value) {
		set(7, value);
	}

	/**
	 * Getter for <code>public.vt_insights_records.doc_type</code>.
	 */
	public String getDocType() {
		return (String) get(7);
	}

	/**
	 * Setter for <code>public.vt_insights_records.language_detected</code>.
	 */
	public void setLanguageDetected(String value) {
		set(8, value);
	}

	/**
	 * Getter for <code>public.vt_insights_records.language_detected</code>.
	 */
	public String getLanguageDetected() {
		return (String) get(8);
	}

	/**
	 * Setter for <code>public.vt_insights_records.store_date</code>.
	 */
	public void setStoreDate(LocalDateTime value) {
		set(9, value);
	}

	/**
	 * Getter for <code>public.vt_insights_records.store_date</code>.
	 */
	public LocalDateTime getStoreDate() {
		// LocalDateTime has no offset, so this record applies no zone conversion. Code that
		// compares store_date with OffsetDateTime columns elsewhere has to supply an offset
		// itself.
		return (LocalDateTime) get(9);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Integer> key() {
		// The key is the single Integer id, narrowed from Record to Record1<Integer>. jOOQ uses it
		// to locate the row on update, delete and refresh.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached VtInsightsRecordsRecord
	 */
	public VtInsightsRecordsRecord() {
		// The record is detached, so it needs an attached Configuration before store, update or
		// delete.
		super(VtInsightsRecords.VT_INSIGHTS_RECORDS);
	}

	/**
	 * Create a detached, initialised VtInsightsRecordsRecord
	 */
	public VtInsightsRecordsRecord(Integer id, String username, Integer workspaceId, Integer documentId,
			String documentName, String eventType, String statistics, String docType, String languageDetected,
			LocalDateTime storeDate) {
		super(VtInsightsRecords.VT_INSIGHTS_RECORDS);

		// A null id still marks slot 0 as changed. The resetChangedOnNotNull call below then
		// clears that flag if the column is NOT NULL, so an insert can leave id to the database.
		setId(id);
		setUsername(username);
		setWorkspaceId(workspaceId);
		setDocumentId(documentId);
		setDocumentName(documentName);
		setEventType(eventType);
		setStatistics(statistics);
		setDocType(docType);
		setLanguageDetected(languageDetected);
		setStoreDate(storeDate);
		// This clears the changed flag on every null field whose column is NOT NULL, so those
		// fields are omitted from an insert instead of being sent as null.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised VtInsightsRecordsRecord
	 */
	public VtInsightsRecordsRecord(com.calvitra.documentstore.db.tables.pojos.VtInsightsRecords value) {
		super(VtInsightsRecords.VT_INSIGHTS_RECORDS);

		// A null pojo leaves all ten slots null with no changed flags, because neither the setters
		// nor the reset run.
		if (value != null) {
			setId(value.getId());
			setUsername(value.getUsername());
			setWorkspaceId(value.getWorkspaceId());
			setDocumentId(value.getDocumentId());
			setDocumentName(value.getDocumentName());
			setEventType(value.getEventType());
			setStatistics(value.getStatistics());
			setDocType(value.getDocType());
			setLanguageDetected(value.getLanguageDetected());
			setStoreDate(value.getStoreDate());
			resetChangedOnNotNull();
		}
	}
}
