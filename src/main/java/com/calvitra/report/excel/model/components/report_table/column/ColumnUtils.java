/*
 * Defines the columns that report tables are assembled from. Fixed columns read fields of an
 * element's paragraph. Factories build category-marker columns and content columns, and helper
 * functions give each cell its text and style. Content cells are rich strings in which each tagged
 * span of the paragraph text gets the chosen hit font and a colour. Styles depend on whether the
 * element has a hit, whether it is a table row, and whether it lies below a reference.
 */
package com.calvitra.report.excel.model.components.report_table.column;

import com.calvitra.report.excel.model.components.report_table.elements.inline.InlineElement;
import com.calvitra.report.excel.model.components.report_table.elements.table.SimpleTableCellElement;
import com.calvitra.report.excel.model.components.report_table.elements.table.TableRowElement;
import com.calvitra.report.excel.model.content.cell.CellContent;
import com.calvitra.report.excel.model.content.cell.CellStyle;
import com.calvitra.report.excel.model.content.cell.impl.ComplexString;
import com.calvitra.report.excel.model.content.cell.impl.SimpleInteger;
import com.calvitra.report.excel.model.content.cell.impl.SimpleString;
import com.calvitra.report.excel.model.content.cell.impl.SimpleStyle;
import com.calvitra.report.excel.style.ExcelStylesEnum;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.TermInstanceHelper;
import com.calvitra.terms.TermInstanceMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The standard columns of report tables (shred and readability exports). */
public final class ColumnUtils {

    private ColumnUtils() {
    }

    /**
     * Every text content column carries the Content tag. The Multiple tag is added only to the
     * per-table-cell columns, which the visitor merges by span.
     */
    public static final String CONTENT_TAG = "Content";
    public static final String MULTIPLE_TAG = "Multiple";

    /**
     * Fixed columns share the row-header style. They differ only in name, width in characters,
     * what they read from the element, and whether their cells are centred or left-aligned.
     */
    public static final Column ROW_NUMBER = column("Cell", 10,
            e -> new SimpleString(e.getContext().getParagraphName()), ColumnUtils::centred);
    public static final Column PARA_NO = column("Para #", 8, e -> new SimpleInteger(e.getParaNum()), ColumnUtils::centred);
    public static final Column PAGE = column("Page", 8, e -> new SimpleString(e.getContext().getPageNo()), ColumnUtils::centred);
    public static final Column WORKSHEET = column("Worksheet", 20,
            e -> new SimpleString(e.getContext().getHeadingName()), ColumnUtils::plain);
    public static final Column HEADING = column("Heading", 25, e -> new SimpleString(heading(e.getContext())), ColumnUtils::plain);
    public static final Column CATEGORY = column("Category", 20,
            e -> new SimpleString(joined(e.getContext().getCategories())), ColumnUtils::plain);
    /**
     * Term names fall back to the paragraph's legend when the paragraph has no term list.
     */
    public static final Column TERM = column("Term", 20, e -> new SimpleString(joined(termNames(e.getContext()))), ColumnUtils::plain);
    public static final Column TERM_DESCRIPTION = column("Description", 30,
            e -> new SimpleString(joined(descriptions(e.getContext()))), ColumnUtils::plain);
    public static final Column REVIEW_NOTES = column("Review Notes", 30,
            e -> new SimpleString(e.getContext().getReviewNotes()), ColumnUtils::plain);

    /** A column marking with "X" the rows holding a term of the category. */
    public static final Function<String, Column> RESPONSIBILITY_CATEGORY = category -> column(category, 12,
            e -> new SimpleString(e.getContext().getCategories() != null && e.getContext().getCategories().contains(category) ? "X" : ""),
            ColumnUtils::centred);

    /** The paragraph's text, its hits in the font given. */
    public static final Function<ExcelStylesEnum.Font, Column> SIMPLE_CONTENT = font -> new Column(
            header("Content", 80), e -> content(e, 0, font), ColumnUtils::contentStyle, CONTENT_TAG);

