/*
 * Indexes a run's stored table cells by row so that matrix hit responses can locate a hit inside
 * its table and rebuild whole rows. The constructor computes column positions once over every cell
 * and groups the cells under a tableId:rowIndex key. After that, hitOf, rowOf and
 * paragraphIndexesOfRows only read these two structures. An instance must therefore be built from
 * all the cells a response will ask about.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.matrixshred.dto.MatrixShredHitsResponse;
import com.calvitra.matrixshred.engine.TableCellPosition;
import com.calvitra.matrixshred.repository.MatrixShredHitsRepository;
import com.calvitra.nextgen.util.TableColumnPositions;
import com.calvitra.terms.TableContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The table cells of a Matrix Shred run, grouped into rows for a matrix hit's response.
 *
 * <p>Column positions are computed over all the given cells, so a column reads with the same meaning on every row.
 */
final class HitTableRows {

    /** No table cells, hence no rows. */
    static final HitTableRows NONE = new HitTableRows(List.of());

    private final TableColumnPositions columns;
    /**
     * Rows are ordered by the first cell of each row in document order. Each list keeps its
     * entries in document order, with one entry per stored paragraph.
     */
    private final Map<String, List<MatrixShredHitsRepository.StoredCell>> cellsByRow = new LinkedHashMap<>();

    /**
     * @param cellsOfTablesInDocumentOrder the cells of the tables, in document order
     */
    HitTableRows(List<MatrixShredHitsRepository.StoredCell> cellsOfTablesInDocumentOrder) {
        columns = TableColumnPositions.of(cellsOfTablesInDocumentOrder.stream()
                .map(cell -> contextOf(cell.position()))
                .toList());
        cellsOfTablesInDocumentOrder.forEach(cell ->
                cellsByRow.computeIfAbsent(rowKeyOf(cell.position()), key -> new ArrayList<>()).add(cell));
    }

    /** Paragraphs lying in the cells of the named rows; unknown row keys are skipped. */
    List<Integer> paragraphIndexesOfRows(Collection<String> rowKeys) {
        // The result follows the order of rowKeys and then the cell order within each row. A key
        // given twice contributes its paragraphs twice.
        return rowKeys.stream()
                .map(cellsByRow::get)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(MatrixShredHitsRepository.StoredCell::paragraphIndex)
                .toList();
    }

    /**
     * The table hit answering from the cell the match landed in, located within its row.
     *
     * @return null when the cell's row is unknown
     */
    MatrixShredHitsResponse.TableHit hitOf(MatrixShredHitsRepository.StoredCell hitCell,
                                           MatrixShredHitsResponse.Range sentence,
                                           MatrixShredHitsResponse.Range term) {
        String rowKey = rowKeyOf(hitCell.position());
        List<MatrixShredHitsRepository.StoredCell> row = cellsByRow.get(rowKey);
        if (row == null) {
            return null;
        }

        // A cell can hold several paragraphs, each stored as its own entry with the same
        // cellIndex, and these are collected in document order.
        List<Integer> paragraphsInCell = row.stream()
                .filter(cell -> cell.position().cellIndex() == hitCell.position().cellIndex())
                .map(MatrixShredHitsRepository.StoredCell::paragraphIndex)
                .toList();

        // The paragraph's offset within its cell comes from indexOf, so the second paragraph of a
        // cell gives 1. The offset is -1 if the hit paragraph is not among the stored ones.
        return new MatrixShredHitsResponse.TableHit(rowKey,
                columns.columnOf(contextOf(hitCell.position())),
                paragraphsInCell.indexOf(hitCell.paragraphIndex()),
                sentence, term);
    }

    /**
     * One row of a table, its cells ordered by column.
     *
     * @param textByParagraphIndex paragraph text by paragraph index; missing paragraphs read as empty
     */
    MatrixShredHitsResponse.TableRow rowOf(String rowKey, Map<Integer, String> textByParagraphIndex) {
        // rowKey must be a key this instance holds, such as one returned by rowKeyOf for a cell
        // passed to the constructor.
        List<MatrixShredHitsRepository.StoredCell> row = cellsByRow.get(rowKey);

        Map<Integer, List<MatrixShredHitsRepository.StoredCell>> paragraphsByCell = new LinkedHashMap<>();
        row.forEach(cell -> paragraphsByCell
                .computeIfAbsent(cell.position().cellIndex(), index -> new ArrayList<>())
                .add(cell));

        // Cells are grouped by cellIndex in encounter order and then sorted by the column their
        // first paragraph maps to.
        List<MatrixShredHitsResponse.TableCell> cells = paragraphsByCell.values().stream()
                .map(paragraphs -> toCell(paragraphs, textByParagraphIndex))
                .sorted(Comparator.comparingInt(MatrixShredHitsResponse.TableCell::tableColumnIndex))
                .toList();

        // Every list in the map is non-empty, and all its entries share one table and row index,
        // so the first entry describes the row.
        TableCellPosition first = row.get(0).position();
        return new MatrixShredHitsResponse.TableRow(first.tableId(), first.rowIndex(),
                columns.columnCountOf(first.tableId()), cells);
    }

    static String rowKeyOf(TableCellPosition position) {
        // For example, table 12, row 3 gives the key 12:3.
        return position.tableId() + ":" + position.rowIndex();
    }

    private MatrixShredHitsResponse.TableCell toCell(
            List<MatrixShredHitsRepository.StoredCell> paragraphs,
            Map<Integer, String> textByParagraphIndex) {
        // The column and span come from the cell's first paragraph, which shares its cellIndex
        // with the others in the group.
        TableContext context = contextOf(paragraphs.get(0).position());
        return new MatrixShredHitsResponse.TableCell(
                columns.columnOf(context),
                columns.spanOf(context),
                paragraphs.stream()
                        .map(paragraph -> textByParagraphIndex.getOrDefault(paragraph.paragraphIndex(), ""))
                        .toList());
    }

    private static TableContext contextOf(TableCellPosition position) {
        // A missing span is passed as an hMerge of 0.
        return TableContext.builder()
                .tableId(position.tableId())
                .rowIndex(position.rowIndex())
                .cellId(position.cellIndex())
                .hMerge(position.span() == null ? 0 : position.span())
                .build();
    }
}
