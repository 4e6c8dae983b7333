/*
 * Holds one VISI_PINNED_PROMPT row: a workspace user id, a category id, a prompt title and a
 * position, read and written by index through jOOQ.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.VisiPinnedPrompt;

import org.jooq.Record3;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class VisiPinnedPromptRecord extends UpdatableRecordImpl<VisiPinnedPromptRecord> {

	private static final long serialVersionUID = 1L;

	public void setWorkspaceUserId(Integer value) {
		set(0, value);
	}

	public Integer getWorkspaceUserId() {
		return (Integer) get(0);
	}

	public void setCategoryId(Integer value) {
		set(1, value);
	}

	public Integer getCategoryId() {
		return (Integer) get(1);
	}

	public void setPromptTitle(String value) {
		set(2, value);
	}

	public String getPromptTitle() {
		return (String) get(2);
	}

	// A plain Integer; the record does not keep positions unique or contiguous.
	public void setPosition(Integer value) {
		set(3, value);
	}

	public Integer getPosition() {
		return (Integer) get(3);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record3<Integer, Integer, String> key() {
		// The key has three parts, two Integers and one String, and since the prompt title is the
		// only String field, the title is part of row identity, so renaming a prompt changes its
		// key.
		return (Record3) super.key();
	}

	/**
	 * Create a detached VisiPinnedPromptRecord
	 */
	public VisiPinnedPromptRecord() {
		super(VisiPinnedPrompt.VISI_PINNED_PROMPT);
	}

	/**
	 * Create a detached, initialised VisiPinnedPromptRecord
	 */
	public VisiPinnedPromptRecord(Integer workspaceUserId, Integer categoryId, String promptTitle, Integer position) {
		super(VisiPinnedPrompt.VISI_PINNED_PROMPT);

		setWorkspaceUserId(workspaceUserId);
		setCategoryId(categoryId);
		setPromptTitle(promptTitle);
		setPosition(position);
		// Adjusts the changed flags once all four fields are set.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised VisiPinnedPromptRecord
	 */
	public VisiPinnedPromptRecord(com.calvitra.documentstore.db.tables.pojos.VisiPinnedPrompt value) {
		super(VisiPinnedPrompt.VISI_PINNED_PROMPT);

		// A null POJO leaves all four fields null and unflagged, as from the no-argument
		// constructor.
		if (value != null) {
			setWorkspaceUserId(value.getWorkspaceUserId());
			setCategoryId(value.getCategoryId());
			setPromptTitle(value.getPromptTitle());
			setPosition(value.getPosition());
			resetChangedOnNotNull();
		}
	}
}
