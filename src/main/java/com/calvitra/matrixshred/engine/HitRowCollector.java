/*
 * Turns a document's paragraphs, fed one at a time in reading order, into the list of hits to
 * show. Prose with matches goes straight into the result, while table cells are buffered per row.
 * A row is decided when its table moves on to another row, or when finish runs. A kept row adds
 * all its cells with table positions, so unmatched cells in the same row appear alongside the
 * matched ones. Call accept for every paragraph and then finish once; each table keeps its own
 * open row, so interleaved tables do not close each other's rows.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.nextgen.util.TableCellSpans;
import com.calvitra.paragraphs.Paragraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups a document's hit cells under the row they appeared in — unless the row has more than
 * {@value #MAX_ROW_CHARACTERS} characters, in which case only the hit cells are shown.
 *
 * <p>Stateful: a row is only known once it ends, so the collector collects and {@link #finish()}
 * closes the rows still open.
 */
final class HitRowCollector {

    /** Beyond this many characters a row shows only its hit cells. */
    static final int MAX_ROW_CHARACTERS = 20_000;

    /** Identifies a table row. */
    private record RowKey(int tableId, int rowIndex) {}

    /** A cell's verdict, deferred until the row's size is known. */
    private record ScannedCell(Paragraph paragraph, List<MatrixTermMatcher.TermMatch> matches) { }

    /**
     * Filled as prose is read and as rows close, so prose read after a row opened can come before
     * that row's cells; finish returns this list itself.
     */
    private final List<HitParagraph> collected = new ArrayList<>();

    /** A table row held until it ends, so its hits and size are known. */
    private static final class OpenRow {

        private final List<ScannedCell> cells = new ArrayList<>();

        private boolean hasHit;

        /** Summed text length of the row's cells. */
        private long chars;

        void add(Paragraph paragraph, List<MatrixTermMatcher.TermMatch> matches) {
            cells.add(new ScannedCell(paragraph, matches));
            // A single matched cell marks the whole row for keeping.
            hasHit |= !matches.isEmpty();
            // Null text adds nothing to the row's size.
            chars += paragraph.text() == null ? 0 : paragraph.text().length();
        }

        boolean isTooLargeToShow() {
            // Strictly greater, so a row of exactly 20,000 characters still shows in full.
            return chars > MAX_ROW_CHARACTERS;
        }
    }

    private final MatrixTermMatcher matcher;

    private final MatrixShredLocationTracker tracker;

    /** Insertion-ordered, so open rows finish in reading order. */
    private final Map<RowKey, OpenRow> openRows = new LinkedHashMap<>();

    /** Which row each table is on. */
    private final Map<Integer, RowKey> openRowByTable = new HashMap<>();

    HitRowCollector(MatrixTermMatcher matcher, MatrixShredLocationTracker tracker) {
        this.matcher = matcher;
        this.tracker = tracker;
    }

    /** Called once per paragraph, in document order. */
    void accept(Paragraph paragraph) {
        // Matching runs before the table check, so every buffered cell carries its own matches
        // even if only some cells are kept later.
        List<MatrixTermMatcher.TermMatch> matches = matcher.match(paragraph.text());

        // A paragraph missing any of table id, row index or cell index is handled as prose.
        if (!isTableCell(paragraph)) {
            // Prose is emitted as soon as it is read — only table rows are ever held open.
            if (!matches.isEmpty()) {
                collected.add(toHitParagraph(paragraph, matches, null));
            }
            return;
        }

        RowKey row = new RowKey(paragraph.tableId(), paragraph.tableRowIndex());
        // Makes this the table's current row and returns the one it replaces. For example, table 3
        // with cells at rows 0, 0, 1 closes row 0 when the first row-1 cell arrives.
        RowKey previousRowOfTable = openRowByTable.put(row.tableId(), row);
        if (previousRowOfTable != null && !previousRowOfTable.equals(row)) {
            // A new row of this table closes the previous one.
            keepIfHit(openRows.remove(previousRowOfTable));
        }

        // Rows of different tables stay open side by side; a row closes only when its own table
        // moves on, or at finish.
        openRows.computeIfAbsent(row, ignored -> new OpenRow()).add(paragraph, matches);
    }

    List<HitParagraph> finish() {
        // Rows still open are closed in the order they were first opened, because openRows keeps
        // insertion order.
        openRows.values().forEach(this::keepIfHit);
        openRows.clear();
        // Both maps are emptied so that no row stays open once the result is handed back.
        openRowByTable.clear();
        return collected;
    }

    /**
     * Keeps a row's cells only if one of them matched. A row too large to show keeps only its
     * matched cells, without table positions.
     */
    private void keepIfHit(OpenRow row) {
        // A row with no match adds nothing, not even its unmatched cells.
        if (!row.hasHit) {
            return;
        }
        // For example, cells of 12,000, 9,000 and 500 characters total 21,500, so only the matched
        // cells are added, each with a null position.
        if (row.isTooLargeToShow()) {
            row.cells.stream()
                    .filter(cell -> !cell.matches().isEmpty())
                    .forEach(cell -> collected.add(toHitParagraph(cell.paragraph(), cell.matches(), null)));
            return;
        }
        // A row within the limit adds every cell, matched or not, each with its table id, row,
        // cell index and span.
        row.cells.forEach(cell -> collected.add(toHitParagraph(
                cell.paragraph(), cell.matches(), positionOf(cell.paragraph()))));
    }

    private HitParagraph toHitParagraph(Paragraph paragraph, List<MatrixTermMatcher.TermMatch> matches,
                                        TableCellPosition tableCell) {
        // The location is resolved by the tracker from the paragraph index and its raw stats.
        return new HitParagraph(
                paragraph.index(), paragraph.text(),
                tracker.locate(paragraph.index(), paragraph.rawStats()), matches, tableCell);
    }

    private static TableCellPosition positionOf(Paragraph paragraph) {
        return new TableCellPosition(paragraph.tableId(), paragraph.tableRowIndex(),
                paragraph.tableCellIndex(), TableCellSpans.spanOf(paragraph.rawStats()));
    }

    private static boolean isTableCell(Paragraph paragraph) {
        return paragraph.tableId() != null
                && paragraph.tableRowIndex() != null
                && paragraph.tableCellIndex() != null;
    }
}
