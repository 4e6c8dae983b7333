/*
 * Holds one VERSION_ANALYSIS row: an Integer id, a version string, a message and an array of
 * document extensions, all reached by position through jOOQ.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.VersionAnalysis;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class VersionAnalysisRecord extends UpdatableRecordImpl<VersionAnalysisRecord> {

	private static final long serialVersionUID = 1L;

	public void setId(Integer value) {
		set(0, value);
	}

	public Integer getId() {
		return (Integer) get(0);
	}

	public void setVersion(String value) {
		set(1, value);
	}

	public String getVersion() {
		return (String) get(1);
	}

	public void setMessage(String value) {
		set(2, value);
	}

	public String getMessage() {
		return (String) get(2);
	}

	// The array column is held as String[]; an empty array and null are different values here and
	// are stored as such.
	public void setDocumentExtension(String[] value) {
		set(3, value);
	}

	public String[] getDocumentExtension() {
		return (String[]) get(3);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record1<Integer> key() {
		// Narrows the key to the one Integer that identifies a row of this table.
		return (Record1) super.key();
	}

	/**
	 * Create a detached VersionAnalysisRecord
	 */
	public VersionAnalysisRecord() {
		super(VersionAnalysis.VERSION_ANALYSIS);
	}

	/**
	 * Create a detached, initialised VersionAnalysisRecord
	 */
	public VersionAnalysisRecord(Integer id, String version, String message, String[] documentExtension) {
		super(VersionAnalysis.VERSION_ANALYSIS);

		setId(id);
		setVersion(version);
		setMessage(message);
		setDocumentExtension(documentExtension);
		// Runs once every field is set, so it sees the flags of all four.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised VersionAnalysisRecord
	 */
	public VersionAnalysisRecord(com.calvitra.documentstore.db.tables.pojos.VersionAnalysis value) {
		super(VersionAnalysis.VERSION_ANALYSIS);

		// A null POJO skips every setter and the flag reset, leaving a record like the one from
		// the no-argument constructor.
		if (value != null) {
			setId(value.getId());
			setVersion(value.getVersion());
			setMessage(value.getMessage());
			setDocumentExtension(value.getDocumentExtension());
			resetChangedOnNotNull();
		}
	}
}
