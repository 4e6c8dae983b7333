/*
 * Attaches table-cell placement to outline paragraph dtos. Each accept call turns a table
 * paragraph into a cell, queues it for column-position computation and adds its text length to a
 * running total for its row. listedParagraphs builds positions once over all queued cells, then
 * stamps tableId, row, column, span and column count onto each listed dto. Dtos with no cell or in
 * an oversized row are left unchanged.
 */
package com.calvitra.proposaloutline.helper;

import com.calvitra.nextgen.util.TableCellSpans;
import com.calvitra.nextgen.util.TableColumnPositions;
import com.calvitra.paragraphs.Paragraph;
import com.calvitra.proposaloutline.dto.OutlineDocumentParagraphDto;
import com.calvitra.terms.TableContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds paragraph table-cell positions for the proposal outline. Paragraphs may be added in any order; positions are
 * computed over all accepted cells (see {@link TableColumnPositions}).
 *
 * <p>Implementation: {@link #accept} records each paragraph's cell and its listed dto. {@link #listedParagraphs()}
 * builds {@link TableColumnPositions} over ALL cells and stamps the resulting positions onto every listed paragraph in
 * one pass.
 */
public final class OutlineParagraphTableCells
{
    /**
     * Rows with more than this many paragraph characters combined get no table-cell position on their listed
     * paragraphs. Their cells DO participate in position computation.
     */
    private static final long MAX_PARAGRAPH_CHARS = 20000L;

    /**
     * Pairs a dto with its cell so listedParagraphs can decide per dto whether to attach a
     * position; cell is null for paragraphs outside a table.
     */
    private record Listed(OutlineDocumentParagraphDto paragraph, TableContext cell) {}

    /**
     * Every cell accepted, listed or not, in acceptance order; this list is the only input to
     * TableColumnPositions.
     */
    private final List<TableContext> cellsInDocumentOrder = new ArrayList<>();
    // Combined paragraph-char length per row ("tableId:rowIndex"), to detect rows too large to display.
    private final Map<String, Long> charsByRow = new HashMap<>();
    private final List<Listed> listed = new ArrayList<>();

    /**
     * Registers one paragraph. Records its cell (if in a table) for position computation. If {@code shown} is non-null
     * it is included in the result of {@link #listedParagraphs()}; pass null for paragraphs that should only count
     * towards positions and not appear in the list.
     */
    public void accept(final Paragraph paragraph, final OutlineDocumentParagraphDto shown) {
        final TableContext cell = cellOf(paragraph);
        if (cell != null) {
            cellsInDocumentOrder.add(cell);
            // Totals are summed per row, so two paragraphs of 12000 and 9000 chars in row "t1:3"
            // give 21000 and push every listed paragraph of that row over the limit.
            charsByRow.merge(rowKeyOf(cell), (long) paragraph.text().length(), Long::sum);
        }
        if (shown != null) {
            // The cell is kept even when null so the dto still appears, just without table data.
            listed.add(new Listed(shown, cell));
        }
    }

    /**
     * The listed paragraphs with table-cell column positions computed over every cell accepted so far.
     */
    public List<OutlineDocumentParagraphDto> listedParagraphs() {
        // Built fresh on each call, so a later call also reflects cells accepted after an earlier
        // one.
        final TableColumnPositions positions = TableColumnPositions.of(cellsInDocumentOrder);
        return listed.stream()
            .map(e -> e.cell() == null || isTooLargeToShow(e.cell()) ? e.paragraph()
                : e.paragraph().withTableCell(new OutlineDocumentParagraphDto.TableCell(e.cell().getTableId(),
                    e.cell().getRowIndex(), positions.columnOf(e.cell()), positions.spanOf(e.cell()),
                    positions.columnCountOf(e.cell().getTableId()))))
            .toList();
    }

    // True when the cell's row has more than MAX_PARAGRAPH_CHARS paragraph characters; a row with no
    // recorded characters counts as 0.
    private boolean isTooLargeToShow(final TableContext cell) {
        return charsByRow.getOrDefault(rowKeyOf(cell), 0L) > MAX_PARAGRAPH_CHARS;
    }

    // Null when the paragraph is not in a table; a missing horizontal-merge span becomes 0.
    private static TableContext cellOf(final Paragraph paragraph) {
        if (paragraph.tableId() == null || paragraph.tableRowIndex() == null || paragraph.tableCellIndex() == null) {
            return null;
        }
        final Integer span = TableCellSpans.spanOf(paragraph.rawStats());
        return TableContext.builder()
            .tableId(paragraph.tableId())
            .rowIndex(paragraph.tableRowIndex())
            .cellId(paragraph.tableCellIndex())
            .hMerge(span == null ? 0 : span)
            .build();
    }

    private static String rowKeyOf(final TableContext cell) {
        // Joins table id and row index with a colon, e.g. table "t1" row 3 gives "t1:3"; the cell
        // index is left out so all cells of a row share one total.
        return cell.getTableId() + ":" + cell.getRowIndex();
    }
}
