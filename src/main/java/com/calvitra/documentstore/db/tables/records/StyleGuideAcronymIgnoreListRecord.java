/*
 * Holds one style_guide_acronym_ignore_list row, a style_guide_id paired with a list_id, as a
 * mutable jOOQ record. The two columns together form the primary key. key() therefore returns a
 * two-column record, and an update or delete through this record matches on both values. A record
 * starts detached and can be filled from the two values or from the matching POJO.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.StyleGuideAcronymIgnoreList;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * "this-escape" is silenced because the constructors call public setters before the object is
 * fully built.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class StyleGuideAcronymIgnoreListRecord extends UpdatableRecordImpl<StyleGuideAcronymIgnoreListRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>style_guide_acronym_ignore_list.style_guide_id</code>.
     */
    public void setStyleGuideId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>style_guide_acronym_ignore_list.style_guide_id</code>.
     */
    public Integer getStyleGuideId() {
        // Slot 0 is the first key column, a boxed Integer that is null until it is set or fetched.
        return (Integer) get(0);
    }

    /**
     * Setter for <code>style_guide_acronym_ignore_list.list_id</code>.
     */
    public void setListId(Integer value) {
        set(1, value);
    }

    /**
     * Getter for <code>style_guide_acronym_ignore_list.list_id</code>.
     */
    public Integer getListId() {
        // Slot 1 is the second key column; with jOOQ's default settings, changing it on a fetched
        // record and calling store() inserts a new row rather than moving the old one.
        return (Integer) get(1);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<Integer, Integer> key() {
        // The cast to Record2<Integer, Integer> is valid because the key is exactly style_guide_id
        // then list_id.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached StyleGuideAcronymIgnoreListRecord
     */
    public StyleGuideAcronymIgnoreListRecord() {
        super(StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST);
    }

    /**
     * Create a detached, initialised StyleGuideAcronymIgnoreListRecord
     */
    public StyleGuideAcronymIgnoreListRecord(Integer styleGuideId, Integer listId) {
        super(StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST);

        setStyleGuideId(styleGuideId);
        setListId(listId);
        // Clears the change flags left on null values in NOT NULL columns, so an insert does not
        // send those nulls explicitly.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised StyleGuideAcronymIgnoreListRecord
     */
    public StyleGuideAcronymIgnoreListRecord(com.calvitra.documentstore.db.tables.pojos.StyleGuideAcronymIgnoreList value) {
        super(StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST);

        // A null POJO leaves both slots null and unflagged.
        if (value != null) {
            setStyleGuideId(value.getStyleGuideId());
            setListId(value.getListId());
            resetChangedOnNotNull();
        }
    }
}
