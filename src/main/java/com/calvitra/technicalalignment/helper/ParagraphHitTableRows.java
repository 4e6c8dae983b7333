/*
 * Groups table hits by row (key "tableId:rowIndex"). The first hit of each row is replaced by an
 * entry that carries the row's cell texts and the merged terms of every hit in that row, and the
 * row's later hits are dropped. Non-table hits, and hits in rows whose text is over the size
 * limit, pass through unchanged. The constructor indexes the cells once, and listRowsOnce then
 * works in three passes: group the hits by row, fetch the texts of all those rows with a single
 * call, and rebuild the list in document order.
 */
package com.calvitra.technicalalignment.helper;

import com.calvitra.nextgen.util.TableColumnPositions;
import com.calvitra.technicalalignment.dto.ParagraphHitDto;
import com.calvitra.technicalalignment.dto.ParagraphTermDto;
import com.calvitra.technicalalignment.model.TableParagraph;
import com.calvitra.terms.TableContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Lifts every table hit to an entry carrying its whole row, and lists each row once. The first
 * hit of a row carries the whole row; the terms of the row's other hits are merged into it.
 */
public final class ParagraphHitTableRows {

    /**
     * Built from the table contexts of all cells; supplies each cell's column position and span,
     * and each table's column count, for the rows built later.
     */
    private final TableColumnPositions columns;

    /** paragraph id of a table paragraph -> "tableId:rowIndex" */
    private final Map<Integer, String> rowKeyByParagraphId = new HashMap<>();

    /** "tableId:rowIndex" -> the row's paragraphs in document order */
    private final Map<String, List<TableParagraph>> cellsByRow = new LinkedHashMap<>();

    /**
     * The list must be in document order: cellsByRow keeps insertion order, and rowOf takes each
     * row's first cell as its representative.
     */
    public ParagraphHitTableRows(List<TableParagraph> cellsOfTablesInDocumentOrder) {
        this.columns = TableColumnPositions.of(
                cellsOfTablesInDocumentOrder.stream().map(ParagraphHitTableRows::contextOf).toList());

        cellsOfTablesInDocumentOrder.forEach(cell -> {
            String rowKey = rowKeyOf(cell);
            rowKeyByParagraphId.put(cell.paragraphId(), rowKey);
            // For example, cells of table 3 row 0 with ids 10 and 11 both map to "3:0", and
            // cellsByRow.get("3:0") is [10, 11].
            cellsByRow.computeIfAbsent(rowKey, key -> new ArrayList<>()).add(cell);
        });
    }

    /**
     * Lift and list. {@code textsOfParagraphIds} is called at most once.
     */
    public List<ParagraphHitDto> listRowsOnce(List<ParagraphHitDto> hitsInDocumentOrder,
            Map<Integer, Integer> paragraphIdByIndex,
            Function<Collection<Integer>, Map<Integer, String>> textsOfParagraphIds) {

        // A hit whose paragraph index has no paragraph id, or whose paragraph id is no known table
        // paragraph, gets a null key and stays out of the grouping.
        Map<String, List<ParagraphHitDto>> hitsByRow = new LinkedHashMap<>();
        hitsInDocumentOrder.forEach(hit -> {
            String rowKey = rowKeyOf(hit, paragraphIdByIndex);
            if (rowKey != null) {
                hitsByRow.computeIfAbsent(rowKey, key -> new ArrayList<>()).add(hit);
            }
        });

        // With no table hits, the same list instance is returned and textsOfParagraphIds is never
        // called.
        if (hitsByRow.isEmpty()) {
            return hitsInDocumentOrder;
        }

        // The ids requested cover every paragraph of each hit row, not only the paragraphs that
        // were hit, so the whole row can be shown.
        Map<Integer, String> texts = textsOfParagraphIds.apply(paragraphIdsOf(hitsByRow.keySet()));
        Map<String, ParagraphHitDto> rowEntries = new HashMap<>();
        // A row over the size limit gets no entry, so in the next pass its hits are listed one by
        // one.
        hitsByRow.forEach((rowKey, hits) ->
                rowOf(rowKey, texts).ifPresent(row -> rowEntries.put(rowKey, rowEntryOf(hits, row))));

        List<ParagraphHitDto> listed = new ArrayList<>();
        Set<String> rowsListed = new HashSet<>();
        // For hits A and B in row "1:0" followed by a non-table hit C, the result is [entry for A,
        // C]; B is dropped because rowsListed.add returns false for its row.
        hitsInDocumentOrder.forEach(hit -> {
            String rowKey = rowKeyOf(hit, paragraphIdByIndex);
            ParagraphHitDto rowEntry = rowKey == null ? null : rowEntries.get(rowKey);
            if (rowEntry == null) {
                listed.add(hit);
            } else if (rowsListed.add(rowKey)) {
                listed.add(rowEntry);
            }
        });
        return listed;
    }

