/*
 * Stores one row of USERS_AUP_ACCEPTANCE: a user name, an AUP version string and an acceptance
 * time, read and written by position through jOOQ.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.UsersAupAcceptance;

import java.time.LocalDateTime;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class UsersAupAcceptanceRecord extends UpdatableRecordImpl<UsersAupAcceptanceRecord> {

	private static final long serialVersionUID = 1L;

	public void setUserName(String value) {
		set(0, value);
	}

	public String getUserName() {
		return (String) get(0);
	}

	public void setAupVersion(String value) {
		set(1, value);
	}

	public String getAupVersion() {
		return (String) get(1);
	}

	// LocalDateTime carries no zone or offset, so the stored time means whatever zone the writer
	// and the reader assume.
	public void setAcceptedAt(LocalDateTime value) {
		set(2, value);
	}

	public LocalDateTime getAcceptedAt() {
		return (LocalDateTime) get(2);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record2<String, String> key() {
		// The key has two Strings, and the only String fields are the user name and the version,
		// so one user can hold one row per distinct version string.
		return (Record2) super.key();
	}

	/**
	 * Create a detached UsersAupAcceptanceRecord
	 */
	public UsersAupAcceptanceRecord() {
		super(UsersAupAcceptance.USERS_AUP_ACCEPTANCE);
	}

	/**
	 * Create a detached, initialised UsersAupAcceptanceRecord
	 */
	public UsersAupAcceptanceRecord(String userName, String aupVersion, LocalDateTime acceptedAt) {
		super(UsersAupAcceptance.USERS_AUP_ACCEPTANCE);

		setUserName(userName);
		setAupVersion(aupVersion);
		setAcceptedAt(acceptedAt);
		// Placed last so the changed-flag adjustment covers all three fields.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised UsersAupAcceptanceRecord
	 */
	public UsersAupAcceptanceRecord(com.calvitra.documentstore.db.tables.pojos.UsersAupAcceptance value) {
		super(UsersAupAcceptance.USERS_AUP_ACCEPTANCE);

		// A null POJO leaves all three fields null and unflagged, as from the no-argument
		// constructor.
		if (value != null) {
			setUserName(value.getUserName());
			setAupVersion(value.getAupVersion());
			setAcceptedAt(value.getAcceptedAt());
			resetChangedOnNotNull();
		}
	}
}
