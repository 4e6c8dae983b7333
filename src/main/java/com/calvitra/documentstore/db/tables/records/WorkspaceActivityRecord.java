/*
 * Holds one row of public.workspace_activity as a mutable jOOQ record with eight positional slots.
 * The slots hold an Integer id (the primary key), a type id, an event timestamp with offset, the
 * user name, the workspace, a description, and optional document and folder ids. The record is
 * filled through setters, the eight-argument constructor, or a copy of the matching pojo, and both
 * filling constructors end by resetting change flags.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.WorkspaceActivity;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The raw Record1 cast in key() and the Object casts in the getters would otherwise raise compiler
 * warnings.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class WorkspaceActivityRecord extends UpdatableRecordImpl<WorkspaceActivityRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.workspace_activity.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.workspace_activity.id</code>.
	 */
	public Integer getId() {
		// id at slot 0 is the whole primary key that key() returns.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>public.workspace_activity.type_id</code>.
	 */
	public void setTypeId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.workspace_activity.type_id</code>.
	 */
	public Integer getTypeId() {
		// type_id is returned as a plain Integer. This record does not check it against any other
		// table or list of values.
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>public.workspace_activity.event_timestamp</code>.
	 */
	public void setEventTimestamp(OffsetDateTime value) {
		set(2, value);
	}

	/**
	 * Getter for <code>public.workspace_activity.event_timestamp</code>.
	 */
	public OffsetDateTime getEventTimestamp() {
		return (OffsetDateTime) get(2);
	}

	/**
	 * Setter for <code>public.workspace_activity.user_name</code>.
	 */
	public void setUserName(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>public.workspace_activity.user_name</code>.
	 */
	public String getUserName() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>public.workspace_activity.workspace_id</code>.
	 */
	public void setWorkspaceId(Integer value) {
		set(4, value);
	}

	/**
	 * Getter for <code>public.workspace_activity.workspace_id</code>.
	 */
	public Integer getWorkspaceId() {
		return (Integer) get(4);
	}

	/**
	 * Setter for <code>public.workspace_activity.description</code>.
	 */
	public void setDescription(String value) {
		set(5, value);
	}

	/**
	 * Getter for <code>public.workspace_activity.description</code>.
	 */
	public String getDescription() {
		return (String) get(5);
	}

	/**
	 * Setter for <code>public.workspace_activity.doc_id</code>.
	 */
	public void setDocId(Integer value) {
		set(6, value);
	}

	/**
	 * Getter for <code>public.workspace_activity.doc_id</code>.
	 */
	public Integer getDocId() {
		// doc_id is a boxed Integer and may be null, so check it before unboxing.
		return (Integer) get(6);
	}

	/**
	 * Setter for <code>public.workspace_activity.folder_id</code>.
	 */
	public void setFolderId(Integer value) {
		set(7, value);
	}

	/**
	 * Getter for <code>public.workspace_activity.folder_id</code>.
	 */
	public Integer getFolderId() {
		// folder_id is likewise nullable. doc_id and folder_id are independent slots, and this
		// record does not require either one to be set.
		return (Integer) get(7);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Integer> key() {
		// The single Integer id is narrowed to Record1<Integer>. jOOQ uses it to locate the row on
		// update, delete and refresh.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached WorkspaceActivityRecord
	 */
	public WorkspaceActivityRecord() {
		// The record is detached, so it must be attached to a Configuration before it can be
		// stored.
		super(WorkspaceActivity.WORKSPACE_ACTIVITY);
	}

	/**
	 * Create a detached, initialised WorkspaceActivityRecord
	 */
	public WorkspaceActivityRecord(Integer id, Integer typeId, OffsetDateTime eventTimestamp, String userName,
			Integer workspaceId, String description, Integer docId, Integer folderId) {
		super(WorkspaceActivity.WORKSPACE_ACTIVITY);

		setId(id);
		setTypeId(typeId);
		setEventTimestamp(eventTimestamp);
		setUserName(userName);
		setWorkspaceId(workspaceId);
		setDescription(description);
		setDocId(docId);
		setFolderId(folderId);
		// This clears the changed flag on null fields whose column is NOT NULL. For example, with
		// a null id in a NOT NULL id column, the id is left out of an insert rather than sent as
		// null.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised WorkspaceActivityRecord
	 */
	public WorkspaceActivityRecord(com.calvitra.documentstore.db.tables.pojos.WorkspaceActivity value) {
		super(WorkspaceActivity.WORKSPACE_ACTIVITY);

		// A null pojo leaves all eight slots null, and with the reset skipped no field is marked
		// as changed.
		if (value != null) {
			setId(value.getId());
			setTypeId(value.getTypeId());
			setEventTimestamp(value.getEventTimestamp());
			setUserName(value.getUserName());
			setWorkspaceId(value.getWorkspaceId());
			setDescription(value.getDescription());
			setDocId(value.getDocId());
			setFolderId(value.getFolderId());
			resetChangedOnNotNull();
		}
	}
}
