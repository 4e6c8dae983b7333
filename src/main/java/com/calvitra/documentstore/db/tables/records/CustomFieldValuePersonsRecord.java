/*
 * Maps one row of the custom-field value-persons link table to a jOOQ updatable record. A Long
 * value id at index 0 and an Integer user id at index 1 together form the primary key. The mixed
 * key types show in key(), which returns a Record2 of Long and Integer.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.CustomFieldValuePersons;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class CustomFieldValuePersonsRecord extends UpdatableRecordImpl<CustomFieldValuePersonsRecord> {

    private static final long serialVersionUID = 1L;

    public void setValueId(Long value) {
        set(0, value);
    }

    public Long getValueId() {
        return (Long) get(0);
    }

    public void setUserId(Integer value) {
        set(1, value);
    }

    public Integer getUserId() {
        return (Integer) get(1);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Record2<Long, Integer> key() {
        // With value id 10 and user id 5 this returns the pair (10, 5), which targets the row for
        // an update or delete.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached CustomFieldValuePersonsRecord
     */
    public CustomFieldValuePersonsRecord() {
        super(CustomFieldValuePersons.CUSTOM_FIELD_VALUE_PERSONS);
    }

    /**
     * Create a detached, initialised CustomFieldValuePersonsRecord
     */
    public CustomFieldValuePersonsRecord(Long valueId, Integer userId) {
        super(CustomFieldValuePersons.CUSTOM_FIELD_VALUE_PERSONS);

        setValueId(valueId);
        setUserId(userId);
        // Clears the changed flag on whichever of the two slots is null on a not-nullable column,
        // so that column is left out of an insert.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised CustomFieldValuePersonsRecord
     */
    public CustomFieldValuePersonsRecord(com.calvitra.documentstore.db.tables.pojos.CustomFieldValuePersons value) {
        super(CustomFieldValuePersons.CUSTOM_FIELD_VALUE_PERSONS);

        // A null POJO is tolerated: both slots stay null and neither is flagged changed.
        if (value != null) {
            setValueId(value.getValueId());
            setUserId(value.getUserId());
            resetChangedOnNotNull();
        }
    }
}
