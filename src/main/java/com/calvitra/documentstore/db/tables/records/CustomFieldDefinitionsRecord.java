/*
 * Maps one row of the custom-field-definitions table to a jOOQ updatable record with twelve slots,
 * keyed by the Long id at index 0. Besides the workspace id, entity type, name, field type and an
 * Integer field order, it carries three number-format slots: a String format, a String label and a
 * Boolean. It also holds the creator and two OffsetDateTime timestamps. Values are stored as
 * given, with no rule here linking field type to the number-format slots. Both initialising
 * constructors fill all twelve slots in index order, then reset change tracking.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.CustomFieldDefinitions;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class CustomFieldDefinitionsRecord extends UpdatableRecordImpl<CustomFieldDefinitionsRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Long value) {
        set(0, value);
    }

    public Long getId() {
        return (Long) get(0);
    }

    public void setWorkspaceId(Integer value) {
        set(1, value);
    }

    public Integer getWorkspaceId() {
        return (Integer) get(1);
    }

    public void setEntityType(String value) {
        set(2, value);
    }

    public String getEntityType() {
        return (String) get(2);
    }

    public void setName(String value) {
        set(3, value);
    }

    public String getName() {
        return (String) get(3);
    }

    public void setFieldType(String value) {
        set(4, value);
    }

    public String getFieldType() {
        return (String) get(4);
    }

    public void setFieldOrder(Integer value) {
        set(5, value);
    }

    public Integer getFieldOrder() {
        // Field order comes back as a boxed Integer and may be null, so callers that sort on it
        // must handle that case.
        return (Integer) get(5);
    }

    public void setNumberFormat(String value) {
        set(6, value);
    }

    public String getNumberFormat() {
        return (String) get(6);
    }

    public void setNumberFormatLabel(String value) {
        set(7, value);
    }

    public String getNumberFormatLabel() {
        return (String) get(7);
    }

    // Takes a Boolean rather than a boolean, so null is a valid third state distinct from true and
    // false.
    public void setNumberFormatLabelAfter(Boolean value) {
        set(8, value);
    }

    public Boolean getNumberFormatLabelAfter() {
        // Unboxing this result into a boolean throws a NullPointerException when slot 8 is null.
        return (Boolean) get(8);
    }

    public void setCreatedBy(String value) {
        set(9, value);
    }

    public String getCreatedBy() {
        return (String) get(9);
    }

    public void setCreatedAt(OffsetDateTime value) {
        set(10, value);
    }

    public OffsetDateTime getCreatedAt() {
        return (OffsetDateTime) get(10);
    }

    public void setUpdatedAt(OffsetDateTime value) {
        set(11, value);
    }

    public OffsetDateTime getUpdatedAt() {
        return (OffsetDateTime) get(11);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Record1<Long> key() {
        // Only the id slot is returned; with id 4 the result is a one-value record holding 4.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached CustomFieldDefinitionsRecord
     */
    public CustomFieldDefinitionsRecord() {
        super(CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS);
    }

    /**
     * Create a detached, initialised CustomFieldDefinitionsRecord
     */
    public CustomFieldDefinitionsRecord(Long id, Integer workspaceId, String entityType, String name, String fieldType, Integer fieldOrder, String numberFormat, String numberFormatLabel, Boolean numberFormatLabelAfter, String createdBy, OffsetDateTime createdAt, OffsetDateTime updatedAt) {
        super(CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS);

        setId(id);
        setWorkspaceId(workspaceId);
        setEntityType(entityType);
        setName(name);
        setFieldType(fieldType);
        setFieldOrder(fieldOrder);
        setNumberFormat(numberFormat);
        setNumberFormatLabel(numberFormatLabel);
        setNumberFormatLabelAfter(numberFormatLabelAfter);
        setCreatedBy(createdBy);
        setCreatedAt(createdAt);
        setUpdatedAt(updatedAt);
        // Runs after all twelve setters. Any slot still null whose column is declared not nullable
        // loses its changed flag and drops out of an insert, for example an id passed as null.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised CustomFieldDefinitionsRecord
     */
    public CustomFieldDefinitionsRecord(com.calvitra.documentstore.db.tables.pojos.CustomFieldDefinitions value) {
        super(CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS);

        // With a null POJO the record keeps all twelve slots null and unflagged.
        if (value != null) {
            setId(value.getId());
            setWorkspaceId(value.getWorkspaceId());
            setEntityType(value.getEntityType());
            setName(value.getName());
            setFieldType(value.getFieldType());
            setFieldOrder(value.getFieldOrder());
            setNumberFormat(value.getNumberFormat());
            setNumberFormatLabel(value.getNumberFormatLabel());
            setNumberFormatLabelAfter(value.getNumberFormatLabelAfter());
            setCreatedBy(value.getCreatedBy());
            setCreatedAt(value.getCreatedAt());
            setUpdatedAt(value.getUpdatedAt());
            resetChangedOnNotNull();
        }
    }
}
