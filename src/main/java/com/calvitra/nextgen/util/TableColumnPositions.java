/*
 * Computes, from table cells listed in document order, each cell's starting column, its span, and
 * each table's column count. The factory of walks the cells row by row: each row lays cells out
 * left to right, starting each new cell where the previous cell's span ended. It then flattens the
 * rows into immutable-by-use lookup maps keyed by table, row and cell id. The query methods return
 * null for unknown cells or tables and for null arguments.
 */
package com.calvitra.nextgen.util;

import com.calvitra.terms.TableContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableColumnPositions {

    /**
     * An empty layout: every query on it returns null.
     */
    public static final TableColumnPositions NONE =
        new TableColumnPositions(Map.of(), Map.of(), Map.of());

    private final Map<CellKey, Integer> columnByCell;

    private final Map<CellKey, Integer> spanByCell;

    private final Map<Integer, Integer> columnCountByTable;

    private record RowKey(int tableId, int rowIndex) {
    }

    private record CellKey(int tableId, int rowIndex, int cellId) {

        static CellKey of(TableContext context) {
            return new CellKey(context.getTableId(), context.getRowIndex(), context.getCellId());
        }
    }

    private static final class Row {

        /**
         * LinkedHashMap keeps cells in placement order, which is also their left-to-right column
         * order.
         */
        private final Map<Integer, Integer> columnByCellId = new LinkedHashMap<>();

        /**
         * The next free column, which is also the total span placed so far.
         */
        private int width;

        /**
         * Columns are assigned cumulatively. For example, cells with spans 2, 1, 3 get columns 0,
         * 2 and 3, and width ends at 6.
         */
        void place(int cellId, int span) {
            // A repeated cell id keeps its first column and does not widen the row again.
            if (!columnByCellId.containsKey(cellId)) {
                columnByCellId.put(cellId, width);
                width += span;
            }
        }
    }

    private TableColumnPositions(
        Map<CellKey, Integer> columnByCell,
        Map<CellKey, Integer> spanByCell,
        Map<Integer, Integer> columnCountByTable
    ) {
        this.columnByCell = columnByCell;
        this.spanByCell = spanByCell;
        this.columnCountByTable = columnCountByTable;
    }

    /** Supplied order must be document order; repeated cells keep their first position. */
    public static TableColumnPositions of(List<TableContext> cellsInDocumentOrder) {
        final Map<RowKey, Row> rows = new LinkedHashMap<>();
        final Map<CellKey, Integer> spanByCell = new HashMap<>();
        for (TableContext context : cellsInDocumentOrder) {
            if (context == null) {
                continue;
            }
            // Spans below 1, such as 0 or a negative hMerge, count as one column, so every cell
            // advances the row.
            final int span = spanOfCell(context);
            rows.computeIfAbsent(
                new RowKey(context.getTableId(), context.getRowIndex()),
                key -> new Row()
            ).place(context.getCellId(), span);
            // putIfAbsent keeps the first span seen, matching place, which also ignores repeats.
            spanByCell.putIfAbsent(CellKey.of(context), span);
        }

        final Map<CellKey, Integer> columnByCell = new HashMap<>();
        final Map<Integer, Integer> columnCountByTable = new HashMap<>();
        rows.forEach((key, row) -> {
            row.columnByCellId.forEach((cellId, column) ->
                columnByCell.put(new CellKey(key.tableId(), key.rowIndex(), cellId), column)
            );
            // A table's column count is its widest row. For example, rows of width 3 and 5 give 5.
            columnCountByTable.merge(key.tableId(), row.width, Math::max);
        });
        return new TableColumnPositions(columnByCell, spanByCell, columnCountByTable);
    }

    private static int spanOfCell(TableContext context) {
        return Math.max(1, context.getHMerge());
    }

    public Integer columnOf(TableContext context) {
        return context == null ? null : columnByCell.get(CellKey.of(context));
    }

    public Integer spanOf(TableContext context) {
        return context == null ? null : spanByCell.get(CellKey.of(context));
    }

    public Integer columnCountOf(Integer tableId) {
        return tableId == null ? null : columnCountByTable.get(tableId);
    }
}
