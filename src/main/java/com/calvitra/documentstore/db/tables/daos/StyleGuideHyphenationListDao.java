/*
 * Reads and writes the hyphenation list link rows as StyleGuideHyphenationList objects, each
 * joining one style guide id to one list id. Each finder hands a single column of
 * STYLE_GUIDE_HYPHENATION_LIST to the inherited DAOImpl fetch or fetchRange, which queries through
 * the attached Configuration and maps rows to the POJO; getId supplies the two-part key for the
 * inherited key-based operations.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.StyleGuideHyphenationList;
import com.calvitra.documentstore.db.tables.records.StyleGuideHyphenationListRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

/**
 * Record2<Integer, Integer> reflects a primary key made of both columns, so a single style guide
 * can link to many lists and the reverse.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class StyleGuideHyphenationListDao extends DAOImpl<StyleGuideHyphenationListRecord, StyleGuideHyphenationList, Record2<Integer, Integer>> {

    /**
     * Create a new StyleGuideHyphenationListDao without any configuration
     */
    public StyleGuideHyphenationListDao() {
        // Queries need a Configuration set later through setConfiguration, since this constructor
        // attaches none.
        super(com.calvitra.documentstore.db.tables.StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST, com.calvitra.documentstore.db.tables.pojos.StyleGuideHyphenationList.class);
    }

    /**
     * Create a new StyleGuideHyphenationListDao with an attached configuration
     */
    public StyleGuideHyphenationListDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST, com.calvitra.documentstore.db.tables.pojos.StyleGuideHyphenationList.class, configuration);
    }

    @Override
    public Record2<Integer, Integer> getId(com.calvitra.documentstore.db.tables.pojos.StyleGuideHyphenationList object) {
        // Key values go in primary key column order: a link from style guide 2 to list 9 becomes
        // (2, 9), which is what findById and deleteById compare against.
        return compositeKeyRecord(object.getStyleGuideId(), object.getListId());
    }

    /**
     * Fetch records that have <code>style_guide_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideHyphenationList> fetchRangeOfStyleGuideId(Integer lowerInclusive, Integer upperInclusive) {
        // Inclusive bounds: (1, 3) returns links for style guides 1, 2 and 3, and reversed bounds
        // return nothing.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST.STYLE_GUIDE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>style_guide_id IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideHyphenationList> fetchByStyleGuideId(Integer... values) {
        // Lists every hyphenation list linked to the given style guides; duplicate ids do not
        // repeat rows.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST.STYLE_GUIDE_ID, values);
    }

    /**
     * Fetch records that have <code>list_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideHyphenationList> fetchRangeOfListId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST.LIST_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>list_id IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideHyphenationList> fetchByListId(Integer... values) {
        // Returns the link rows for each given list id across all style guides, not the lists
        // themselves.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST.LIST_ID, values);
    }
}
