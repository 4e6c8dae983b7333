/*
 * Describes the shredding_template_columns table to jOOQ so queries can use its columns, keys,
 * index and joins with static types. SHREDDING_TEMPLATE_COLUMNS is the shared unaliased instance.
 * The alias constructors and as() wrap an existing instance, while rename() and the no-argument
 * constructor pass no aliased table and so stand alone. Join paths to shredding_template_groups,
 * shredding_templates and shredding_template_column_values are built on first use and cached per
 * instance. Every where() overload reduces its input to one Condition and ends in
 * where(Condition), which wraps this table with that filter.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplateColumnsRecord;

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
 * A column within a shredding template.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class ShreddingTemplateColumns extends TableImpl<ShreddingTemplateColumnsRecord> {

    // Fixed serial version for this Serializable table type; the cached join paths below are
    // transient, so they are never written out with it.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>shredding_template_columns</code>
     */
    public static final ShreddingTemplateColumns SHREDDING_TEMPLATE_COLUMNS = new ShreddingTemplateColumns();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<ShreddingTemplateColumnsRecord> getRecordType() {
        // jOOQ builds an instance of this record class for each row fetched through this table.
        return ShreddingTemplateColumnsRecord.class;
    }

    /**
     * The column <code>shredding_template_columns.id</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>shredding_template_columns.template_id</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, Integer> TEMPLATE_ID = createField(DSL.name("template_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>shredding_template_columns.group_id</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, Integer> GROUP_ID = createField(DSL.name("group_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>shredding_template_columns.name</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, String> NAME = createField(DSL.name("name"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>shredding_template_columns.column_type</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, String> COLUMN_TYPE = createField(DSL.name("column_type"), SQLDataType.VARCHAR(32).nullable(false), this, "");

    /**
     * The column <code>shredding_template_columns.header_color</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, String> HEADER_COLOR = createField(DSL.name("header_color"), SQLDataType.VARCHAR(32).nullable(false).defaultValue(DSL.field(DSL.raw("''::character varying"), SQLDataType.VARCHAR)), this, "");

    /**
     * The column <code>shredding_template_columns.position</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, Integer> POSITION = createField(DSL.name("position"), SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.INTEGER)), this, "");

    /**
     * The column <code>shredding_template_columns.width</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, Integer> WIDTH = createField(DSL.name("width"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>shredding_template_columns.number_format</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, String> NUMBER_FORMAT = createField(DSL.name("number_format"), SQLDataType.VARCHAR(16), this, "");

    /**
     * The column <code>shredding_template_columns.number_unit</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, String> NUMBER_UNIT = createField(DSL.name("number_unit"), SQLDataType.VARCHAR(32), this, "");

    /**
     * The column <code>shredding_template_columns.number_unit_position</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, String> NUMBER_UNIT_POSITION = createField(DSL.name("number_unit_position"), SQLDataType.VARCHAR(8), this, "");

    /**
     * The column <code>shredding_template_columns.pinned</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, Boolean> PINNED = createField(DSL.name("pinned"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>shredding_template_columns.repeatable</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, Boolean> REPEATABLE = createField(DSL.name("repeatable"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>shredding_template_columns.renamable</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, Boolean> RENAMABLE = createField(DSL.name("renamable"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>shredding_template_columns.formula_expr</code>.
     */
    public final TableField<ShreddingTemplateColumnsRecord, String> FORMULA_EXPR = createField(DSL.name("formula_expr"), SQLDataType.CLOB, this, "");

    // Builds an alias of the given table, or the table itself when aliased is null, with no
    // parameters and no filter.
    private ShreddingTemplateColumns(Name alias, Table<ShreddingTemplateColumnsRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    private ShreddingTemplateColumns(Name alias, Table<ShreddingTemplateColumnsRecord> aliased, Field<?>[] parameters, Condition where) {
        // Schema is null here because getSchema() supplies it instead. The table comment is empty.
        // When where is not null, this reference becomes a filtered inline derived table.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>shredding_template_columns</code> table
     * reference
     */
    public ShreddingTemplateColumns(String alias) {
        // String aliases are turned into a Name and always point at the shared reference instance,
        // so every alias sees the same column and key definitions.
        this(DSL.name(alias), SHREDDING_TEMPLATE_COLUMNS);
    }

    /**
     * Create an aliased <code>shredding_template_columns</code> table
     * reference
     */
    public ShreddingTemplateColumns(Name alias) {
        this(alias, SHREDDING_TEMPLATE_COLUMNS);
    }

    /**
     * Create a <code>shredding_template_columns</code> table reference
     */
    public ShreddingTemplateColumns() {
        // Passing null as the aliased table makes this the real table rather than an alias. The
        // shared SHREDDING_TEMPLATE_COLUMNS is made this way during class initialisation, before
        // any alias constructor can refer to it.
        this(DSL.name("shredding_template_columns"), null);
    }

    // Starts an implicit join from path. The callers in this document give either a foreign key
    // from path to this table as childPath, or an inverse key for a to-many join as parentPath,
    // leaving the other null.
    public <O extends Record> ShreddingTemplateColumns(Table<O> path, ForeignKey<O, ShreddingTemplateColumnsRecord> childPath, InverseForeignKey<O, ShreddingTemplateColumnsRecord> parentPath) {
        // SHREDDING_TEMPLATE_COLUMNS is passed as the base table, so the path reuses the reference
        // definition's columns and keys.
        super(path, childPath, parentPath, SHREDDING_TEMPLATE_COLUMNS);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class ShreddingTemplateColumnsPath extends ShreddingTemplateColumns implements Path<ShreddingTemplateColumnsRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends Record> ShreddingTemplateColumnsPath(Table<O> path, ForeignKey<O, ShreddingTemplateColumnsRecord> childPath, InverseForeignKey<O, ShreddingTemplateColumnsRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Private so that only the as() overloads below create aliased paths.
         */
        private ShreddingTemplateColumnsPath(Name alias, Table<ShreddingTemplateColumnsRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Overridden so that aliasing a path returns a path again; the inherited as() would return
         * a plain ShreddingTemplateColumns that no longer implements Path.
         */
        @Override
        public ShreddingTemplateColumnsPath as(String alias) {
            return new ShreddingTemplateColumnsPath(DSL.name(alias), this);
        }

        @Override
        public ShreddingTemplateColumnsPath as(Name alias) {
            return new ShreddingTemplateColumnsPath(alias, this);
        }

        @Override
        public ShreddingTemplateColumnsPath as(Table<?> alias) {
            // Only the other table's qualified name is taken as the alias; none of its columns or
            // keys carry over.
            return new ShreddingTemplateColumnsPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An alias gets no schema, so it is rendered by its bare alias name; the unaliased table
        // belongs to Public.PUBLIC.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // A new fixed-size list is built on each call; its single entry comes from Indexes.
        return Arrays.asList(Indexes.SHREDDING_TEMPLATE_COLUMNS_TEMPLATE_IDX);
    }

    @Override
    public Identity<ShreddingTemplateColumnsRecord, Integer> getIdentity() {
        // The cast only narrows the inherited identity to an Integer key; ID is the only column
        // here declared with identity(true).
        return (Identity<ShreddingTemplateColumnsRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<ShreddingTemplateColumnsRecord> getPrimaryKey() {
        // The key object comes from Keys, and the same instance is returned on every call.
        return Keys.SHREDDING_TEMPLATE_COLUMNS_PKEY;
    }

    @Override
    public List<ForeignKey<ShreddingTemplateColumnsRecord, ?>> getReferences() {
        // These two outgoing keys, the group key and the template key, are the same ones that
        // shreddingTemplateGroups() and shreddingTemplates() join through.
        return Arrays.asList(Keys.SHREDDING_TEMPLATE_COLUMNS__SHREDDING_TEMPLATE_COLUMNS_GROUP_FKEY, Keys.SHREDDING_TEMPLATE_COLUMNS__SHREDDING_TEMPLATE_COLUMNS_TEMPLATE_FKEY);
    }

    // Cached per instance and transient, so an instance restored from serialization starts with
    // null and rebuilds the path on first use.
    private transient ShreddingTemplateGroups.ShreddingTemplateGroupsPath _shreddingTemplateGroups;

    /**
     * Get the implicit join path to the
     * <code>public.shredding_template_groups</code> table.
     */
    public ShreddingTemplateGroups.ShreddingTemplateGroupsPath shreddingTemplateGroups() {
        // Created once and then reused, so repeated calls on one instance return the same path
        // object. The group key goes in as childPath, which makes this a to-one join from a column
        // row to its group.
        if (_shreddingTemplateGroups == null)
            _shreddingTemplateGroups = new ShreddingTemplateGroups.ShreddingTemplateGroupsPath(this, Keys.SHREDDING_TEMPLATE_COLUMNS__SHREDDING_TEMPLATE_COLUMNS_GROUP_FKEY, null);

        return _shreddingTemplateGroups;
    }

    private transient ShreddingTemplates.ShreddingTemplatesPath _shreddingTemplates;

    /**
     * Get the implicit join path to the
     * <code>public.shredding_templates</code> table.
     */
    public ShreddingTemplates.ShreddingTemplatesPath shreddingTemplates() {
        // Same lazy caching, following the template key from this table to its owning template.
        if (_shreddingTemplates == null)
            _shreddingTemplates = new ShreddingTemplates.ShreddingTemplatesPath(this, Keys.SHREDDING_TEMPLATE_COLUMNS__SHREDDING_TEMPLATE_COLUMNS_TEMPLATE_FKEY, null);

        return _shreddingTemplates;
    }

    private transient ShreddingTemplateColumnValues.ShreddingTemplateColumnValuesPath _shreddingTemplateColumnValues;

    /**
     * Get the implicit to-many join path to the
     * <code>public.shredding_template_column_values</code> table
     */
    public ShreddingTemplateColumnValues.ShreddingTemplateColumnValuesPath shreddingTemplateColumnValues() {
        // A to-many join: childPath is null, and the inverse of the column-values table's key to
        // this table is passed as parentPath. One column row can therefore match many value rows.
        if (_shreddingTemplateColumnValues == null)
            _shreddingTemplateColumnValues = new ShreddingTemplateColumnValues.ShreddingTemplateColumnValuesPath(this, null, Keys.SHREDDING_TEMPLATE_COLUMN_VALUES__SHREDDING_TEMPLATE_COLUMN_VALUES_COLUMN_FKEY.getInverseKey());

        return _shreddingTemplateColumnValues;
    }

    @Override
    public ShreddingTemplateColumns as(String alias) {
        // The new alias wraps this instance, so aliasing an alias keeps the chain back to the base
        // definition.
        return new ShreddingTemplateColumns(DSL.name(alias), this);
    }

    @Override
    public ShreddingTemplateColumns as(Name alias) {
        return new ShreddingTemplateColumns(alias, this);
    }

    @Override
    public ShreddingTemplateColumns as(Table<?> alias) {
        return new ShreddingTemplateColumns(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingTemplateColumns rename(String name) {
        // No aliased table is passed, so the result is a standalone table under the new name; any
        // filter on this instance is not carried over.
        return new ShreddingTemplateColumns(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingTemplateColumns rename(Name name) {
        return new ShreddingTemplateColumns(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingTemplateColumns rename(Table<?> name) {
        return new ShreddingTemplateColumns(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateColumns where(Condition condition) {
        // Keeps the current name. For an alias, this instance is kept as the aliased table; an
        // unaliased table takes the filter directly. For example, new
        // ShreddingTemplateColumns("c").where(cond) still renders as alias c, now restricted by
        // cond.
        return new ShreddingTemplateColumns(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateColumns where(Collection<? extends Condition> conditions) {
        // Combines the conditions with AND and hands the result to where(Condition), as every
        // overload below does.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateColumns where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateColumns where(Field<Boolean> condition) {
        // The Boolean field is turned into a condition that holds for rows where the field is
        // true.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingTemplateColumns where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingTemplateColumns where(String condition) {
        // The string is used as raw SQL text, so values should go through the binds overload
        // rather than being concatenated into it.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingTemplateColumns where(String condition, Object... binds) {
        // The bind values fill the placeholders in the SQL string, in order.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingTemplateColumns where(String condition, QueryPart... parts) {
        // The query parts are rendered into the placeholders of the SQL string.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateColumns whereExists(Select<?> select) {
        // The select is wrapped in EXISTS, so a row stays only when the subquery returns at least
        // one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateColumns whereNotExists(Select<?> select) {
        // The select is wrapped in NOT EXISTS, so a row stays only when the subquery returns no
        // rows.
        return where(DSL.notExists(select));
    }
}
