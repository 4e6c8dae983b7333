/*
 * Describes the public.matrix_shred_hit table to jOOQ. Each row ties a matrix_shred_document, a
 * term and a paragraph together with an ordinal and start and end offsets, and every column is not
 * null. Three to-one join paths, one per foreign key, let queries step from a hit to its document,
 * paragraph or term. Each path is built lazily and cached per instance. The table declares no
 * identity column, unique keys or checks beyond its primary key. Its aliasing, renaming and
 * filtering methods return new instances in the same way as the other table classes.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.MatrixShredHitRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Index;
import org.jooq.InverseForeignKey;
import org.jooq.Name;
import org.jooq.Path;
import org.jooq.PlainSQL;
import org.jooq.QueryPart;
import org.jooq.Record;
import org.jooq.SQL;
import org.jooq.Schema;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class MatrixShredHit extends TableImpl<MatrixShredHitRecord> {

    // Fixed because TableImpl is serializable; the transient path caches are left out of the
    // serialized form.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.matrix_shred_hit</code>
     */
    public static final MatrixShredHit MATRIX_SHRED_HIT = new MatrixShredHit();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<MatrixShredHitRecord> getRecordType() {
        return MatrixShredHitRecord.class;
    }

    /**
     * The column <code>public.matrix_shred_hit.matrix_shred_document_id</code>.
     */
    public final TableField<MatrixShredHitRecord, Integer> MATRIX_SHRED_DOCUMENT_ID = createField(DSL.name("matrix_shred_document_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.matrix_shred_hit.ordinal</code>.
     */
    public final TableField<MatrixShredHitRecord, Integer> ORDINAL = createField(DSL.name("ordinal"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.matrix_shred_hit.term_id</code>.
     */
    public final TableField<MatrixShredHitRecord, Integer> TERM_ID = createField(DSL.name("term_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.matrix_shred_hit.paragraph_id</code>.
     */
    public final TableField<MatrixShredHitRecord, Integer> PARAGRAPH_ID = createField(DSL.name("paragraph_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.matrix_shred_hit.start_offset</code>.
     */
    public final TableField<MatrixShredHitRecord, Integer> START_OFFSET = createField(DSL.name("start_offset"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.matrix_shred_hit.end_offset</code>.
     */
    public final TableField<MatrixShredHitRecord, Integer> END_OFFSET = createField(DSL.name("end_offset"), SQLDataType.INTEGER.nullable(false), this, "");

    // Cache for the to-one path to the owning document; each alias or path instance holds its own.
    private transient MatrixShredDocument.MatrixShredDocumentPath _matrixShredDocument;

    /**
     * Get the implicit join path to the
     * <code>public.matrix_shred_document</code> table.
     */
    public MatrixShredDocument.MatrixShredDocumentPath matrixShredDocument() {
        // Built on the first call and reused afterwards. The path points from this child row to
        // its parent through the document foreign key, and the inverse key argument is null.
        if (_matrixShredDocument == null)
            _matrixShredDocument = new MatrixShredDocument.MatrixShredDocumentPath(this, Keys.MATRIX_SHRED_HIT__MATRIX_SHRED_HIT_DOCUMENT_FKEY, null);

        return _matrixShredDocument;
    }

    private transient MatrixShredParagraph.MatrixShredParagraphPath _matrixShredParagraph;

    /**
     * Get the implicit join path to the
     * <code>public.matrix_shred_paragraph</code> table.
     */
    public MatrixShredParagraph.MatrixShredParagraphPath matrixShredParagraph() {
        // Follows the paragraph foreign key in the same child-to-parent direction.
        if (_matrixShredParagraph == null)
            _matrixShredParagraph = new MatrixShredParagraph.MatrixShredParagraphPath(this, Keys.MATRIX_SHRED_HIT__MATRIX_SHRED_HIT_PARAGRAPH_FKEY, null);

        return _matrixShredParagraph;
    }

    private transient MatrixShredTerm.MatrixShredTermPath _matrixShredTerm;

    /**
     * Get the implicit join path to the
     * <code>public.matrix_shred_term</code> table.
     */
    public MatrixShredTerm.MatrixShredTermPath matrixShredTerm() {
        // Follows the term foreign key. MatrixShredDocument reaches terms through count rows,
        // whereas a hit names its term directly.
        if (_matrixShredTerm == null)
            _matrixShredTerm = new MatrixShredTerm.MatrixShredTermPath(this, Keys.MATRIX_SHRED_HIT__MATRIX_SHRED_HIT_TERM_FKEY, null);

        return _matrixShredTerm;
    }

    // Used by as() and rename(): aliased is the source being renamed, or null for a plain table
    // under the given name.
    private MatrixShredHit(Name alias, Table<MatrixShredHitRecord> aliased) {
        this(alias, aliased, null, null);
    }

    // Passes a null schema, an empty comment and ordinary table options to TableImpl. A non-null
    // where condition turns the result into an inline derived table.
    private MatrixShredHit(Name alias, Table<MatrixShredHitRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.matrix_shred_hit</code> table reference
     */
    public MatrixShredHit(String alias) {
        // Aliases the shared reference instance, so the alias renders as this table under another
        // name.
        this(DSL.name(alias), MATRIX_SHRED_HIT);
    }

    /**
     * Create an aliased <code>public.matrix_shred_hit</code> table reference
     */
    public MatrixShredHit(Name alias) {
        this(alias, MATRIX_SHRED_HIT);
    }

    /**
     * Create a <code>public.matrix_shred_hit</code> table reference
     */
    public MatrixShredHit() {
        // A null aliased makes aliased() false, so getSchema returns PUBLIC for this instance.
        this(DSL.name("matrix_shred_hit"), null);
    }

    // Used when another table's join path reaches this table, through either a foreign key
    // (childPath) or an inverse key (parentPath).
    public <O extends Record> MatrixShredHit(Table<O> path, ForeignKey<O, MatrixShredHitRecord> childPath, InverseForeignKey<O, MatrixShredHitRecord> parentPath) {
        super(path, childPath, parentPath, MATRIX_SHRED_HIT);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class MatrixShredHitPath extends MatrixShredHit implements Path<MatrixShredHitRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends Record> MatrixShredHitPath(Table<O> path, ForeignKey<O, MatrixShredHitRecord> childPath, InverseForeignKey<O, MatrixShredHitRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        private MatrixShredHitPath(Name alias, Table<MatrixShredHitRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Overridden so that an aliased path stays a MatrixShredHitPath and can still be used in
         * path-based joins.
         */
        @Override
        public MatrixShredHitPath as(String alias) {
            return new MatrixShredHitPath(DSL.name(alias), this);
        }

        @Override
        public MatrixShredHitPath as(Name alias) {
            return new MatrixShredHitPath(alias, this);
        }

        @Override
        public MatrixShredHitPath as(Table<?> alias) {
            return new MatrixShredHitPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // Aliases report no schema, so they render under the alias alone.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Declares three indexes, two of them over term columns; only their names are visible
        // here.
        return Arrays.asList(Indexes.MATRIX_SHRED_HIT_PARAGRAPH_IDX, Indexes.MATRIX_SHRED_HIT_TERM_ID_IDX, Indexes.MATRIX_SHRED_HIT_TERM_IDX);
    }

    @Override
    public UniqueKey<MatrixShredHitRecord> getPrimaryKey() {
        // No identity is declared, so key values are not generated through jOOQ's identity
        // support.
        return Keys.MATRIX_SHRED_HIT_PKEY;
    }

    @Override
    public List<ForeignKey<MatrixShredHitRecord, ?>> getReferences() {
        // Three outgoing keys, to document, paragraph and term, matching the three join paths
        // above.
        return Arrays.asList(Keys.MATRIX_SHRED_HIT__MATRIX_SHRED_HIT_DOCUMENT_FKEY, Keys.MATRIX_SHRED_HIT__MATRIX_SHRED_HIT_PARAGRAPH_FKEY, Keys.MATRIX_SHRED_HIT__MATRIX_SHRED_HIT_TERM_FKEY);
    }

    @Override
    public MatrixShredHit as(String alias) {
        // Wraps this instance, which may already be an alias or a filtered table.
        return new MatrixShredHit(DSL.name(alias), this);
    }

    @Override
    public MatrixShredHit as(Name alias) {
        return new MatrixShredHit(alias, this);
    }

    @Override
    public MatrixShredHit as(Table<?> alias) {
        return new MatrixShredHit(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public MatrixShredHit rename(String name) {
        // A null aliased gives a plain table under the new name, dropping any alias or condition
        // on the receiver.
        return new MatrixShredHit(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public MatrixShredHit rename(Name name) {
        return new MatrixShredHit(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public MatrixShredHit rename(Table<?> name) {
        return new MatrixShredHit(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public MatrixShredHit where(Condition condition) {
        // Keeps the qualified name, and keeps this instance as the aliased source only when it is
        // an alias, so filtering an alias preserves it.
        return new MatrixShredHit(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public MatrixShredHit where(Collection<? extends Condition> conditions) {
        // Joins the conditions with AND and then delegates to where(Condition).
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public MatrixShredHit where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public MatrixShredHit where(Field<Boolean> condition) {
        // Wraps a Boolean-valued field as the filter condition.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public MatrixShredHit where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public MatrixShredHit where(String condition) {
        // The string becomes part of the SQL exactly as given.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public MatrixShredHit where(String condition, Object... binds) {
        // The values are bound to the placeholders in the string rather than inserted into the
        // text.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public MatrixShredHit where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public MatrixShredHit whereExists(Select<?> select) {
        // Keeps only the rows for which the subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public MatrixShredHit whereNotExists(Select<?> select) {
        // Keeps only the rows for which the subquery returns no rows.
        return where(DSL.notExists(select));
    }
}
