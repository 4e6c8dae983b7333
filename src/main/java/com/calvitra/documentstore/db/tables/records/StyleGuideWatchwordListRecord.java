/*
 * Holds one style_guide_watchword_list row pairing an Integer style_guide_id with a UUID
 * watch_word_list_id in a mutable jOOQ record. Both columns form the primary key, so key() gives a
 * Record2 of Integer and UUID, and each pair can be stored once. Unlike the other list link
 * records in this package, the second column is a UUID rather than an Integer list_id. A record is
 * created detached, either empty, from two values, or from the matching POJO.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.StyleGuideWatchwordList;

import java.util.UUID;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * "this-escape" is suppressed because the constructors call the setters before the object is fully
 * built.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class StyleGuideWatchwordListRecord extends UpdatableRecordImpl<StyleGuideWatchwordListRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>style_guide_watchword_list.style_guide_id</code>.
     */
    public void setStyleGuideId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>style_guide_watchword_list.style_guide_id</code>.
     */
    public Integer getStyleGuideId() {
        // Slot 0 is the first key column, null until set or fetched.
        return (Integer) get(0);
    }

    /**
     * Setter for <code>style_guide_watchword_list.watch_word_list_id</code>.
     */
    public void setWatchWordListId(UUID value) {
        set(1, value);
    }

    /**
     * Getter for <code>style_guide_watchword_list.watch_word_list_id</code>.
     */
    public UUID getWatchWordListId() {
        // Slot 1 is a UUID key column; changing it on a fetched record and calling store() inserts
        // a new row under default jOOQ settings.
        return (UUID) get(1);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<Integer, UUID> key() {
        // The Record2<Integer, UUID> cast depends on the key being style_guide_id then
        // watch_word_list_id.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached StyleGuideWatchwordListRecord
     */
    public StyleGuideWatchwordListRecord() {
        super(StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST);
    }

    /**
     * Create a detached, initialised StyleGuideWatchwordListRecord
     */
    public StyleGuideWatchwordListRecord(Integer styleGuideId, UUID watchWordListId) {
        super(StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST);

        setStyleGuideId(styleGuideId);
        setWatchWordListId(watchWordListId);
        // Clears the change flags on null values in NOT NULL columns so an insert leaves them to
        // the database.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised StyleGuideWatchwordListRecord
     */
    public StyleGuideWatchwordListRecord(com.calvitra.documentstore.db.tables.pojos.StyleGuideWatchwordList value) {
        super(StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST);

        // A null POJO yields an empty, unflagged record.
        if (value != null) {
            setStyleGuideId(value.getStyleGuideId());
            setWatchWordListId(value.getWatchWordListId());
            resetChangedOnNotNull();
        }
    }
}
