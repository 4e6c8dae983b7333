/*
 * Defines the three row orders a paged read can use, each as an ORDER BY list plus the matching
 * keyset predicate that selects rows strictly after the last delivered one. Paging pairs orderBy
 * with after(source, last), so the two must stay in step: each column added to orderBy needs a
 * matching tier in after. TABLE_CELL builds its predicate from the nulls-last helpers, so NULL
 * table columns compare the same way they sort.
 */
package com.calvitra.paragraphs;

import java.util.List;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.OrderField;
import org.jooq.impl.DSL;

/**
 * The order a paragraph read delivers rows in. Whether an ordering is backed by an index is exposed
 * through {@link #isIndexBacked()}.
 *
 * <p>The paging contract ({@link #orderBy} + {@link #after}) keysets forward from the last delivered row.
 * Every ordering ends with the source's {@code ID}, so it is a total order and a page boundary can never
 * split rows that tie on the ordered columns.
 */
public enum ReadOrdering {

    /** Document order: {@code (ID)}. Index-backed; the default. */
    DOCUMENT {
        @Override
        public List<OrderField<?>> orderBy(ParagraphSource source) {
            return List.of(source.idField().asc());
        }

        @Override
        public Condition after(ParagraphSource source, Paragraph last) {
            // Strict greater-than, so the anchor row itself is never fetched again.
            return source.idField().gt(last.id());
        }

        @Override
        public boolean isIndexBacked() {
            return true;
        }
    },

    /** Parser-index order: {@code (INDEX, ID)}. Declared non-index-backed. */
    INDEX {
        @Override
        public List<OrderField<?>> orderBy(ParagraphSource source) {
            return List.of(source.indexField().asc(), source.idField().asc());
        }

        @Override
        public Condition after(ParagraphSource source, Paragraph last) {
            Field<Integer> index = source.indexField();
            // Example: a last row at index 3, id 10 admits index 4 with any id, or index 3 with id
            // 11 and up, but not index 3 with id 9.
            return index.gt(last.index())
                    .or(index.eq(last.index()).and(source.idField().gt(last.id())));
        }

        @Override
        public boolean isIndexBacked() {
            return false;
        }
    },

    /**
     * Table/row/cell order: {@code (TABLE_ID, TABLE_ROW_INDEX, TABLE_CELL_INDEX, INDEX, ID)}. Table
     * columns are NULL on plain-text rows, and NULLs sort last in each of them. Declared non-index-backed.
     */
    TABLE_CELL {
        @Override
        public List<OrderField<?>> orderBy(ParagraphSource source) {
            return List.of(source.tableIdField().asc().nullsLast(),
                    source.tableRowIndexField().asc().nullsLast(),
                    source.tableCellIndexField().asc().nullsLast(),
                    source.indexField().asc(), source.idField().asc());
        }

        @Override
        public Condition after(ParagraphSource source, Paragraph last) {
            Field<Integer> index = source.indexField();
            // The innermost tier, the same (INDEX, ID) test that INDEX uses.
            Condition afterTail = index.gt(last.index())
                    .or(index.eq(last.index()).and(source.idField().gt(last.id())));
            // Each tier reads "after on this column, or tied on it and after on the rest", built
            // inside out from cell to table.
            Condition afterCell = afterNullsLast(source.tableCellIndexField(), last.tableCellIndex())
                    .or(atNullsLast(source.tableCellIndexField(), last.tableCellIndex()).and(afterTail));
            Condition afterRow = afterNullsLast(source.tableRowIndexField(), last.tableRowIndex())
                    .or(atNullsLast(source.tableRowIndexField(), last.tableRowIndex()).and(afterCell));
            // Example: a last row with a NULL tableId sits in the plain-text region, so the first
            // branch is false and only rows with a NULL tableId that come after it on the later
            // columns qualify.
            return afterNullsLast(source.tableIdField(), last.tableId())
                    .or(atNullsLast(source.tableIdField(), last.tableId()).and(afterRow));
        }

        @Override
        public boolean isIndexBacked() {
            return false;
        }
    };

    public abstract List<OrderField<?>> orderBy(ParagraphSource source);

    /** Rows strictly after {@code last} under {@link #orderBy}: the keyset continuation predicate. */
    public abstract Condition after(ParagraphSource source, Paragraph last);

    public abstract boolean isIndexBacked();

    /**
     * Keyset step over a column whose NULLs sort <em>last</em>: strictly after a non-null value is
     * "NULL, or greater", and once {@code last} sits in the NULL region nothing is after it.
     * Mirrors {@link #atNullsLast}.
     */
    private static Condition afterNullsLast(Field<Integer> column, Integer lastValue) {
        // With NULLs last, nothing sorts after a NULL on this column, hence the constant false.
        return lastValue == null ? DSL.falseCondition() : column.isNull().or(column.gt(lastValue));
    }

    /** A keyset tie predicate on one column that also covers rows in the NULL region. */
    private static Condition atNullsLast(Field<Integer> column, Integer lastValue) {
        // A plain eq never matches NULL in SQL, so the NULL case uses isNull.
        return lastValue == null ? column.isNull() : column.eq(lastValue);
    }
}
