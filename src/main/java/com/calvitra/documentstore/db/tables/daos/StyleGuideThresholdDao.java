/*
 * Reads and writes per-style-guide threshold settings as StyleGuideThreshold objects, each row
 * holding a property name and its value as text for one style guide. Finders pass one column of
 * STYLE_GUIDE_THRESHOLD to the inherited DAOImpl fetch or fetchRange, which queries through the
 * attached Configuration and maps rows to the POJO; getId builds the two-part key the inherited
 * update, delete and lookup methods use.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.StyleGuideThreshold;
import com.calvitra.documentstore.db.tables.records.StyleGuideThresholdRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

/**
 * The key is Record2<Integer, String>, the style guide id plus the property name, so each guide
 * holds at most one value per property name.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class StyleGuideThresholdDao extends DAOImpl<StyleGuideThresholdRecord, StyleGuideThreshold, Record2<Integer, String>> {

    /**
     * Create a new StyleGuideThresholdDao without any configuration
     */
    public StyleGuideThresholdDao() {
        // Without a Configuration, setConfiguration must be called before any query method.
        super(com.calvitra.documentstore.db.tables.StyleGuideThreshold.STYLE_GUIDE_THRESHOLD, com.calvitra.documentstore.db.tables.pojos.StyleGuideThreshold.class);
    }

    /**
     * Create a new StyleGuideThresholdDao with an attached configuration
     */
    public StyleGuideThresholdDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.StyleGuideThreshold.STYLE_GUIDE_THRESHOLD, com.calvitra.documentstore.db.tables.pojos.StyleGuideThreshold.class, configuration);
    }

    @Override
    public Record2<Integer, String> getId(com.calvitra.documentstore.db.tables.pojos.StyleGuideThreshold object) {
        // The key is the style guide id followed by the property name; for guide 6 and property
        // "maxSentenceLength" it is (6, "maxSentenceLength"), and saving a second value under that
        // pair targets the same row.
        return compositeKeyRecord(object.getStyleGuideId(), object.getPropName());
    }

    /**
     * Fetch records that have <code>style_guide_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideThreshold> fetchRangeOfStyleGuideId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuideThreshold.STYLE_GUIDE_THRESHOLD.STYLE_GUIDE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>style_guide_id IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideThreshold> fetchByStyleGuideId(Integer... values) {
        // Gives every threshold row of the listed style guides, so callers can assemble a guide's
        // full set of settings from one call.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuideThreshold.STYLE_GUIDE_THRESHOLD.STYLE_GUIDE_ID, values);
    }

    /**
     * Fetch records that have <code>prop_name BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideThreshold> fetchRangeOfPropName(String lowerInclusive, String upperInclusive) {
        // Property names compare as text under the column's collation, with both ends inclusive.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuideThreshold.STYLE_GUIDE_THRESHOLD.PROP_NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>prop_name IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideThreshold> fetchByPropName(String... values) {
        // Collects the given properties across every style guide, which allows comparing one
        // setting across guides.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuideThreshold.STYLE_GUIDE_THRESHOLD.PROP_NAME, values);
    }

    /**
     * Fetch records that have <code>prop_value BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideThreshold> fetchRangeOfPropValue(String lowerInclusive, String upperInclusive) {
        // prop_value is text, so the range is compared as text rather than as numbers: "10" sorts
        // before "9", and a range of ("5", "9") leaves out "10".
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuideThreshold.STYLE_GUIDE_THRESHOLD.PROP_VALUE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>prop_value IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuideThreshold> fetchByPropValue(String... values) {
        // Matching is on the exact stored text, so "5" and "5.0" are different values.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuideThreshold.STYLE_GUIDE_THRESHOLD.PROP_VALUE, values);
    }
}
