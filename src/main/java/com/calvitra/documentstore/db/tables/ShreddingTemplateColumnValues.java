/*
 * Describes the public.shredding_template_column_values table to jOOQ. Each row is one allowed
 * value of a template column, with a display color and an ordering position. The plain table,
 * aliases, renamed copies, filtered derived tables and join paths are all immutable instances
 * built by the constructors, and most aliases refer back to the static reference instance. Beyond
 * its keys, the table also reports an index and an identity column. shreddingTemplateColumnsPath()
 * uses the single foreign key to build a cached implicit join path to shredding_template_columns.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplateColumnValuesRecord;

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
 * Column values for shredding template columns
 */
public class ShreddingTemplateColumnValues extends TableImpl<ShreddingTemplateColumnValuesRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of
     * <code>public.shredding_template_column_values</code>
     */
    public static final ShreddingTemplateColumnValues SHREDDING_TEMPLATE_COLUMN_VALUES = new ShreddingTemplateColumnValues();

    /**
     * jOOQ uses this class to build a typed record for each row fetched from this table.
     */
    @Override
    public Class<ShreddingTemplateColumnValuesRecord> getRecordType() {
        return ShreddingTemplateColumnValuesRecord.class;
    }

    /**
     * The column <code>public.shredding_template_column_values.id</code>.
     */
    public final TableField<ShreddingTemplateColumnValuesRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.shredding_template_column_values.column_id</code>.
     */
    public final TableField<ShreddingTemplateColumnValuesRecord, Integer> COLUMN_ID = createField(DSL.name("column_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.shredding_template_column_values.value</code>.
     */
    public final TableField<ShreddingTemplateColumnValuesRecord, String> VALUE = createField(DSL.name("value"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.shredding_template_column_values.color</code>.
     */
    public final TableField<ShreddingTemplateColumnValuesRecord, String> COLOR = createField(DSL.name("color"), SQLDataType.VARCHAR(32).nullable(false).defaultValue(DSL.field(DSL.raw("'gray'::character varying"), SQLDataType.VARCHAR)), this, "");

    /**
     * The column <code>public.shredding_template_column_values.position</code>.
     */
    public final TableField<ShreddingTemplateColumnValuesRecord, Integer> POSITION = createField(DSL.name("position"), SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.INTEGER)), this, "");

    /**
     * Passes null parameters and a null condition, so the result is a plain table or alias and not
     * a filtered derived table.
     */
    private ShreddingTemplateColumnValues(Name alias, Table<ShreddingTemplateColumnValuesRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    /**
     * The schema argument is null because getSchema() supplies it. A non-null where turns the
     * instance into an inline derived table.
     */
    private ShreddingTemplateColumnValues(Name alias, Table<ShreddingTemplateColumnValuesRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.shredding_template_column_values</code>
     * table reference
     */
    public ShreddingTemplateColumnValues(String alias) {
        // Points the alias at the reference instance, so aliased() becomes true and getSchema()
        // returns null.
        this(DSL.name(alias), SHREDDING_TEMPLATE_COLUMN_VALUES);
    }

    /**
     * Create an aliased <code>public.shredding_template_column_values</code>
     * table reference
     */
    public ShreddingTemplateColumnValues(Name alias) {
        this(alias, SHREDDING_TEMPLATE_COLUMN_VALUES);
    }

    /**
     * Create a <code>public.shredding_template_column_values</code> table
     * reference
     */
    public ShreddingTemplateColumnValues() {
        // Builds the base table. It wraps nothing, so getSchema() qualifies it with public.
        this(DSL.name("shredding_template_column_values"), null);
    }

    /**
     * Entry point for join paths that start at another table O. childPath is a foreign key from O
     * to this table, and parentPath is its inverse.
     */
    public <O extends org.jooq.Record> ShreddingTemplateColumnValues(Table<O> path, ForeignKey<O, ShreddingTemplateColumnValuesRecord> childPath, InverseForeignKey<O, ShreddingTemplateColumnValuesRecord> parentPath) {
        super(path, childPath, parentPath, SHREDDING_TEMPLATE_COLUMN_VALUES);
    }

    /**
     * A subclass producing a join path to this table
     */
    public static class ShreddingTemplateColumnValuesPath extends ShreddingTemplateColumnValues implements Path<ShreddingTemplateColumnValuesRecord> {

        private static final long serialVersionUID = 1L;
        /**
         * Path form of the table. Its as() overrides keep the Path type through aliasing.
         */
        public <O extends org.jooq.Record> ShreddingTemplateColumnValuesPath(Table<O> path, ForeignKey<O, ShreddingTemplateColumnValuesRecord> childPath, InverseForeignKey<O, ShreddingTemplateColumnValuesRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Reached only through the as() overrides below, which pass the current path as the
         * aliased table.
         */
        private ShreddingTemplateColumnValuesPath(Name alias, Table<ShreddingTemplateColumnValuesRecord> aliased) {
            super(alias, aliased);
        }

        @Override
        public ShreddingTemplateColumnValuesPath as(String alias) {
            return new ShreddingTemplateColumnValuesPath(DSL.name(alias), this);
        }

        @Override
        public ShreddingTemplateColumnValuesPath as(Name alias) {
            return new ShreddingTemplateColumnValuesPath(alias, this);
        }

        /**
         * Takes the other table's full qualified name as the alias.
         */
        @Override
        public ShreddingTemplateColumnValuesPath as(Table<?> alias) {
            return new ShreddingTemplateColumnValuesPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // Returns null for aliases so only the alias name appears in SQL.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Lets jOOQ know about the index named in Indexes, for example when it generates DDL from
        // this model.
        return Arrays.asList(Indexes.SHREDDING_TEMPLATE_COLUMN_VALUES_COLUMN_IDX);
    }

    @Override
    public Identity<ShreddingTemplateColumnValuesRecord, Integer> getIdentity() {
        // The cast narrows the inherited wildcard type. The identity itself is the ID column,
        // declared with identity(true), so inserts may leave ID unset and the database generates
        // it.
        return (Identity<ShreddingTemplateColumnValuesRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<ShreddingTemplateColumnValuesRecord> getPrimaryKey() {
        // The primary key constraint comes from Keys.
        return Keys.SHREDDING_TEMPLATE_COLUMN_VALUES_PKEY;
    }

    @Override
    public List<ForeignKey<ShreddingTemplateColumnValuesRecord, ?>> getReferences() {
        // A single foreign key, so implicit joins from this table reach only
        // shredding_template_columns.
        return Arrays.asList(Keys.SHREDDING_TEMPLATE_COLUMN_VALUES__SHREDDING_TEMPLATE_COLUMN_VALUES_COLUMN_FKEY);
    }

    /**
     * Transient and lazily built, so it is rebuilt on the first call after deserialization.
     */
    private transient ShreddingTemplateColumns.ShreddingTemplateColumnsPath _shreddingTemplateColumns;

    /**
     * Get the implicit join path to the
     * <code>public.shredding_template_columns</code> table.
     */
    public ShreddingTemplateColumns.ShreddingTemplateColumnsPath shreddingTemplateColumns() {
        // The first call creates the path rooted at this instance, and later calls on it reuse
        // that object. Every alias caches its own path.
        if (_shreddingTemplateColumns == null)
            _shreddingTemplateColumns = new ShreddingTemplateColumns.ShreddingTemplateColumnsPath(this, Keys.SHREDDING_TEMPLATE_COLUMN_VALUES__SHREDDING_TEMPLATE_COLUMN_VALUES_COLUMN_FKEY, null);

        return _shreddingTemplateColumns;
    }

    @Override
    public ShreddingTemplateColumnValues as(String alias) {
        // Wraps this instance, so an alias of a filtered table keeps the filter.
        return new ShreddingTemplateColumnValues(DSL.name(alias), this);
    }

    @Override
    public ShreddingTemplateColumnValues as(Name alias) {
        return new ShreddingTemplateColumnValues(alias, this);
    }

    @Override
    public ShreddingTemplateColumnValues as(Table<?> alias) {
        return new ShreddingTemplateColumnValues(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingTemplateColumnValues rename(String name) {
        // A null aliased table gives a plain table under the new name, with no alias or filter,
        // still in the public schema.
        return new ShreddingTemplateColumnValues(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingTemplateColumnValues rename(Name name) {
        return new ShreddingTemplateColumnValues(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingTemplateColumnValues rename(Table<?> name) {
        return new ShreddingTemplateColumnValues(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateColumnValues where(Condition condition) {
        // The qualified name is kept. Aliased instances pass themselves as the base so the filter
        // applies to the alias, and a base table passes null. A second where wraps the first
        // derived table.
        return new ShreddingTemplateColumnValues(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateColumnValues where(Collection<? extends Condition> conditions) {
        // The conditions are joined with AND and handed to where(Condition).
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateColumnValues where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateColumnValues where(Field<Boolean> condition) {
        // A boolean-typed field is converted into a condition before filtering.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingTemplateColumnValues where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingTemplateColumnValues where(String condition) {
        // The text is placed verbatim into the generated SQL.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingTemplateColumnValues where(String condition, Object... binds) {
        // The binds fill the placeholders in order as bind values.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingTemplateColumnValues where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateColumnValues whereExists(Select<?> select) {
        // Keeps rows for which the select returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateColumnValues whereNotExists(Select<?> select) {
        // Keeps rows for which the select returns no rows.
        return where(DSL.notExists(select));
    }
}
