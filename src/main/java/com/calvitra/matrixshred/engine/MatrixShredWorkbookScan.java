/*
 * Collects term hits from one workbook that arrives row by row through accept. Within each row it
 * keeps one cell per column, matches that cell's text with the shared MatrixTermMatcher, and
 * records a hit with a location from the ExcelCellLocator. Every counted cell gets the next
 * ordinal, and read counts go to the progress callback in batches. Callers end with either
 * completed or interrupted. Both flush the leftover count, but only completed returns the hits.
 * State builds up across calls and is never reset.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.ExcelRow;
import com.calvitra.cells.CellRowConsumer;
import com.calvitra.cells.ExcelCellLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.IntConsumer;

/**
 * Reads one workbook row by row, matching each cell's text as its own paragraph and keeping only the
 * cells that hold term matches.
 */
final class MatrixShredWorkbookScan implements CellRowConsumer {

    /**
     * Cells read between progress batches.
     */
    static final int PROGRESS_BATCH_CELLS = 500;

    /**
     * Orders copies of a cell position by stored cell id, with missing ids first. The copy with the larger
     * id is taken as the newest one.
     */
    private static final Comparator<ExcelCell> BY_STORED_ID =
            Comparator.comparing(ExcelCell::getId, Comparator.nullsFirst(Comparator.naturalOrder()));

    private final ExcelCellLocator locator;
    private final MatrixTermMatcher matcher;
    /**
     * Receives the number of cells read since the previous report, never zero.
     */
    private final IntConsumer onBatchRead;

    /**
     * Hits in read order, one per matching cell.
     */
    private final List<HitParagraph> hitParagraphs = new ArrayList<>();
    /**
     * Deduplicated non-null cells counted so far, which is also the next zero-based ordinal.
     */
    private int contentCells;
    /**
     * Cells read since the last report; reportProgress sets it back to zero.
     */
    private int unreportedCells;

    MatrixShredWorkbookScan(ExcelCellLocator locator, MatrixTermMatcher matcher, IntConsumer onBatchRead) {
        this.locator = locator;
        this.matcher = matcher;
        this.onBatchRead = onBatchRead;
    }

    /**
     * Collects the hits of one row's cells and reports progress once a full batch of cells has been read.
     */
    @Override
    public void accept(ExcelRow row) {
        // Deduplication comes first, so stale copies of a cell add no hits, ordinals or progress.
        for (ExcelCell cell : newestCopyPerPosition(row.getCells())) {
            collectHits(row.getIndex(), cell);
        }
        // The check runs after the whole row, so a report can go past the batch size: 480
        // unreported plus a 30-cell row reports 510.
        if (unreportedCells >= PROGRESS_BATCH_CELLS) {
            reportProgress();
        }
    }

    /**
     * Seals a completed read: reports the remaining progress and returns every hit collected.
     */
    MatrixShredDocumentScanner.DocumentScan completed() {
        reportProgress();
        // The expected count equals the counted cells because the whole workbook was read.
        return new MatrixShredDocumentScanner.DocumentScan(true, contentCells,
                OptionalInt.of(contentCells), List.copyOf(hitParagraphs));
    }

    /**
     * Seals a read that stopped part-way through the workbook: the remaining progress is reported, but no
     * hits are returned.
     */
    MatrixShredDocumentScanner.DocumentScan interrupted(OptionalInt contentCellsExpected) {
        reportProgress();
        // contentCells here covers only the cells read before the stop.
        return new MatrixShredDocumentScanner.DocumentScan(false, contentCells, contentCellsExpected, List.of());
    }

    /**
     * One cell per column of a row: where a column holds several copies, only the newest copy is kept.
     */
    private static Collection<ExcelCell> newestCopyPerPosition(List<ExcelCell> cells) {
        // LinkedHashMap keeps each column at the place it first appeared in the row.
        Map<Integer, ExcelCell> newestByColumn = new LinkedHashMap<>();
        for (ExcelCell cell : cells) {
            if (cell == null) {
                continue; // Null entries are skipped.
            }
            // The map is keyed on getCell(). A candidate replaces the kept cell only when its id
            // is strictly larger, so ties keep the earlier copy and any id beats a null one. For
            // column 3 with ids 7 then 9, the cell with 9 is kept; with 9 then null, 9 stays.
            newestByColumn.merge(cell.getCell(), cell,
                    (kept, candidate) -> BY_STORED_ID.compare(candidate, kept) > 0 ? candidate : kept);
        }
        return newestByColumn.values();
    }

    private void collectHits(int workbookRow, ExcelCell cell) {
        // Every deduplicated cell is counted, even one with null or empty text, for which match
        // returns no spans.
        int ordinal = contentCells++;
        unreportedCells++;
        List<MatrixTermMatcher.TermMatch> matches = matcher.match(cell.getText());
        if (!matches.isEmpty()) {
            MatrixShredLocationTracker.ParagraphLocation location =
                    new MatrixShredLocationTracker.ParagraphLocation(null,
                            locator.locate(workbookRow, cell.getCell(), cell.getRow()), null);
            hitParagraphs.add(new HitParagraph(ordinal, cell.getText(), location, matches));
        }
    }

    private void reportProgress() {
        // This guard makes completed after an exact batch report emit nothing more.
        if (unreportedCells > 0) {
            onBatchRead.accept(unreportedCells);
            unreportedCells = 0;
        }
    }
}
