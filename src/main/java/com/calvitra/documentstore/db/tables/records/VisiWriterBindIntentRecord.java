/*
 * Holds one row of public.visi_writer_bind_intent as a mutable jOOQ record with eight positional
 * slots, numbered 0 to 7 in the order the getters and setters use. The record is bound to the
 * VISI_WRITER_BIND_INTENT table, which fixes that slot order and the two-part primary key that
 * key() returns. A record can be filled field by field, by the all-columns constructor, or by
 * copying the matching pojo. Both filling constructors end with resetChangedOnNotNull, so a later
 * store sees a predictable set of changed fields.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.VisiWriterBindIntent;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The raw Record2 cast in key() and the Object-to-type casts in the getters would otherwise raise
 * compiler warnings.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class VisiWriterBindIntentRecord extends UpdatableRecordImpl<VisiWriterBindIntentRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.visi_writer_bind_intent.owner_workspace_user_id</code>.
	 */
	public void setOwnerWorkspaceUserId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.visi_writer_bind_intent.owner_workspace_user_id</code>.
	 */
	public Integer getOwnerWorkspaceUserId() {
		// Slot indices are positional: index 0 must match the first field of
		// VISI_WRITER_BIND_INTENT, or this cast fails with a ClassCastException when the value is
		// read.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>public.visi_writer_bind_intent.conversation_key</code>.
	 */
	public void setConversationKey(UUID value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.visi_writer_bind_intent.conversation_key</code>.
	 */
	public UUID getConversationKey() {
		return (UUID) get(1);
	}

	/**
	 * Setter for <code>public.visi_writer_bind_intent.workspace_id</code>.
	 */
	public void setWorkspaceId(Integer value) {
		set(2, value);
	}

	/**
	 * Getter for <code>public.visi_writer_bind_intent.workspace_id</code>.
	 */
	public Integer getWorkspaceId() {
		return (Integer) get(2);
	}

	/**
	 * Setter for <code>public.visi_writer_bind_intent.owner_type</code>.
	 */
	public void setOwnerType(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>public.visi_writer_bind_intent.owner_type</code>.
	 */
	public String getOwnerType() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>public.visi_writer_bind_intent.owner_id</code>.
	 */
	public void setOwnerId(Integer value) {
		set(4, value);
	}

	/**
	 * Getter for <code>public.visi_writer_bind_intent.owner_id</code>.
	 */
	public Integer getOwnerId() {
		return (Integer) get(4);
	}

	/**
	 * Setter for <code>public.visi_writer_bind_intent.document_id</code>.
	 */
	public void setDocumentId(Integer value) {
		set(5, value);
	}

	/**
	 * Getter for <code>public.visi_writer_bind_intent.document_id</code>.
	 */
	public Integer getDocumentId() {
		return (Integer) get(5);
	}

	/**
	 * Setter for <code>public.visi_writer_bind_intent.editor_view</code>.
	 */
	public void setEditorView(String value) {
		set(6, value);
	}

	/**
	 * Getter for <code>public.visi_writer_bind_intent.editor_view</code>.
	 */
	public String getEditorView() {
		return (String) get(6);
	}

	/**
	 * Setter for <code>public.visi_writer_bind_intent.created_at</code>.
	 */
	public void setCreatedAt(OffsetDateTime value) {
		set(7, value);
	}

	/**
	 * Getter for <code>public.visi_writer_bind_intent.created_at</code>.
	 */
	public OffsetDateTime getCreatedAt() {
		return (OffsetDateTime) get(7);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record2<Integer, UUID> key() {
		// The primary key has two parts, an Integer and a UUID, so the plain Record from the
		// superclass is narrowed to Record2. jOOQ uses this key to find the row on update, delete
		// and refresh.
		return (Record2) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached VisiWriterBindIntentRecord
	 */
	public VisiWriterBindIntentRecord() {
		// The new record is detached, with no Configuration attached, so it must be attached
		// before store, update or delete can run against the database.
		super(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT);
	}

	/**
	 * Create a detached, initialised VisiWriterBindIntentRecord
	 */
	public VisiWriterBindIntentRecord(Integer ownerWorkspaceUserId, UUID conversationKey, Integer workspaceId,
			String ownerType, Integer ownerId, Integer documentId, String editorView, OffsetDateTime createdAt) {
		super(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT);

		setOwnerWorkspaceUserId(ownerWorkspaceUserId);
		setConversationKey(conversationKey);
		setWorkspaceId(workspaceId);
		setOwnerType(ownerType);
		setOwnerId(ownerId);
		setDocumentId(documentId);
		setEditorView(editorView);
		setCreatedAt(createdAt);
		// Each setter above marks its field as changed, even when the value is null. This call
		// clears that flag on null fields whose column is NOT NULL, so an insert leaves them out
		// instead of sending an explicit null.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised VisiWriterBindIntentRecord
	 */
	public VisiWriterBindIntentRecord(com.calvitra.documentstore.db.tables.pojos.VisiWriterBindIntent value) {
		super(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT);

		// A null pojo gives an empty record with no changed fields, because no setter runs and the
		// reset is skipped.
		if (value != null) {
			setOwnerWorkspaceUserId(value.getOwnerWorkspaceUserId());
			setConversationKey(value.getConversationKey());
			setWorkspaceId(value.getWorkspaceId());
			setOwnerType(value.getOwnerType());
			setOwnerId(value.getOwnerId());
			setDocumentId(value.getDocumentId());
			setEditorView(value.getEditorView());
			setCreatedAt(value.getCreatedAt());
			resetChangedOnNotNull();
		}
	}
}
