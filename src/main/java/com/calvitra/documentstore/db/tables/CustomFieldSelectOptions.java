/*
 * Describes the public.custom_field_select_options table to jOOQ, so queries can use typed columns
 * instead of SQL strings: five columns, an identity, a primary key, one index and one foreign key.
 * The shared CUSTOM_FIELD_SELECT_OPTIONS instance is the unaliased base table. Aliases, renames
 * and where-filtered derived tables are new instances made through one private constructor. The
 * nested Path subtype, together with customFieldDefinitions, customFieldValueSelections and
 * customFieldValues, lets a query join along foreign keys without writing join conditions. Each
 * join path object is built on first use and cached per instance.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.CustomFieldSelectOptionsRecord;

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

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class CustomFieldSelectOptions extends TableImpl<CustomFieldSelectOptionsRecord> {
    private static final long serialVersionUID = 1L;
    // Built during class initialisation; the public alias constructors pass it as the aliased
    // table, so every alias refers back to this one base instance.
    public static final CustomFieldSelectOptions CUSTOM_FIELD_SELECT_OPTIONS = new CustomFieldSelectOptions();

    @Override
    public Class<CustomFieldSelectOptionsRecord> getRecordType() {
        return CustomFieldSelectOptionsRecord.class;
    }

    // Marked identity(true), which is what lets getIdentity report this column, so the database
    // supplies its value on insert.
    public final TableField<CustomFieldSelectOptionsRecord, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false).identity(true), this, "");
    public final TableField<CustomFieldSelectOptionsRecord, Long> FIELD_DEFINITION_ID = createField(DSL.name("field_definition_id"), SQLDataType.BIGINT.nullable(false), this, "");
    // NAME allows 255 characters and COLOR 30; both are declared not null.
    public final TableField<CustomFieldSelectOptionsRecord, String> NAME = createField(DSL.name("name"), SQLDataType.VARCHAR(255).nullable(false), this, "");
    public final TableField<CustomFieldSelectOptionsRecord, String> COLOR = createField(DSL.name("color"), SQLDataType.VARCHAR(30).nullable(false), this, "");
    // DSL.raw puts the literal 0 into SQL unparsed, so an insert that leaves OPTION_ORDER unset
    // gets 0 from the database rather than null.
    public final TableField<CustomFieldSelectOptionsRecord, Integer> OPTION_ORDER = createField(DSL.name("option_order"), SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.INTEGER)), this, "");

    private CustomFieldSelectOptions(Name alias, Table<CustomFieldSelectOptionsRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // Every alias, rename and where variant ends up here; the null schema argument leaves
    // qualification to getSchema, and the condition becomes the derived table's filter.
    private CustomFieldSelectOptions(Name alias, Table<CustomFieldSelectOptionsRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>custom_field_select_options</code> table reference
     */
    public CustomFieldSelectOptions(String alias) {
        this(DSL.name(alias), CUSTOM_FIELD_SELECT_OPTIONS);
    }

    /**
     * Create an aliased <code>custom_field_select_options</code> table reference
     */
    public CustomFieldSelectOptions(Name alias) {
        this(alias, CUSTOM_FIELD_SELECT_OPTIONS);
    }

    /**
     * Create a <code>custom_field_select_options</code> table reference
     */
    public CustomFieldSelectOptions() {
        // Passing null as the aliased table makes this the base reference, so aliased() is false
        // and getSchema returns PUBLIC.
        this(DSL.name("custom_field_select_options"), null);
    }

    // Used for implicit joins: path is the table being joined from, with childPath given for a
    // to-one join or parentPath for a to-many one, as the join methods below do for their target
    // tables.
    public <O extends Record> CustomFieldSelectOptions(Table<O> path, ForeignKey<O, CustomFieldSelectOptionsRecord> childPath, InverseForeignKey<O, CustomFieldSelectOptionsRecord> parentPath) {
        super(path, childPath, parentPath, CUSTOM_FIELD_SELECT_OPTIONS);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class CustomFieldSelectOptionsPath extends CustomFieldSelectOptions implements Path<CustomFieldSelectOptionsRecord> {
        private static final long serialVersionUID = 1L;
        public <O extends Record> CustomFieldSelectOptionsPath(Table<O> path, ForeignKey<O, CustomFieldSelectOptionsRecord> childPath, InverseForeignKey<O, CustomFieldSelectOptionsRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Private so that only the as overrides below create Path aliases, keeping the Path type
         * after aliasing.
         */
        private CustomFieldSelectOptionsPath(Name alias, Table<CustomFieldSelectOptionsRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Overriding as keeps the result a CustomFieldSelectOptionsPath; the inherited version
         * would return the plain table type and drop Path.
         */
        @Override
        public CustomFieldSelectOptionsPath as(String alias) {
            return new CustomFieldSelectOptionsPath(DSL.name(alias), this);
        }

        @Override
        public CustomFieldSelectOptionsPath as(Name alias) {
            return new CustomFieldSelectOptionsPath(alias, this);
        }

        @Override
        public CustomFieldSelectOptionsPath as(Table<?> alias) {
            return new CustomFieldSelectOptionsPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased reference returns no schema so it renders by alias alone; the base table is
        // qualified with PUBLIC.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Only this one index is reported for the table.
        return Arrays.asList(Indexes.IDX_CUSTOM_FIELD_SELECT_OPTS);
    }

    @Override
    public Identity<CustomFieldSelectOptionsRecord, Long> getIdentity() {
        // The cast only narrows the key type to Long; the identity itself comes from the ID column
        // flagged identity(true).
        return (Identity<CustomFieldSelectOptionsRecord, Long>) super.getIdentity();
    }

    @Override
    public UniqueKey<CustomFieldSelectOptionsRecord> getPrimaryKey() {
        return Keys.CUSTOM_FIELD_SELECT_OPTIONS_PKEY;
    }

    @Override
    public List<ForeignKey<CustomFieldSelectOptionsRecord, ?>> getReferences() {
        return Arrays.asList(Keys.CUSTOM_FIELD_SELECT_OPTIONS__CUSTOM_FIELD_SELECT_OPTIONS_FIELD_DEFINITION_ID_FKEY);
    }

    // Transient, so it is not serialised and is rebuilt on the first call after deserialisation;
    // each alias instance keeps its own cached path.
    private transient CustomFieldDefinitions.CustomFieldDefinitionsPath _customFieldDefinitions;

    /**
     * Get the implicit join path to the <code>public.custom_field_definitions</code> table.
     */
    public CustomFieldDefinitions.CustomFieldDefinitionsPath customFieldDefinitions() {
        // The foreign key is passed as childPath with a null parentPath, giving a to-one join from
        // an option to its definition.
        if (_customFieldDefinitions == null)
            _customFieldDefinitions = new CustomFieldDefinitions.CustomFieldDefinitionsPath(this, Keys.CUSTOM_FIELD_SELECT_OPTIONS__CUSTOM_FIELD_SELECT_OPTIONS_FIELD_DEFINITION_ID_FKEY, null);

        return _customFieldDefinitions;
    }

    private transient CustomFieldValueSelections.CustomFieldValueSelectionsPath _customFieldValueSelections;

    /**
     * Get the implicit to-many join path to the
     * <code>public.custom_field_value_selections</code> table
     */
    public CustomFieldValueSelections.CustomFieldValueSelectionsPath customFieldValueSelections() {
        // Here the inverse of the selections table's key is passed as parentPath with childPath
        // null, giving a to-many join from one option to its selections.
        if (_customFieldValueSelections == null)
            _customFieldValueSelections = new CustomFieldValueSelections.CustomFieldValueSelectionsPath(this, null, Keys.CUSTOM_FIELD_VALUE_SELECTIONS__CUSTOM_FIELD_VALUE_SELECTIONS_OPTION_ID_FKEY.getInverseKey());

        return _customFieldValueSelections;
    }

    /**
     * Get the implicit many-to-many join path to the <code>public.custom_field_values</code> table
     */
    public CustomFieldValues.CustomFieldValuesPath customFieldValues() {
        // Two hops: first to the cached selections path, then from selections to values, so no
        // direct key between options and values is needed.
        return customFieldValueSelections().customFieldValues();
    }

    @Override
    public CustomFieldSelectOptions as(String alias) {
        // Returns a new instance that aliases this one; this instance and its cached join paths
        // are left unchanged.
        return new CustomFieldSelectOptions(DSL.name(alias), this);
    }

    @Override
    public CustomFieldSelectOptions as(Name alias) {
        return new CustomFieldSelectOptions(alias, this);
    }

    @Override
    public CustomFieldSelectOptions as(Table<?> alias) {
        return new CustomFieldSelectOptions(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldSelectOptions rename(String name) {
        // Passing null as the aliased table yields a base table under the new name with the same
        // columns, keys and PUBLIC schema, whereas as keeps pointing at this table.
        return new CustomFieldSelectOptions(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldSelectOptions rename(Name name) {
        return new CustomFieldSelectOptions(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldSelectOptions rename(Table<?> name) {
        return new CustomFieldSelectOptions(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldSelectOptions where(Condition condition) {
        // Keeps the qualified name and, only when this is an alias, passes this as the aliased
        // table, so filtering an alias keeps the alias; table parameters are dropped.
        return new CustomFieldSelectOptions(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldSelectOptions where(Collection<? extends Condition> conditions) {
        // The conditions are combined with AND; an empty collection gives jOOQ's no-op condition,
        // so nothing is filtered.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldSelectOptions where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldSelectOptions where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldSelectOptions where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldSelectOptions where(String condition) {
        // The text is placed into the SQL verbatim; values should go through the binds overload.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldSelectOptions where(String condition, Object... binds) {
        // Each ? placeholder in the text is replaced in order by the matching bind value, which is
        // sent as a bind value rather than as text.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldSelectOptions where(String condition, QueryPart... parts) {
        // The placeholders {0}, {1} and so on in the text are replaced by the matching query
        // parts.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldSelectOptions whereExists(Select<?> select) {
        // Keeps only rows for which the subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldSelectOptions whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
