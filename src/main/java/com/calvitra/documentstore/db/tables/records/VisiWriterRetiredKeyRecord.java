/*
 * Holds one row of public.visi_writer_retired_key as a mutable jOOQ record with four positional
 * slots: owner_workspace_user_id, conversation_key, workspace_id and retired_at, at indices 0 to
 * 3. Like the bind-intent record, its primary key has an Integer part and a UUID part, and the
 * only column beyond the identifying ones is a retirement timestamp. A record is filled by its
 * setters, by the four-argument constructor, or by copying the matching pojo.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.VisiWriterRetiredKey;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class VisiWriterRetiredKeyRecord extends UpdatableRecordImpl<VisiWriterRetiredKeyRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.visi_writer_retired_key.owner_workspace_user_id</code>.
	 */
	public void setOwnerWorkspaceUserId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.visi_writer_retired_key.owner_workspace_user_id</code>.
	 */
	public Integer getOwnerWorkspaceUserId() {
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>public.visi_writer_retired_key.conversation_key</code>.
	 */
	public void setConversationKey(UUID value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.visi_writer_retired_key.conversation_key</code>.
	 */
	public UUID getConversationKey() {
		return (UUID) get(1);
	}

	/**
	 * Setter for <code>public.visi_writer_retired_key.workspace_id</code>.
	 */
	public void setWorkspaceId(Integer value) {
		set(2, value);
	}

	/**
	 * Getter for <code>public.visi_writer_retired_key.workspace_id</code>.
	 */
	public Integer getWorkspaceId() {
		return (Integer) get(2);
	}

	/**
	 * Setter for <code>public.visi_writer_retired_key.retired_at</code>.
	 */
	public void setRetiredAt(OffsetDateTime value) {
		set(3, value);
	}

	/**
	 * Getter for <code>public.visi_writer_retired_key.retired_at</code>.
	 */
	public OffsetDateTime getRetiredAt() {
		// Index 3 is the last of the four slots. The table definition decides which field sits at
		// each index, so these indices must follow its field order.
		return (OffsetDateTime) get(3);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record2<Integer, UUID> key() {
		// The key spans two columns, so the result is narrowed to Record2<Integer, UUID>. jOOQ
		// uses it to locate this row on update, delete and refresh.
		return (Record2) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached VisiWriterRetiredKeyRecord
	 */
	public VisiWriterRetiredKeyRecord() {
		// The record is detached and must be attached to a Configuration before it can be stored
		// or deleted.
		super(VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY);
	}

	/**
	 * Create a detached, initialised VisiWriterRetiredKeyRecord
	 */
	public VisiWriterRetiredKeyRecord(Integer ownerWorkspaceUserId, UUID conversationKey, Integer workspaceId,
			OffsetDateTime retiredAt) {
		super(VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY);

		setOwnerWorkspaceUserId(ownerWorkspaceUserId);
		setConversationKey(conversationKey);
		setWorkspaceId(workspaceId);
		setRetiredAt(retiredAt);
		// This clears the changed flag on null fields whose column is NOT NULL. For example, if
		// retired_at is NOT NULL and retiredAt is passed as null, an insert omits that column
		// instead of sending null.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised VisiWriterRetiredKeyRecord
	 */
	public VisiWriterRetiredKeyRecord(com.calvitra.documentstore.db.tables.pojos.VisiWriterRetiredKey value) {
		super(VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY);

		// A null pojo leaves every slot null and skips the reset, so no field counts as changed.
		if (value != null) {
			setOwnerWorkspaceUserId(value.getOwnerWorkspaceUserId());
			setConversationKey(value.getConversationKey());
			setWorkspaceId(value.getWorkspaceId());
			setRetiredAt(value.getRetiredAt());
			resetChangedOnNotNull();
		}
	}
}
