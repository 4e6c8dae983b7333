/*
 * Turns an ordered stream of cell records into ExcelRow objects. A Pending holds the row being
 * built and its key. For each record, callers call close and then add, so a finished row is handed
 * out when the key changes, and they call drainOnExhaustion after the last record. Each payload is
 * decoded according to its source's shape, and every decoded cell is given the record's id.
 */
package com.calvitra.cells;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.ExcelRow;
import com.calvitra.parse.parsers.ExcelAnalysisJsonEventParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CellRowAssembler {

    private final ObjectMapper objectMapper;

    /** An empty pending row. */
    public Pending newPending() {
        return new Pending();
    }

    /**
     * If the accumulating row is non-empty and closes when cellRecord arrives
     * (the next cell's key differs), returns that completed row and clears the
     * accumulator; otherwise returns null, changing nothing.
     */
    public ExcelRow close(Pending pending, CellRecord cellRecord) {
        // A null row means nothing is pending, so the first record never closes anything. A
        // matching key means the cell continues the open row.
        if (pending.row != null && !pending.key.equals(cellRecord.rowKey())) {
            ExcelRow closed = pending.row;
            // Clearing the row makes the next add start a fresh row keyed by the incoming cell.
            pending.row = null;
            return closed;
        }
        return null;
    }

    /**
     * Decodes cellRecord's payload and folds its cells into the pending row,
     * stamping each decoded cell with the store id. Throws IOException naming
     * the cell if the payload cannot be read.
     */
    public void add(Pending pending, CellRecord cellRecord, CellSource source) throws IOException {
        List<ExcelCell> cells = decode(cellRecord, source);
        // Every non-null cell of the record gets that record's id; for example, three decoded
        // cells all get the same id. Null entries stay in the list without an id.
        cells.stream().filter(Objects::nonNull).forEach(cell -> cell.setId(cellRecord.id()));
        // The row's key and position come from the record that opens it; later records with the
        // same key only append cells.
        if (pending.row == null) {
            pending.key = cellRecord.rowKey();
            pending.row = new ExcelRow();
            pending.row.setIndex(cellRecord.sheetIndex());
            pending.row.setSheetRowIndex(cellRecord.rowIndex());
            pending.row.setCells(new ArrayList<>());
        }
        pending.row.getCells().addAll(cells);
    }

    /**
     * Returns the final accumulated row (or null if empty) and clears it, for
     * the end of the stream.
     */
    public ExcelRow drainOnExhaustion(Pending pending) {
        ExcelRow last = pending.row;
        pending.row = null;
        return last;
    }

    private List<ExcelCell> decode(CellRecord cellRecord, CellSource source) throws IOException {
        String stats = cellRecord.rawStats();
        // A null payload fails for every shape, while a blank payload means no cells only for
        // TOKEN_WALK.
        if (stats == null) {
            throw new IOException(unreadable(cellRecord, source, "its payload is null"));
        }
        if (source.payloadShape() == CellSource.PayloadShape.TOKEN_WALK) {
            if (stats.isBlank()) {
                // A blank payload carries no cells.
                return List.of();
            }
            List<ExcelRow> rows = ExcelAnalysisJsonEventParser.parse(
                    new ByteArrayInputStream(stats.getBytes(StandardCharsets.UTF_8)));
            if (rows.isEmpty()) {
                return List.of();
            }
            // Only the first parsed row is used; cells of any further rows in the payload are
            // dropped.
            return cellsOf(rows.get(0), cellRecord, source);
        }
        ExcelRow decoded = objectMapper.readValue(stats, ExcelRow.class);
        return cellsOf(decoded, cellRecord, source);
    }

    private List<ExcelCell> cellsOf(ExcelRow row, CellRecord cellRecord, CellSource source)
            throws IOException {
        // A payload that decodes to a row without a cells list is unreadable.
        if (row.getCells() == null) {
            throw new IOException(unreadable(cellRecord, source, "its payload carries no cells"));
        }
        return row.getCells();
    }

    /**
     * The message names the store, the record id and its sheet, row and cell, so a failing cell
     * can be found in its table.
     */
    private String unreadable(CellRecord cellRecord, CellSource source, String why) {
        return "cell record " + cellRecord.id() + " of " + source + " at sheet "
                + cellRecord.sheetIndex() + " row " + cellRecord.rowIndex() + " cell "
                + cellRecord.cellIndex() + " cannot be read: " + why;
    }

    /** The row under construction across cell boundaries. */
    public static final class Pending {
        /**
         * Set when a row opens and left unchanged after the row is handed out, so it is only valid
         * while row is non-null.
         */
        private RowKey key;
        private ExcelRow row;

        public boolean isEmpty() {
            return row == null;
        }

        /** The open row's key. Meaningless while empty. */
        public RowKey key() {
            return key;
        }
    }
}
