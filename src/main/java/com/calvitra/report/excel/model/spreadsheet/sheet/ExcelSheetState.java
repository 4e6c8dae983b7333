package com.calvitra.report.excel.model.spreadsheet.sheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The drawing state of a sheet: the cursor, the open groupings (-1 when none) and the pending
 * merges (row merges by row with their first column, column merges by column with their first row,
 * rectangles by their top-left corner).
 */
@Getter
@Setter
public class ExcelSheetState {

    /** The cursor: current row and column. */
    @Getter
    @Setter
    public static class Position {
        private int row;
        private int column;

        public Position(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public void incrementRow() {
            row++;
        }

        public void incrementColumn() {
            column++;
        }

        public void decrementColumn() {
            column = Math.max(0, column - 1);
        }
    }

    /** A merge started at firstRow/firstCol, optionally with a known last column. */
    @Getter
    public static class RectangularMerge {
        private final int firstRow;
        private final int firstCol;
        private final int lastCol;
        private final boolean lastColumnKnown;

        RectangularMerge(int firstRow, int firstCol, int lastCol, boolean lastColumnKnown) {
            this.firstRow = firstRow;
            this.firstCol = firstCol;
            this.lastCol = lastCol;
            this.lastColumnKnown = lastColumnKnown;
        }
    }

    private final Position position;
    private int rowGroupingStart = -1;
    private int columnGroupingStart = -1;
    private int columnGroupingEnd = -1;
    private final Map<Integer, Integer> rowMergeStart = new HashMap<>();
    private final Map<Integer, Integer> columnMergeStart = new HashMap<>();
    private final List<RectangularMerge> rectangularMerge = new ArrayList<>();

    public ExcelSheetState(Position position) {
        this.position = position;
    }

    public void startRowMerge() {
        rowMergeStart.put(position.getRow(), position.getColumn());
    }

    public void startColumnMerge() {
        columnMergeStart.put(position.getColumn(), position.getRow());
    }

    public void startRectangularMerge() {
        rectangularMerge.add(new RectangularMerge(position.getRow(), position.getColumn(), -1, false));
    }

    public void startRectangularMerge(int lastCol) {
        rectangularMerge.add(new RectangularMerge(position.getRow(), position.getColumn(), lastCol, true));
    }
}
