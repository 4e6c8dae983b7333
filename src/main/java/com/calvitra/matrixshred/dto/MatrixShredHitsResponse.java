/*
 * Describes one page of hits as JSON: the rows in ordinal order, a total, and a nextOrdinal value.
 * Table hits point through tableRowKey into a map of table rows that is sent once per page. Empty
 * or absent optional parts are dropped from the output.
 */
package com.calvitra.matrixshred.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.Map;

/**
 * One page of ordered MatrixShred hits.
 * Table hit rows carry table coordinates; non-table rows leave tableHit absent.
 * Table rows referenced by this page are keyed in tableRowsInThisResponse.
 */
public record MatrixShredHitsResponse(
        int total,
        Integer nextOrdinal,
        List<HitRow> rows,
        @JsonInclude(JsonInclude.Include.NON_EMPTY) Map<String, TableRow> tableRowsInThisResponse) {

    /**
     * Convenience constructor for pages with no table rows; the empty Map.of() is left out of the
     * JSON by NON_EMPTY.
     */
    public MatrixShredHitsResponse(int total, Integer nextOrdinal, List<HitRow> rows) {
        this(total, nextOrdinal, rows, Map.of());
    }

    public record HitRow(
            int ordinal,
            int termIndex,
            String location,
            String ref,
            Integer pageNo,
            String text,
            List<Range> ranges,
            @JsonInclude(JsonInclude.Include.NON_NULL) TableHit tableHit) {

        /**
         * Builds a non-table row, so the null tableHit is omitted from the JSON by NON_NULL.
         */
        public HitRow(
                int ordinal,
                int termIndex,
                String location,
                String ref,
                Integer pageNo,
                String text,
                List<Range> ranges) {
            this(ordinal, termIndex, location, ref, pageNo, text, ranges, null);
        }
    }

    /**
     * Table position of one hit; sentence and term are Ranges, so each serializes as a two-element
     * array.
     */
    public record TableHit(
            String tableRowKey,
            int tableColumnIndex,
            int paragraph,
            Range sentence,
            Range term) {
    }

    public record TableRow(
            int tableId,
            int tableRowIndex,
            int tableColumnCount,
            List<TableCell> cells) {
    }

    public record TableCell(int tableColumnIndex, int tableColumnSpan, List<String> paragraphs) {
    }

    /**
     * Serialized as a bare array instead of an object, with start fixed before end by the property
     * order, so Range(3, 9) becomes [3,9].
     */
    @JsonFormat(shape = JsonFormat.Shape.ARRAY)
    @JsonPropertyOrder({"start", "end"})
    public record Range(
            int start,
            int end) {
    }
}
