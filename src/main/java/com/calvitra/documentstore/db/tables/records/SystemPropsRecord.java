/*
 * Holds one row of SYSTEM_PROPS, a name and value pair of strings, as a jOOQ table record with no
 * primary key. Because no key is declared, the record can be inserted but not updated, deleted or
 * refreshed by key through this class, so editing an existing property needs an explicit query.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SystemProps;

import org.jooq.impl.TableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class SystemPropsRecord extends TableRecordImpl<SystemPropsRecord> {

    private static final long serialVersionUID = 1L;

    public void setPropName(String value) {
        set(0, value);
    }

    public String getPropName() {
        return (String) get(0);
    }

    public void setPropValue(String value) {
        set(1, value);
    }

    public String getPropValue() {
        return (String) get(1);
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached SystemPropsRecord
     */
    public SystemPropsRecord() {
        super(SystemProps.SYSTEM_PROPS);
    }

    /**
     * Create a detached, initialised SystemPropsRecord
     */
    public SystemPropsRecord(String propName, String propValue) {
        super(SystemProps.SYSTEM_PROPS);

        setPropName(propName);
        setPropValue(propValue);
        // Clears changed flags on null fields of NOT NULL columns after both setters, so an insert
        // leaves such columns to defaults.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised SystemPropsRecord
     */
    public SystemPropsRecord(com.calvitra.documentstore.db.tables.pojos.SystemProps value) {
        super(SystemProps.SYSTEM_PROPS);

        if (value != null) {
            setPropName(value.getPropName());
            setPropValue(value.getPropValue());
            resetChangedOnNotNull();
        }
    }
}
