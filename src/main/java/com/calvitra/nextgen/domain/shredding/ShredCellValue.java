/*
 * Pairs a column id and a JSON value with the key of the item that owns them. The accessors
 * delegate to that key.
 */
package com.calvitra.nextgen.domain.shredding;

import com.fasterxml.jackson.databind.JsonNode;

/** One value in a review row. */
public record ShredCellValue(int columnId, ShredItemKey key, JsonNode value) {
    /**
     * Null when the key is a cell key.
     */
    public Integer paragraphId() {
        return key.paragraphId();
    }

    public Integer cellId() {
        return key.cellId();
    }

    public Integer sentenceStart() {
        return key.sentenceStart();
    }
}
