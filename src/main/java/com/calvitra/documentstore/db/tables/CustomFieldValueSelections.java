/*
 * Describes the public custom_field_value_selections table to jOOQ: a link table whose rows pair a
 * non-null BIGINT value_id with a non-null BIGINT option_id. The static
 * CUSTOM_FIELD_VALUE_SELECTIONS is the base instance. Aliases, renames and filtered copies are
 * built from it, and each of those methods returns a new object rather than changing the one it is
 * called on. The two path accessors follow the option_id and value_id foreign keys, building each
 * join path once and caching it in a transient field. CustomFieldValues reaches select options by
 * calling customFieldValueSelections() and then customFieldSelectOptions() on that path.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.CustomFieldValueSelectionsRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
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
 * "this-escape" is suppressed because the column initialisers pass this to createField while the
 * object is still being constructed.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class CustomFieldValueSelections extends TableImpl<CustomFieldValueSelectionsRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>custom_field_value_selections</code>
     */
    public static final CustomFieldValueSelections CUSTOM_FIELD_VALUE_SELECTIONS = new CustomFieldValueSelections();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<CustomFieldValueSelectionsRecord> getRecordType() {
        // Tells jOOQ which record class to create for each row fetched from this table.
        return CustomFieldValueSelectionsRecord.class;
    }

    /**
     * The column <code>custom_field_value_selections.value_id</code>.
     */
    public final TableField<CustomFieldValueSelectionsRecord, Long> VALUE_ID = createField(DSL.name("value_id"), SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column <code>custom_field_value_selections.option_id</code>.
     */
    public final TableField<CustomFieldValueSelectionsRecord, Long> OPTION_ID = createField(DSL.name("option_id"), SQLDataType.BIGINT.nullable(false), this, "");

    // Transient, so it is null after deserialisation and the accessor rebuilds it on first use.
    private transient CustomFieldSelectOptions.CustomFieldSelectOptionsPath _customFieldSelectOptions;

    /**
     * Get the implicit join path to the <code>public.custom_field_select_options</code> table
     */
    public CustomFieldSelectOptions.CustomFieldSelectOptionsPath customFieldSelectOptions() {
        // Builds the path only on the first call per instance. The option_id foreign key is passed
        // as childPath with a null parentPath, making this a to-one join from a selection row to
        // the single select option it references.
        if (_customFieldSelectOptions == null)
            _customFieldSelectOptions = new CustomFieldSelectOptions.CustomFieldSelectOptionsPath(this, Keys.CUSTOM_FIELD_VALUE_SELECTIONS__CUSTOM_FIELD_VALUE_SELECTIONS_OPTION_ID_FKEY, null);

        return _customFieldSelectOptions;
    }

    private transient CustomFieldValues.CustomFieldValuesPath _customFieldValues;

    /**
     * Get the implicit join path to the
     * <code>public.custom_field_values</code> table
     */
    public CustomFieldValues.CustomFieldValuesPath customFieldValues() {
        // Same lazy pattern along the value_id foreign key, leading from a selection row to the
        // one custom_field_values row it belongs to.
        if (_customFieldValues == null)
            _customFieldValues = new CustomFieldValues.CustomFieldValuesPath(this, Keys.CUSTOM_FIELD_VALUE_SELECTIONS__CUSTOM_FIELD_VALUE_SELECTIONS_VALUE_ID_FKEY, null);

        return _customFieldValues;
    }

    private CustomFieldValueSelections(Name alias, Table<CustomFieldValueSelectionsRecord> aliased) {
        // Forwards with no table parameters and no where condition, so the result is a plain
        // alias.
        this(alias, aliased, (Field<?>[]) null, null);
    }

    private CustomFieldValueSelections(Name alias, Table<CustomFieldValueSelectionsRecord> aliased, Field<?>[] parameters, Condition where) {
        // Every non-path constructor ends here. The null second argument means no explicit schema
        // is given, and an empty comment and ordinary table options are supplied. A non-null where
        // turns the reference into a filtered derived table.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased
     * <code>public.custom_field_value_selections</code> table reference
     */
    public CustomFieldValueSelections(String alias) {
        // The aliased table is the shared base instance, so aliased() is true and columns are
        // qualified by the alias, e.g. new CustomFieldValueSelections("s").VALUE_ID refers to
        // s.value_id.
        this(DSL.name(alias), CUSTOM_FIELD_VALUE_SELECTIONS);
    }

    /**
     * Create an aliased
     * <code>public.custom_field_value_selections</code> table reference
     */
    public CustomFieldValueSelections(Name alias) {
        this(alias, CUSTOM_FIELD_VALUE_SELECTIONS);
    }

    /**
     * Create a <code>public.custom_field_value_selections</code> table
     * reference
     */
    public CustomFieldValueSelections() {
        // With no aliased table this is the base table itself; the static reference instance is
        // built through this constructor.
        this(DSL.name("custom_field_value_selections"), null);
    }

    // Used when another table joins to this one. CustomFieldValues passes itself as path, a null
    // childPath and the inverse of the value_id key, giving a to-many join from a value to its
    // selections.
    public <O extends org.jooq.Record> CustomFieldValueSelections(Table<O> path, ForeignKey<O, CustomFieldValueSelectionsRecord> childPath, InverseForeignKey<O, CustomFieldValueSelectionsRecord> parentPath) {
        super(path, childPath, parentPath, CUSTOM_FIELD_VALUE_SELECTIONS);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class CustomFieldValueSelectionsPath extends CustomFieldValueSelections implements Path<CustomFieldValueSelectionsRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends org.jooq.Record> CustomFieldValueSelectionsPath(Table<O> path, ForeignKey<O, CustomFieldValueSelectionsRecord> childPath, InverseForeignKey<O, CustomFieldValueSelectionsRecord> parentPath) {
            // Forwards unchanged, so a path object carries the same join information as the plain
            // constructor would.
            super(path, childPath, parentPath);
        }
        private CustomFieldValueSelectionsPath(Name alias, Table<CustomFieldValueSelectionsRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Overridden so an aliased path keeps the Path type and can still be used in path-based
         * joins; the new alias wraps this path, not the base table.
         */
        @Override
        public CustomFieldValueSelectionsPath as(String alias) {
            return new CustomFieldValueSelectionsPath(DSL.name(alias), this);
        }

        @Override
        public CustomFieldValueSelectionsPath as(Name alias) {
            return new CustomFieldValueSelectionsPath(alias, this);
        }

        @Override
        public CustomFieldValueSelectionsPath as(Table<?> alias) {
            return new CustomFieldValueSelectionsPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased reference reports no schema, so it is referred to by its alias alone; only
        // the unaliased table belongs to Public.PUBLIC.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public UniqueKey<CustomFieldValueSelectionsRecord> getPrimaryKey() {
        return Keys.CUSTOM_FIELD_VALUE_SELECTIONS_PKEY;
    }

    @Override
    public List<ForeignKey<CustomFieldValueSelectionsRecord, ?>> getReferences() {
        // Both outgoing foreign keys, option_id first and then value_id. These are the same keys
        // the two path accessors use.
        return Arrays.asList(
            Keys.CUSTOM_FIELD_VALUE_SELECTIONS__CUSTOM_FIELD_VALUE_SELECTIONS_OPTION_ID_FKEY
          , Keys.CUSTOM_FIELD_VALUE_SELECTIONS__CUSTOM_FIELD_VALUE_SELECTIONS_VALUE_ID_FKEY
        );
    }

    @Override
    public CustomFieldValueSelections as(String alias) {
        // The new object wraps this, so aliasing an already aliased or filtered reference builds
        // on it rather than on the base table.
        return new CustomFieldValueSelections(DSL.name(alias), this);
    }

    @Override
    public CustomFieldValueSelections as(Name alias) {
        return new CustomFieldValueSelections(alias, this);
    }

    @Override
    public CustomFieldValueSelections as(Table<?> alias) {
        return new CustomFieldValueSelections(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldValueSelections rename(String name) {
        // Passes a null aliased table, so the result is a fresh table under the new name rather
        // than an alias of this one. Any where condition or join path held by this instance is not
        // carried over.
        return new CustomFieldValueSelections(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldValueSelections rename(Name name) {
        return new CustomFieldValueSelections(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldValueSelections rename(Table<?> name) {
        return new CustomFieldValueSelections(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValueSelections where(Condition condition) {
        // Keeps the current qualified name. An aliased reference is wrapped so its alias survives;
        // otherwise the result starts from the base table with only the new condition. To filter
        // on several conditions, pass them all in one call through the varargs or collection
        // overloads.
        return new CustomFieldValueSelections(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValueSelections where(Collection<? extends Condition> conditions) {
        // DSL.and joins the conditions with AND, e.g. [a, b] becomes a AND b; an empty collection
        // yields jOOQ's no-op condition.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValueSelections where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValueSelections where(Field<Boolean> condition) {
        // Wraps a boolean-valued field so it can be used as the filter.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldValueSelections where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldValueSelections where(String condition) {
        // The string is inserted into the SQL as written, with no escaping.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldValueSelections where(String condition, Object... binds) {
        // Each ? placeholder in condition is filled from binds in order, and the values are sent
        // as bind values.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldValueSelections where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValueSelections whereExists(Select<?> select) {
        // Keeps only rows for which the given select returns at least one row; whereNotExists
        // below keeps the opposite set.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValueSelections whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
