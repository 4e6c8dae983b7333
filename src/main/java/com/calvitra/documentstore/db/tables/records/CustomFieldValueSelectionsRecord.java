/*
 * Maps one row of the custom-field value-selections link table to a jOOQ updatable record. A Long
 * value id at index 0 and a Long option id at index 1 together form the primary key. Because both
 * slots are Long, swapping the two constructor arguments still compiles but puts each value in the
 * other column.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.CustomFieldValueSelections;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class CustomFieldValueSelectionsRecord extends UpdatableRecordImpl<CustomFieldValueSelectionsRecord> {

    private static final long serialVersionUID = 1L;

    public void setValueId(Long value) {
        set(0, value);
    }

    public Long getValueId() {
        return (Long) get(0);
    }

    public void setOptionId(Long value) {
        set(1, value);
    }

    public Long getOptionId() {
        return (Long) get(1);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Record2<Long, Long> key() {
        // With value id 10 and option id 3 this returns the pair (10, 3); the cast only narrows
        // the generic key record.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached CustomFieldValueSelectionsRecord
     */
    public CustomFieldValueSelectionsRecord() {
        super(CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS);
    }

    /**
     * Create a detached, initialised CustomFieldValueSelectionsRecord
     */
    public CustomFieldValueSelectionsRecord(Long valueId, Long optionId) {
        super(CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS);

        setValueId(valueId);
        setOptionId(optionId);
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised CustomFieldValueSelectionsRecord
     */
    public CustomFieldValueSelectionsRecord(com.calvitra.documentstore.db.tables.pojos.CustomFieldValueSelections value) {
        super(CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS);

        // A null POJO is tolerated: the copy is skipped and both slots stay null with no changed
        // flag set.
        if (value != null) {
            setValueId(value.getValueId());
            setOptionId(value.getOptionId());
            resetChangedOnNotNull();
        }
    }
}
