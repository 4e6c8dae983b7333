/*
 * Holds one row of USER_PINNED_SITES as a jOOQ updatable record, where each setter writes a column
 * by position and each getter reads it back with a cast, so indices 0 to 7 must follow the table's
 * column order. Constructors bind the record to the table definition and can fill it from
 * arguments or from the matching POJO. They then adjust the changed flags that jOOQ uses to decide
 * which columns a later store writes. A record starts out detached, so it must be attached to a
 * configuration before it can be stored, refreshed or deleted.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.UserPinnedSites;

import java.time.LocalDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class UserPinnedSitesRecord extends UpdatableRecordImpl<UserPinnedSitesRecord> {

	private static final long serialVersionUID = 1L;

	public void setId(Long value) {
		set(0, value);
	}

	public Long getId() {
		// The cast holds only because set(0) is reached through the Long-typed setter.
		return (Long) get(0);
	}

	public void setUserId(String value) {
		set(1, value);
	}

	public String getUserId() {
		return (String) get(1);
	}

	public void setSiteId(String value) {
		set(2, value);
	}

	public String getSiteId() {
		return (String) get(2);
	}

	public void setSitePath(String value) {
		set(3, value);
	}

	public String getSitePath() {
		return (String) get(3);
	}

	public void setSiteHost(String value) {
		set(4, value);
	}

	public String getSiteHost() {
		return (String) get(4);
	}

	public void setSiteName(String value) {
		set(5, value);
	}

	public String getSiteName() {
		return (String) get(5);
	}

	public void setLastModified(LocalDateTime value) {
		set(6, value);
	}

	public LocalDateTime getLastModified() {
		return (LocalDateTime) get(6);
	}

	public void setPinnedAt(LocalDateTime value) {
		set(7, value);
	}

	public LocalDateTime getPinnedAt() {
		return (LocalDateTime) get(7);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record1<Long> key() {
		// Narrows jOOQ's untyped key to a one-column Long key; this raw cast is why the class
		// suppresses unchecked warnings.
		return (Record1) super.key();
	}

	/**
	 * Create a detached UserPinnedSitesRecord
	 */
	public UserPinnedSitesRecord() {
		super(UserPinnedSites.USER_PINNED_SITES);
	}

	/**
	 * Create a detached, initialised UserPinnedSitesRecord
	 */
	public UserPinnedSitesRecord(Long id, String userId, String siteId, String sitePath, String siteHost,
			String siteName, LocalDateTime lastModified, LocalDateTime pinnedAt) {
		super(UserPinnedSites.USER_PINNED_SITES);

		setId(id);
		setUserId(userId);
		setSiteId(siteId);
		setSitePath(sitePath);
		setSiteHost(siteHost);
		setSiteName(siteName);
		setLastModified(lastModified);
		setPinnedAt(pinnedAt);
		// Runs after all eight setters so it sees every changed flag they raised.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised UserPinnedSitesRecord
	 */
	public UserPinnedSitesRecord(com.calvitra.documentstore.db.tables.pojos.UserPinnedSites value) {
		super(UserPinnedSites.USER_PINNED_SITES);

		// A null POJO runs no setter, leaving every field null and unflagged, the same as the
		// no-argument constructor.
		if (value != null) {
			setId(value.getId());
			setUserId(value.getUserId());
			setSiteId(value.getSiteId());
			setSitePath(value.getSitePath());
			setSiteHost(value.getSiteHost());
			setSiteName(value.getSiteName());
			setLastModified(value.getLastModified());
			setPinnedAt(value.getPinnedAt());
			resetChangedOnNotNull();
		}
	}
}
