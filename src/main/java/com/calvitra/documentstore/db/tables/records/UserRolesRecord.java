/*
 * Represents one row of USER_ROLES, pairing a workspace user id at index 0 with a role id at index
 * 1 through jOOQ's positional get and set.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.UserRoles;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class UserRolesRecord extends UpdatableRecordImpl<UserRolesRecord> {

	private static final long serialVersionUID = 1L;

	public void setWorkspaceUserId(Integer value) {
		set(0, value);
	}

	public Integer getWorkspaceUserId() {
		return (Integer) get(0);
	}

	public void setRoleId(Integer value) {
		set(1, value);
	}

	public Integer getRoleId() {
		return (Integer) get(1);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record2<Integer, Integer> key() {
		// The key is two Integers, and the record has only two fields, so both together identify a
		// row; for example, new UserRolesRecord(5, 2) has the key (5, 2).
		return (Record2) super.key();
	}

	/**
	 * Create a detached UserRolesRecord
	 */
	public UserRolesRecord() {
		super(UserRoles.USER_ROLES);
	}

	/**
	 * Create a detached, initialised UserRolesRecord
	 */
	public UserRolesRecord(Integer workspaceUserId, Integer roleId) {
		super(UserRoles.USER_ROLES);

		setWorkspaceUserId(workspaceUserId);
		setRoleId(roleId);
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised UserRolesRecord
	 */
	public UserRolesRecord(com.calvitra.documentstore.db.tables.pojos.UserRoles value) {
		super(UserRoles.USER_ROLES);

		// With a null POJO no setter runs, so no field is flagged as changed and store has nothing
		// to write.
		if (value != null) {
			setWorkspaceUserId(value.getWorkspaceUserId());
			setRoleId(value.getRoleId());
			resetChangedOnNotNull();
		}
	}
}
