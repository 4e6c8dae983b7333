/*
 * Reads and writes the readability ignore list link rows as StyleGuideReadabilityIgnoreList
 * objects, each holding a style guide id and a list id. Finders pass one column of
 * STYLE_GUIDE_READABILITY_IGNORE_LIST to the inherited DAOImpl fetch or fetchRange, which runs the
 * SELECT through the attached Configuration and maps every row to the POJO, and the inherited
 * insert, update and delete address rows through getId.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.StyleGuideReadabilityIgnoreList;
import com.calvitra.documentstore.db.tables.records.StyleGuideReadabilityIgnoreListRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

/**
 * Two Integer columns form the key, so both values are needed to find or remove a single link row.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class StyleGuideReadabilityIgnoreListDao extends DAOImpl<StyleGuideReadabilityIgnoreListRecord, StyleGuideReadabilityIgnoreList, Record2<Integer, Integer>> {

    /**
     * Create a new StyleGuideReadabilityIgnoreListDao without any configuration
     */
    public StyleGuideReadabilityIgnoreListDao() {
        // Attaches no Configuration; setConfiguration must be called before any query runs.
        super(com.calvitra.documentstore.db.tables.StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST, com.calvitra.documentstore.db.tables.pojos.StyleGuideReadabilityIgnoreList.class);
    }

    /**
     * Create a new StyleGuideReadabilityIgnoreListDao with an attached configuration
     */
    public StyleGuideReadabilityIgnoreListDao(Configuration configuration) {
        // All finders run their SQL through this configuration's connection and dialect.
        super(com.calvitra.documentstore.db.tables.StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST, com.calvitra.documentstore.db.tables.pojos.StyleGuideReadabilityIgnoreList.class, configuration);
    }

    @Override
    public Record2<Integer, Integer> getId(com.calvitra.documentstore.db.tables.pojos.StyleGuideReadabilityIgnoreList object) {
        // Order matters: the style guide id comes first, then the list id, so a row for guide 4
        // and list 11 has the key (4, 11), not (11, 4).
        return compositeKeyRecord(object.getStyleGuideId(), object.getListId());
    }

    /**
     * Fetch records that have <code>style_guide_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideReadabilityIgnoreList> fetchRangeOfStyleGuideId(Integer lowerInclusive, Integer upperInclusive) {
        // Both ends are inclusive, so a range with equal bounds acts like fetchByStyleGuideId for
        // that one id.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST.STYLE_GUIDE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>style_guide_id IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideReadabilityIgnoreList> fetchByStyleGuideId(Integer... values) {
        // An empty values array matches no rows, and duplicate ids do not repeat rows.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST.STYLE_GUIDE_ID, values);
    }

    /**
     * Fetch records that have <code>list_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideReadabilityIgnoreList> fetchRangeOfListId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST.LIST_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>list_id IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideReadabilityIgnoreList> fetchByListId(Integer... values) {
        // Finds which style guides use the given lists; one list id may return several rows.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST.LIST_ID, values);
    }
}
