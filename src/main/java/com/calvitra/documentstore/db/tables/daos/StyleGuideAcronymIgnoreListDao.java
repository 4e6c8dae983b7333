/*
 * Reads and writes the acronym ignore list link rows as StyleGuideAcronymIgnoreList objects, each
 * pairing a style guide id with a list id. Every finder passes one column of the
 * STYLE_GUIDE_ACRONYM_IGNORE_LIST table to the inherited jOOQ DAOImpl fetch or fetchRange, which
 * runs the SELECT through the attached Configuration and maps each row to the POJO, while the
 * inherited key-based methods depend on getId.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.StyleGuideAcronymIgnoreList;
import com.calvitra.documentstore.db.tables.records.StyleGuideAcronymIgnoreListRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

/**
 * The key type is Record2<Integer, Integer> because the primary key spans two columns, so key
 * lookups and deletes need both the style guide id and the list id.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class StyleGuideAcronymIgnoreListDao extends DAOImpl<StyleGuideAcronymIgnoreListRecord, StyleGuideAcronymIgnoreList, Record2<Integer, Integer>> {

    /**
     * Create a new StyleGuideAcronymIgnoreListDao without any configuration
     */
    public StyleGuideAcronymIgnoreListDao() {
        // No Configuration is attached, so one must be set through the inherited setConfiguration
        // before any query runs.
        super(com.calvitra.documentstore.db.tables.StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST, com.calvitra.documentstore.db.tables.pojos.StyleGuideAcronymIgnoreList.class);
    }

    /**
     * Create a new StyleGuideAcronymIgnoreListDao with an attached configuration
     */
    public StyleGuideAcronymIgnoreListDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST, com.calvitra.documentstore.db.tables.pojos.StyleGuideAcronymIgnoreList.class, configuration);
    }

    @Override
    public Record2<Integer, Integer> getId(com.calvitra.documentstore.db.tables.pojos.StyleGuideAcronymIgnoreList object) {
        // Values follow the primary key column order; a row linking style guide 7 to list 3 yields
        // the key (7, 3), and swapping the arguments would address the row (3, 7) instead.
        return compositeKeyRecord(object.getStyleGuideId(), object.getListId());
    }

    /**
     * Fetch records that have <code>style_guide_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideAcronymIgnoreList> fetchRangeOfStyleGuideId(Integer lowerInclusive, Integer upperInclusive) {
        // Both bounds are inclusive, so (5, 5) returns every list linked to style guide 5, and a
        // lower bound above the upper one matches nothing.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST.STYLE_GUIDE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>style_guide_id IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideAcronymIgnoreList> fetchByStyleGuideId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST.STYLE_GUIDE_ID, values);
    }

    /**
     * Fetch records that have <code>list_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideAcronymIgnoreList> fetchRangeOfListId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST.LIST_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>list_id IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideAcronymIgnoreList> fetchByListId(Integer... values) {
        // Because list_id is only half the key, one list id can return rows for many style guides.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST.LIST_ID, values);
    }
}
