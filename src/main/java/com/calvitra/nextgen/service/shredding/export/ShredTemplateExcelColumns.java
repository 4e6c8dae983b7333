/*
 * Turns a template copy's column definitions into spreadsheet Column objects, each pairing a
 * header, a per-row content function and a per-cell style function. forCopy sorts the columns with
 * ordered, maps every column id to the Excel letter it will occupy, then sends formula columns to
 * toFormulaExcelColumn and all others to toExcelColumn. Ordinary cells read the row's stored JSON
 * value and convert it by column type, using the people map and the column's options for display
 * text. Formula cells carry either a live Excel formula with the app's computed result cached, or
 * that result alone. Number formats come from ShredNumberFormat: per column for formulas, per cell
 * otherwise.
 */
package com.calvitra.nextgen.service.shredding.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.nextgen.domain.shredding.ShredPerson;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.service.shredding.formula.ShredFormulaValues;
import com.calvitra.report.excel.model.components.report_table.column.Column;
import com.calvitra.report.excel.model.components.report_table.column.ColumnHeader;
import com.calvitra.report.excel.model.components.report_table.elements.inline.InlineElement;
import com.calvitra.report.excel.model.content.cell.CellContent;
import com.calvitra.report.excel.model.content.cell.CellStyle;
import com.calvitra.report.excel.model.content.cell.impl.FormulaContent;
import com.calvitra.report.excel.model.content.cell.impl.NumberFormatStyle;
import com.calvitra.report.excel.model.content.cell.impl.SimpleDate;
import com.calvitra.report.excel.model.content.cell.impl.SimpleNumber;
import com.calvitra.report.excel.model.content.cell.impl.SimpleString;
import com.calvitra.report.excel.model.content.cell.impl.SimpleStyle;
import com.calvitra.report.excel.style.ExcelStylesEnum;
import com.calvitra.shredformula.ast.FormulaNode;
import com.calvitra.shredformula.calc.FormulaCalculator;
import com.calvitra.shredformula.calc.FormulaResultDto;
import com.calvitra.shredformula.excel.FormulaExcelTranslator;
import com.calvitra.terms.ParagraphInfo;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.poi.ss.util.CellReference;

/**
 * The template column → {@link Column} mapping for the Excel term columns, reading each
 * {@link ParagraphInfo}'s resolved {@code values} map (a {@code columnId -> JsonNode}).
 *
 * <p>A person column shows resolved display names and a select/multi-select the option texts (read
 * off the column's own definition, with the raw stored value as a fallback). Dates render as real
 * date cells; booleans as Yes/No; numbers honoring their number format.
 *
 * <p>It emits natural {@link CellContent}; the companion {@code style} function sets a fitting
 * {@link CellStyle}.
 */
public final class ShredTemplateExcelColumns {

    private static final int HEADER_HEIGHT = 24;
    private static final int DEFAULT_WIDTH_PIXELS = 220;
    /** The narrowest column width, in pixels. */
    private static final int MIN_WIDTH_PIXELS = 150;
    /** Excel's absolute per-column width cap (255 characters). */
    private static final int MAX_EXCEL_COLUMN_CHARACTERS = 255;
    /** Average pixels per character for the Excel column-width units (Excel units = chars). */
    private static final int PIXELS_PER_CHARACTER = 7;

    private static final String YES = "Yes";
    private static final String NO = "No";
    /** The formula column type, matched by the formula branches. */
    private static final String FORMULA = "formula";

    private ShredTemplateExcelColumns() {}

    /**
     * Builds the workbook's columns directly from a loaded {@link ShredReportTemplate} (a copy's
     * definition) plus the {@code people} directory, in the order given by {@link #ordered}.
     *
     * @param currencySymbol the shred's default currency symbol, applied to currency-format columns
     */
    public static List<Column> forCopy(final ShredReportTemplate copy, final Map<String, ShredPerson> people,
                                       final String currencySymbol) {
        // Zero leading columns, so the first template column is spreadsheet column A.
        return forCopy(copy, people, currencySymbol, 0);
    }

