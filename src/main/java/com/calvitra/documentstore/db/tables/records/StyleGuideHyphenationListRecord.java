/*
 * Holds one style_guide_hyphenation_list row, an Integer style_guide_id and an Integer list_id, as
 * a mutable jOOQ record. Both columns make up the primary key, so key() yields a Record2, and each
 * pair can appear at most once in the table. A record is created detached, either empty, from two
 * values, or from the StyleGuideHyphenationList POJO.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.StyleGuideHyphenationList;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The setter calls inside the constructors are what trigger the silenced "this-escape" warning.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class StyleGuideHyphenationListRecord extends UpdatableRecordImpl<StyleGuideHyphenationListRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>style_guide_hyphenation_list.style_guide_id</code>.
     */
    public void setStyleGuideId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>style_guide_hyphenation_list.style_guide_id</code>.
     */
    public Integer getStyleGuideId() {
        // Slot 0 is the first key column; it is null until set or fetched, so unboxing it needs a
        // null check.
        return (Integer) get(0);
    }

    /**
     * Setter for <code>style_guide_hyphenation_list.list_id</code>.
     */
    public void setListId(Integer value) {
        set(1, value);
    }

    /**
     * Getter for <code>style_guide_hyphenation_list.list_id</code>.
     */
    public Integer getListId() {
        // Slot 1 is the second key column; slot indexes must follow the column order of
        // StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST.
        return (Integer) get(1);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<Integer, Integer> key() {
        // The raw cast is correct only while the key consists of these two Integer columns in this
        // order.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached StyleGuideHyphenationListRecord
     */
    public StyleGuideHyphenationListRecord() {
        super(StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST);
    }

    /**
     * Create a detached, initialised StyleGuideHyphenationListRecord
     */
    public StyleGuideHyphenationListRecord(Integer styleGuideId, Integer listId) {
        super(StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST);

        setStyleGuideId(styleGuideId);
        setListId(listId);
        // After both setters have flagged their slots, this drops the flags on nulls in NOT NULL
        // columns so that an insert lets database defaults apply.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised StyleGuideHyphenationListRecord
     */
    public StyleGuideHyphenationListRecord(com.calvitra.documentstore.db.tables.pojos.StyleGuideHyphenationList value) {
        super(StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST);

        // When the POJO is null, the record stays empty and no flags are set or reset.
        if (value != null) {
            setStyleGuideId(value.getStyleGuideId());
            setListId(value.getListId());
            resetChangedOnNotNull();
        }
    }
}
