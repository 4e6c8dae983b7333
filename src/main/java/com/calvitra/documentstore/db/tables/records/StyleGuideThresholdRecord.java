/*
 * Holds one style_guide_threshold row, made of a style_guide_id, a prop_name and a prop_value, in
 * a mutable jOOQ record. The key is style_guide_id together with prop_name. One style guide can
 * therefore hold many properties, but only one row per name, and prop_value is the only non-key
 * column. Every value is stored as text whatever it represents, and parsing it is left to callers.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.StyleGuideThreshold;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The constructors call public setters while the object is being built, so "this-escape" is
 * suppressed.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class StyleGuideThresholdRecord extends UpdatableRecordImpl<StyleGuideThresholdRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>style_guide_threshold.style_guide_id</code>.
     */
    public void setStyleGuideId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>style_guide_threshold.style_guide_id</code>.
     */
    public Integer getStyleGuideId() {
        // Slot 0 is the first key column, a boxed Integer that is null until set or fetched.
        return (Integer) get(0);
    }

    /**
     * Setter for <code>style_guide_threshold.prop_name</code>.
     */
    public void setPropName(String value) {
        set(1, value);
    }

    /**
     * Getter for <code>style_guide_threshold.prop_name</code>.
     */
    public String getPropName() {
        // Slot 1 is the second key column; under default jOOQ settings, renaming it on a fetched
        // record and calling store() inserts a new row rather than renaming the old one.
        return (String) get(1);
    }

    /**
     * Setter for <code>style_guide_threshold.prop_value</code>.
     */
    public void setPropValue(String value) {
        set(2, value);
    }

    /**
     * Getter for <code>style_guide_threshold.prop_value</code>.
     */
    public String getPropValue() {
        // prop_value is a String whatever it represents, so a caller needing a number must parse
        // it and handle a null or malformed value.
        return (String) get(2);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<Integer, String> key() {
        // The cast to Record2<Integer, String> follows the key order of style_guide_id then
        // prop_name.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached StyleGuideThresholdRecord
     */
    public StyleGuideThresholdRecord() {
        super(StyleGuideThreshold.STYLE_GUIDE_THRESHOLD);
    }

    /**
     * Create a detached, initialised StyleGuideThresholdRecord
     */
    public StyleGuideThresholdRecord(Integer styleGuideId, String propName, String propValue) {
        super(StyleGuideThreshold.STYLE_GUIDE_THRESHOLD);

        setStyleGuideId(styleGuideId);
        setPropName(propName);
        setPropValue(propValue);
        // Unflags null slots in NOT NULL columns so an insert does not send those nulls
        // explicitly.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised StyleGuideThresholdRecord
     */
    public StyleGuideThresholdRecord(com.calvitra.documentstore.db.tables.pojos.StyleGuideThreshold value) {
        super(StyleGuideThreshold.STYLE_GUIDE_THRESHOLD);

        // With a null POJO, no setter runs and the record stays empty.
        if (value != null) {
            setStyleGuideId(value.getStyleGuideId());
            setPropName(value.getPropName());
            setPropValue(value.getPropValue());
            resetChangedOnNotNull();
        }
    }
}