    /**
     * As {@link #forCopy(ShredReportTemplate, Map, String)} but with {@code coreColumnCount} leading
     * columns already occupied, so the template columns begin at spreadsheet column
     * {@code coreColumnCount}. This shift matters for FORMULA columns: a formula cell references other
     * columns by <b>absolute</b> letter, which is resolved from each column's emitted position
     * ({@code coreColumnCount + index}).
     */
    public static List<Column> forCopy(final ShredReportTemplate copy, final Map<String, ShredPerson> people,
                                       final String currencySymbol, final int coreColumnCount) {
        // Compiles the trees on every call; a caller that needs them more than once can compile
        // once with formulaTreesOf and use the five-argument overload.
        return forCopy(copy, people, currencySymbol, coreColumnCount, formulaTreesOf(copy));
    }

    /**
     * As above, but over a <b>pre-compiled</b> formula-tree map (see {@link #formulaTreesOf}): a
     * formula column whose tree translates to an Excel formula exports as a live formula referencing
     * the other columns by cell letter; otherwise it exports its computed value ({@link #formulaContent}).
     */
    public static List<Column> forCopy(final ShredReportTemplate copy, final Map<String, ShredPerson> people,
                                       final String currencySymbol, final int coreColumnCount,
                                       final Map<String, FormulaNode> formulaTrees) {
        if (copy == null) {
            // A null copy yields no columns at all, not even headers.
            return List.of();
        }
        // A null directory becomes an empty map, so every person cell falls back to its raw user
        // name.
        final Map<String, ShredPerson> known = people == null ? Map.of() : people;
        final List<ShredReportTemplate.Column> ordered = ordered(copy);

        // Column id → the Excel column letter each column exports at — the letter a formula cell
        // references other columns by. Built up front so a formula can reference a later-emitted column.
        final Map<String, String> letterByRef = new HashMap<>();
        // Letters are 0-based: with coreColumnCount 3, the first ordered column is D and the one
        // at index 25 is AC.
        for (int i = 0; i < ordered.size(); i++) {
            // Keys are string ids to match the formula-tree map; a reference missing from this map
            // resolves to null through letterByRef::get.
            letterByRef.put(String.valueOf(ordered.get(i).getId()),
                    CellReference.convertNumToColString(coreColumnCount + i));
        }

        final List<Column> columns = new ArrayList<>();
        // Columns are added in the same order the letters were assigned, so the column at index i
        // is the one given letter coreColumnCount + i.
        ordered.forEach(column -> columns.add(FORMULA.equals(column.getType())
                ? toFormulaExcelColumn(column, currencySymbol, formulaTrees, letterByRef)
                : toExcelColumn(column, known, currencySymbol)));
        return columns;
    }

    /** Compiles the formula trees of a copy's columns, keyed by column id; empty for no copy. */
    public static Map<String, FormulaNode> formulaTreesOf(final ShredReportTemplate copy) {
        // The map's keys are string column ids, the form toFormulaExcelColumn uses to look trees
        // up.
        return copy == null
                ? Map.of()
                : FormulaCalculator.compile(ShredFormulaValues.columnsOf(copy)).trees();
    }

    /** True when the copy carries any formula column. */
    public static boolean hasFormulas(final ShredReportTemplate copy) {
        // A null copy reports no formulas.
        return copy != null && copy.getColumns().stream()
                .anyMatch(column -> FORMULA.equals(column.getType()));
    }

    /** The definition's columns in their emitted order: ungrouped pinned columns last, then by
     *  position, then by id. */
    static List<ShredReportTemplate.Column> ordered(final ShredReportTemplate copy) {
        // false sorts before true, so right-pinned columns follow all others; position ties break
        // by id, making the order total. For example, an ungrouped pinned column at position 1
        // still comes after an unpinned one at position 9.
        return copy.getColumns().stream()
                .sorted(Comparator.<ShredReportTemplate.Column, Boolean>comparing(ShredTemplateExcelColumns::showsOnTheRight)
                        .thenComparingInt(ShredReportTemplate.Column::getPosition)
                        .thenComparingInt(ShredReportTemplate.Column::getId))
                .toList();
    }

    /** A pinned column outside any group shows on the right. */
    private static boolean showsOnTheRight(final ShredReportTemplate.Column column) {
        // A pinned column inside a group keeps its position order, so it stays under its group's
        // band.
        return column.isPinned() && column.getGroupId() == null;
    }

