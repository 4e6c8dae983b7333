/*
 * Holds one row of the OpportunityVersion table: a numbered version of an opportunity with its
 * notice id, origin, source posted date, the time it was recorded, a kind label, and two JSONB
 * documents for a snapshot and for changes, tagged with an import run UUID. It is an
 * UpdatableRecordImpl keyed on the Long id column, so store, update and delete find the row by
 * that id. Field positions 0 to 10 match the table's column order, and each constructor writes
 * them in that order before adjusting changed flags.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.OpportunityVersion;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class OpportunityVersionRecord extends UpdatableRecordImpl<OpportunityVersionRecord> {

    private static final long serialVersionUID = 1L;

    // The only Long field, and so the column behind the Record1<Long> key; a record whose id is
    // still null has no key to update or delete by.
    public void setId(Long value) {
        set(0, value);
    }

    public Long getId() {
        return (Long) get(0);
    }

    public void setOpportunityId(Integer value) {
        set(1, value);
    }

    public Integer getOpportunityId() {
        return (Integer) get(1);
    }

    // Stored as given; this class does not derive or check the number against other versions of
    // the same opportunity.
    public void setVersionNo(Integer value) {
        set(2, value);
    }

    public Integer getVersionNo() {
        return (Integer) get(2);
    }

    public void setNoticeId(String value) {
        set(3, value);
    }

    public String getNoticeId() {
        return (String) get(3);
    }

    public void setOrigin(String value) {
        set(4, value);
    }

    public String getOrigin() {
        return (String) get(4);
    }

    public void setSourcePostedDate(OffsetDateTime value) {
        set(5, value);
    }

    public OffsetDateTime getSourcePostedDate() {
        return (OffsetDateTime) get(5);
    }

    // Kept apart from sourcePostedDate, so the time a version was recorded and the time its source
    // was posted can differ.
    public void setRecordedAt(OffsetDateTime value) {
        set(6, value);
    }

    public OffsetDateTime getRecordedAt() {
        return (OffsetDateTime) get(6);
    }

    public void setKind(String value) {
        set(7, value);
    }

    public String getKind() {
        return (String) get(7);
    }

    // JSONB carries the JSON text as it is; the record does not parse or validate it, so malformed
    // content shows up only when the database or a reader handles it.
    public void setSnapshot(JSONB value) {
        set(8, value);
    }

    public JSONB getSnapshot() {
        return (JSONB) get(8);
    }

    // Same JSONB type as snapshot, so swapping the two in a call still compiles and stores each
    // document in the other's column.
    public void setChanges(JSONB value) {
        set(9, value);
    }

    public JSONB getChanges() {
        return (JSONB) get(9);
    }

    // Boxed UUID; left unset it stays null.
    public void setImportRunId(UUID value) {
        set(10, value);
    }

    public UUID getImportRunId() {
        return (UUID) get(10);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key() {
        // Returns the single-column key built from the id field.
        return (Record1) super.key();
    }

    /**
     * Create a detached OpportunityVersionRecord
     */
    public OpportunityVersionRecord() {
        super(OpportunityVersion.OPPORTUNITY_VERSION);
    }

    /**
     * Create a detached, initialised OpportunityVersionRecord
     */
    public OpportunityVersionRecord(Long id, Integer opportunityId, Integer versionNo, String noticeId, String origin, OffsetDateTime sourcePostedDate, OffsetDateTime recordedAt, String kind, JSONB snapshot, JSONB changes, UUID importRunId) {
        // Arguments follow field positions 0 to 10; snapshot and changes share the JSONB type, and
        // noticeId, origin and kind share String, so order mistakes among them compile silently.
        super(OpportunityVersion.OPPORTUNITY_VERSION);

        setId(id);
        setOpportunityId(opportunityId);
        setVersionNo(versionNo);
        setNoticeId(noticeId);
        setOrigin(origin);
        setSourcePostedDate(sourcePostedDate);
        setRecordedAt(recordedAt);
        setKind(kind);
        setSnapshot(snapshot);
        setChanges(changes);
        setImportRunId(importRunId);
        // Runs after all eleven setters so it sees every value; the changed flags it leaves decide
        // which columns an insert writes.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised OpportunityVersionRecord
     */
    public OpportunityVersionRecord(com.calvitra.documentstore.db.tables.pojos.OpportunityVersion value) {
        super(OpportunityVersion.OPPORTUNITY_VERSION);

        // A null POJO gives an empty record with no changed flags, and the reset is skipped
        // because it sits inside this check.
        if (value != null) {
            setId(value.getId());
            setOpportunityId(value.getOpportunityId());
            setVersionNo(value.getVersionNo());
            setNoticeId(value.getNoticeId());
            setOrigin(value.getOrigin());
            setSourcePostedDate(value.getSourcePostedDate());
            setRecordedAt(value.getRecordedAt());
            setKind(value.getKind());
            setSnapshot(value.getSnapshot());
            setChanges(value.getChanges());
            setImportRunId(value.getImportRunId());
            resetChangedOnNotNull();
        }
    }
}
