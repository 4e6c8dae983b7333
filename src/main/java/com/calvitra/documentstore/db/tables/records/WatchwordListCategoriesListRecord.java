/*
 * Holds one row of public.watchword_list_categories_list as a mutable jOOQ record with two Integer
 * slots, at indices 0 and 1. The primary key is a Record2<Integer, Integer> and the table has only
 * these two columns, so a row is identified by the pair of ids together. The record is filled by
 * its two setters, by the two-argument constructor, or from the matching pojo.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.WatchwordListCategoriesList;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class WatchwordListCategoriesListRecord extends UpdatableRecordImpl<WatchwordListCategoriesListRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.watchword_list_categories_list.watchword_list_categories_id</code>.
	 */
	public void setWatchwordListCategoriesId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.watchword_list_categories_list.watchword_list_categories_id</code>.
	 */
	public Integer getWatchwordListCategoriesId() {
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>public.watchword_list_categories_list.watch_word_list_id</code>.
	 */
	public void setWatchWordListId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.watchword_list_categories_list.watch_word_list_id</code>.
	 */
	public Integer getWatchWordListId() {
		return (Integer) get(1);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record2<Integer, Integer> key() {
		// Narrowed to Record2 because the key is the pair of Integer ids. jOOQ uses the pair to
		// locate the row on update, delete and refresh.
		return (Record2) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached WatchwordListCategoriesListRecord
	 */
	public WatchwordListCategoriesListRecord() {
		// The record is detached and needs an attached Configuration before store or delete.
		super(WatchwordListCategoriesList.WATCHWORD_LIST_CATEGORIES_LIST);
	}

	/**
	 * Create a detached, initialised WatchwordListCategoriesListRecord
	 */
	public WatchwordListCategoriesListRecord(Integer watchwordListCategoriesId, Integer watchWordListId) {
		super(WatchwordListCategoriesList.WATCHWORD_LIST_CATEGORIES_LIST);

		setWatchwordListCategoriesId(watchwordListCategoriesId);
		setWatchWordListId(watchWordListId);
		// This clears the changed flag on either id if it is null and its column is NOT NULL, so
		// an insert leaves it out instead of sending null.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised WatchwordListCategoriesListRecord
	 */
	public WatchwordListCategoriesListRecord(com.calvitra.documentstore.db.tables.pojos.WatchwordListCategoriesList value) {
		super(WatchwordListCategoriesList.WATCHWORD_LIST_CATEGORIES_LIST);

		// A null pojo leaves both slots null and skips the reset, so nothing is marked as changed.
		if (value != null) {
			setWatchwordListCategoriesId(value.getWatchwordListCategoriesId());
			setWatchWordListId(value.getWatchWordListId());
			resetChangedOnNotNull();
		}
	}
}