    /** A FORMULA column: its number format follows the formula's top-level rounding, and it emits a
     *  live {@code FormulaContent} referencing other columns by absolute cell letter. A formula that
     *  can't be translated emits its computed value instead ({@link #formulaContent}). */
    private static Column toFormulaExcelColumn(final ShredReportTemplate.Column column, final String currencySymbol,
                                               final Map<String, FormulaNode> formulaTrees,
                                               final Map<String, String> letterByRef) {
        // A missing tree makes the column non-derivable and gives null round places, so it falls
        // back to the optional-decimal pattern.
        final FormulaNode tree = formulaTrees.get(String.valueOf(column.getId()));
        // Translatable iff the whole tree translates; otherwise the column carries computed values only.
        final boolean derivable = tree != null
                && FormulaExcelTranslator.translate(tree, formulaTrees, letterByRef::get, 1).isPresent();
        // The translation above is tried with row 1 only, to test the whole tree; the pattern
        // fixed here applies to every cell of the column.
        final String pattern = ShredNumberFormat.formulaPattern(column, currencySymbol,
                tree == null ? null : FormulaExcelTranslator.topLevelRoundPlaces(tree));
        // Runs once per row. The computed result is fetched even for live cells, since they store
        // it as the cached value, and the row function handed to FormulaContent translates again
        // so references point at that cell's own row.
        final Function<InlineElement, CellContent> content = element -> {
            final FormulaResultDto evaluated = formulaValue(element, column.getId());
            if (!derivable) {
                // Non-derivable cells show the computed number, or a blank string cell for a
                // blank, error or missing result.
                return formulaContent(evaluated);
            }
            // A live formula: Excel recomputes it from the referenced cells; the app's computed
            // result is stored as the cell's cached value.
            return new FormulaContent(row -> FormulaExcelTranslator.translate(
                            tree, formulaTrees, letterByRef::get, row)
                            .orElse(null),
                    formulaCachedState(evaluated),
                    evaluated == null ? null : evaluated.value());
        };
        // Hit styling follows the row's isHasHit flag; a blank string cell gets the plain string
        // style and ignores the pattern.
        return new Column(headerOf(column), content, (element, c) -> style(element.isHasHit(), c, pattern));
    }

    /** The {@link FormulaContent.CachedState} for a live formula cell: blank when there is no result
     *  or it is blank, a divide-by-zero error for an error result, otherwise a number. */
    private static FormulaContent.CachedState formulaCachedState(final FormulaResultDto evaluated) {
        // Any state other than blank or error is cached as a number.
        if (evaluated == null || "blank".equals(evaluated.state())) {
            return FormulaContent.CachedState.BLANK;
        }
        // Every error result, whatever its cause, is cached as the divide-by-zero error.
        return "error".equals(evaluated.state())
                ? FormulaContent.CachedState.DIVIDE_BY_ZERO : FormulaContent.CachedState.NUMBER;
    }

    /**
     * The column header cell: the column name on the row-header style.
     */
    private static ColumnHeader headerOf(final ShredReportTemplate.Column column) {
        return new ColumnHeader.Builder()
                .header(new SimpleString(column.getName()))
                // The column's pixel width carries into the spreadsheet, converted to characters.
                .width(widthInCharacters(column.getWidth()))
                .height(HEADER_HEIGHT)
                .headerCellStyle(ExcelStylesEnum.Cell.ROW_HEADER)
                .build();
    }

    /**
     * The user's pixel width → Excel's character units (~7px/char). A missing or non-positive width
     * uses the 220px default; otherwise it is floored to 150px. The result is capped to Excel's
     * absolute 255-char limit.
     */
    private static int widthInCharacters(final Integer pixels) {
        // Examples: null gives 220px, which is 31 chars; 100 is raised to 150px, which is 21
        // chars; 700 gives 100 chars; 2000 gives 285, which is capped at 255. Integer division
        // drops the remainder.
        final int px = pixels == null || pixels <= 0
                ? DEFAULT_WIDTH_PIXELS
                : Math.max(MIN_WIDTH_PIXELS, pixels);
        return Math.min(MAX_EXCEL_COLUMN_CHARACTERS, px / PIXELS_PER_CHARACTER);
    }

