/*
 * Holds one row of public.watchword_list_categories as a mutable jOOQ record with eight positional
 * slots. The primary key is the single Integer id, and a UUID watch_word_list_cat_id is carried
 * alongside it. The remaining slots hold the workspace, the type name, who created and last
 * updated the row and when, and a lock flag. Values arrive through setters, the eight-argument
 * constructor, or a copy of the matching pojo, and both filling constructors finish by resetting
 * change flags.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.WatchwordListCategories;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The raw Record1 cast in key() and the Object casts in the getters would otherwise produce
 * compiler warnings.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class WatchwordListCategoriesRecord extends UpdatableRecordImpl<WatchwordListCategoriesRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.watchword_list_categories.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.watchword_list_categories.id</code>.
	 */
	public Integer getId() {
		// id at slot 0 is the only column in the primary key returned by key().
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>public.watchword_list_categories.watch_word_list_cat_id</code>.
	 */
	public void setWatchWordListCatId(UUID value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.watchword_list_categories.watch_word_list_cat_id</code>.
	 */
	public UUID getWatchWordListCatId() {
		// The UUID at slot 1 is not part of key(), so updates and deletes match rows by the
		// Integer id only.
		return (UUID) get(1);
	}

	/**
	 * Setter for <code>public.watchword_list_categories.workspace_id</code>.
	 */
	public void setWorkspaceId(Integer value) {
		set(2, value);
	}

	/**
	 * Getter for <code>public.watchword_list_categories.workspace_id</code>.
	 */
	public Integer getWorkspaceId() {
		return (Integer) get(2);
	}

	/**
	 * Setter for <code>public.watchword_list_categories.type_name</code>.
	 */
	public void setTypeName(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>public.watchword_list_categories.type_name</code>.
	 */
	public String getTypeName() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>public.watchword_list_categories.updated_by</code>.
	 */
	public void setUpdatedBy(String value) {
		set(4, value);
	}

	/**
	 * Getter for <code>public.watchword_list_categories.updated_by</code>.
	 */
	public String getUpdatedBy() {
		return (String) get(4);
	}

	/**
	 * Setter for <code>public.watchword_list_categories.last_updated</code>.
	 */
	public void setLastUpdated(OffsetDateTime value) {
		set(5, value);
	}

	/**
	 * Getter for <code>public.watchword_list_categories.last_updated</code>.
	 */
	public OffsetDateTime getLastUpdated() {
		// last_updated is only what the caller sets. This record does not set it automatically
		// when other fields change.
		return (OffsetDateTime) get(5);
	}

	/**
	 * Setter for <code>public.watchword_list_categories.locked</code>.
	 */
	public void setLocked(Boolean value) {
		set(6, value);
	}

	/**
	 * Getter for <code>public.watchword_list_categories.locked</code>.
	 */
	public Boolean getLocked() {
		// locked is a boxed Boolean and may be null, so unboxing it without a check can throw a
		// NullPointerException.
		return (Boolean) get(6);
	}

	/**
	 * Setter for <code>public.watchword_list_categories.created_by</code>.
	 */
	public void setCreatedBy(String value) {
		set(7, value);
	}

	/**
	 * Getter for <code>public.watchword_list_categories.created_by</code>.
	 */
	public String getCreatedBy() {
		return (String) get(7);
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
	 * Create a detached WatchwordListCategoriesRecord
	 */
	public WatchwordListCategoriesRecord() {
		// The record is detached and must be attached to a Configuration before store, update or
		// delete.
		super(WatchwordListCategories.WATCHWORD_LIST_CATEGORIES);
	}

	/**
	 * Create a detached, initialised WatchwordListCategoriesRecord
	 */
	public WatchwordListCategoriesRecord(Integer id, UUID watchWordListCatId, Integer workspaceId, String typeName,
			String updatedBy, OffsetDateTime lastUpdated, Boolean locked, String createdBy) {
		super(WatchwordListCategories.WATCHWORD_LIST_CATEGORIES);

		setId(id);
		setWatchWordListCatId(watchWordListCatId);
		setWorkspaceId(workspaceId);
		setTypeName(typeName);
		setUpdatedBy(updatedBy);
		setLastUpdated(lastUpdated);
		setLocked(locked);
		setCreatedBy(createdBy);
		// Each setter marks its field as changed. This call clears the flag on null fields whose
		// column is NOT NULL, so an insert omits them rather than sending null.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised WatchwordListCategoriesRecord
	 */
	public WatchwordListCategoriesRecord(com.calvitra.documentstore.db.tables.pojos.WatchwordListCategories value) {
		super(WatchwordListCategories.WATCHWORD_LIST_CATEGORIES);

		// A null pojo yields an all-null record. The setters and the reset are skipped, so no
		// field is flagged as changed.
		if (value != null) {
			setId(value.getId());
			setWatchWordListCatId(value.getWatchWordListCatId());
			setWorkspaceId(value.getWorkspaceId());
			setTypeName(value.getTypeName());
			setUpdatedBy(value.getUpdatedBy());
			setLastUpdated(value.getLastUpdated());
			setLocked(value.getLocked());
			setCreatedBy(value.getCreatedBy());
			resetChangedOnNotNull();
		}
	}
}
