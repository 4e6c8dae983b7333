/*
 * Carries one VISI_CONVERSATION row as a jOOQ updatable record of fourteen positional fields:
 * Integer ids, strings, offset timestamps, a UUID and three JSONB documents. Every getter casts
 * whatever sits at its index, so each setter's type and index must stay paired with the table's
 * column order, or a read fails with a ClassCastException. Constructors attach the table
 * definition first and then fill the fields in index order from arguments or from the matching
 * POJO. Last, they adjust the changed flags that decide which columns a later store writes.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.VisiConversation;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class VisiConversationRecord extends UpdatableRecordImpl<VisiConversationRecord> {

	private static final long serialVersionUID = 1L;

	public void setId(Integer value) {
		set(0, value);
	}

	public Integer getId() {
		return (Integer) get(0);
	}

	public void setWorkspaceId(Integer value) {
		set(1, value);
	}

	public Integer getWorkspaceId() {
		return (Integer) get(1);
	}

	public void setOwnerWorkspaceUserId(Integer value) {
		set(2, value);
	}

	public Integer getOwnerWorkspaceUserId() {
		return (Integer) get(2);
	}

	public void setSurface(String value) {
		set(3, value);
	}

	public String getSurface() {
		return (String) get(3);
	}

	public void setPageId(String value) {
		set(4, value);
	}

	public String getPageId() {
		return (String) get(4);
	}

	public void setIdentityDigest(String value) {
		set(5, value);
	}

	public String getIdentityDigest() {
		return (String) get(5);
	}

	public void setTitle(String value) {
		set(6, value);
	}

	public String getTitle() {
		return (String) get(6);
	}

	// OffsetDateTime keeps the offset alongside the time, unlike the LocalDateTime fields of the
	// pinned-sites and AUP records.
	public void setCreatedAt(OffsetDateTime value) {
		set(7, value);
	}

	public OffsetDateTime getCreatedAt() {
		return (OffsetDateTime) get(7);
	}

	public void setUpdatedAt(OffsetDateTime value) {
		set(8, value);
	}

	public OffsetDateTime getUpdatedAt() {
		return (OffsetDateTime) get(8);
	}

	// The JSONB value is passed straight to the field; the record does not inspect its content.
	public void setPageParams(JSONB value) {
		set(9, value);
	}

	public JSONB getPageParams() {
		return (JSONB) get(9);
	}

	public void setClearRevision(Integer value) {
		set(10, value);
	}

	public Integer getClearRevision() {
		return (Integer) get(10);
	}

	// This UUID is held apart from the Integer fields and is not what key() returns.
	public void setConversationKey(UUID value) {
		set(11, value);
	}

	public UUID getConversationKey() {
		return (UUID) get(11);
	}

	public void setSnapshot(JSONB value) {
		set(12, value);
	}

	public JSONB getSnapshot() {
		return (JSONB) get(12);
	}

	public void setSourceSelection(JSONB value) {
		set(13, value);
	}

	public JSONB getSourceSelection() {
		return (JSONB) get(13);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record1<Integer> key() {
		// The key is a single Integer, so the UUID at index 11 is not part of it.
		return (Record1) super.key();
	}

	/**
	 * Create a detached VisiConversationRecord
	 */
	public VisiConversationRecord() {
		super(VisiConversation.VISI_CONVERSATION);
	}

	/**
	 * Create a detached, initialised VisiConversationRecord
	 */
	public VisiConversationRecord(Integer id, Integer workspaceId, Integer ownerWorkspaceUserId, String surface, String pageId, String identityDigest, String title, OffsetDateTime createdAt, OffsetDateTime updatedAt, JSONB pageParams, Integer clearRevision, UUID conversationKey, JSONB snapshot, JSONB sourceSelection) {
		// Fourteen arguments in column order, several sharing a type, so two Integers or two JSONB
		// values swapped at a call site still compile and land in the wrong columns.
		super(VisiConversation.VISI_CONVERSATION);

		setId(id);
		setWorkspaceId(workspaceId);
		setOwnerWorkspaceUserId(ownerWorkspaceUserId);
		setSurface(surface);
		setPageId(pageId);
		setIdentityDigest(identityDigest);
		setTitle(title);
		setCreatedAt(createdAt);
		setUpdatedAt(updatedAt);
		setPageParams(pageParams);
		setClearRevision(clearRevision);
		setConversationKey(conversationKey);
		setSnapshot(snapshot);
		setSourceSelection(sourceSelection);
		// Adjusts the flags after the last setter so all fourteen fields are covered.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised VisiConversationRecord
	 */
	public VisiConversationRecord(com.calvitra.documentstore.db.tables.pojos.VisiConversation value) {
		super(VisiConversation.VISI_CONVERSATION);

		// A null POJO leaves all fourteen fields null and unflagged.
		if (value != null) {
			setId(value.getId());
			setWorkspaceId(value.getWorkspaceId());
			setOwnerWorkspaceUserId(value.getOwnerWorkspaceUserId());
			setSurface(value.getSurface());
			setPageId(value.getPageId());
			setIdentityDigest(value.getIdentityDigest());
			setTitle(value.getTitle());
			setCreatedAt(value.getCreatedAt());
			setUpdatedAt(value.getUpdatedAt());
			setPageParams(value.getPageParams());
			setClearRevision(value.getClearRevision());
			setConversationKey(value.getConversationKey());
			setSnapshot(value.getSnapshot());
			setSourceSelection(value.getSourceSelection());
			resetChangedOnNotNull();
		}
	}
}
