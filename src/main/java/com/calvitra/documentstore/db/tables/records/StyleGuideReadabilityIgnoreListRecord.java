/*
 * Holds one style_guide_readability_ignore_list row, linking an Integer style_guide_id to an
 * Integer list_id, as a mutable jOOQ record. The two columns form a composite primary key, which
 * key() returns as a Record2, so a given pair can be stored once. A new record is detached and can
 * be filled from explicit values or from the matching POJO, after which change flags for nulls in
 * NOT NULL columns are cleared.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.StyleGuideReadabilityIgnoreList;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Constructors invoke the public setters on a partly built object, hence the "this-escape"
 * suppression.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class StyleGuideReadabilityIgnoreListRecord extends UpdatableRecordImpl<StyleGuideReadabilityIgnoreListRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>style_guide_readability_ignore_list.style_guide_id</code>.
     */
    public void setStyleGuideId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>style_guide_readability_ignore_list.style_guide_id</code>.
     */
    public Integer getStyleGuideId() {
        // Slot 0 is the first key column, a boxed Integer that is null until set or fetched.
        return (Integer) get(0);
    }

    /**
     * Setter for <code>style_guide_readability_ignore_list.list_id</code>.
     */
    public void setListId(Integer value) {
        set(1, value);
    }

    /**
     * Getter for <code>style_guide_readability_ignore_list.list_id</code>.
     */
    public Integer getListId() {
        // Slot 1 is the second key column; under default jOOQ settings, editing it on a fetched
        // record and calling store() inserts a new row instead of updating the existing pair.
        return (Integer) get(1);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<Integer, Integer> key() {
        // Narrowing to Record2<Integer, Integer> depends on the key being exactly style_guide_id
        // then list_id.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached StyleGuideReadabilityIgnoreListRecord
     */
    public StyleGuideReadabilityIgnoreListRecord() {
        super(StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST);
    }

    /**
     * Create a detached, initialised StyleGuideReadabilityIgnoreListRecord
     */
    public StyleGuideReadabilityIgnoreListRecord(Integer styleGuideId, Integer listId) {
        super(StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST);

        setStyleGuideId(styleGuideId);
        setListId(listId);
        // Unflags null slots whose columns are NOT NULL, so an insert built from this record omits
        // them.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised StyleGuideReadabilityIgnoreListRecord
     */
    public StyleGuideReadabilityIgnoreListRecord(com.calvitra.documentstore.db.tables.pojos.StyleGuideReadabilityIgnoreList value) {
        super(StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST);

        // A null POJO produces an empty record identical to the no-argument constructor's.
        if (value != null) {
            setStyleGuideId(value.getStyleGuideId());
            setListId(value.getListId());
            resetChangedOnNotNull();
        }
    }
}
