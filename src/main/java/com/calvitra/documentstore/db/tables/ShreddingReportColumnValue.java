/*
 * Describes the shredding_report_column_value table to jOOQ: its typed columns, its primary key
 * and index, and its single foreign key to shredding_report_column. The static
 * SHREDDING_REPORT_COLUMN_VALUE instance is the root that every alias, rename and where call
 * builds a new instance from. One lazily cached path gives a to-one join from a value row to its
 * column. That column table uses the same foreign key in reverse for its to-many path back here.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.ShreddingReportColumnValueRecord;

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
 * jOOQ-generated table representation for
 * shredding_report_column_value.
 */
public class ShreddingReportColumnValue extends TableImpl<ShreddingReportColumnValueRecord> {

    /**
     * Serializable through TableImpl, which is why the path cache below is transient.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>shredding_report_column_value</code>
     */
    public static final ShreddingReportColumnValue SHREDDING_REPORT_COLUMN_VALUE = new ShreddingReportColumnValue();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<ShreddingReportColumnValueRecord> getRecordType() {
        // The record type jOOQ creates for rows fetched from this table or its aliases.
        return ShreddingReportColumnValueRecord.class;
    }

    /**
     * The column <code>shredding_report_column_value.id</code>.
     */
    public final TableField<ShreddingReportColumnValueRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>shredding_report_column_value.column_id</code>.
     */
    public final TableField<ShreddingReportColumnValueRecord, Integer> COLUMN_ID = createField(DSL.name("column_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>shredding_report_column_value.value</code>.
     */
    public final TableField<ShreddingReportColumnValueRecord, String> VALUE = createField(DSL.name("value"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>shredding_report_column_value.color</code>.
     */
    public final TableField<ShreddingReportColumnValueRecord, String> COLOR = createField(DSL.name("color"), SQLDataType.VARCHAR(32).nullable(false).defaultValue(DSL.field(DSL.raw("'gray'::character varying"), SQLDataType.VARCHAR)), this, "");

    /**
     * The column <code>shredding_report_column_value.position</code>.
     */
    public final TableField<ShreddingReportColumnValueRecord, Integer> POSITION = createField(DSL.name("position"), SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.INTEGER)), this, "");

    /**
     * Transient cache for the join path to the owning column; null until first use and again after
     * deserialization.
     */
    private transient ShreddingReportColumn.ShreddingReportColumnPath _shreddingReportColumn;

    /**
     * Get the implicit join path to the
     * <code>public.shredding_report_column</code> table.
     */
    public ShreddingReportColumn.ShreddingReportColumnPath shreddingReportColumn() {
        // The column foreign key is passed as childPath, making this a to-one join from each value
        // row to the single column named by column_id.
        if (_shreddingReportColumn == null)
            _shreddingReportColumn = new ShreddingReportColumn.ShreddingReportColumnPath(this, Keys.SHREDDING_REPORT_COLUMN_VALUE__SHREDDING_REPORT_COLUMN_VALUE_COLUMN_FKEY, null);

        return _shreddingReportColumn;
    }

    /**
     * Delegates to the full constructor with no parameters and no filter.
     */
    private ShreddingReportColumnValue(Name alias, Table<ShreddingReportColumnValueRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    /**
     * All non-path constructors end here. A null aliased means a base or renamed table, and a
     * non-null where makes an inline derived table.
     */
    private ShreddingReportColumnValue(Name alias, Table<ShreddingReportColumnValueRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.shredding_report_column_value</code>
     * table reference
     */
    public ShreddingReportColumnValue(String alias) {
        // Aliases the static instance, so the given name renders as an alias over
        // shredding_report_column_value.
        this(DSL.name(alias), SHREDDING_REPORT_COLUMN_VALUE);
    }

    /**
     * Create an aliased <code>public.shredding_report_column_value</code>
     * table reference
     */
    public ShreddingReportColumnValue(Name alias) {
        // Same as the String form, with a Name supplied directly.
        this(alias, SHREDDING_REPORT_COLUMN_VALUE);
    }

    /**
     * Create a <code>public.shredding_report_column_value</code> table reference
     */
    public ShreddingReportColumnValue() {
        // Must pass null rather than SHREDDING_REPORT_COLUMN_VALUE, since this constructor creates
        // that static field and it is still null during the call.
        this(DSL.name("shredding_report_column_value"), null);
    }

    /**
     * Used by path types; a non-null childPath gives a to-one join from O, and a non-null
     * parentPath gives a to-many join.
     */
    public <O extends Record> ShreddingReportColumnValue(Table<O> path, ForeignKey<O, ShreddingReportColumnValueRecord> childPath, InverseForeignKey<O, ShreddingReportColumnValueRecord> parentPath) {
        super(path, childPath, parentPath, SHREDDING_REPORT_COLUMN_VALUE);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class ShreddingReportColumnValuePath extends ShreddingReportColumnValue implements Path<ShreddingReportColumnValueRecord> {

        /**
         * The path subtype only adds the Path marker so the table can be the target of path-based
         * joins.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Called by ShreddingReportColumn's to-many accessor with a null childPath and an inverse
         * key.
         */
        public <O extends Record> ShreddingReportColumnValuePath(Table<O> path, ForeignKey<O, ShreddingReportColumnValueRecord> childPath, InverseForeignKey<O, ShreddingReportColumnValueRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        private ShreddingReportColumnValuePath(Name alias, Table<ShreddingReportColumnValueRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Returns a path type so that aliasing does not drop path behaviour.
         */
        @Override
        public ShreddingReportColumnValuePath as(String alias) {
            return new ShreddingReportColumnValuePath(DSL.name(alias), this);
        }

        /**
         * Keeps the supplied Name as the alias over this path.
         */
        @Override
        public ShreddingReportColumnValuePath as(Name alias) {
            return new ShreddingReportColumnValuePath(alias, this);
        }

        /**
         * Only the other table's qualified name is used as the alias.
         */
        @Override
        public ShreddingReportColumnValuePath as(Table<?> alias) {
            return new ShreddingReportColumnValuePath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // Aliased instances report no schema and the base table reports PUBLIC.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // A new single-element list on each call, holding the index on the column reference.
        return Arrays.asList(Indexes.SHREDDING_REPORT_COLUMN_VALUE_COLUMN_IDX);
    }

    @Override
    public Identity<ShreddingReportColumnValueRecord, Integer> getIdentity() {
        // Unchecked cast narrowing the identity to Integer, matching ID, the only identity column.
        return (Identity<ShreddingReportColumnValueRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<ShreddingReportColumnValueRecord> getPrimaryKey() {
        // The primary key jOOQ uses to locate rows when storing or deleting records.
        return Keys.SHREDDING_REPORT_COLUMN_VALUE_PKEY;
    }

    @Override
    public List<ForeignKey<ShreddingReportColumnValueRecord, ?>> getReferences() {
        // The one outgoing reference, the same key the path accessor above joins on.
        return Arrays.asList(Keys.SHREDDING_REPORT_COLUMN_VALUE__SHREDDING_REPORT_COLUMN_VALUE_COLUMN_FKEY);
    }

    @Override
    public ShreddingReportColumnValue as(String alias) {
        // Records this instance as the aliased table, so chained aliases still resolve to this
        // definition.
        return new ShreddingReportColumnValue(DSL.name(alias), this);
    }

    @Override
    public ShreddingReportColumnValue as(Name alias) {
        // Same as the String form with a Name.
        return new ShreddingReportColumnValue(alias, this);
    }

    @Override
    public ShreddingReportColumnValue as(Table<?> alias) {
        // Uses only the other table's qualified name.
        return new ShreddingReportColumnValue(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingReportColumnValue rename(String name) {
        // A null aliased gives a differently named table with the same columns, not an alias.
        return new ShreddingReportColumnValue(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingReportColumnValue rename(Name name) {
        // Same as the String rename with a ready-made Name.
        return new ShreddingReportColumnValue(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingReportColumnValue rename(Table<?> name) {
        // Takes just the qualified name of the given table.
        return new ShreddingReportColumnValue(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportColumnValue where(Condition condition) {
        // Keeps the current name, and links back to this instance only when it is already an
        // alias.
        return new ShreddingReportColumnValue(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportColumnValue where(Collection<? extends Condition> conditions) {
        // Combines the collection with AND, then filters as in the single-condition form.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportColumnValue where(Condition... conditions) {
        // Varargs form of the same AND combination.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportColumnValue where(Field<Boolean> condition) {
        // Treats the boolean field as the filter condition.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingReportColumnValue where(SQL condition) {
        // Plain SQL is inserted as written; the caller is responsible for its correctness.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingReportColumnValue where(String condition) {
        // The whole string becomes the filter condition.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingReportColumnValue where(String condition, Object... binds) {
        // The binds are passed with the SQL text to fill its placeholders.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingReportColumnValue where(String condition, QueryPart... parts) {
        // The query parts are passed with the SQL text to be rendered into it.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportColumnValue whereExists(Select<?> select) {
        // Keeps only rows for which the subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportColumnValue whereNotExists(Select<?> select) {
        // Keeps only rows for which the subquery returns no rows.
        return where(DSL.notExists(select));
    }
}
