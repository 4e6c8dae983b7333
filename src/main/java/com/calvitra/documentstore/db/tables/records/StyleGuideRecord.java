/*
 * Holds one style_guide row in a mutable jOOQ record with 13 typed slots, indexed 0 to 12 in the
 * column order of StyleGuide.STYLE_GUIDE. The primary key is the Integer id alone, so key() yields
 * a one-column record. style_guide_uuid is a separate UUID slot that this class treats as ordinary
 * data. The list and threshold records in this package carry an Integer style_guide_id, the same
 * type as this key. Records are built detached, empty, from explicit values or from the StyleGuide
 * POJO.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.StyleGuide;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * "this-escape" is silenced because constructors call the public setters during construction, and
 * the raw Record1 cast in key() needs the raw and unchecked suppressions.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class StyleGuideRecord extends UpdatableRecordImpl<StyleGuideRecord> {

    // This is the fixed serial version of the Serializable record; altering it invalidates earlier
    // serialised forms.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>style_guide.id</code>.
     */
    public void setId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>style_guide.id</code>.
     */
    public Integer getId() {
        // Slot 0 is the primary key, and UpdatableRecord.update() and delete() locate the row by
        // this value.
        return (Integer) get(0);
    }

    /**
     * Setter for <code>style_guide.style_guide_uuid</code>.
     */
    public void setStyleGuideUuid(UUID value) {
        set(1, value);
    }

    /**
     * Getter for <code>style_guide.style_guide_uuid</code>.
     */
    public UUID getStyleGuideUuid() {
        // The UUID in slot 1 is not part of the key, so an update still matches on id, and a
        // changed UUID is written like any other column.
        return (UUID) get(1);
    }

    /**
     * Setter for <code>style_guide.workspace_id</code>.
     */
    public void setWorkspaceId(Integer value) {
        set(2, value);
    }

    /**
     * Getter for <code>style_guide.workspace_id</code>.
     */
    public Integer getWorkspaceId() {
        // This is a boxed Integer, so it is null when unset, and unboxing without a check throws.
        return (Integer) get(2);
    }

    /**
     * Setter for <code>style_guide.name</code>.
     */
    public void setName(String value) {
        set(3, value);
    }

    /**
     * Getter for <code>style_guide.name</code>.
     */
    public String getName() {
        return (String) get(3);
    }

    /**
     * Setter for <code>style_guide.is_default</code>.
     */
    public void setIsDefault(Boolean value) {
        set(4, value);
    }

    /**
     * Getter for <code>style_guide.is_default</code>.
     */
    public Boolean getIsDefault() {
        // Boolean is boxed and has three states, so writing if (getIsDefault()) throws a
        // NullPointerException when the column is null.
        return (Boolean) get(4);
    }

    /**
     * Setter for <code>style_guide.document_language</code>.
     */
    public void setDocumentLanguage(String value) {
        set(5, value);
    }

    /**
     * Getter for <code>style_guide.document_language</code>.
     */
    public String getDocumentLanguage() {
        return (String) get(5);
    }

    /**
     * Setter for <code>style_guide.created_by</code>.
     */
    public void setCreatedBy(String value) {
        set(6, value);
    }

    /**
     * Getter for <code>style_guide.created_by</code>.
     */
    public String getCreatedBy() {
        return (String) get(6);
    }

    /**
     * Setter for <code>style_guide.created_on</code>.
     */
    public void setCreatedOn(OffsetDateTime value) {
        set(7, value);
    }

    /**
     * Getter for <code>style_guide.created_on</code>.
     */
    public OffsetDateTime getCreatedOn() {
        // created_on, like updated_on in slot 9, is a plain slot, and this record does not stamp
        // either timestamp when stored.
        return (OffsetDateTime) get(7);
    }

    /**
     * Setter for <code>style_guide.updated_by</code>.
     */
    public void setUpdatedBy(String value) {
        set(8, value);
    }

    /**
     * Getter for <code>style_guide.updated_by</code>.
     */
    public String getUpdatedBy() {
        return (String) get(8);
    }

    /**
     * Setter for <code>style_guide.updated_on</code>.
     */
    public void setUpdatedOn(OffsetDateTime value) {
        set(9, value);
    }

    /**
     * Getter for <code>style_guide.updated_on</code>.
     */
    public OffsetDateTime getUpdatedOn() {
        // Nothing here requires updated_on to be later than created_on; both are written exactly
        // as given.
        return (OffsetDateTime) get(9);
    }

    /**
     * Setter for <code>style_guide.description</code>.
     */
    public void setDescription(String value) {
        set(10, value);
    }

    /**
     * Getter for <code>style_guide.description</code>.
     */
    public String getDescription() {
        // description is a free-text slot with no length check in this class.
        return (String) get(10);
    }

    /**
     * Setter for <code>style_guide.locked</code>.
     */
    public void setLocked(Boolean value) {
        set(11, value);
    }

    /**
     * Getter for <code>style_guide.locked</code>.
     */
    public Boolean getLocked() {
        // locked is a boxed Boolean and locked_by is a separate String, and nothing here keeps the
        // two consistent.
        return (Boolean) get(11);
    }

    /**
     * Setter for <code>style_guide.locked_by</code>.
     */
    public void setLockedBy(String value) {
        set(12, value);
    }

    /**
     * Getter for <code>style_guide.locked_by</code>.
     */
    public String getLockedBy() {
        // This is the last slot, index 12; a new column would take index 13 here and in both
        // filling constructors.
        return (String) get(12);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Integer> key() {
        // The cast to Record1<Integer> is valid because the key is the single id column.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached StyleGuideRecord
     */
    public StyleGuideRecord() {
        // The record is detached, so persisting it needs a DSLContext or an attach() call first.
        super(StyleGuide.STYLE_GUIDE);
    }

    /**
     * Create a detached, initialised StyleGuideRecord
     */
    public StyleGuideRecord(Integer id, UUID styleGuideUuid, Integer workspaceId, String name, Boolean isDefault, String documentLanguage, String createdBy, OffsetDateTime createdOn, String updatedBy, OffsetDateTime updatedOn, String description, Boolean locked, String lockedBy) {
        super(StyleGuide.STYLE_GUIDE);

        // Each setter flags its slot as changed, including null values such as an id left for the
        // database to supply.
        setId(id);
        setStyleGuideUuid(styleGuideUuid);
        setWorkspaceId(workspaceId);
        setName(name);
        setIsDefault(isDefault);
        setDocumentLanguage(documentLanguage);
        setCreatedBy(createdBy);
        setCreatedOn(createdOn);
        setUpdatedBy(updatedBy);
        setUpdatedOn(updatedOn);
        setDescription(description);
        setLocked(locked);
        setLockedBy(lockedBy);
        // Clears the change flags on nulls in NOT NULL columns, so an insert omits those columns
        // and lets database defaults fill them.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised StyleGuideRecord
     */
    public StyleGuideRecord(com.calvitra.documentstore.db.tables.pojos.StyleGuide value) {
        super(StyleGuide.STYLE_GUIDE);

        // A null POJO leaves all 13 slots null and unflagged.
        if (value != null) {
            setId(value.getId());
            setStyleGuideUuid(value.getStyleGuideUuid());
            setWorkspaceId(value.getWorkspaceId());
            setName(value.getName());
            setIsDefault(value.getIsDefault());
            setDocumentLanguage(value.getDocumentLanguage());
            setCreatedBy(value.getCreatedBy());
            setCreatedOn(value.getCreatedOn());
            setUpdatedBy(value.getUpdatedBy());
            setUpdatedOn(value.getUpdatedOn());
            setDescription(value.getDescription());
            setLocked(value.getLocked());
            setLockedBy(value.getLockedBy());
            // The reset runs only after a real copy, since the null branch sets no flags.
            resetChangedOnNotNull();
        }
    }
}
