/*
 * Maps one row of the custom-field select-options table to a jOOQ updatable record of five slots.
 * A Long id at index 0 alone forms the primary key; the other slots hold a Long field definition
 * id, a name, a color string and an Integer option order. Values are stored as given, with no
 * check on the color text or the ordering. The constructors fill the slots in index order before
 * resetting change tracking.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.CustomFieldSelectOptions;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class CustomFieldSelectOptionsRecord extends UpdatableRecordImpl<CustomFieldSelectOptionsRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Long value) {
        set(0, value);
    }

    public Long getId() {
        return (Long) get(0);
    }

    public void setFieldDefinitionId(Long value) {
        set(1, value);
    }

    public Long getFieldDefinitionId() {
        return (Long) get(1);
    }

    public void setName(String value) {
        set(2, value);
    }

    public String getName() {
        return (String) get(2);
    }

    public void setColor(String value) {
        set(3, value);
    }

    public String getColor() {
        // The color is returned as the raw stored string, with no parsing or format check.
        return (String) get(3);
    }

    public void setOptionOrder(Integer value) {
        set(4, value);
    }

    public Integer getOptionOrder() {
        // Option order is boxed and may be null, so sorting on it needs a rule for nulls.
        return (Integer) get(4);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Record1<Long> key() {
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached CustomFieldSelectOptionsRecord
     */
    public CustomFieldSelectOptionsRecord() {
        super(CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS);
    }

    /**
     * Create a detached, initialised CustomFieldSelectOptionsRecord
     */
    public CustomFieldSelectOptionsRecord(Long id, Long fieldDefinitionId, String name, String color, Integer optionOrder) {
        super(CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS);

        setId(id);
        setFieldDefinitionId(fieldDefinitionId);
        setName(name);
        setColor(color);
        setOptionOrder(optionOrder);
        // Slots left null on not-nullable columns lose their changed flag, so an option built with
        // id null omits id from its insert.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised CustomFieldSelectOptionsRecord
     */
    public CustomFieldSelectOptionsRecord(com.calvitra.documentstore.db.tables.pojos.CustomFieldSelectOptions value) {
        super(CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS);

        // A null POJO skips the copy and leaves all five slots null and unflagged.
        if (value != null) {
            setId(value.getId());
            setFieldDefinitionId(value.getFieldDefinitionId());
            setName(value.getName());
            setColor(value.getColor());
            setOptionOrder(value.getOptionOrder());
            resetChangedOnNotNull();
        }
    }
}
