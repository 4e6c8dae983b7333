/*
 * Holds a report template, review values keyed by item and then by column id, and people keyed by
 * string.
 */
package com.calvitra.nextgen.domain.shredding;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/** Saved mutable review data and the template used to interpret it. */
public record ShredReviewData(
    ShredReportTemplate template,
    Map<ShredItemKey, Map<Integer, JsonNode>> values,
    Map<String, ShredPerson> people) {
    /**
     * Null template and empty immutable maps.
     */
    public static ShredReviewData withoutCopy() {
        return new ShredReviewData(null, Map.of(), Map.of());
    }

    /**
     * Returns an empty immutable map, not null, when the key is absent.
     */
    public Map<Integer, JsonNode> valuesAt(ShredItemKey key) {
        return values.getOrDefault(key, Map.of());
    }
}