    private static Column toExcelColumn(final ShredReportTemplate.Column col, final Map<String, ShredPerson> people,
                                        final String currencySymbol) {
        // Reads the row's value by the column's int id and converts it by column type when the
        // cell is rendered.
        final Function<InlineElement, CellContent> content = el -> content(col, people, cellValue(el, col.getId()));
        // Unlike formula columns, the pattern is worked out per cell from the produced content, so
        // one column may mix 0, 1 and 2 decimal formats.
        return new Column(headerOf(col), content,
                (el, c) -> style(el.isHasHit(), c, numberPattern(col, currencySymbol, c)));
    }

    /**
     * The number-format pattern for one cell: derived from the cell value's own decimal count (see
     * {@link ShredNumberFormat#decimalPlaces}). Non-numeric content carries no number format.
     */
    static String numberPattern(final ShredReportTemplate.Column col, final String currencySymbol, final CellContent content) {
        // Dates, strings and formula cells give null here, so style applies no number format to
        // them.
        if (content instanceof SimpleNumber number && number.getValue() != null) {
            // Example: a currency cell of 2.5 with symbol "$" gets 2 places and the pattern
            // "$"#,##0.00;-"$"#,##0.00.
            return ShredNumberFormat.pattern(col, currencySymbol, ShredNumberFormat.decimalPlaces(col, number.getValue()));
        }
        return null;
    }

    private static JsonNode cellValue(final InlineElement el, final int columnId) {
        final ParagraphInfo row = el.getContext();
        // A row without context or without values reads as null, which content renders as a blank
        // cell.
        return row == null || row.getValues() == null ? null : row.getValues().get(columnId);
    }

    /** The row's computed formula value for this column, or null when the row has none. */
    private static FormulaResultDto formulaValue(final InlineElement el, final int columnId) {
        final ParagraphInfo row = el.getContext();
        // Keyed by int column id, unlike the string-keyed formula trees.
        return row == null || row.getFormulaValues() == null ? null : row.getFormulaValues().get(columnId);
    }

    /**
     * A computed formula cell: the result's value as a number when its state is {@code value};
     * otherwise (no result, no value, or a non-value state) a blank cell.
     */
    static CellContent formulaContent(final FormulaResultDto result) {
        // A result needs state value and a non-null value to show, so an error result exports as a
        // blank cell, not as an Excel error.
        if (result == null || result.value() == null || !"value".equals(result.state())) {
            return new SimpleString("");
        }
        return new SimpleNumber(result.value());
    }

    /**
     * The cell's content from its resolved {@code JsonNode}, keyed by the column type; a missing/null
     * value renders blank. Dates/boolean/select/person surface as display values, numbers as numbers,
     * anything else as a string.
     */
    static CellContent content(final ShredReportTemplate.Column col, final Map<String, ShredPerson> people,
                               final JsonNode value) {
        // Blank cells are string cells, so they get the plain string style and no number format.
        if (value == null || value.isNull()) {
            return new SimpleString("");
        }
        return switch (col.getType()) {
            // A number column holding text, e.g. "12", stays a string cell and gets no number
            // format.
            case "number" -> value.isNumber() ? new SimpleNumber(value.doubleValue()) : new SimpleString(value.asText());
            case "date" -> date(value);
            // Only a JSON boolean true shows Yes; any other non-null node, including the text
            // "true", shows No.
            case "boolean" -> new SimpleString(value.isBoolean() && value.booleanValue() ? YES : NO);
            case "select" -> new SimpleString(optionText(col, value));
            // Each element is resolved against the column's options, then the results are joined
            // with ", ".
            case "multiselect" -> new SimpleString(joined(value, v -> optionText(col, v)));
            // Each element is a user name looked up in the people map.
            case "person" -> new SimpleString(joined(value, v -> displayName(people, v)));
            // Text nodes show their text without JSON quotes; other nodes, such as objects, show
            // their compact JSON.
            default -> new SimpleString(value.isTextual() ? value.asText() : value.toString());
        };
    }

