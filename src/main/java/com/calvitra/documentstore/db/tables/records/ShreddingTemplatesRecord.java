/*
 * Maps one row of the ShreddingTemplates table onto a jOOQ updatable record with eighteen
 * positional columns, from id at 0 to createdAt at 17. Setters and getters share these fixed
 * indices. Both initialising constructors call the setters in the same order and then reset change
 * flags, so a column added to the table needs a new index pair and new steps in each constructor.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ShreddingTemplates;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The casts in key() raise the raw and unchecked warnings, and calling public setters from
 * constructors raises this-escape.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class ShreddingTemplatesRecord extends UpdatableRecordImpl<ShreddingTemplatesRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Integer value) {
        set(0, value);
    }

    public Integer getId() {
        return (Integer) get(0);
    }

    public void setWorkspaceId(Integer value) {
        set(1, value);
    }

    public Integer getWorkspaceId() {
        return (Integer) get(1);
    }

    public void setName(String value) {
        set(2, value);
    }

    public String getName() {
        return (String) get(2);
    }

    public void setNameKey(String value) {
        set(3, value);
    }

    public String getNameKey() {
        return (String) get(3);
    }

    public void setDescription(String value) {
        set(4, value);
    }

    public String getDescription() {
        return (String) get(4);
    }

    public void setBuiltIn(Boolean value) {
        set(5, value);
    }

    public Boolean getBuiltIn() {
        // Flags come back as boxed Boolean, so an unset or SQL NULL column returns null, and
        // unboxing it into a boolean throws NullPointerException; the same holds for isDefault,
        // pageHidden, paraHidden and locked.
        return (Boolean) get(5);
    }

    public void setIsDefault(Boolean value) {
        set(6, value);
    }

    public Boolean getIsDefault() {
        return (Boolean) get(6);
    }

    public void setPageHidden(Boolean value) {
        set(7, value);
    }

    public Boolean getPageHidden() {
        return (Boolean) get(7);
    }

    public void setParaHidden(Boolean value) {
        set(8, value);
    }

    public Boolean getParaHidden() {
        return (Boolean) get(8);
    }

    public void setPageWidth(Integer value) {
        set(9, value);
    }

    public Integer getPageWidth() {
        // Widths are boxed Integer and may be null. Nothing here checks range or sign, so any
        // limit has to be enforced by the database or by callers.
        return (Integer) get(9);
    }

    public void setParaWidth(Integer value) {
        set(10, value);
    }

    public Integer getParaWidth() {
        return (Integer) get(10);
    }

    public void setContentWidth(Integer value) {
        set(11, value);
    }

    public Integer getContentWidth() {
        return (Integer) get(11);
    }

    public void setCreatedBy(String value) {
        set(12, value);
    }

    public String getCreatedBy() {
        return (String) get(12);
    }

    public void setUpdatedBy(String value) {
        set(13, value);
    }

    public String getUpdatedBy() {
        return (String) get(13);
    }

    public void setLastUpdated(OffsetDateTime value) {
        set(14, value);
    }

    public OffsetDateTime getLastUpdated() {
        // lastUpdated and createdAt carry an offset, so the stored instant does not depend on the
        // zone of whoever reads it.
        return (OffsetDateTime) get(14);
    }

    public void setLocked(Boolean value) {
        set(15, value);
    }

    public Boolean getLocked() {
        return (Boolean) get(15);
    }

    public void setLockedBy(String value) {
        set(16, value);
    }

    public String getLockedBy() {
        return (String) get(16);
    }

    public void setCreatedAt(OffsetDateTime value) {
        set(17, value);
    }

    public OffsetDateTime getCreatedAt() {
        return (OffsetDateTime) get(17);
    }

    @Override
    public Record1<Integer> key() {
        // Several columns are Integer, and the raw cast does not check which of them form the key;
        // the table definition decides that.
        return (Record1) super.key();
    }

    public ShreddingTemplatesRecord() {
        super(ShreddingTemplates.SHREDDING_TEMPLATES);
    }

    // Neighbouring parameters share types, such as id and workspaceId, the four Boolean flags, or
    // the three widths. Passing two of them in the wrong order compiles and silently stores the
    // values swapped.
    public ShreddingTemplatesRecord(Integer id, Integer workspaceId, String name, String nameKey, String description, Boolean builtIn, Boolean isDefault, Boolean pageHidden, Boolean paraHidden, Integer pageWidth, Integer paraWidth, Integer contentWidth, String createdBy, String updatedBy, OffsetDateTime lastUpdated, Boolean locked, String lockedBy, OffsetDateTime createdAt) {
        super(ShreddingTemplates.SHREDDING_TEMPLATES);

        setId(id);
        setWorkspaceId(workspaceId);
        setName(name);
        setNameKey(nameKey);
        setDescription(description);
        setBuiltIn(builtIn);
        setIsDefault(isDefault);
        setPageHidden(pageHidden);
        setParaHidden(paraHidden);
        setPageWidth(pageWidth);
        setParaWidth(paraWidth);
        setContentWidth(contentWidth);
        setCreatedBy(createdBy);
        setUpdatedBy(updatedBy);
        setLastUpdated(lastUpdated);
        setLocked(locked);
        setLockedBy(lockedBy);
        setCreatedAt(createdAt);
        // The setters flagged all eighteen fields as changed; this call resets those flags
        // according to which values are null before the record is stored.
        resetChangedOnNotNull();
    }

    public ShreddingTemplatesRecord(com.calvitra.documentstore.db.tables.pojos.ShreddingTemplates value) {
        super(ShreddingTemplates.SHREDDING_TEMPLATES);

        // With a null POJO no setter runs, so every column stays unset and unflagged.
        if (value != null) {
            setId(value.getId());
            setWorkspaceId(value.getWorkspaceId());
            setName(value.getName());
            setNameKey(value.getNameKey());
            setDescription(value.getDescription());
            setBuiltIn(value.getBuiltIn());
            setIsDefault(value.getIsDefault());
            setPageHidden(value.getPageHidden());
            setParaHidden(value.getParaHidden());
            setPageWidth(value.getPageWidth());
            setParaWidth(value.getParaWidth());
            setContentWidth(value.getContentWidth());
            setCreatedBy(value.getCreatedBy());
            setUpdatedBy(value.getUpdatedBy());
            setLastUpdated(value.getLastUpdated());
            setLocked(value.getLocked());
            setLockedBy(value.getLockedBy());
            setCreatedAt(value.getCreatedAt());
            resetChangedOnNotNull();
        }
    }
}
