/*
 * Holds one row of SYSTEM_ROLES, pairing a user name with a role id, as an updatable jOOQ record.
 * The primary key spans both fields, so one user may hold several roles as separate rows, but the
 * same user and role pair can exist only once. Changing either field of a loaded record changes
 * its key, which by default makes jOOQ's store insert a new row instead of updating the old one.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SystemRoles;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class SystemRolesRecord extends UpdatableRecordImpl<SystemRolesRecord> {

    private static final long serialVersionUID = 1L;

    public void setUserName(String value) {
        set(0, value);
    }

    public String getUserName() {
        return (String) get(0);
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
    public Record2<String, Integer> key() {
        // A Record2 of user name then role id, the only two fields, so both values are needed to
        // address a row.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached SystemRolesRecord
     */
    public SystemRolesRecord() {
        super(SystemRoles.SYSTEM_ROLES);
    }

    /**
     * Create a detached, initialised SystemRolesRecord
     */
    public SystemRolesRecord(String userName, Integer roleId) {
        super(SystemRoles.SYSTEM_ROLES);

        setUserName(userName);
        setRoleId(roleId);
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised SystemRolesRecord
     */
    public SystemRolesRecord(com.calvitra.documentstore.db.tables.pojos.SystemRoles value) {
        super(SystemRoles.SYSTEM_ROLES);

        if (value != null) {
            setUserName(value.getUserName());
            setRoleId(value.getRoleId());
            resetChangedOnNotNull();
        }
    }
}
