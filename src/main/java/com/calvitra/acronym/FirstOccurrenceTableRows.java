/*
 * Builds the table-row view of an acronym's first occurrence. The constructor resolves column
 * positions over every paragraph and groups the table paragraphs by table and row. rowOf then
 * looks up the acronym's row, splits it into cells by cell id, and finds the acronym's paragraph
 * by identity within its cell. It sorts the cells by column and attaches the highlight spans. Any
 * missing piece, or a row over the character limit, yields null rather than a partial row.
 */
package com.calvitra.acronym;

import com.calvitra.acronym.entity.Acronym;
import com.calvitra.acronym.entity.Definition;
import com.calvitra.nextgen.util.TableColumnPositions;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.TableContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Lays out the rows of a document's table-delivered paragraphs for the first-occurrence report. The whole
 * document's column positions are resolved at construction, so a row's cells line up at their real columns.
 */
public final class FirstOccurrenceTableRows {

    // rows whose paragraphs exceed this many characters in total are not shown
    private static final long CHAR_LIMIT = 20000L;

    /**
     * Resolved once over the whole document and then shared by every rowOf call.
     */
    private final TableColumnPositions columns;
    /**
     * Keyed by "tableId:rowIndex"; each list keeps its paragraphs in document order because the
     * constructor appends them in that order.
     */
    private final Map<String, List<ParagraphInfo>> paragraphsByRow = new LinkedHashMap<>();

    public FirstOccurrenceTableRows(List<ParagraphInfo> paragraphsInDocumentOrder) {
        // Non-table paragraphs are passed along too, so positions are resolved from the complete
        // document sequence.
        columns = TableColumnPositions.of(paragraphsInDocumentOrder.stream()
                .map(ParagraphInfo::getTableContext).toList());
        for (final ParagraphInfo paragraph : paragraphsInDocumentOrder) {
            TableContext tc = paragraph.getTableContext();
            if (tc != null) {
                paragraphsByRow.computeIfAbsent(rowKeyOf(tc), k -> new ArrayList<>()).add(paragraph);
            }
        }
    }

    /**
     * The acronym's table row, or {@code null} when the acronym is not table-delivered, when
     * its row or paragraph is absent from the document, or when the row is too large to show.
     */
    public FirstOccurrenceTableRow rowOf(Acronym acronym) {
        ParagraphInfo info = acronym.getParagraphInfo();
        // Each step passes null on, so an acronym with no paragraph, no table context or no known
        // row ends in the single null return below.
        TableContext tc = info == null ? null : info.getTableContext();
        List<ParagraphInfo> rowParagraphs = tc == null ? null : paragraphsByRow.get(rowKeyOf(tc));
        if (rowParagraphs == null || isTooLargeToShow(rowParagraphs)) {
            return null;
        }
        // Each cell keeps its own paragraphs, in document order.
        Map<Integer, List<ParagraphInfo>> paragraphsByCell = new LinkedHashMap<>();
        rowParagraphs.forEach(p -> paragraphsByCell
                .computeIfAbsent(p.getTableContext().getCellId(), k -> new ArrayList<>()).add(p));
        // A cell id absent from the row gives an empty list, so the index is -1 and no row is
        // returned.
        int markedParagraph = indexOfSame(paragraphsByCell.getOrDefault(tc.getCellId(), List.of()), info);
        if (markedParagraph < 0) {
            return null;
        }
        // Cells are gathered by cell id in first-seen order, so this sort puts them into real
        // column order.
        List<FirstOccurrenceTableRow.Cell> cells = paragraphsByCell.values().stream()
                .map(this::toCell)
                .sorted(Comparator.comparingInt(FirstOccurrenceTableRow.Cell::tableColumnIndex))
                .toList();
        return new FirstOccurrenceTableRow(tc.getTableId(), tc.getRowIndex(),
                columns.columnCountOf(tc.getTableId()), cells, columns.columnOf(tc),
                markedParagraph, marksOf(acronym, textOf(info)));
    }

    private FirstOccurrenceTableRow.Cell toCell(List<ParagraphInfo> cellParagraphs) {
        // All paragraphs in the list share one cell id, so the first paragraph's context gives the
        // cell's column and span.
        TableContext tc = cellParagraphs.get(0).getTableContext();
        return new FirstOccurrenceTableRow.Cell(columns.columnOf(tc), columns.spanOf(tc),
                cellParagraphs.stream().map(FirstOccurrenceTableRows::textOf).toList());
    }

    // The acronym and definition spans in start order, dropping any out of range or overlapping an earlier one.
    private static List<FirstOccurrenceTableRow.Mark> marksOf(Acronym acronym, String paragraphText) {
        int acronymStart = acronym.getParagraphStart();
        Definition definition = acronym.getDefinition();
        Stream<FirstOccurrenceTableRow.Mark> definitionMark = definition == null ? Stream.empty() : Stream.of(
                new FirstOccurrenceTableRow.Mark(definition.getParagraphStart(), definition.getParagraphEnd() + 1));
        List<FirstOccurrenceTableRow.Mark> ordered = new ArrayList<>();
        Stream.concat(Stream.of(new FirstOccurrenceTableRow.Mark(acronymStart, acronymStart + acronym.getAcronym().length())),
                        definitionMark)
                .filter(mark -> mark.start() >= 0 && mark.start() < mark.end()
                        && mark.end() <= paragraphText.length())
                .sorted(Comparator.comparingInt(FirstOccurrenceTableRow.Mark::start))
                .forEach(mark -> {
                    // A span that starts before the last kept span ends is skipped: a definition
                    // at [0,20) sorts first, so an acronym at [10,13) is dropped.
                    if (ordered.isEmpty() || ordered.get(ordered.size() - 1).end() <= mark.start()) {
                        ordered.add(mark);
                    }
                });
        return ordered;
    }

    private static boolean isTooLargeToShow(List<ParagraphInfo> rowParagraphs) {
        // Null paragraph texts count as zero characters toward the limit.
        long totalChars = rowParagraphs.stream().mapToLong(p -> textOf(p).length()).sum();
        return totalChars > CHAR_LIMIT;
    }

    // Position of the target paragraph, compared by identity, within the cell's paragraphs.
    private static int indexOfSame(List<ParagraphInfo> cellParagraphs, ParagraphInfo target) {
        for (int i = 0; i < cellParagraphs.size(); i++) {
            // Reference equality is used, so an equal-looking paragraph elsewhere in the cell
            // cannot be mistaken for the acronym's own.
            if (cellParagraphs.get(i) == target) {
                return i;
            }
        }
        return -1;
    }

    private static String textOf(ParagraphInfo p) {
        return p.getParagraph() == null ? "" : p.getParagraph();
    }

    private static String rowKeyOf(TableContext tc) {
        return tc.getTableId() + ":" + tc.getRowIndex();
    }
}
