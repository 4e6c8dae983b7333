/*
 * Converts a stream of worksheet rows into retrieval records and context lines sent to a
 * RecordSink. Each sheet needs startSheet first, then its rows through row or hiddenRow, then
 * endSheet. These calls share per-sheet state: the current block, the last row index, the merges,
 * the table blocks and the remembered headers. Each row is completed from merges and split among
 * the tables whose row range covers it. Cells no table claims join a block made of consecutive
 * rows. A Block buffers up to LOOKAHEAD_ROWS rows, settles on list, form or table, emits its
 * titles and column names, then one record per row.
 */
package com.calvitra.retrieval.excel;

import com.calvitra.retrieval.AuthoredText;
import com.calvitra.retrieval.LineSink;
import com.calvitra.retrieval.RecordLines;
import com.calvitra.retrieval.RecordOrigin;
import com.calvitra.retrieval.RecordSink;
import com.calvitra.retrieval.RetrievalLines;
import com.calvitra.retrieval.SourceRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.poi.ss.util.CellReference;

/**
 * Turns worksheet rows into retrieval records.
 *
 * <p>Rows inside a known table range go to that table's block; the remaining cells
 * form blocks of contiguous non-blank rows. Each block buffers its first rows,
 * decides whether it is a list, a form or a table, and then emits one record per
 * row, labelled with the row's locator and its column names or labels.</p>
 *
 * <p>Blank rows and gaps end the current block. State is reset for every sheet.</p>
 */
public final class ExcelRecordEmitter {

    /** Rows inspected before any shape decision is made. */
    static final int LOOKAHEAD_ROWS = 20;

    /** Data rows between repeated column-name lines on a long table. */
    static final int CONTEXT_LINE_EVERY_ROWS = 15;

    /**
     * Longest cell that can still be a sub-header caption; a longer second-column cell reads as a
     * form value.
     */
    private static final int MAX_HEADER_CHARS = 40;
    /**
     * Cap on a title's length when it becomes part of a block name.
     */
    private static final int MAX_TITLE_CHARS = 40;
    /**
     * Cap on each column or field name listed in a context line.
     */
    private static final int MAX_NAME_CHARS = 200;

    /** Room reserved for a " pN/M" part suffix on a locator. */
    private static final int PART_LOCATOR_CHARS = 16;

    /**
     * Room kept on a repeated columns line for its " and N more" suffix.
     */
    private static final int MORE_COLUMNS_RESERVE = 24;
    /**
     * Added after the heading on every names line except the first.
     */
    private static final String CONTINUED = " (continued):";
    private static final String NAME_SEPARATOR = ", ";

    /**
     * Any digit; a digit in the second column makes a form value.
     */
    private static final Pattern DIGIT = Pattern.compile("\\d");

    /** A four-digit year held on its own. */
    private static final Pattern YEAR = Pattern.compile("^(19|20)\\d{2}$");

