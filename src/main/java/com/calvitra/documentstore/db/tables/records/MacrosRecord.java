/*
 * Maps one row of the macros table: an Integer id as the sole primary key, the owning workspace
 * id, the raw content bytes and a filename. The four slots are read and written by index, and
 * inherited change tracking decides which of them a store writes.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.Macros;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

// ** ============================================================================================
// ** MACROS: The macros table.
// ** ============================================================================================

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class MacrosRecord extends UpdatableRecordImpl<MacrosRecord> {

    // Records are Serializable, and this fixes the stream version for the class.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>macros.id</code>.
     */
    public void setId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>macros.id</code>.
     */
    public Integer getId() {
        return (Integer) get(0);
    }

    /**
     * Setter for <code>macros.workspace_id</code>.
     */
    public void setWorkspaceId(Integer value) {
        set(1, value);
    }

    /**
     * Getter for <code>macros.workspace_id</code>.
     */
    public Integer getWorkspaceId() {
        return (Integer) get(1);
    }

    /**
     * Setter for <code>macros.content</code>.
     */
    public void setContent(byte[] value) {
        set(2, value);
    }

    /**
     * Getter for <code>macros.content</code>.
     */
    public byte[] getContent() {
        // Returns the content as a byte array, or null when the slot is unset. The whole payload
        // is held in the record at once.
        return (byte[]) get(2);
    }

    /**
     * Setter for <code>macros.filename</code>.
     */
    public void setFilename(String value) {
        set(3, value);
    }

    /**
     * Getter for <code>macros.filename</code>.
     */
    public String getFilename() {
        // Returns the filename text as stored. This record applies no check to its form.
        return (String) get(3);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Integer> key() {
        // The key is the single Integer id. A record with id 5 gives key().value1() of 5.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached MacrosRecord
     */
    public MacrosRecord() {
        // All four slots start null, and the record is not attached to any database connection.
        super(Macros.MACROS);
    }

    /**
     * Create a detached, initialised MacrosRecord
     */
    public MacrosRecord(Integer id, Integer workspaceId, byte[] content, String filename) {
        super(Macros.MACROS);

        setId(id);
        setWorkspaceId(workspaceId);
        setContent(content);
        setFilename(filename);
        // Clears the changed flags the setters raised on null slots of NOT NULL columns, so an
        // insert with id null leaves the id to the database.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised MacrosRecord
     */
    public MacrosRecord(com.calvitra.documentstore.db.tables.pojos.Macros value) {
        super(Macros.MACROS);

        // A null POJO yields the same empty record as the no-argument constructor.
        if (value != null) {
            setId(value.getId());
            setWorkspaceId(value.getWorkspaceId());
            setContent(value.getContent());
            setFilename(value.getFilename());
            resetChangedOnNotNull();
        }
    }
}