    /**
     * Content columns for documents with tables up to count columns wide: a table row puts each of
     * its cells in its own column(s); any other paragraph fills the first and spans them all.
     */
    public static List<Column> getMultipleContentColumns(int count, ExcelStylesEnum.Font font) {
        List<Column> columns = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each content lambda needs its own copy of the index, because the loop variable i is
            // not effectively final and cannot be captured.
            int index = i;
            // A single column gets the full width of 80 characters. Several columns share 80
            // evenly but never go below 20 each. For example, 3 columns get 26 each, and 6 columns
            // get 20 each, 120 in all.
            columns.add(new Column(header("Content", count == 1 ? 80 : Math.max(20, 80 / count)),
                    e -> content(e, index, font), ColumnUtils::contentStyle, CONTENT_TAG, MULTIPLE_TAG));
        }
        return columns;
    }

    private static Column column(String name, int width, Function<InlineElement, CellContent> content,
                                 java.util.function.BiFunction<InlineElement, CellContent, CellStyle> style) {
        return new Column(header(name, width), content, style);
    }

    private static ColumnHeader header(String name, int width) {
        return new ColumnHeader.Builder().header(new SimpleString(name)).width(width)
                .headerCellStyle(ExcelStylesEnum.Cell.ROW_HEADER).build();
    }

    /**
     * Cells of elements without a hit get the no-hits version of the centred style.
     */
    private static CellStyle centred(InlineElement element, CellContent content) {
        return new SimpleStyle(element.isHasHit() ? ExcelStylesEnum.Cell.CENTER_ALIGN_CELL_STYLE : ExcelStylesEnum.Cell.NO_HITS_CENTER);
    }

    /**
     * Cells of elements without a hit get the no-hits version of the plain style.
     */
    private static CellStyle plain(InlineElement element, CellContent content) {
        return new SimpleStyle(element.isHasHit() ? ExcelStylesEnum.Cell.CELL_STYLE : ExcelStylesEnum.Cell.NO_HITS_STYLE);
    }

    private static CellStyle contentStyle(InlineElement element, CellContent content) {
        // The table-row styles are checked before the below-reference check. A row whose header
        // should be highlighted gets the heading style whether or not it has hits. Otherwise the
        // row wraps when all text should wrap, or when it has a hit and hits should wrap.
        if (element instanceof TableRowElement row) {
            if (row.shouldHighlightHeader()) {
                return new SimpleStyle(ExcelStylesEnum.Cell.TABLE_CELL_HEADING);
            }
            boolean wrap = row.shouldWrapAllText() || (element.isHasHit() && row.shouldWrapHits());
            return new SimpleStyle(element.isHasHit()
                    ? (wrap ? ExcelStylesEnum.Cell.TABLE_CELL_HIT_WRAP : ExcelStylesEnum.Cell.TABLE_CELL_HIT)
                    : (wrap ? ExcelStylesEnum.Cell.TABLE_CELL_WRAP : ExcelStylesEnum.Cell.TABLE_CELL));
        }
        // A non-table element below a reference gets the below-reference styles, and every other
        // element gets the content styles.
        if (element.isBelowRef()) {
            return new SimpleStyle(element.isHasHit() ? ExcelStylesEnum.Cell.BELOW_REF_HITS_CELL : ExcelStylesEnum.Cell.BELOW_REF_CELL);
        }
        return new SimpleStyle(element.isHasHit() ? ExcelStylesEnum.Cell.CONTENT_CELL : ExcelStylesEnum.Cell.NO_HITS_CONTENT);
    }

    /** The content of the index-th content column for the element. */
    private static CellContent content(InlineElement element, int index, ExcelStylesEnum.Font font) {
        if (element instanceof TableRowElement row) {
            // Maps the index-th content column to the table cell whose span starts at that column.
            // For example, cells with hMerge 2 and 1 cover columns 0-1 and 2. Index 0 then gives
            // the first cell, index 2 gives the second, and index 1 or 3 gives an empty string.
            int column = 0;
            for (SimpleTableCellElement cell : row.getSimpleTableCellElements()) {
                if (column == index) {
                    return cellContent(cell.getParagraphInfos(), font);
                }
                column += Math.max(1, cell.getHMerge());
            }
            return new SimpleString("");
        }
        // A paragraph that is not a table row puts its text only in the first content column. The
        // other content columns stay empty, and the visitor merges over them.
        return index == 0 ? highlighted(element.getContext(), font) : new SimpleString("");
    }

    private static CellContent cellContent(List<ParagraphInfo> paragraphs, ExcelStylesEnum.Font font) {
        ComplexString text = new ComplexString();
        for (int i = 0; i < paragraphs.size(); i++) {
            // The paragraphs of one table cell are joined with newlines inside that cell.
            if (i > 0) {
                text.append("\n");
            }
            highlightInto(text, paragraphs.get(i), font);
        }
        return text;
    }

    /** The paragraph's plain text with its tagged spans in the hit font and colour. */
    public static ComplexString highlighted(ParagraphInfo paragraph, ExcelStylesEnum.Font font) {
        return highlightInto(new ComplexString(), paragraph, font);
    }

    private static ComplexString highlightInto(ComplexString text, ParagraphInfo paragraph, ExcelStylesEnum.Font font) {
        // Uses the plain text if present, then the raw paragraph, and otherwise "".
        String plain = paragraph.getPlainTextParagraph() != null ? paragraph.getPlainTextParagraph()
                : Objects.toString(paragraph.getParagraph(), "");
        int position = 0;
        // Tags are used in array order. A tag is skipped if it overlaps an earlier kept tag, runs
        // past the end of the text, or is empty.
        for (TermInstanceMap tag : paragraph.getStartTags() == null ? new TermInstanceMap[0] : paragraph.getStartTags()) {
            if (tag.start < position || tag.end > plain.length() || tag.end <= tag.start) {
                continue;
            }
            text.append(plain.substring(position, tag.start));
            text.append(plain.substring(tag.start, tag.end), font,
                    tag.colour != null && tag.colour.startsWith("#") ? tag.colour : TermInstanceHelper.DEFAULT_HIT_COLOUR);
            position = tag.end;
        }
        text.append(plain.substring(position));
        return text;
    }

    /**
     * A non-blank section number is trimmed and put before the heading; for example, section " 2.1
     * " and heading "Scope" give "2.1 Scope".
     */
    private static String heading(ParagraphInfo paragraph) {
        String section = paragraph.getSectionNumber() == null ? "" : paragraph.getSectionNumber().trim();
        String heading = paragraph.getHeadingName();
        // Without a section number, the heading name is returned as it stands.
        return section.isEmpty() ? heading : (section + " " + heading).trim();
    }

    private static Collection<String> termNames(ParagraphInfo paragraph) {
        return paragraph.getTerms() == null ? paragraph.getLegend() : paragraph.getTermsNames();
    }

    private static Collection<String> descriptions(ParagraphInfo paragraph) {
        // A paragraph with no term list yields no descriptions, and null or blank descriptions are
        // dropped.
        return paragraph.getTerms() == null ? List.of() : paragraph.getTerms().stream()
                .map(t -> t.getDescription()).filter(d -> d != null && !d.isBlank()).collect(Collectors.toList());
    }

    private static String joined(Collection<String> values) {
        // Null entries are dropped and the rest are sorted before joining. For example, ["b",
        // null, "a"] gives "a, b", and a null collection gives "".
        return values == null ? "" : values.stream().filter(Objects::nonNull).sorted().collect(Collectors.joining(", "));
    }
}
