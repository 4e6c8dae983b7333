/*
 * Reads the tableCellSpan value from a cell's stats JSON and maps every unusable case to null
 * rather than throwing.
 */
package com.calvitra.nextgen.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public final class TableCellSpans {

    /**
     * One mapper is shared by all calls; ObjectMapper can be reused for concurrent reads once
     * configured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final String TABLE_CELL_SPAN = "tableCellSpan";

    private TableCellSpans() {
    }

    /**
     * Columns covered by the cell whose stats JSON is supplied.
     * Returns null when the marker is absent, not an integer, below one, or the JSON is invalid.
     */
    public static Integer spanOf(String rawStats) {
        if (StringUtils.isBlank(rawStats)) {
            return null;
        }
        try {
            // If the parsed JSON is not an object, for example "[1]" or "5", get finds no field
            // and returns null, so the method returns null.
            final JsonNode span = OBJECT_MAPPER.readTree(rawStats).get(TABLE_CELL_SPAN);
            if (span == null || !span.isIntegralNumber() || !span.canConvertToInt()) {
                return null;
            }
            final int value = span.asInt();
            // For example, {"tableCellSpan":3} gives 3, while 0 or -2 give null. A quoted "3" is a
            // text node, fails canConvertToInt and also gives null.
            return value >= 1 ? value : null;
        } catch (IOException e) {
            return null;
        }
    }
}
