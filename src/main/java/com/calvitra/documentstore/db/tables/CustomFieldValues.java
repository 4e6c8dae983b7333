/*
 * Describes the public custom_field_values table to jOOQ. Each row stores one custom field value
 * for one entity, located by field_definition_id, entity_type (VARCHAR up to 30 characters) and
 * entity_id, all non-null. The value itself sits in one of four nullable typed columns: text,
 * number, date or yes/no. The id column is an identity. The accessors give a to-one join path to
 * the field definition, to-many paths to the persons and selections tables, and a many-to-many
 * path to select options through selections. Paths are cached per instance. Aliases, renames and
 * where filters each return a new object built from the static CUSTOM_FIELD_VALUES.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.CustomFieldValuesRecord;

import java.time.LocalDate;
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
 * "this-escape" is suppressed because the column initialisers pass this to createField during
 * construction.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class CustomFieldValues extends TableImpl<CustomFieldValuesRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>custom_field_values</code>
     */
    public static final CustomFieldValues CUSTOM_FIELD_VALUES = new CustomFieldValues();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<CustomFieldValuesRecord> getRecordType() {
        // jOOQ creates this record class for each fetched row, with one property per column
        // declared below.
        return CustomFieldValuesRecord.class;
    }

    /**
     * The column <code>custom_field_values.id</code>.
     */
    public final TableField<CustomFieldValuesRecord, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false).identity(true), this, "");

    /**
     * The column <code>custom_field_values.field_definition_id</code>.
     */
    public final TableField<CustomFieldValuesRecord, Long> FIELD_DEFINITION_ID = createField(DSL.name("field_definition_id"), SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column <code>custom_field_values.entity_type</code>.
     */
    public final TableField<CustomFieldValuesRecord, String> ENTITY_TYPE = createField(DSL.name("entity_type"), SQLDataType.VARCHAR(30).nullable(false), this, "");

    /**
     * The column <code>custom_field_values.entity_id</code>.
     */
    public final TableField<CustomFieldValuesRecord, Long> ENTITY_ID = createField(DSL.name("entity_id"), SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column <code>custom_field_values.text_value</code>.
     */
    public final TableField<CustomFieldValuesRecord, String> TEXT_VALUE = createField(DSL.name("text_value"), SQLDataType.CLOB, this, "");

    /**
     * The column <code>custom_field_values.number_value</code>.
     */
    public final TableField<CustomFieldValuesRecord, Long> NUMBER_VALUE = createField(DSL.name("number_value"), SQLDataType.BIGINT, this, "");

    /**
     * The column <code>custom_field_values.date_value</code>.
     */
    public final TableField<CustomFieldValuesRecord, LocalDate> DATE_VALUE = createField(DSL.name("date_value"), SQLDataType.LOCALDATE, this, "");

    /**
     * The column <code>custom_field_values.yes_no_value</code>.
     */
    public final TableField<CustomFieldValuesRecord, Boolean> YES_NO_VALUE = createField(DSL.name("yes_no_value"), SQLDataType.BOOLEAN, this, "");

    // Cached join path. Being transient, it is null again after deserialisation and is then
    // rebuilt by the accessor.
    private transient CustomFieldDefinitions.CustomFieldDefinitionsPath _customFieldDefinitions;

    /**
     * Get the implicit join path to the
     * <code>public.custom_field_definitions</code> table.
     */
    public CustomFieldDefinitions.CustomFieldDefinitionsPath customFieldDefinitions() {
        // The field_definition_id foreign key is passed as childPath with a null parentPath, so
        // the join runs from this row to the single definition it references.
        if (_customFieldDefinitions == null)
            _customFieldDefinitions = new CustomFieldDefinitions.CustomFieldDefinitionsPath(this, Keys.CUSTOM_FIELD_VALUES__CUSTOM_FIELD_VALUES_FIELD_DEFINITION_ID_FKEY, null);

        return _customFieldDefinitions;
    }

    // Cached to-many path to person rows; rebuilt after deserialisation like the other cached
    // paths.
    private transient CustomFieldValuePersons.CustomFieldValuePersonsPath _customFieldValuePersons;

    /**
     * Get the implicit to-many join path to the
     * <code>public.custom_field_value_persons</code> table
     */
    public CustomFieldValuePersons.CustomFieldValuePersonsPath customFieldValuePersons() {
        // The key belongs to custom_field_value_persons, so its inverse is passed as parentPath
        // with a null childPath. The join goes from this value to every person row whose value_id
        // points at it, so a value with three persons yields three joined rows.
        if (_customFieldValuePersons == null)
            _customFieldValuePersons = new CustomFieldValuePersons.CustomFieldValuePersonsPath(this, null, Keys.CUSTOM_FIELD_VALUE_PERSONS__CUSTOM_FIELD_VALUE_PERSONS_VALUE_ID_FKEY.getInverseKey());

        return _customFieldValuePersons;
    }

    // Cached to-many path to selection rows, shared by the select-options accessor below.
    private transient CustomFieldValueSelections.CustomFieldValueSelectionsPath _customFieldValueSelections;

    /**
     * Get the implicit to-many join path to the
     * <code>public.custom_field_value_selections</code> table
     */
    public CustomFieldValueSelections.CustomFieldValueSelectionsPath customFieldValueSelections() {
        // Same inverse-key pattern as the persons path, reaching every selection row whose
        // value_id equals this row's id.
        if (_customFieldValueSelections == null)
            _customFieldValueSelections = new CustomFieldValueSelections.CustomFieldValueSelectionsPath(this, null, Keys.CUSTOM_FIELD_VALUE_SELECTIONS__CUSTOM_FIELD_VALUE_SELECTIONS_VALUE_ID_FKEY.getInverseKey());

        return _customFieldValueSelections;
    }

    /**
     * Get the implicit many-to-many join path to the
     * <code>public.custom_field_select_options</code> table
     */
    public CustomFieldSelectOptions.CustomFieldSelectOptionsPath customFieldSelectOptions() {
        // Not cached here; it reuses the cached selections path and the option path cached on that
        // object, so the join runs values, then selections, then select options. A value with two
        // selected options produces two rows.
        return customFieldValueSelections().customFieldSelectOptions();
    }

    private CustomFieldValues(Name alias, Table<CustomFieldValuesRecord> aliased) {
        // Forwards with no table parameters and no where condition, giving a plain alias.
        this(alias, aliased, (Field<?>[]) null, null);
    }

    private CustomFieldValues(Name alias, Table<CustomFieldValuesRecord> aliased, Field<?>[] parameters, Condition where) {
        // All non-path constructors end here. The null second argument means no explicit schema,
        // and a non-null where makes the reference a filtered derived table.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.custom_field_values</code> table
     * reference
     */
    public CustomFieldValues(String alias) {
        // Aliases the shared base instance, so columns are qualified by the alias, e.g. new
        // CustomFieldValues("v").ENTITY_ID refers to v.entity_id.
        this(DSL.name(alias), CUSTOM_FIELD_VALUES);
    }

    /**
     * Create an aliased <code>public.custom_field_values</code> table
     * reference
     */
    public CustomFieldValues(Name alias) {
        this(alias, CUSTOM_FIELD_VALUES);
    }

    /**
     * Create a <code>public.custom_field_values</code> table reference
     */
    public CustomFieldValues() {
        // Builds the base table itself; the static CUSTOM_FIELD_VALUES comes from this
        // constructor.
        this(DSL.name("custom_field_values"), null);
    }

    public <O extends org.jooq.Record> CustomFieldValues(Table<O> path, ForeignKey<O, CustomFieldValuesRecord> childPath, InverseForeignKey<O, CustomFieldValuesRecord> parentPath) {
        // Called when another table joins here. CustomFieldValueSelections passes itself and its
        // value_id foreign key as childPath, giving a to-one join from a selection to its value.
        super(path, childPath, parentPath, CUSTOM_FIELD_VALUES);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class CustomFieldValuesPath extends CustomFieldValues implements Path<CustomFieldValuesRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends org.jooq.Record> CustomFieldValuesPath(Table<O> path, ForeignKey<O, CustomFieldValuesRecord> childPath, InverseForeignKey<O, CustomFieldValuesRecord> parentPath) {
            // Forwards unchanged so the path keeps the join origin and key it was built with.
            super(path, childPath, parentPath);
        }
        private CustomFieldValuesPath(Name alias, Table<CustomFieldValuesRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Returning the Path subtype lets an aliased path still take part in path-based joins. The
         * alias wraps this path rather than the base table.
         */
        @Override
        public CustomFieldValuesPath as(String alias) {
            return new CustomFieldValuesPath(DSL.name(alias), this);
        }

        @Override
        public CustomFieldValuesPath as(Name alias) {
            return new CustomFieldValuesPath(alias, this);
        }

        @Override
        public CustomFieldValuesPath as(Table<?> alias) {
            return new CustomFieldValuesPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased reference reports no schema and is referred to by its alias; only the
        // unaliased table belongs to Public.PUBLIC.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Reports the single index known for this table.
        return Arrays.asList(Indexes.IDX_CUSTOM_FIELD_VALUES_ENTITY);
    }

    @Override
    public Identity<CustomFieldValuesRecord, Long> getIdentity() {
        // The superclass finds the identity from the column declared identity(true), which is ID.
        // The cast only narrows the generic type to Long, so callers get Long-typed generated
        // keys.
        return (Identity<CustomFieldValuesRecord, Long>) super.getIdentity();
    }

    @Override
    public UniqueKey<CustomFieldValuesRecord> getPrimaryKey() {
        return Keys.CUSTOM_FIELD_VALUES_PKEY;
    }

    @Override
    public List<UniqueKey<CustomFieldValuesRecord>> getUniqueKeys() {
        // One unique key besides the primary key.
        return Arrays.asList(Keys.CUSTOM_FIELD_VALUES_FIELD_DEFINITION_ID_ENTITY_ID_KEY);
    }

    @Override
    public List<ForeignKey<CustomFieldValuesRecord, ?>> getReferences() {
        // Only the definition key is listed, because the persons and selections keys point into
        // this table and belong to those tables' references.
        return Arrays.asList(Keys.CUSTOM_FIELD_VALUES__CUSTOM_FIELD_VALUES_FIELD_DEFINITION_ID_FKEY);
    }

    @Override
    public CustomFieldValues as(String alias) {
        // The new object wraps this, so aliasing an aliased or filtered reference builds on it.
        return new CustomFieldValues(DSL.name(alias), this);
    }

    @Override
    public CustomFieldValues as(Name alias) {
        return new CustomFieldValues(alias, this);
    }

    @Override
    public CustomFieldValues as(Table<?> alias) {
        return new CustomFieldValues(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldValues rename(String name) {
        // A null aliased table gives a fresh table under the new name. Where conditions and cached
        // paths on this instance are not carried over.
        return new CustomFieldValues(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldValues rename(Name name) {
        return new CustomFieldValues(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldValues rename(Table<?> name) {
        return new CustomFieldValues(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValues where(Condition condition) {
        // Keeps the current name. An aliased reference is wrapped so the alias survives; otherwise
        // the result starts from the base table with only this condition, so pass several
        // conditions in one call.
        return new CustomFieldValues(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValues where(Collection<? extends Condition> conditions) {
        // DSL.and joins the conditions with AND; an empty collection yields jOOQ's no-op
        // condition, which filters nothing out.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValues where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValues where(Field<Boolean> condition) {
        // Wraps a boolean-valued field so it can serve as the filter.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldValues where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldValues where(String condition) {
        // The string becomes part of the SQL as written, without escaping.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldValues where(String condition, Object... binds) {
        // Each ? in condition is filled from binds in order and sent as a bind value.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldValues where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValues whereExists(Select<?> select) {
        // Keeps only rows for which the select returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValues whereNotExists(Select<?> select) {
        // Keeps only rows for which the select returns no rows.
        return where(DSL.notExists(select));
    }
}
