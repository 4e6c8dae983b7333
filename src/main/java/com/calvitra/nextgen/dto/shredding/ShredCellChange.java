/*
 * Immutable record of one cell edit, addressed by column reference plus paragraph, cell and
 * sentence-start position, with the new value held as a Jackson JSON tree.
 */
package com.calvitra.nextgen.dto.shredding;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.nextgen.domain.shredding.ShredItemKey;

/**
 * One cell edit from a review save.
 */
public record ShredCellChange(String columnRef, Integer paragraphId, Integer cellId, Integer sentenceStart,
                              JsonNode value) {

    /**
     * Builds the row key from the three position fields only, so columnRef and value play no part
     * and edits to different columns of one row pass identical arguments.
     */
    public ShredItemKey itemKey() {
        return ShredItemKey.of(paragraphId, cellId, sentenceStart);
    }

    /**
     * Returns a new record instead of mutating this one, and keeps the position fields, so
     * itemKey() is unchanged.
     */
    public ShredCellChange withColumnRefAndValue(String newColumnRef, JsonNode newValue) {
        return new ShredCellChange(newColumnRef, paragraphId, cellId, sentenceStart, newValue);
    }
}