    /** A stored ISO {@code YYYY-MM-DD} as a real date cell; anything else as a string. */
    private static CellContent date(final JsonNode value) {
        if (!value.isTextual()) {
            // A numeric or other non-text date shows its JSON form as a string.
            return new SimpleString(value.toString());
        }
        try {
            // LocalDate.parse accepts only the ISO yyyy-MM-dd form; a timestamp or any other
            // layout throws and falls back to the raw text.
            return new SimpleDate(LocalDate.parse(value.asText()));
        } catch (final DateTimeParseException e) {
            return new SimpleString(value.asText());
        }
    }

    /**
     * Picks a {@link CellStyle} matching the cell's content (date / number / string); a
     * {@link NumberFormatStyle} carries the column's number-format {@code pattern} ({@code null} →
     * plain centred style). Hit-highlighted when {@code hit}, otherwise a no-hits style.
     */
    static CellStyle style(final boolean hit, final CellContent content, final String pattern) {
        if (content instanceof SimpleDate) {
            // Date cells never carry the number pattern; their formatting comes from the date
            // style.
            return new SimpleStyle(hit ? ExcelStylesEnum.Cell.DATE_CELL
                    : ExcelStylesEnum.Cell.DATE_CELL_NO_HITS);
        }
        if (content instanceof SimpleNumber || content instanceof FormulaContent) {
            // A FormulaContent is a number cell too: centre-aligned, hit-highlighted via the CENTER
            // pair, and carrying the number format when there is one.
            final ExcelStylesEnum.Cell base = hit
                    ? ExcelStylesEnum.Cell.CENTER_ALIGN_CELL_STYLE
                    : ExcelStylesEnum.Cell.NO_HITS_CENTER;
            // A null pattern, as for an unknown number format, gives the plain centred style.
            return pattern == null ? new SimpleStyle(base) : new NumberFormatStyle(base, pattern);
        }
        // Strings, including blank cells, fall through to the plain text styles.
        return new SimpleStyle(hit
                ? ExcelStylesEnum.Cell.CELL_STYLE
                : ExcelStylesEnum.Cell.NO_HITS_STYLE);
    }

    private static String optionText(final ShredReportTemplate.Column col, final JsonNode value) {
        // -1 marks a non-numeric value; the filter also checks isNumber, so -1 can never match an
        // option by accident.
        final int stableId = value.isNumber() ? value.intValue() : -1;
        // Example: stored 42 with option 42 named High gives High; stored text High finds no id
        // and falls back to High; stored 99 with no such option gives 99.
        return col.getValues().stream()
                .filter(v -> value.isNumber() && v.getId() == stableId)
                .map(ShredReportTemplate.ColumnValue::getValue)
                .findFirst()
                .orElse(value.isTextual() ? value.asText() : value.toString());
    }

    private static String displayName(final Map<String, ShredPerson> people, final JsonNode value) {
        // A non-text node, e.g. a number, is looked up by its JSON form.
        final String userName = value.isTextual() ? value.asText() : value.toString();
        // An exact key match wins; otherwise the first case-insensitive match in the map's
        // iteration order is used.
        final ShredPerson candidate = people.get(userName);
        if (candidate == null) {
            final ShredPerson lenient = people.values().stream()
                    .filter(person -> person.userName().equalsIgnoreCase(userName))
                    .findFirst()
                    .orElse(null);
            // With no match, or a blank display name, the raw user name is shown, so the cell is
            // never emptied.
            return lenient == null || lenient.displayName() == null || lenient.displayName().isBlank()
                    ? userName
                    : lenient.displayName();
        }
        return candidate.displayName() == null || candidate.displayName().isBlank() ? userName : candidate.displayName();
    }

    private static String joined(final JsonNode array, final Function<JsonNode, String> element) {
        // A scalar stored on a multi-valued column is rendered as a single element.
        if (!array.isArray()) {
            return element.apply(array);
        }
        final List<String> parts = new ArrayList<>();
        array.forEach(v -> parts.add(element.apply(v)));
        // An empty array yields an empty string; e.g. [1, 2] with options Low and High gives "Low,
        // High".
        return String.join(", ", parts);
    }

}
