/*
 * Holds one AUTHENTICATION_TYPE row as a jOOQ updatable record with five columns at fixed
 * positions 0 to 4 and a single Integer key. Setters store by position and flag the column as
 * changed, and getters cast back to the column type. A row starts empty, from five values, or
 * copied from the AuthenticationType pojo, with flags on null, non-nullable columns cleared
 * afterwards.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.AuthenticationType;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AuthenticationTypeRecord extends UpdatableRecordImpl<AuthenticationTypeRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Integer value) {
        set(0, value);
    }

    public Integer getId() {
        // The index and cast must match the table definition's column order and type, or a
        // ClassCastException appears at runtime.
        return (Integer) get(0);
    }

    public void setWorkspaceId(Integer value) {
        set(1, value);
    }

    public Integer getWorkspaceId() {
        return (Integer) get(1);
    }

    public void setIsSso(Boolean value) {
        set(2, value);
    }

    public Boolean getIsSso() {
        return (Boolean) get(2);
    }

    public void setSamlConfig(byte[] value) {
        set(3, value);
    }

    public byte[] getSamlConfig() {
        // byte arrays use reference equality under equals, so comparing two configs needs
        // Arrays.equals to compare content.
        return (byte[]) get(3);
    }

    public void setAllowIdpInitiatedLogin(Boolean value) {
        set(4, value);
    }

    public Boolean getAllowIdpInitiatedLogin() {
        return (Boolean) get(4);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Integer> key() {
        // The Record1<Integer> cast assumes a single Integer primary key column.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached AuthenticationTypeRecord
     */
    public AuthenticationTypeRecord() {
        // All five fields start null and unflagged, and a DSLContext must attach the record before
        // it can be stored.
        super(AuthenticationType.AUTHENTICATION_TYPE);
    }

    /**
     * Create a detached, initialised AuthenticationTypeRecord
     */
    public AuthenticationTypeRecord(Integer id, Integer workspaceId, Boolean isSso, byte[] samlConfig, Boolean allowIdpInitiatedLogin) {
        super(AuthenticationType.AUTHENTICATION_TYPE);

        setId(id);
        setWorkspaceId(workspaceId);
        setIsSso(isSso);
        setSamlConfig(samlConfig);
        setAllowIdpInitiatedLogin(allowIdpInitiatedLogin);
        // Drops the change flag for null values in non-nullable columns, so inserts rely on
        // database defaults for them.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised AuthenticationTypeRecord
     */
    public AuthenticationTypeRecord(com.calvitra.documentstore.db.tables.pojos.AuthenticationType value) {
        super(AuthenticationType.AUTHENTICATION_TYPE);

        // A null pojo leaves an empty record with no change flags.
        if (value != null) {
            setId(value.getId());
            setWorkspaceId(value.getWorkspaceId());
            setIsSso(value.getIsSso());
            setSamlConfig(value.getSamlConfig());
            setAllowIdpInitiatedLogin(value.getAllowIdpInitiatedLogin());
            resetChangedOnNotNull();
        }
    }
}
