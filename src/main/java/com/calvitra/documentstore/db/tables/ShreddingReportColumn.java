/*
 * Describes the shredding_report_column table to jOOQ so that queries can be built and
 * type-checked against it. The static SHREDDING_REPORT_COLUMN instance carries the typed columns.
 * Every alias, rename or where call returns a fresh instance that points back to it. Lazily built
 * path objects let a query join from a column row to its report, its group, the column it was
 * duplicated from, and its many cell values and column values. The key, index and identity getters
 * hand jOOQ the constraints it needs for record storing and implicit joins.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.ShreddingReportColumnRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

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
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * jOOQ-generated table representation for shredding_report_column.
 */
public class ShreddingReportColumn extends TableImpl<ShreddingReportColumnRecord> {

    /**
     * Instances are serializable through TableImpl, which is why the cached join paths below are
     * transient and rebuilt on demand.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>shredding_report_column</code>
     */
    public static final ShreddingReportColumn SHREDDING_REPORT_COLUMN = new ShreddingReportColumn();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<ShreddingReportColumnRecord> getRecordType() {
        // jOOQ uses this class to create typed records when it fetches rows from this table or any
        // alias of it.
        return ShreddingReportColumnRecord.class;
    }

    /**
     * The column <code>shredding_report_column.id</code>.
     */
    public final TableField<ShreddingReportColumnRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>shredding_report_column.shredding_report_id</code>.
     */
    public final TableField<ShreddingReportColumnRecord, Integer> SHREDDING_REPORT_ID = createField(DSL.name("shredding_report_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>shredding_report_column.group_id</code>.
     */
    public final TableField<ShreddingReportColumnRecord, Integer> GROUP_ID = createField(DSL.name("group_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>shredding_report_column.source_column_id</code>.
     */
    public final TableField<ShreddingReportColumnRecord, Integer> SOURCE_COLUMN_ID = createField(DSL.name("source_column_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>shredding_report_column.duplicated_from_id</code>.
     */
    public final TableField<ShreddingReportColumnRecord, Integer> DUPLICATED_FROM_ID = createField(DSL.name("duplicated_from_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>shredding_report_column.name</code>.
     */
    public final TableField<ShreddingReportColumnRecord, String> NAME = createField(DSL.name("name"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>shredding_report_column.name_key</code>.
     */
    public final TableField<ShreddingReportColumnRecord, String> NAME_KEY = createField(DSL.name("name_key"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>shredding_report_column.column_type</code>.
     */
    public final TableField<ShreddingReportColumnRecord, String> COLUMN_TYPE = createField(DSL.name("column_type"), SQLDataType.VARCHAR(32).nullable(false), this, "");

    /**
     * The column <code>shredding_report_column.header_color</code>.
     */
    public final TableField<ShreddingReportColumnRecord, String> HEADER_COLOR = createField(DSL.name("header_color"), SQLDataType.VARCHAR(32).nullable(false).defaultValue(DSL.field(DSL.raw("''::character varying"), SQLDataType.VARCHAR)), this, "");

    /**
     * The column <code>shredding_report_column.position</code>.
     */
    public final TableField<ShreddingReportColumnRecord, Integer> POSITION = createField(DSL.name("position"), SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.INTEGER)), this, "");

    /**
     * The column <code>shredding_report_column.width</code>.
     */
    public final TableField<ShreddingReportColumnRecord, Integer> WIDTH = createField(DSL.name("width"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>shredding_report_column.number_format</code>.
     */
    public final TableField<ShreddingReportColumnRecord, String> NUMBER_FORMAT = createField(DSL.name("number_format"), SQLDataType.VARCHAR(16), this, "");

    /**
     * The column <code>shredding_report_column.number_unit</code>.
     */
    public final TableField<ShreddingReportColumnRecord, String> NUMBER_UNIT = createField(DSL.name("number_unit"), SQLDataType.VARCHAR(32), this, "");

    /**
     * The column <code>shredding_report_column.number_unit_position</code>.
     */
    public final TableField<ShreddingReportColumnRecord, String> NUMBER_UNIT_POSITION = createField(DSL.name("number_unit_position"), SQLDataType.VARCHAR(8), this, "");

    /**
     * The column <code>shredding_report_column.pinned</code>.
     */
    public final TableField<ShreddingReportColumnRecord, Boolean> PINNED = createField(DSL.name("pinned"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>shredding_report_column.repeatable</code>.
     */
    public final TableField<ShreddingReportColumnRecord, Boolean> REPEATABLE = createField(DSL.name("repeatable"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>shredding_report_column.renamable</code>.
     */
    public final TableField<ShreddingReportColumnRecord, Boolean> RENAMABLE = createField(DSL.name("renamable"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>shredding_report_column.formula_expr</code>.
     */
    public final TableField<ShreddingReportColumnRecord, String> FORMULA_EXPR = createField(DSL.name("formula_expr"), SQLDataType.CLOB, this, "");

    /**
     * Cached self-join path, built on first use; transient, so after deserialization it is null
     * again and the accessor rebuilds it.
     */
    private transient ShreddingReportColumnPath _shreddingReportColumn;

    /**
     * Get the implicit join path to the
     * <code>public.shredding_report_column</code> table.
     */
    public ShreddingReportColumnPath shreddingReportColumn() {
        // The foreign key is passed as childPath with a null parentPath, so the path is a to-one
        // join from this row to the row named by duplicated_from_id. It is cached per instance, so
        // each alias gets its own path rooted at that alias.
        if (_shreddingReportColumn == null)
            _shreddingReportColumn = new ShreddingReportColumnPath(this, Keys.SHREDDING_REPORT_COLUMN__SHREDDING_REPORT_COLUMN_DUPLICATED_FROM_FKEY, null);

        return _shreddingReportColumn;
    }

    /**
     * Cached to-one path to the group table; like the other caches, it is transient and filled
     * lazily.
     */
    private transient ShreddingReportGroup.ShreddingReportGroupPath _shreddingReportGroup;

    /**
     * Get the implicit join path to the
     * <code>public.shredding_report_group</code> table.
     */
    public ShreddingReportGroup.ShreddingReportGroupPath shreddingReportGroup() {
        // Built from the group foreign key as childPath, so joining follows group_id from this row
        // to one group row.
        if (_shreddingReportGroup == null)
            _shreddingReportGroup = new ShreddingReportGroup.ShreddingReportGroupPath(this, Keys.SHREDDING_REPORT_COLUMN__SHREDDING_REPORT_COLUMN_GROUP_FKEY, null);

        return _shreddingReportGroup;
    }

    /**
     * Cached to-one path to the owning report, filled on first call to the accessor below.
     */
    private transient ShreddingReport.ShreddingReportPath _shreddingReport;

    /**
     * Get the implicit join path to the
     * <code>public.shredding_report</code> table.
     */
    public ShreddingReport.ShreddingReportPath shreddingReport() {
        // Uses the report foreign key, which per getReferences is one of this table's three
        // outgoing references, to join each column to its single report.
        if (_shreddingReport == null)
            _shreddingReport = new ShreddingReport.ShreddingReportPath(this, Keys.SHREDDING_REPORT_COLUMN__SHREDDING_REPORT_COLUMN_REPORT_FKEY, null);

        return _shreddingReport;
    }

    /**
     * Cached to-many path to the cell values that reference this column.
     */
    private transient ShreddingReportCellValue.ShreddingReportCellValuePath _shreddingReportCellValue;

    /**
     * Get the implicit to-many join path to the
     * <code>public.shredding_report_cell_value</code> table
     */
    public ShreddingReportCellValue.ShreddingReportCellValuePath shreddingReportCellValue() {
        // Here childPath is null and parentPath is the inverse of the cell value table's column
        // key, so the join runs in the reverse direction. One column row can match many cell value
        // rows.
        if (_shreddingReportCellValue == null)
            _shreddingReportCellValue = new ShreddingReportCellValue.ShreddingReportCellValuePath(this, null, Keys.SHREDDING_REPORT_CELL_VALUE__SHREDDING_REPORT_CELL_VALUE_COLUMN_FKEY.getInverseKey());

        return _shreddingReportCellValue;
    }

    /**
     * Cached to-many path to the column value rows that point at this column.
     */
    private transient ShreddingReportColumnValue.ShreddingReportColumnValuePath _shreddingReportColumnValue;

    /**
     * Get the implicit to-many join path to the
     * <code>public.shredding_report_column_value</code> table
     */
    public ShreddingReportColumnValue.ShreddingReportColumnValuePath shreddingReportColumnValue() {
        // Takes the inverse of the column value table's column key as parentPath, the mirror of
        // the to-one path that ShreddingReportColumnValue builds with the same key.
        if (_shreddingReportColumnValue == null)
            _shreddingReportColumnValue = new ShreddingReportColumnValue.ShreddingReportColumnValuePath(this, null, Keys.SHREDDING_REPORT_COLUMN_VALUE__SHREDDING_REPORT_COLUMN_VALUE_COLUMN_FKEY.getInverseKey());

        return _shreddingReportColumnValue;
    }

    /**
     * Funnels aliasing and renaming into the full constructor with no parameters and no filter
     * condition.
     */
    private ShreddingReportColumn(Name alias, Table<ShreddingReportColumnRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    /**
     * Every non-path constructor ends here. aliased is null for a base or renamed table and
     * non-null for an alias, and a non-null where turns the instance into an inline derived table.
     */
    private ShreddingReportColumn(Name alias, Table<ShreddingReportColumnRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.shredding_report_column</code> table reference
     */
    public ShreddingReportColumn(String alias) {
        // Passes the static instance as the aliased table, so the new name renders as an alias
        // over shredding_report_column.
        this(DSL.name(alias), SHREDDING_REPORT_COLUMN);
    }

    /**
     * Create an aliased <code>public.shredding_report_column</code> table reference
     */
    public ShreddingReportColumn(Name alias) {
        // Same as the String form, but with a Name supplied directly, so no quoting or conversion
        // step is needed.
        this(alias, SHREDDING_REPORT_COLUMN);
    }

    /**
     * Create a <code>public.shredding_report_column</code> table reference
     */
    public ShreddingReportColumn() {
        // Passes null rather than SHREDDING_REPORT_COLUMN because this constructor creates that
        // static field, which is still null while the constructor runs.
        this(DSL.name("shredding_report_column"), null);
    }

    /**
     * Called by path types, including those of other tables. A non-null childPath gives a to-one
     * join from the table O, and a non-null parentPath gives a to-many join.
     */
    public <O extends Record> ShreddingReportColumn(Table<O> path, ForeignKey<O, ShreddingReportColumnRecord> childPath, InverseForeignKey<O, ShreddingReportColumnRecord> parentPath) {
        super(path, childPath, parentPath, SHREDDING_REPORT_COLUMN);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class ShreddingReportColumnPath extends ShreddingReportColumn implements Path<ShreddingReportColumnRecord> {

        /**
         * The Path subtype adds no columns; it only marks the instance as usable for path-based
         * joins.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Used by the lazily built accessors on this and other tables to start a join from a given
         * table.
         */
        public <O extends Record> ShreddingReportColumnPath(Table<O> path, ForeignKey<O, ShreddingReportColumnRecord> childPath, InverseForeignKey<O, ShreddingReportColumnRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        private ShreddingReportColumnPath(Name alias, Table<ShreddingReportColumnRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Overridden so that aliasing a path returns a path again rather than a plain
         * ShreddingReportColumn.
         */
        @Override
        public ShreddingReportColumnPath as(String alias) {
            return new ShreddingReportColumnPath(DSL.name(alias), this);
        }

        /**
         * Keeps the supplied Name as the alias and records this path as the aliased table.
         */
        @Override
        public ShreddingReportColumnPath as(Name alias) {
            return new ShreddingReportColumnPath(alias, this);
        }

        /**
         * Only the qualified name of the given table is used; its columns and keys are ignored.
         */
        @Override
        public ShreddingReportColumnPath as(Table<?> alias) {
            return new ShreddingReportColumnPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased instance reports no schema and the base or renamed one reports PUBLIC, so
        // schema qualification applies only to the real table name.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Returns a new list on each call, holding the indexes on duplicated_from, group and
        // report.
        return Arrays.asList(Indexes.SHREDDING_REPORT_COLUMN_DUPLICATED_FROM_IDX, Indexes.SHREDDING_REPORT_COLUMN_GROUP_IDX, Indexes.SHREDDING_REPORT_COLUMN_REPORT_IDX);
    }

    @Override
    public Identity<ShreddingReportColumnRecord, Integer> getIdentity() {
        // The cast is unchecked; it narrows the identity to Integer, matching ID, the only field
        // declared identity(true).
        return (Identity<ShreddingReportColumnRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<ShreddingReportColumnRecord> getPrimaryKey() {
        // The primary key jOOQ uses to identify rows when storing, updating or deleting records.
        return Keys.SHREDDING_REPORT_COLUMN_PKEY;
    }

    @Override
    public List<UniqueKey<ShreddingReportColumnRecord>> getUniqueKeys() {
        // The unique key that getUniqueKeys exposes alongside the primary key.
        return Arrays.asList(Keys.SHREDDING_REPORT_COLUMN_REPORT_NAME_KEY);
    }

    @Override
    public List<ForeignKey<ShreddingReportColumnRecord, ?>> getReferences() {
        // The three outgoing foreign keys, the same ones the to-one path accessors above use.
        return Arrays.asList(Keys.SHREDDING_REPORT_COLUMN__SHREDDING_REPORT_COLUMN_DUPLICATED_FROM_FKEY, Keys.SHREDDING_REPORT_COLUMN__SHREDDING_REPORT_COLUMN_GROUP_FKEY, Keys.SHREDDING_REPORT_COLUMN__SHREDDING_REPORT_COLUMN_REPORT_FKEY);
    }

    @Override
    public ShreddingReportColumn as(String alias) {
        // Aliasing keeps this instance as the aliased table, so an alias of an alias still traces
        // back to the same table definition.
        return new ShreddingReportColumn(DSL.name(alias), this);
    }

    @Override
    public ShreddingReportColumn as(Name alias) {
        // Same as the String form with a ready-made Name.
        return new ShreddingReportColumn(alias, this);
    }

    @Override
    public ShreddingReportColumn as(Table<?> alias) {
        // Only the other table's qualified name is taken as the alias.
        return new ShreddingReportColumn(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingReportColumn rename(String name) {
        // Passing null for aliased gives a table under a new name, not an alias, while keeping
        // this table's columns.
        return new ShreddingReportColumn(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingReportColumn rename(Name name) {
        // Same as the String rename, but takes a ready-made Name.
        return new ShreddingReportColumn(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingReportColumn rename(Table<?> name) {
        // Uses only the qualified name of the given table.
        return new ShreddingReportColumn(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportColumn where(Condition condition) {
        // The derived table keeps the current name. It stays linked to this instance only when
        // this is already an alias, otherwise it is treated as a base table with a filter.
        return new ShreddingReportColumn(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportColumn where(Collection<? extends Condition> conditions) {
        // The collection is combined with AND into one condition and then filtered as in the
        // single-condition form.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportColumn where(Condition... conditions) {
        // Varargs form of the same AND combination.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportColumn where(Field<Boolean> condition) {
        // Wraps a boolean-typed field as a condition.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingReportColumn where(SQL condition) {
        // The @PlainSQL forms insert the SQL text as written, so the caller must keep it valid for
        // the target database.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingReportColumn where(String condition) {
        // The whole string becomes the filter condition.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingReportColumn where(String condition, Object... binds) {
        // The binds are passed to DSL.condition with the SQL text, which holds the placeholders
        // they fill.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingReportColumn where(String condition, QueryPart... parts) {
        // The query parts are passed to DSL.condition together with the SQL text, to be rendered
        // into it.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportColumn whereExists(Select<?> select) {
        // Keeps only rows for which the given subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportColumn whereNotExists(Select<?> select) {
        // Keeps only rows for which the given subquery returns no rows.
        return where(DSL.notExists(select));
    }
}
