/*
 * Describes each paragraph table the reader can query as an enum constant holding its jOOQ table
 * and column fields, and builds the SQL pieces a read needs from them: the parent-id condition, a
 * stats-present condition, and text or raw-stats projections. The text mode is decided once per
 * constant in the constructor from the stats column's data type. textProjection refuses to build
 * SQL JSON extraction for a source whose stats column is not JSON. ReadOrdering and the reader
 * reach columns through the accessors here.
 */
package com.calvitra.paragraphs;

import com.calvitra.documentstore.db.Tables;

import java.util.List;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/**
 * The paragraph tables the reader can read, each carrying its own columns, so every branch on which
 * table a paragraph lives in stays inside this enum.
 */
public enum ParagraphSource {

    /** {@code paragraphs} rows of one legacy document. */
    LEGACY_DOCUMENT(
            Tables.PARAGRAPHS,
            Tables.PARAGRAPHS.DOC_ID,
            Tables.PARAGRAPHS.ID.coerce(Long.class),
            Tables.PARAGRAPHS.INDEX,
            Tables.PARAGRAPHS.STATS,
            Tables.PARAGRAPHS.TABLE_ID,
            Tables.PARAGRAPHS.TABLE_ROW_INDEX,
            Tables.PARAGRAPHS.TABLE_CELL_INDEX),

    /** {@code nextgen_document_paragraph} rows of one nextgen document. */
    NEXTGEN_DOCUMENT(
            Tables.NEXTGEN_DOCUMENT_PARAGRAPH,
            Tables.NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID,
            Tables.NEXTGEN_DOCUMENT_PARAGRAPH.ID.coerce(Long.class),
            Tables.NEXTGEN_DOCUMENT_PARAGRAPH.INDEX,
            Tables.NEXTGEN_DOCUMENT_PARAGRAPH.STATS,
            Tables.NEXTGEN_DOCUMENT_PARAGRAPH.TABLE_ID,
            Tables.NEXTGEN_DOCUMENT_PARAGRAPH.TABLE_ROW_INDEX,
            Tables.NEXTGEN_DOCUMENT_PARAGRAPH.TABLE_CELL_INDEX),

    /** {@code shredding_report_paragraph} rows of one shredding report. */
    SHREDDING_REPORT(
            Tables.SHREDDING_REPORT_PARAGRAPH,
            Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID,
            Tables.SHREDDING_REPORT_PARAGRAPH.ID.coerce(Long.class),
            Tables.SHREDDING_REPORT_PARAGRAPH.INDEX,
            Tables.SHREDDING_REPORT_PARAGRAPH.STATS,
            Tables.SHREDDING_REPORT_PARAGRAPH.TABLE_ID,
            Tables.SHREDDING_REPORT_PARAGRAPH.TABLE_ROW_INDEX,
            Tables.SHREDDING_REPORT_PARAGRAPH.TABLE_CELL_INDEX);

    /**
     * How a source gets its rendered text, forced by the data type of its {@code stats} column:
     * <ul>
     *   <li>{@link #SQL_JSON_OPERATOR}: the column is JSON, so {@code stats ->> key} runs in SQL.</li>
     *   <li>{@link #TOLERANT_JAVA_PARSE}: the column is plain text, so it must <em>never</em> be cast to
     *       {@code jsonb}: a single malformed payload would abort the whole query. Text is parsed in Java.</li>
     * </ul>
     */
    public enum TextExtraction {
        SQL_JSON_OPERATOR,
        TOLERANT_JAVA_PARSE
    }

    /**
     * The jOOQ table; its name qualifies every stats-column reference built below.
     */
    private final Table<?> table;
    /**
     * Held untyped; parentIdEquals coerces it to Long before comparing.
     */
    private final Field<?> parentIdField;
    /**
     * Coerced to Long in each constant's arguments, so every source exposes its id with the same
     * type.
     */
    private final Field<Long> idField;
    private final Field<Integer> indexField;
    /**
     * Held untyped; its data type decides textExtraction.
     */
    private final Field<?> statsField;
    private final TextExtraction textExtraction;
    private final Field<Integer> tableIdField;
    private final Field<Integer> tableRowIndexField;
    private final Field<Integer> tableCellIndexField;

