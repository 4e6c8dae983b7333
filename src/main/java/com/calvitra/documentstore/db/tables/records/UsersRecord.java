/*
 * Maps one row of USERS to a jOOQ updatable record with twelve positional fields, from the user
 * name at index 0 to the add-in autosave flag at index 11. All dates are LocalDate, so sign-in and
 * change times are kept only to the day. Constructors leave every field null, copy twelve
 * arguments in column order, or copy from the USERS POJO. Both filling constructors finish by
 * adjusting the changed flags that decide which columns a later store writes.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.Users;

import java.time.LocalDate;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class UsersRecord extends UpdatableRecordImpl<UsersRecord> {

	private static final long serialVersionUID = 1L;

	public void setUserName(String value) {
		set(0, value);
	}

	public String getUserName() {
		return (String) get(0);
	}

	public void setUserPass(String value) {
		set(1, value);
	}

	public String getUserPass() {
		return (String) get(1);
	}

	public void setDateModified(LocalDate value) {
		set(2, value);
	}

	public LocalDate getDateModified() {
		return (LocalDate) get(2);
	}

	public void setFirstName(String value) {
		set(3, value);
	}

	public String getFirstName() {
		return (String) get(3);
	}

	public void setLastName(String value) {
		set(4, value);
	}

	public String getLastName() {
		return (String) get(4);
	}

	public void setWebLastSignIn(LocalDate value) {
		set(5, value);
	}

	public LocalDate getWebLastSignIn() {
		return (LocalDate) get(5);
	}

	public void setPreferences(String value) {
		set(6, value);
	}

	public String getPreferences() {
		return (String) get(6);
	}

	public void setLastPasswordChange(LocalDate value) {
		set(7, value);
	}

	public LocalDate getLastPasswordChange() {
		return (LocalDate) get(7);
	}

	// A boxed Boolean, so null is a third state besides true and false, and callers that unbox it
	// must check for null first.
	public void setOneTimePassword(Boolean value) {
		set(8, value);
	}

	public Boolean getOneTimePassword() {
		return (Boolean) get(8);
	}

	public void setDefaultWorkspace(Integer value) {
		set(9, value);
	}

	public Integer getDefaultWorkspace() {
		return (Integer) get(9);
	}

	public void setAddinLastSignIn(LocalDate value) {
		set(10, value);
	}

	public LocalDate getAddinLastSignIn() {
		return (LocalDate) get(10);
	}

	// The same three-state Boolean as the one-time-password flag at index 8.
	public void setAddinAutosaveEnabled(Boolean value) {
		set(11, value);
	}

	public Boolean getAddinAutosaveEnabled() {
		return (Boolean) get(11);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record1<String> key() {
		// A single String makes up the key, so a lookup by key passes exactly one String.
		return (Record1) super.key();
	}

	/**
	 * Create a detached UsersRecord
	 */
	public UsersRecord() {
		super(Users.USERS);
	}

	/**
	 * Create a detached, initialised UsersRecord
	 */
	public UsersRecord(String userName, String userPass, LocalDate dateModified, String firstName, String lastName,
			LocalDate webLastSignIn, String preferences, LocalDate lastPasswordChange, Boolean oneTimePassword,
			Integer defaultWorkspace, LocalDate addinLastSignIn, Boolean addinAutosaveEnabled) {
		// Binding to USERS first gives the record its twelve field slots; without it, the setters
		// below would have no slot to write into.
		super(Users.USERS);

		setUserName(userName);
		setUserPass(userPass);
		setDateModified(dateModified);
		setFirstName(firstName);
		setLastName(lastName);
		setWebLastSignIn(webLastSignIn);
		setPreferences(preferences);
		setLastPasswordChange(lastPasswordChange);
		setOneTimePassword(oneTimePassword);
		setDefaultWorkspace(defaultWorkspace);
		setAddinLastSignIn(addinLastSignIn);
		setAddinAutosaveEnabled(addinAutosaveEnabled);
		// Comes after all twelve setters; if it ran earlier, the flags of fields set after it
		// would stay unadjusted.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised UsersRecord
	 */
	public UsersRecord(com.calvitra.documentstore.db.tables.pojos.Users value) {
		super(Users.USERS);

		// A null POJO yields a record with all twelve fields null, as from the no-argument
		// constructor.
		if (value != null) {
			setUserName(value.getUserName());
			setUserPass(value.getUserPass());
			setDateModified(value.getDateModified());
			setFirstName(value.getFirstName());
			setLastName(value.getLastName());
			setWebLastSignIn(value.getWebLastSignIn());
			setPreferences(value.getPreferences());
			setLastPasswordChange(value.getLastPasswordChange());
			setOneTimePassword(value.getOneTimePassword());
			setDefaultWorkspace(value.getDefaultWorkspace());
			setAddinLastSignIn(value.getAddinLastSignIn());
			setAddinAutosaveEnabled(value.getAddinAutosaveEnabled());
			resetChangedOnNotNull();
		}
	}
}