    /** A bare amount, percentage, date or boolean rather than a label. */
    private static final Pattern VALUE_LIKE = Pattern.compile(
            "^[-+(]?[$€£]?\\s?\\d[\\d,]*(\\.\\d+)?%?\\)?$"
                    + "|^\\d{1,4}[/-]\\d{1,2}[/-]\\d{1,4}$"
                    + "|^(TRUE|FALSE)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Receives every record, context lines included, through emit.
     */
    private final RecordSink sink;

    private String sheetName;
    /**
     * Set once the "Sheet:" line is out, so it appears at most once per sheet and only when
     * something is emitted.
     */
    private boolean sheetAnnounced;
    /**
     * Set per sheet; row and hiddenRow use it, so startSheet must come first.
     */
    private ExcelMerges merges;
    /**
     * One Block per table range, kept in insertion order; all are finished in endSheet.
     */
    private final Map<ExcelTableRange, Block> tableBlocks = new LinkedHashMap<>();
    /**
     * Block for the current run of rows outside tables; null between runs.
     */
    private Block current;
    /**
     * Last row index taken into the current run, or skipped in it while hidden; -1 at sheet start.
     */
    private int lastRowIndex;
    /** Headers of the previous block outside any table, reused when a later block continues it. */
    private final SortedMap<Integer, AuthoredText> lastHeaders = new TreeMap<>();

    public ExcelRecordEmitter(final LineSink sink) {
        // The LineSink is wrapped so that both constructors end up writing to a RecordSink.
        this(RecordSink.lines(sink));
    }

    private ExcelRecordEmitter(final RecordSink sink) {
        this.sink = sink;
    }

    /** Creates an emitter that passes records straight to the given sink. */
    public static ExcelRecordEmitter forRecords(final RecordSink sink) {
        return new ExcelRecordEmitter(sink);
    }

    /**
     * Resets every per-sheet field. Blocks from the previous sheet are dropped without being
     * finished, so endSheet must run before the next startSheet.
     */
    public void startSheet(final String sheetName, final List<ExcelTableRange> tables, final ExcelMerges merges) {
        this.sheetName = sheetName;
        this.merges = merges;
        sheetAnnounced = false;
        current = null;
        lastRowIndex = -1;
        tableBlocks.clear();
        lastHeaders.clear();
        // Table blocks exist before any rows arrive and take the table's own header flag.
        tables.forEach(table ->
                tableBlocks.put(table, new Block(table.name(), table.hasHeaderRow())));
    }

    public void row(final ExcelRow row) throws IOException {
        // merges.fill runs first, so both the routing to tables and the blocks see the row as
        // filled.
        merges.fill(row.index(), row.cells());
        // When tables exist, only unclaimed cells go on. A row whose cells all fall in tables
        // becomes blank and so ends the current run.
        if (!tableBlocks.isEmpty()) {
            acceptIntoCurrent(new ExcelRow(row.index(), routeToTables(row)));
            return;
        }
        acceptIntoCurrent(row);
    }

    /** A hidden row: fills merges and keeps the current block contiguous without emitting it. */
    public void hiddenRow(final ExcelRow row) {
        merges.fill(row.index(), row.cells());
        // Moving lastRowIndex only for a hidden row right after the run keeps the run whole. With
        // visible row 4, hidden row 5 and visible row 6, row 6 is not past 5 + 1. The hidden row
        // is never buffered or emitted.
        if (current != null && row.index() == lastRowIndex + 1) {
            lastRowIndex = row.index();
        }
    }

    public void endSheet() throws IOException {
        // The run block is finished before the table blocks.
        if (current != null) {
            current.finish();
            current = null;
        }
        // Every table block is finished, even one that got no rows. Its buffer is then empty, so
        // nothing is emitted.
        for (final Block block : tableBlocks.values()) {
            block.finish();
        }
    }

    private void acceptIntoCurrent(final ExcelRow row) throws IOException {
        // A blank row or a jump in row index closes the run. With lastRowIndex 7, row 9 finishes
        // the block before it starts a new one.
        if (current != null && (row.isBlank() || row.index() > lastRowIndex + 1)) {
            current.finish();
            current = null;
        }
        // Blank rows neither start a block nor move lastRowIndex.
        if (!row.isBlank()) {
            if (current == null) {
                // A run outside tables has no table name and assumes a header row.
                current = new Block(null, true);
            }
            current.accept(row);
            lastRowIndex = row.index();
        }
    }

    /**
     * Hands each table its cells of the row and returns the cells that no table claimed.
     */
    private SortedMap<Integer, String> routeToTables(final ExcelRow row) throws IOException {
        // Works on a copy, so removing claimed cells leaves the row's own map as it was.
        final SortedMap<Integer, String> remaining = new TreeMap<>(row.cells());
        for (final Map.Entry<ExcelTableRange, Block> entry : tableBlocks.entrySet()) {
            final ExcelTableRange table = entry.getKey();
            if (!table.containsRow(row.index())) {
                continue;
            }
            // The upper bound of subMap is exclusive, hence the last column + 1.
            final SortedMap<Integer, String> cells = new TreeMap<>(row.cells().subMap(
                    table.range().getFirstColumn(),
                    table.range().getLastColumn() + 1));
            if (!cells.isEmpty()) {
                entry.getValue().accept(new ExcelRow(row.index(), cells));
            }
            // Claimed columns come from the full row, not from what earlier tables left.
            cells.keySet().forEach(remaining::remove);
        }
        return remaining;
    }

    private void emit(final SourceRecord sourceRecord) throws IOException {
        // The flag is set before the sheet line is emitted. That line comes back into this method,
        // and the flag stops it from announcing again.
        if (!sheetAnnounced) {
            sheetAnnounced = true;
            emitContext(null, AuthoredText.generated("Sheet: " + sheetName));
        }
        sink.accept(sourceRecord);
    }

    private void emitContext(final String tableName, final AuthoredText line) throws IOException {
        // Passing this::emit means context lines also trigger the sheet announcement.
        RecordOrigin.sheetContext(sheetName, tableName).emit(line, this::emit);
    }

    private static boolean looksLikeValue(final String value) {
        // null never counts as a value; the text is trimmed before matching.
        return value != null && VALUE_LIKE.matcher(value.trim()).matches();
    }

    private static boolean looksLikeDataRow(final ExcelRow row) {
        // A bare four-digit year matching YEAR is ignored here even though VALUE_LIKE accepts it.
        // A row of years alone is therefore not data.
        return row.cells().values().stream().anyMatch(v -> looksLikeValue(v) && !YEAR.matcher(v.trim()).matches());
    }

    /** Trims a label and strips one trailing colon. */
    private static AuthoredText formLabel(final AuthoredText label) {
        final AuthoredText trimmed = label.trim();
        // Only one colon is removed: "Name::" becomes "Name:".
        return trimmed.endsWith(":")
                ? trimmed.substring(0, trimmed.length() - 1).trim()
                : trimmed;
    }

    private static AuthoredText formLabel(final String label) {
        return formLabel(AuthoredText.authored(label));
    }

    /** Plain-text counterpart of {@link #formLabel(String)}. */
    private static String formLabelText(final String label) {
        final String trimmed = label.trim();
        return trimmed.endsWith(":")
                ? trimmed.substring(0, trimmed.length() - 1).trim()
                : trimmed;
    }

    /** A value-like, digit-bearing or long cell reads as a form value rather than a caption. */
    private static boolean looksLikeFormValue(final String value) {
        // && binds tighter than ||, so a null value is never tested for digits. "Unit 4" counts
        // through its digit; "Acme" does not.
        return looksLikeValue(value) || value != null
                && (DIGIT.matcher(value).find() || value.trim().length() > MAX_HEADER_CHARS);
    }

    /** Shortens a title for use in a block name. */
    private static String truncateTitle(final String value) {
        // Trimmed both before and after truncation, so a cut never leaves trailing spaces.
        return RetrievalLines.truncate(value.trim(), MAX_TITLE_CHARS).trim();
    }

    /**
     * Non-empty labels without trailing colons, each capped in length.
     */
    private static List<AuthoredText> cappedNames(final Collection<String> names) {
        // Labels that are empty after trimming and colon removal are dropped before capping.
        return labelsOf(names).stream()
                .map(name -> RetrievalLines.truncate(name, MAX_NAME_CHARS))
                .toList();
    }

    private static List<AuthoredText> labelsOf(final Collection<String> names) {
        return names.stream()
                .map(ExcelRecordEmitter::formLabel)
                .filter(name -> !name.isEmpty())
                .toList();
    }

    private static List<AuthoredText> wrappedLabels(final Collection<String> names, final int budget) {
        // Each label is wrapped on its own to the budget, and the pieces are flattened in order.
        return labelsOf(names).stream()
                .flatMap(name -> RetrievalLines.wrap(name, budget).stream())
                .toList();
    }

    /**
     * LIST is one column, FORM is two columns of label and value, TABLE is everything else. Named
     * tables are always TABLE.
     */
    private enum Shape {
        LIST, FORM, TABLE
    }

    /**
     * Buffers the first rows of a block to decide its shape, then emits records
     * as rows stream by. One block per table, plus one for each contiguous run of
     * rows outside every table.
     */
    private final class Block {
        /**
         * null for a run outside tables; in that case titles are looked for and headers are
         * remembered.
         */
        private final String tableName;
        private final boolean hasHeaderRow;

        private final List<ExcelRow> buffer = new ArrayList<>();
        /**
         * Column index to label, used to name the fields of table rows.
         */
        private final SortedMap<Integer, AuthoredText> headers = new TreeMap<>();

        /**
         * True once a non-empty body has been classified; after that, rows go straight to
         * emitData.
         */
        private boolean decided;
        private Shape shape;
        /**
         * Text of the first title row, put into the block name.
         */
        private String title;
        private String blockName;
        /**
         * Rows used as headers; a table with no data rows emits them in finish.
         */
        private final List<ExcelRow> headerRows = new ArrayList<>();
        /**
         * Lowest column in the body; in a form it is the label column.
         */
        private int firstCol;
        /**
         * Table rows emitted so far; controls when column-name lines appear.
         */
        private int dataRows;

        private Block(final String tableName, final boolean hasHeaderRow) {
            this.tableName = tableName;
            this.hasHeaderRow = hasHeaderRow;
        }

        private void accept(final ExcelRow row) throws IOException {
            if (decided) {
                emitData(row);
                return;
            }
            buffer.add(row);
            // The shape is settled after LOOKAHEAD_ROWS (20) buffered rows, or in finish for a
            // shorter block.
            if (buffer.size() >= LOOKAHEAD_ROWS) {
                decideAndFlush();
            }
        }

        private void finish() throws IOException {
            if (!decided) {
                decideAndFlush();
            }
            // A table that has header rows but no data still leaves a record of its headers.
            if (shape == Shape.TABLE && dataRows == 0 && !headerRows.isEmpty()) {
                emitHeaderOnlyRecord();
            }
        }

        private void decideAndFlush() throws IOException {
            // Only blocks outside tables strip leading title rows, which are emitted as context
            // right away.
            final int start = tableName == null ? emitTitles() : 0;
            final List<ExcelRow> body = new ArrayList<>(buffer.subList(start, buffer.size()));
            buffer.clear();
            // When every buffered row was a title, decided stays false, so later rows are buffered
            // again.
            if (body.isEmpty()) {
                return;
            }
            decided = true;
            // Resolved after emitTitles, so a title found just now is part of the name.
            blockName = resolveBlockName();

            // Body rows are never empty (routing skips empty table slices, and runs skip blank
            // rows), so firstKey and lastKey have keys to return.
            firstCol = body.stream().mapToInt(r -> r.cells().firstKey()).min().orElse(0);
            final int lastCol = body.stream().mapToInt(r -> r.cells().lastKey()).max().orElse(0);

            final int dataStart = decideShape(body, lastCol);
            // Rows taken as headers are skipped here.
            for (final ExcelRow row : body.subList(dataStart, body.size())) {
                emitData(row);
            }
        }

        private String resolveBlockName() {
            if (tableName != null) {
                // Sheet "Q1" with table "Sales" gives "Q1 / Sales".
                return sheetName + " / " + tableName;
            }
            if (title != null) {
                return sheetName + " / " + truncateTitle(title);
            }
            return sheetName;
        }

        private int emitTitles() throws IOException {
            int start = 0;
            // Titles count only if some buffered row has several cells. In a single-column block
            // every row has one value and would otherwise be taken as a title.
            final boolean multiColumn = buffer.stream().anyMatch(r -> r.cells().size() > 1);
            while (multiColumn && start < buffer.size() && isTitleRow(buffer.get(start))) {
                // isTitleRow allows a single distinct value, so the first cell carries the text of
                // all of them.
                final String text = buffer.get(start).cells().values().iterator().next();
                for (final AuthoredText chunk : RetrievalLines.wrap(AuthoredText.authored(text), 1199)) {
                    emitContext(tableName, chunk);
                }
                if (title == null) {
                    title = text;
                }
                start++;
            }
            return start;
        }

        private boolean isTitleRow(final ExcelRow row) {
            // A row with one distinct text counts as a title, unless it ends with a colon like a
            // form label.
            if (distinctValues(row) != 1) {
                return false;
            }
            final String value = row.cells().values().iterator().next();
            return !value.trim().endsWith(":");
        }

        /**
         * Picks the block's shape and returns how many leading rows were consumed
         * as header rows.
         */
        private int decideShape(final List<ExcelRow> body, final int lastCol) throws IOException {
            // All cells in one column: each cell becomes its own line.
            if (tableName == null && lastCol == firstCol) {
                shape = Shape.LIST;
                return 0;
            }
            // Two columns become a form when some label ends with a colon or the first row's
            // second cell looks like a value.
            if (tableName == null && lastCol - firstCol == 1 && looksLikeForm(body)) {
                shape = Shape.FORM;
                final List<String> labels = body.stream()
                        .map(r -> r.cells().get(firstCol))
                        .filter(Objects::nonNull)
                        .toList();
                emitNames("Sheet " + blockName + ": form with fields", cappedNames(labels));
                return 0;
            }
            shape = Shape.TABLE;
            // Without a header row, only the first row's columns get letter labels; other columns
            // get letters later in emitTableRow.
            if (!hasHeaderRow) {
                populateFallbackHeaders(body.get(0));
                return 0;
            }
            final ExcelRow header = body.get(0);
            // A first row that looks like data and uses only columns named by the previous block
            // reuses those headers and uses up no row.
            if (tableName == null && continuesEarlierTable(header)) {
                headers.putAll(lastHeaders);
                return 0;
            }
            // Headers cover every column that has a non-blank cell anywhere in the body; a missing
            // header cell gives an empty label.
            readHeaderRow(header, usedColumns(body));
            int consumed = 1;
            // The next row is a sub-header only if the header row has a horizontal merge across
            // the block's columns and that row looks like a header.
            if (body.size() > 1
                    && merges.hasHorizontalMerge(header.index(), firstCol, lastCol)
                    && looksLikeHeader(body.get(1))) {
                applySubHeader(body.get(1));
                consumed = 2;
            }
            // Labels still empty after that become letters, e.g. "Column C".
            headers.replaceAll((col, name) -> name.isEmpty()
                    ? AuthoredText.generated(columnLabel(col)) : name);
            if (tableName == null) {
                // Only blocks outside tables pass their headers on to a later continuation.
                lastHeaders.clear();
                lastHeaders.putAll(headers);
            }
            return consumed;
        }

        private boolean continuesEarlierTable(final ExcelRow row) {
            // With previous headers on columns 0-2 ("Name", "Qty"), the row {0:"Widget", 1:"5"}
            // continues the table: "5" is a value and both columns are known.
            return !lastHeaders.isEmpty()
                    && looksLikeDataRow(row)
                    && lastHeaders.keySet().containsAll(row.cells().keySet())
                    && !repeatsEarlierHeading(row);
        }

        private boolean repeatsEarlierHeading(final ExcelRow row) {
            // Compared without case after colon removal, so "qty:" under a header "Qty" counts as
            // a repeated heading.
            return row.cells().entrySet().stream()
                    .anyMatch(cell -> formLabelText(cell.getValue()).equalsIgnoreCase(
                            lastHeaders.getOrDefault(cell.getKey(), AuthoredText.empty()).text()));
        }

        private SortedSet<Integer> usedColumns(final List<ExcelRow> body) {
            final SortedSet<Integer> columns = new TreeSet<>();
            for (final ExcelRow row : body) {
                row.cells().forEach((col, value) -> {
                    if (value != null && !value.isBlank()) {
                        columns.add(col);
                    }
                });
            }
            return columns;
        }

        private void readHeaderRow(final ExcelRow header, final SortedSet<Integer> columns) {
            headerRows.add(header);
            for (final int col : columns) {
                // Header cells are labels, so one trailing colon is removed.
                headers.put(col, formLabel(header.cells().getOrDefault(col, "")));
            }
        }

        private void applySubHeader(final ExcelRow sub) {
            headerRows.add(sub);
            // Parent "Sales" with child "Q1" gives "Sales - Q1". An empty child or a child equal
            // to the parent keeps the parent; an empty parent takes the child.
            headers.replaceAll((col, parent) -> {
                final AuthoredText child = formLabel(sub.cells().getOrDefault(col, ""));
                if (child.isEmpty() || child.text().equals(parent.text())) {
                    return parent;
                }
                return parent.isEmpty() ? child : parent.append(" - ").append(child);
            });
        }

        private void populateFallbackHeaders(final ExcelRow firstDataRow) {
            firstDataRow.cells().keySet().forEach(col -> headers.put(col, AuthoredText.generated(columnLabel(col))));
        }

        private void emitData(final ExcelRow row) throws IOException {
            final String locator = locatorOf(row);
            switch (shape) {
                case LIST -> {
                    for (final Map.Entry<Integer, String> cell : row.cells().entrySet()) {
                        emitBareValue(row, locator, cell.getKey(), AuthoredText.authored(cell.getValue()));
                    }
                }
                case FORM -> emitFormRow(row, locator);
                case TABLE -> emitTableRow(row, locator);
                default -> { }
            }
        }

        private String locatorOf(final ExcelRow row) {
            // The locator shows rows counted from 1: index 4 in block "Q1 / Sales" gives "[Q1 /
            // Sales r5]".
            return "[" + blockName + " r" + (row.index() + 1) + "]";
        }

        private RecordOrigin originOf(final ExcelRow row) {
            return RecordOrigin.sheetRow(sheetName, tableName, row.index() + 1);
        }

        private void emitRecord(
                final ExcelRow row, final String locator, final List<RecordLines.Field> fields,
                final RecordLines.Field identity) throws IOException {
            RecordLines.emit(originOf(row), locator, fields, identity, ExcelRecordEmitter.this::emit);
        }

        private void emitHeaderOnlyRecord() throws IOException {
            for (final ExcelRow header : headerRows) {
                final String locator = locatorOf(header);
                // The budget leaves room for the locator and for a part suffix in case the labels
                // need several lines.
                final int budget = 1200 - locator.length()
                        - PART_LOCATOR_CHARS;
                final List<AuthoredText> pieces = RetrievalLines.packText(
                        wrappedLabels(header.cells().values(), budget), " | ", budget);
                final RecordOrigin origin = originOf(header);
                if (pieces.size() == 1) {
                    origin.emit(AuthoredText.locator(locator).append(" ").append(pieces.get(0)), ExcelRecordEmitter.this::emit);
                    continue;
                }
                // The closing bracket is removed so part numbers fit inside, e.g. "[Q1 r3 p1/2]".
                final String open = locator.substring(0, locator.length() - 1);
                for (int p = 0; p < pieces.size(); p++) {
                    final AuthoredText part = AuthoredText.locator(open + " p" + (p + 1) + "/" + pieces.size() + "]")
                            .append(" ").append(pieces.get(p));
                    origin.emit(part, p + 1, pieces.size(), ExcelRecordEmitter.this::emit);
                }
            }
        }

        /** Emits a single value as one line, or as a one-field record when the line would be too long. */
        private void emitBareValue(
                final ExcelRow row, final String locator, final int col,
                final AuthoredText value) throws IOException {
            final AuthoredText line = AuthoredText.locator(locator).append(" ").append(value);
            // Short lines are emitted as they are; a longer one becomes a single field named by
            // column letter.
            if (line.length() < 1200) {
                originOf(row).emit(line, ExcelRecordEmitter.this::emit);
                return;
            }
            final RecordLines.Field field = new RecordLines.Field(AuthoredText.generated(columnLabel(col)), value);
            emitRecord(row, locator, List.of(field), field);
        }

        private void emitNames(final String heading, final List<AuthoredText> names) throws IOException {
            // The budget subtracts the heading, the continued suffix and two more characters.
            final int budget = 1200 - heading.length()
                    - CONTINUED.length() - 2;
            final List<AuthoredText> pieces = RetrievalLines.packText(names, NAME_SEPARATOR, budget);
            // With no names at all, the heading is still emitted on its own.
            if (pieces.isEmpty()) {
                emitContext(tableName, AuthoredText.generated(heading));
                return;
            }
            for (int p = 0; p < pieces.size(); p++) {
                final AuthoredText line = AuthoredText.generated(
                        (p == 0 ? heading : heading + CONTINUED) + " ").append(pieces.get(p));
                emitContext(tableName, line);
            }
        }

        private void emitFormRow(final ExcelRow row, final String locator) throws IOException {
            final String label = row.cells().get(firstCol);
            final String value = row.cells().get(firstCol + 1);
            final boolean paired = label != null && value != null;

            // A row of exactly a label and its value becomes one named field.
            if (paired && row.cells().size() == 2) {
                final List<RecordLines.Field> fields = List.of(
                        new RecordLines.Field(formLabel(label), AuthoredText.authored(value)));
                emitRecord(row, locator, fields, fields.get(0));
                return;
            }
            // A lone label with no value is emitted as a bare line.
            if (row.cells().size() == 1 && label != null) {
                emitBareValue(row, locator, firstCol, formLabel(label));
                return;
            }
            // Other cells are labelled by their column letters; a label/value pair keeps its label.
            final List<RecordLines.Field> fields = columnLabelledFields(row, label, value, paired);
            if (fields.isEmpty()) {
                return;
            }
            emitRecord(row, locator, fields, RecordLines.identityOf(fields));
        }

        private List<RecordLines.Field> columnLabelledFields(
                final ExcelRow row, final String label, final String value, final boolean paired) {
            // Keyed by column, so the paired field sits in the label column's place and the value
            // column drops out.
            final SortedMap<Integer, RecordLines.Field> byColumn = new TreeMap<>();
            row.cells().forEach((col, cellValue) -> byColumn.put(
                    col,
                    new RecordLines.Field(AuthoredText.generated(columnLabel(col)), AuthoredText.authored(cellValue))));
            if (paired) {
                byColumn.put(
                        firstCol,
                        new RecordLines.Field(formLabel(label), AuthoredText.authored(value)));
                byColumn.remove(firstCol + 1);
            }
            return new ArrayList<>(byColumn.values());
        }

        private void emitTableRow(final ExcelRow row, final String locator) throws IOException {
            // The first data row is preceded by the full column names. After that, a shorter line
            // comes every CONTEXT_LINE_EVERY_ROWS rows: when dataRows is 15, 30 and so on, i.e.
            // before the 16th and 31st rows.
            if (dataRows == 0) {
                emitNames(heading(), headerNames());
            } else if (dataRows % CONTEXT_LINE_EVERY_ROWS == 0) {
                emitShortColumnsLine();
            }
            dataRows++;

            final List<RecordLines.Field> fields = new ArrayList<>();
            // Columns without a header are named by their letter.
            row.cells().forEach((col, value) -> fields.add(new RecordLines.Field(
                    headers.getOrDefault(col, AuthoredText.generated(columnLabel(col))),
                    AuthoredText.authored(value))));
            emitRecord(row, locator, fields, RecordLines.identityOf(fields));
        }

        private String heading() {
            return "Sheet " + blockName + ": columns";
        }

        private void emitShortColumnsLine() throws IOException {
            final String heading = heading();
            final List<AuthoredText> names = headerNames();
            final int budget = 1200 - heading.length()
                    - MORE_COLUMNS_RESERVE;
            final List<AuthoredText> shown = new ArrayList<>();
            int length = 0;
            // Names are added until the next one would pass the budget; the rest are counted in
            // the " and N more" suffix.
            for (final AuthoredText name : names) {
                final int added = (shown.isEmpty() ? 0 : NAME_SEPARATOR.length()) + name.length();
                if (length + added > budget) {
                    break;
                }
                shown.add(name);
                length += added;
            }
            AuthoredText list = AuthoredText.join(shown, NAME_SEPARATOR);
            if (shown.size() < names.size()) {
                list = list.append(" and " + (names.size() - shown.size()) + " more");
            }
            emitContext(tableName, AuthoredText.generated(heading + " ").append(list));
        }

        private List<AuthoredText> headerNames() {
            // Column order follows the sorted header map.
            return headers.values().stream()
                    .map(name -> RetrievalLines.truncate(name, MAX_NAME_CHARS))
                    .toList();
        }

        private boolean looksLikeForm(final List<ExcelRow> body) {
            // One label ending in a colon anywhere is enough; otherwise only the first row's
            // second cell is checked.
            final boolean colonLabels = body.stream()
                    .anyMatch(r -> r.cells().getOrDefault(firstCol, "").endsWith(":"));
            return colonLabels || looksLikeFormValue(body.get(0).cells().get(firstCol + 1));
        }

        private boolean looksLikeHeader(final ExcelRow row) {
            // Every cell must be short and none may look like a value.
            return !row.isBlank()
                    && row.cells().values().stream()
                    .allMatch(v -> v.length() <= MAX_HEADER_CHARS && !looksLikeValue(v));
        }

        private int distinctValues(final ExcelRow row) {
            return new LinkedHashSet<>(row.cells().values()).size();
        }

        private String columnLabel(final int col) {
            // CellReference turns a zero-based index into letters: 0 gives "Column A", 26 gives
            // "Column AA".
            return "Column " + CellReference.convertNumToColString(col);
        }
    }

}