    /**
     * An enum constructor runs once per constant during class initialisation, so the JSON check
     * happens once per source.
     */
    ParagraphSource(Table<?> table, Field<?> parentIdField, Field<Long> idField,
                    Field<Integer> indexField, Field<?> statsField,
                    Field<Integer> tableIdField, Field<Integer> tableRowIndexField,
                    Field<Integer> tableCellIndexField) {
        this.table = table;
        this.parentIdField = parentIdField;
        this.idField = idField;
        this.indexField = indexField;
        this.statsField = statsField;
        // Decide once, from the one column whose storage the text choice depends on.
        this.textExtraction = statsField.getDataType().isJSON()
                ? TextExtraction.SQL_JSON_OPERATOR
                : TextExtraction.TOLERANT_JAVA_PARSE;
        this.tableIdField = tableIdField;
        this.tableRowIndexField = tableRowIndexField;
        this.tableCellIndexField = tableCellIndexField;
    }

    public Table<?> table() {
        return table;
    }

    public Field<?> parentIdField() {
        return parentIdField;
    }

    public Field<Long> idField() {
        return idField;
    }

    public Field<Integer> indexField() {
        return indexField;
    }

    public Field<Integer> tableIdField() {
        return tableIdField;
    }

    public Field<Integer> tableRowIndexField() {
        return tableRowIndexField;
    }

    public Field<Integer> tableCellIndexField() {
        return tableCellIndexField;
    }

    /** How this source gets text, forced by {@code stats} storage. See {@link TextExtraction}. */
    public TextExtraction textExtraction() {
        return textExtraction;
    }

    /** The coordinate condition binding a read to one parent. */
    public Condition parentIdEquals(long parentId) {
        // The coercion makes the comparison a Long comparison whatever the column's declared type.
        return parentIdField.coerce(Long.class).eq(parentId);
    }

    /**
     * Rendered paragraph text, resolved in SQL from {@code stats}: the first key present wins, and when
     * none is present the text resolves to an empty string.
     */
    public Field<String> textProjection(List<String> orderedKeys) {
        // Rejected because coalesce needs a first key; an empty list would otherwise resolve every
        // row to the empty string.
        if (orderedKeys.isEmpty()) {
            throw new IllegalArgumentException("A text projection of " + this
                    + " needs at least one stats key: with none, it would resolve every paragraph to empty.");
        }
        if (textExtraction != TextExtraction.SQL_JSON_OPERATOR) {
            // The projection reads the column as JSON, so applying it to plain-text storage would abort
            // the whole query on one malformed row.
            throw new IllegalStateException(this + " resolves text in Java, not SQL: its stats column is"
                    + " Postgres text with no CHECK constraint, so a cast to jsonb would abort the whole"
                    + " query on the first row that is not valid JSON.");
        }
        // One slot per key: keys after the first fill slots 0 to n-2, and the last slot holds the
        // empty-string default.
        Field<?>[] fallbacks = new Field[orderedKeys.size()];
        for (int i = 1; i < orderedKeys.size(); i++) {
            fallbacks[i - 1] = jsonText(orderedKeys.get(i));
        }
        fallbacks[orderedKeys.size() - 1] = DSL.inline("");
        // Example: keys ["a", "b"] become COALESCE(stats ->> 'a', stats ->> 'b', ''); a single key
        // ["a"] becomes COALESCE(stats ->> 'a', ''), since the loop does not run.
        return DSL.coalesce(jsonText(orderedKeys.get(0)), fallbacks);
    }

    /** A condition matching only rows that actually carry a {@code stats} payload. */
    public Condition statsPresent() {
        // Refers to the stats column by table-qualified name and only tests for NULL, so it serves
        // JSON and text storage alike.
        return DSL.field(DSL.name(table.getName(), statsField.getName())).isNotNull();
    }

    /** Raw {@code stats} storage text (unbounded in size). */
    public Field<String> rawStatsProjection() {
        // Typed as CLOB so the payload comes back as a String whichever storage the column has.
        return DSL.field(DSL.name(table.getName(), statsField.getName()), SQLDataType.CLOB);
    }

    private Field<String> jsonText(String key) {
        // ->> is the PostgreSQL operator that extracts a JSON member as text; the key is inlined
        // as a SQL literal rather than bound.
        return DSL.field("{0} ->> {1}", SQLDataType.VARCHAR,
                DSL.field(DSL.name(table.getName(), statsField.getName())), DSL.inline(key));
    }
}
