/*
 * Reads and writes the watchword list link rows as StyleGuideWatchwordList objects, each joining
 * an integer style guide id to a UUID watchword list id. Finders hand one column of
 * STYLE_GUIDE_WATCHWORD_LIST to the inherited DAOImpl fetch or fetchRange, which queries through
 * the attached Configuration and maps rows to the POJO; getId supplies the mixed-type key for
 * inherited key-based operations.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.StyleGuideWatchwordList;
import com.calvitra.documentstore.db.tables.records.StyleGuideWatchwordListRecord;

import java.util.List;
import java.util.UUID;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

/**
 * Unlike the other list link tables, the second key part is a UUID, so the key type is
 * Record2<Integer, UUID>.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class StyleGuideWatchwordListDao extends DAOImpl<StyleGuideWatchwordListRecord, StyleGuideWatchwordList, Record2<Integer, UUID>> {

    /**
     * Create a new StyleGuideWatchwordListDao without any configuration
     */
    public StyleGuideWatchwordListDao() {
        // No Configuration is attached, so setConfiguration has to come before any query.
        super(com.calvitra.documentstore.db.tables.StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST, com.calvitra.documentstore.db.tables.pojos.StyleGuideWatchwordList.class);
    }

    /**
     * Create a new StyleGuideWatchwordListDao with an attached configuration
     */
    public StyleGuideWatchwordListDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST, com.calvitra.documentstore.db.tables.pojos.StyleGuideWatchwordList.class, configuration);
    }

    @Override
    public Record2<Integer, UUID> getId(com.calvitra.documentstore.db.tables.pojos.StyleGuideWatchwordList object) {
        // The integer style guide id comes first and the list UUID second, matching the primary
        // key columns; findById and deleteById expect a key in this same order.
        return compositeKeyRecord(object.getStyleGuideId(), object.getWatchWordListId());
    }

    /**
     * Fetch records that have <code>style_guide_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideWatchwordList> fetchRangeOfStyleGuideId(Integer lowerInclusive, Integer upperInclusive) {
        // Inclusive bounds on the integer style guide id; reversed bounds match nothing.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST.STYLE_GUIDE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>style_guide_id IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideWatchwordList> fetchByStyleGuideId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST.STYLE_GUIDE_ID, values);
    }

    /**
     * Fetch records that have <code>watch_word_list_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideWatchwordList> fetchRangeOfWatchWordListId(UUID lowerInclusive, UUID upperInclusive) {
        // UUID order is the database's, which can differ from UUID.compareTo in Java, so a range
        // picked in Java may not select the rows expected.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST.WATCH_WORD_LIST_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>watch_word_list_id IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideWatchwordList> fetchByWatchWordListId(UUID... values) {
        // Shows every style guide that uses the given watchword lists; duplicate UUIDs do not
        // repeat rows.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST.WATCH_WORD_LIST_ID, values);
    }
}