    private String rowKeyOf(ParagraphHitDto hit, Map<Integer, Integer> paragraphIdByIndex) {
        // getParagraph gives an index, which is mapped first to a paragraph id and then to a row
        // key.
        Integer paragraphId = paragraphIdByIndex.get(hit.getParagraph());
        return paragraphId == null ? null : rowKeyByParagraphId.get(paragraphId);
    }

    private List<Integer> paragraphIdsOf(Collection<String> rowKeys) {
        return rowKeys.stream()
                .map(cellsByRow::get)
                .flatMap(Collection::stream)
                .map(TableParagraph::paragraphId)
                .toList();
    }

    /** The row the user will see, or empty when its text exceeds 20000 characters. */
    private Optional<ParagraphHitDto.TableRow> rowOf(String rowKey, Map<Integer, String> texts) {
        List<TableParagraph> row = cellsByRow.get(rowKey);

        // Paragraphs with no fetched text count as zero characters.
        long chars = row.stream()
                .mapToLong(cell -> texts.getOrDefault(cell.paragraphId(), "").length())
                .sum();
        if (chars > 20000L) {
            return Optional.empty();
        }

        // Paragraphs that share a cell index are collected into one cell, which keeps their order.
        Map<Integer, List<TableParagraph>> paragraphsByCell = new LinkedHashMap<>();
        row.forEach(cell ->
                paragraphsByCell.computeIfAbsent(cell.tableCellIndex(), key -> new ArrayList<>()).add(cell));

        // Cells are ordered by their computed column position, not by cell index, so cells that
        // follow a merged cell land in the right column.
        List<ParagraphHitDto.TableCell> cells = paragraphsByCell.values().stream()
                .map(paragraphs -> toCell(paragraphs, texts))
                .sorted(Comparator.comparingInt(ParagraphHitDto.TableCell::tableColumnIndex))
                .toList();

        TableParagraph first = row.get(0);
        return Optional.of(new ParagraphHitDto.TableRow(first.tableId(), first.tableRowIndex(),
                columns.columnCountOf(first.tableId()), cells));
    }

    private ParagraphHitDto.TableCell toCell(List<TableParagraph> paragraphs, Map<Integer, String> texts) {
        // The first paragraph's context decides the column and span of the whole cell.
        TableContext context = contextOf(paragraphs.get(0));
        return new ParagraphHitDto.TableCell(columns.columnOf(context), columns.spanOf(context),
                paragraphs.stream()
                        .map(paragraph -> Objects.requireNonNullElse(texts.get(paragraph.paragraphId()), ""))
                        .toList());
    }

    private static ParagraphHitDto rowEntryOf(List<ParagraphHitDto> hitsInRow, ParagraphHitDto.TableRow row) {
        ParagraphHitDto first = hitsInRow.get(0);
        Map<String, ParagraphTermDto> terms = new LinkedHashMap<>();
        // Terms are deduplicated by lower-cased name, and the first occurrence in document order
        // wins. A null terms list counts as empty, and a null name becomes the key "null".
        hitsInRow.forEach(hit -> Objects.requireNonNullElse(hit.getTerms(), List.<ParagraphTermDto>of())
                .forEach(term -> terms.putIfAbsent(String.valueOf(term.getName()).toLowerCase(Locale.ROOT), term)));
        // Document, paragraph, page and text are copied from the row's first hit, so the entry
        // sits where that hit stood.
        return ParagraphHitDto.builder()
                .documentName(first.getDocumentName())
                .documentId(first.getDocumentId())
                .paragraph(first.getParagraph())
                .page(first.getPage())
                .terms(new ArrayList<>(terms.values()))
                .text(first.getText())
                .tableRow(row)
                .build();
    }

    private static String rowKeyOf(TableParagraph cell) {
        return cell.tableId() + ":" + cell.tableRowIndex();
    }

    private static TableContext contextOf(TableParagraph cell) {
        return TableContext.builder()
                .tableId(cell.tableId())
                .rowIndex(cell.tableRowIndex())
                .cellId(cell.tableCellIndex())
                .hMerge(cell.tableCellSpan() == null ? 0 : cell.tableCellSpan())
                .build();
    }
}
