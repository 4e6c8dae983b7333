/*
 * Holds one row of the shredding_report table as a mutable jOOQ record with eighteen columns in
 * fixed slots 0 to 17. The columns cover naming, ownership, status, dictionary linkage, a JSONB
 * analysis payload, counts and flags. Typed accessors cast whatever sits in each slot. Setters
 * mark fields as changed, so the inherited store and update methods write only touched columns,
 * keyed by the single Integer value from key(). The all-values and pojo constructors set every
 * field in column order and then reset flags for NOT NULL columns left null. The record must be
 * attached to a configuration before any database call.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ShreddingReport;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

public class ShreddingReportRecord extends UpdatableRecordImpl<ShreddingReportRecord> {

	/**
	 * Fixed serialization version for the record's Java-serialized form.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Setter for <code>shredding_report.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>shredding_report.id</code>.
	 */
	public Integer getId() {
		// Reads slot 0. Setters and getters depend on slot numbers only, so the numbers must
		// follow the column order of ShreddingReport.SHREDDING_REPORT exactly.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>shredding_report.name</code>.
	 */
	public void setName(String value) {
		set(1, value);
	}

	/**
	 * Getter for <code>shredding_report.name</code>.
	 */
	public String getName() {
		return (String) get(1);
	}

	/**
	 * Setter for <code>shredding_report.created_date</code>.
	 */
	public void setCreatedDate(OffsetDateTime value) {
		set(2, value);
	}

	/**
	 * Getter for <code>shredding_report.created_date</code>.
	 */
	public OffsetDateTime getCreatedDate() {
		// created_date carries a zone offset while last_updated at slot 15 is a LocalDateTime
		// without one, so comparing the two requires choosing a zone first.
		return (OffsetDateTime) get(2);
	}

	/**
	 * Setter for <code>shredding_report.created_by</code>.
	 */
	public void setCreatedBy(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>shredding_report.created_by</code>.
	 */
	public String getCreatedBy() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>shredding_report.status</code>.
	 */
	public void setStatus(String value) {
		set(4, value);
	}

	/**
	 * Getter for <code>shredding_report.status</code>.
	 */
	public String getStatus() {
		// Status is a plain String with no check here, so any text set through setStatus reaches
		// the database unchanged.
		return (String) get(4);
	}

	/**
	 * Setter for <code>shredding_report.file_type</code>.
	 */
	public void setFileType(String value) {
		set(5, value);
	}

	/**
	 * Getter for <code>shredding_report.file_type</code>.
	 */
	public String getFileType() {
		return (String) get(5);
	}

	/**
	 * Setter for <code>shredding_report.dictionary_id</code>.
	 */
	public void setDictionaryId(Integer value) {
		set(6, value);
	}

	/**
	 * Getter for <code>shredding_report.dictionary_id</code>.
	 */
	public Integer getDictionaryId() {
		// dictionary_id and dictionary_hash sit in separate slots, and setting one never touches
		// the other; keeping them in agreement is up to the callers.
		return (Integer) get(6);
	}

	/**
	 * Setter for <code>shredding_report.dictionary_hash</code>.
	 */
	public void setDictionaryHash(String value) {
		set(7, value);
	}

	/**
	 * Getter for <code>shredding_report.dictionary_hash</code>.
	 */
	public String getDictionaryHash() {
		return (String) get(7);
	}

	/**
	 * Setter for <code>shredding_report.nextgen_document_id</code>.
	 */
	public void setNextgenDocumentId(Integer value) {
		set(8, value);
	}

	/**
	 * Getter for <code>shredding_report.nextgen_document_id</code>.
	 */
	public Integer getNextgenDocumentId() {
		return (Integer) get(8);
	}

	/**
	 * Setter for <code>shredding_report.analysis</code>.
	 */
	public void setAnalysis(JSONB value) {
		set(9, value);
	}

	/**
	 * Getter for <code>shredding_report.analysis</code>.
	 */
	public JSONB getAnalysis() {
		// The analysis JSON is returned as a JSONB holder of raw text; reading it means parsing
		// data() yourself.
		return (JSONB) get(9);
	}

	/**
	 * Setter for <code>shredding_report.language_detected</code>.
	 */
	public void setLanguageDetected(String value) {
		set(10, value);
	}

	/**
	 * Getter for <code>shredding_report.language_detected</code>.
	 */
	public String getLanguageDetected() {
		return (String) get(10);
	}

	/**
	 * Setter for <code>shredding_report.word_count</code>.
	 */
	public void setWordCount(Integer value) {
		set(11, value);
	}

	/**
	 * Getter for <code>shredding_report.word_count</code>.
	 */
	public Integer getWordCount() {
		// Null when unset. Auto-unboxing into int, for example in a sum of word counts, throws
		// NullPointerException; getParagraphCount and getTableLayoutVersion behave the same way.
		return (Integer) get(11);
	}

	/**
	 * Setter for <code>shredding_report.paragraph_count</code>.
	 */
	public void setParagraphCount(Integer value) {
		set(12, value);
	}

	/**
	 * Getter for <code>shredding_report.paragraph_count</code>.
	 */
	public Integer getParagraphCount() {
		return (Integer) get(12);
	}

	/**
	 * Setter for <code>shredding_report.locked</code>.
	 */
	public void setLocked(Boolean value) {
		set(13, value);
	}

	/**
	 * Getter for <code>shredding_report.locked</code>.
	 */
	public Boolean getLocked() {
		// Tri-state: true, false or null. Boolean.TRUE.equals(r.getLocked()) treats null as
		// unlocked, while if (r.getLocked()) throws on null; getIsByParagraph has the same three
		// states.
		return (Boolean) get(13);
	}

	/**
	 * Setter for <code>shredding_report.updated_by</code>.
	 */
	public void setUpdatedBy(String value) {
		set(14, value);
	}

	/**
	 * Getter for <code>shredding_report.updated_by</code>.
	 */
	public String getUpdatedBy() {
		return (String) get(14);
	}

	/**
	 * Setter for <code>shredding_report.last_updated</code>.
	 */
	public void setLastUpdated(LocalDateTime value) {
		set(15, value);
	}

	/**
	 * Getter for <code>shredding_report.last_updated</code>.
	 */
	public LocalDateTime getLastUpdated() {
		// LocalDateTime has no offset, so the same stored value reads back identically whatever
		// the JVM default zone is.
		return (LocalDateTime) get(15);
	}

	/**
	 * Setter for <code>shredding_report.is_by_paragraph</code>.
	 */
	public void setIsByParagraph(Boolean value) {
		set(16, value);
	}

	/**
	 * Getter for <code>shredding_report.is_by_paragraph</code>.
	 */
	public Boolean getIsByParagraph() {
		return (Boolean) get(16);
	}

	/**
	 * Setter for <code>shredding_report.table_layout_version</code>.
	 */
	public void setTableLayoutVersion(Integer value) {
		set(17, value);
	}

	/**
	 * Getter for <code>shredding_report.table_layout_version</code>.
	 */
	public Integer getTableLayoutVersion() {
		return (Integer) get(17);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record1<Integer> key() {
		// Unchecked narrowing of the primary key record to one Integer column. Update and delete
		// locate the row by this value, so changing it on a loaded record makes store() act on the
		// row with the new key.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached ShreddingReportRecord
	 */
	public ShreddingReportRecord() {
		// Ties the record to the shared table descriptor, which supplies the column list that
		// indexes 0 to 17 point into.
		super(ShreddingReport.SHREDDING_REPORT);
	}

	/**
	 * Create a detached, initialised ShreddingReportRecord
	 */
	public ShreddingReportRecord(Integer id, String name, OffsetDateTime createdDate, String createdBy, String status, String fileType, Integer dictionaryId, String dictionaryHash, Integer nextgenDocumentId, JSONB analysis, String languageDetected, Integer wordCount, Integer paragraphCount, Boolean locked, String updatedBy, LocalDateTime lastUpdated, Boolean isByParagraph, Integer tableLayoutVersion) {
		super(ShreddingReport.SHREDDING_REPORT);

		// The order follows the constructor parameters and only affects which flags are set. Every
		// setter marks its column as changed, nulls included.
		setId(id);
		setName(name);
		setCreatedDate(createdDate);
		setCreatedBy(createdBy);
		setStatus(status);
		setFileType(fileType);
		setDictionaryId(dictionaryId);
		setDictionaryHash(dictionaryHash);
		setNextgenDocumentId(nextgenDocumentId);
		setAnalysis(analysis);
		setLanguageDetected(languageDetected);
		setWordCount(wordCount);
		setParagraphCount(paragraphCount);
		setLocked(locked);
		setUpdatedBy(updatedBy);
		setLastUpdated(lastUpdated);
		setIsByParagraph(isByParagraph);
		setTableLayoutVersion(tableLayoutVersion);
		// Clears the changed flags that NOT NULL columns got from null arguments. A new record
		// built with a null id therefore inserts without naming id.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised ShreddingReportRecord
	 */
	public ShreddingReportRecord(com.calvitra.documentstore.db.tables.pojos.ShreddingReport value) {
		super(ShreddingReport.SHREDDING_REPORT);

		// With a null pojo nothing is set or reset, leaving an empty record with no changed
		// fields.
		if (value != null) {
			setId(value.getId());
			setName(value.getName());
			setCreatedDate(value.getCreatedDate());
			setCreatedBy(value.getCreatedBy());
			setStatus(value.getStatus());
			setFileType(value.getFileType());
			setDictionaryId(value.getDictionaryId());
			setDictionaryHash(value.getDictionaryHash());
			setNextgenDocumentId(value.getNextgenDocumentId());
			setAnalysis(value.getAnalysis());
			setLanguageDetected(value.getLanguageDetected());
			setWordCount(value.getWordCount());
			setParagraphCount(value.getParagraphCount());
			setLocked(value.getLocked());
			setUpdatedBy(value.getUpdatedBy());
			setLastUpdated(value.getLastUpdated());
			setIsByParagraph(value.getIsByParagraph());
			setTableLayoutVersion(value.getTableLayoutVersion());
			resetChangedOnNotNull();
		}
	}
}
