/*
 * Describes the public.matrix_shred_document table to jOOQ as a typed TableImpl. It holds one
 * shared reference instance, the column fields with their SQL types, nullability and defaults, and
 * the keys, index and status check that queries and DDL rendering read. Queries take columns from
 * MATRIX_SHRED_DOCUMENT or from an alias made by as(). From there they reach related tables
 * through lazily built join paths: to-one paths follow this table's own foreign keys, and to-many
 * paths follow the inverse of other tables' foreign keys. Every as, rename and where call returns
 * a new instance and leaves the receiver unchanged.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.MatrixShredDocumentRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jooq.Check;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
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
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class MatrixShredDocument extends TableImpl<MatrixShredDocumentRecord> {

    // Fixed because TableImpl is serializable; the transient path caches below are left out of the
    // serialized form and are rebuilt on demand.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.matrix_shred_document</code>
     */
    public static final MatrixShredDocument MATRIX_SHRED_DOCUMENT = new MatrixShredDocument();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<MatrixShredDocumentRecord> getRecordType() {
        // jOOQ uses this class to build a record for each row fetched from this table.
        return MatrixShredDocumentRecord.class;
    }

    /**
     * The column <code>public.matrix_shred_document.id</code>.
     */
    public final TableField<MatrixShredDocumentRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.matrix_shred_document.matrix_shred_id</code>.
     */
    public final TableField<MatrixShredDocumentRecord, Integer> MATRIX_SHRED_ID = createField(DSL.name("matrix_shred_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.matrix_shred_document.position</code>.
     */
    public final TableField<MatrixShredDocumentRecord, Integer> POSITION = createField(DSL.name("position"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.matrix_shred_document.nextgen_document_id</code>.
     */
    public final TableField<MatrixShredDocumentRecord, Integer> NEXTGEN_DOCUMENT_ID = createField(DSL.name("nextgen_document_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.matrix_shred_document.name</code>.
     */
    public final TableField<MatrixShredDocumentRecord, String> NAME = createField(DSL.name("name"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    // Nullable with no default, so an insert that omits it stores NULL; values are limited to 32
    // characters.
    public final TableField<MatrixShredDocumentRecord, String> FILE_TYPE = createField(DSL.name("file_type"), SQLDataType.VARCHAR(32), this, "");

    // Not null, but an insert may omit it because the database fills in 'PENDING'. The default is
    // kept as raw PostgreSQL text with its cast, so it is emitted verbatim wherever jOOQ renders
    // it. The check in getChecks limits the column to PENDING, PROCESSED or FAILED.
    public final TableField<MatrixShredDocumentRecord, String> STATUS = createField(DSL.name("status"), SQLDataType.VARCHAR(16).nullable(false).defaultValue(DSL.field(DSL.raw("'PENDING'::character varying"), SQLDataType.VARCHAR)), this, "");

    // Not null with a database default of 0, so a new row starts with no hits unless a value is
    // supplied.
    public final TableField<MatrixShredDocumentRecord, Integer> TOTAL_HITS = createField(DSL.name("total_hits"), SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.INTEGER)), this, "");

    // Per-instance cache for the to-one path; each alias or path instance builds its own, and
    // being transient it is rebuilt after deserialization.
    private transient MatrixShred.MatrixShredPath _matrixShred;

    /**
     * Get the implicit join path to the
     * <code>public.matrix_shred</code> table.
     */
    public MatrixShred.MatrixShredPath matrixShred() {
        // Built on the first call and returned unchanged by later calls on the same instance. The
        // path passes this table as the source and the matrix_shred foreign key as the child key,
        // so it points from this child row to its parent.
        if (_matrixShred == null)
            _matrixShred = new MatrixShred.MatrixShredPath(this, Keys.MATRIX_SHRED_DOCUMENT__MATRIX_SHRED_DOCUMENT_MATRIX_SHRED_FKEY, null);

        return _matrixShred;
    }

    private transient NextgenDocument.NextgenDocumentPath _nextgenDocument;

    /**
     * Get the implicit join path to the
     * <code>public.nextgen_document</code> table.
     */
    public NextgenDocument.NextgenDocumentPath nextgenDocument() {
        // Follows the foreign key on NEXTGEN_DOCUMENT_ID. That column is nullable, so a row may
        // have no nextgen_document to reach.
        if (_nextgenDocument == null)
            _nextgenDocument = new NextgenDocument.NextgenDocumentPath(this, Keys.MATRIX_SHRED_DOCUMENT__MATRIX_SHRED_DOCUMENT_NEXTGEN_DOCUMENT_FKEY, null);

        return _nextgenDocument;
    }

    private transient MatrixShredCount.MatrixShredCountPath _matrixShredCount;

    /**
     * Get the implicit to-many join path to the
     * <code>public.matrix_shred_count</code> table
     */
    public MatrixShredCount.MatrixShredCountPath matrixShredCount() {
        // To-many direction: the child key is null and the inverse of matrix_shred_count's
        // document foreign key is passed instead, so the path runs from this parent row to its
        // many count rows.
        if (_matrixShredCount == null)
            _matrixShredCount = new MatrixShredCount.MatrixShredCountPath(this, null, Keys.MATRIX_SHRED_COUNT__MATRIX_SHRED_COUNT_DOCUMENT_FKEY.getInverseKey());

        return _matrixShredCount;
    }

    private transient MatrixShredHit.MatrixShredHitPath _matrixShredHit;

    /**
     * Get the implicit to-many join path to the
     * <code>public.matrix_shred_hit</code> table
     */
    public MatrixShredHit.MatrixShredHitPath matrixShredHit() {
        // Same to-many pattern, built from the inverse of matrix_shred_hit's document foreign key.
        if (_matrixShredHit == null)
            _matrixShredHit = new MatrixShredHit.MatrixShredHitPath(this, null, Keys.MATRIX_SHRED_HIT__MATRIX_SHRED_HIT_DOCUMENT_FKEY.getInverseKey());

        return _matrixShredHit;
    }

    private transient MatrixShredParagraph.MatrixShredParagraphPath _matrixShredParagraph;

    /**
     * Get the implicit to-many join path to the
     * <code>public.matrix_shred_paragraph</code> table
     */
    public MatrixShredParagraph.MatrixShredParagraphPath matrixShredParagraph() {
        // Same to-many pattern, built from the inverse of matrix_shred_paragraph's document
        // foreign key.
        if (_matrixShredParagraph == null)
            _matrixShredParagraph = new MatrixShredParagraph.MatrixShredParagraphPath(this, null, Keys.MATRIX_SHRED_PARAGRAPH__MATRIX_SHRED_PARAGRAPH_DOCUMENT_FKEY.getInverseKey());

        return _matrixShredParagraph;
    }

    /**
     * Get the implicit many-to-many join path to the
     * <code>public.matrix_shred_term</code> table
     */
    public MatrixShredTerm.MatrixShredTermPath matrixShredTerm() {
        // Not cached here; it reuses the cached matrixShredCount() path and steps from there to
        // the term table, so terms are reached through count rows.
        return matrixShredCount().matrixShredTerm();
    }

    // Used by as() and rename(): aliased is the table being renamed, or null for a plain table
    // under the given name.
    private MatrixShredDocument(Name alias, Table<MatrixShredDocumentRecord> aliased) {
        this(alias, aliased, null, null);
    }

    // Single point that reaches TableImpl. The schema argument is null, the comment is empty and
    // the options are those of an ordinary table. A non-null where condition makes the result an
    // inline derived table.
    private MatrixShredDocument(Name alias, Table<MatrixShredDocumentRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.matrix_shred_document</code> table
     * reference
     */
    public MatrixShredDocument(String alias) {
        // Aliases the shared reference instance, so the alias renders as the table under a new
        // name.
        this(DSL.name(alias), MATRIX_SHRED_DOCUMENT);
    }

    /**
     * Create an aliased <code>public.matrix_shred_document</code> table
     * reference
     */
    public MatrixShredDocument(Name alias) {
        this(alias, MATRIX_SHRED_DOCUMENT);
    }

    /**
     * Create a <code>public.matrix_shred_document</code> table reference
     */
    public MatrixShredDocument() {
        // Passing null as aliased makes aliased() false, so getSchema returns PUBLIC and the name
        // is schema-qualified.
        this(DSL.name("matrix_shred_document"), null);
    }

    // Called by other tables' join paths. Exactly one of childPath or parentPath is normally set,
    // depending on whether the path reaches this table as a foreign-key parent or through an
    // inverse key.
    public <O extends Record> MatrixShredDocument(Table<O> path, ForeignKey<O, MatrixShredDocumentRecord> childPath, InverseForeignKey<O, MatrixShredDocumentRecord> parentPath) {
        super(path, childPath, parentPath, MATRIX_SHRED_DOCUMENT);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class MatrixShredDocumentPath extends MatrixShredDocument implements Path<MatrixShredDocumentRecord> {

        private static final long serialVersionUID = 1L;
        /**
         * Entry point used by the matrixShredDocument() methods of referencing tables such as
         * MatrixShredHit.
         */
        public <O extends Record> MatrixShredDocumentPath(Table<O> path, ForeignKey<O, MatrixShredDocumentRecord> childPath, InverseForeignKey<O, MatrixShredDocumentRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        private MatrixShredDocumentPath(Name alias, Table<MatrixShredDocumentRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Overridden so that aliasing a path returns the Path subtype, keeping it usable in
         * path-based joins; the alias wraps this path rather than the reference instance.
         */
        @Override
        public MatrixShredDocumentPath as(String alias) {
            return new MatrixShredDocumentPath(DSL.name(alias), this);
        }

        @Override
        public MatrixShredDocumentPath as(Name alias) {
            return new MatrixShredDocumentPath(alias, this);
        }

        @Override
        public MatrixShredDocumentPath as(Table<?> alias) {
            return new MatrixShredDocumentPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased instance reports no schema, so it renders under its alias alone instead of
        // being qualified with public.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Only the index on nextgen_document is declared for this table.
        return Arrays.asList(Indexes.MATRIX_SHRED_DOCUMENT_NEXTGEN_DOCUMENT_IDX);
    }

    @Override
    public Identity<MatrixShredDocumentRecord, Integer> getIdentity() {
        // Narrows the identity inherited from TableImpl to the Integer type of ID, the only column
        // declared identity(true).
        return (Identity<MatrixShredDocumentRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<MatrixShredDocumentRecord> getPrimaryKey() {
        return Keys.MATRIX_SHRED_DOCUMENT_PKEY;
    }

    @Override
    public List<UniqueKey<MatrixShredDocumentRecord>> getUniqueKeys() {
        // The single unique key besides the primary key.
        return Arrays.asList(Keys.MATRIX_SHRED_DOCUMENT_POSITION_UQ);
    }

    @Override
    public List<ForeignKey<MatrixShredDocumentRecord, ?>> getReferences() {
        return Arrays.asList(Keys.MATRIX_SHRED_DOCUMENT__MATRIX_SHRED_DOCUMENT_MATRIX_SHRED_FKEY, Keys.MATRIX_SHRED_DOCUMENT__MATRIX_SHRED_DOCUMENT_NEXTGEN_DOCUMENT_FKEY);
    }

    @Override
    public List<Check<MatrixShredDocumentRecord>> getChecks() {
        // The final true marks the check as enforced. An insert or update that sets status to
        // anything other than the three listed values is rejected by the database.
        return Arrays.asList(
              Internal.createCheck(this, DSL.name("matrix_shred_document_status"), "(((status)::text = ANY ((ARRAY['PENDING'::character varying, 'PROCESSED'::character varying, 'FAILED'::character varying])::text[])))", true)
        );
    }

    @Override
    public MatrixShredDocument as(String alias) {
        // Aliases this instance, which may itself already be aliased or filtered.
        return new MatrixShredDocument(DSL.name(alias), this);
    }

    @Override
    public MatrixShredDocument as(Name alias) {
        return new MatrixShredDocument(alias, this);
    }

    @Override
    public MatrixShredDocument as(Table<?> alias) {
        return new MatrixShredDocument(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public MatrixShredDocument rename(String name) {
        // Passing null as aliased yields an unaliased table under the new name. Any alias or where
        // condition on the receiver is not carried over.
        return new MatrixShredDocument(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public MatrixShredDocument rename(Name name) {
        return new MatrixShredDocument(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public MatrixShredDocument rename(Table<?> name) {
        return new MatrixShredDocument(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public MatrixShredDocument where(Condition condition) {
        // Keeps the current qualified name, and keeps this instance as the aliased source only
        // when it is an alias, so a filtered alias still renders under its alias.
        return new MatrixShredDocument(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public MatrixShredDocument where(Collection<? extends Condition> conditions) {
        // Joins all the conditions with AND before delegating to where(Condition).
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public MatrixShredDocument where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public MatrixShredDocument where(Field<Boolean> condition) {
        // Wraps a Boolean-valued field so it can serve as the filter condition.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public MatrixShredDocument where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public MatrixShredDocument where(String condition) {
        // The string is inserted into the SQL as written, with no escaping.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public MatrixShredDocument where(String condition, Object... binds) {
        // The binds are sent as bind values for the placeholders in the string rather than spliced
        // into the text.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public MatrixShredDocument where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public MatrixShredDocument whereExists(Select<?> select) {
        // Keeps only the rows for which the given subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public MatrixShredDocument whereNotExists(Select<?> select) {
        // Keeps only the rows for which the given subquery returns no rows.
        return where(DSL.notExists(select));
    }
}
