/*
 * Describes the custom_field_definitions table of the public schema to jOOQ and links it to
 * related tables for path-based joins. Each row belongs to a workspace through workspace_id, the
 * foreign key returned by getReferences. workspaces() follows that key to its parent row.
 * customFieldSelectOptions() and customFieldValues() go the other way, to child rows, through the
 * inverse of keys declared on those tables. The path objects are built on first use and cached in
 * transient fields. Alias, rename and where calls always return new instances, and the static
 * CUSTOM_FIELD_DEFINITIONS stays the unaliased base reference.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.CustomFieldDefinitionsRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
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

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class CustomFieldDefinitions extends TableImpl<CustomFieldDefinitionsRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>custom_field_definitions</code>
     */
    public static final CustomFieldDefinitions CUSTOM_FIELD_DEFINITIONS = new CustomFieldDefinitions();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<CustomFieldDefinitionsRecord> getRecordType() {
        // jOOQ creates one CustomFieldDefinitionsRecord of this class for each fetched row.
        return CustomFieldDefinitionsRecord.class;
    }

    /**
     * The column <code>custom_field_definitions.id</code>.
     */
    public final TableField<CustomFieldDefinitionsRecord, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false).identity(true), this, "");

    /**
     * The column <code>custom_field_definitions.workspace_id</code>.
     */
    public final TableField<CustomFieldDefinitionsRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>custom_field_definitions.entity_type</code>.
     */
    public final TableField<CustomFieldDefinitionsRecord, String> ENTITY_TYPE = createField(DSL.name("entity_type"), SQLDataType.VARCHAR(30).nullable(false), this, "");

    /**
     * The column <code>custom_field_definitions.name</code>.
     */
    public final TableField<CustomFieldDefinitionsRecord, String> NAME = createField(DSL.name("name"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>custom_field_definitions.field_type</code>.
     */
    public final TableField<CustomFieldDefinitionsRecord, String> FIELD_TYPE = createField(DSL.name("field_type"), SQLDataType.VARCHAR(30).nullable(false), this, "");

    /**
     * The column <code>custom_field_definitions.field_order</code>.
     */
    public final TableField<CustomFieldDefinitionsRecord, Integer> FIELD_ORDER = createField(DSL.name("field_order"), SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.INTEGER)), this, "");

    /**
     * The column <code>custom_field_definitions.number_format</code>.
     */
    public final TableField<CustomFieldDefinitionsRecord, String> NUMBER_FORMAT = createField(DSL.name("number_format"), SQLDataType.VARCHAR(30), this, "");

    /**
     * The column <code>custom_field_definitions.number_format_label</code>.
     */
    public final TableField<CustomFieldDefinitionsRecord, String> NUMBER_FORMAT_LABEL = createField(DSL.name("number_format_label"), SQLDataType.VARCHAR(100), this, "");

    /**
     * The column
     * <code>custom_field_definitions.number_format_label_after</code>.
     */
    public final TableField<CustomFieldDefinitionsRecord, Boolean> NUMBER_FORMAT_LABEL_AFTER = createField(DSL.name("number_format_label_after"), SQLDataType.BOOLEAN, this, "");

    /**
     * The column <code>custom_field_definitions.created_by</code>.
     */
    public final TableField<CustomFieldDefinitionsRecord, String> CREATED_BY = createField(DSL.name("created_by"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>custom_field_definitions.created_at</code>.
     */
    public final TableField<CustomFieldDefinitionsRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>custom_field_definitions.updated_at</code>.
     */
    public final TableField<CustomFieldDefinitionsRecord, OffsetDateTime> UPDATED_AT = createField(DSL.name("updated_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    // A null aliased table gives a plain reference under the name; a non-null one makes this
    // instance an alias of that table.
    private CustomFieldDefinitions(Name alias, Table<CustomFieldDefinitionsRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // All non-path constructors end here. A non-null where turns the reference into an inline
    // derived table filtered by that condition, and null parameters means no table-function
    // arguments.
    private CustomFieldDefinitions(Name alias, Table<CustomFieldDefinitionsRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>custom_field_definitions</code> table reference
     */
    public CustomFieldDefinitions(String alias) {
        // Both public alias constructors wrap the static base instance, whatever instance the
        // caller may hold.
        this(DSL.name(alias), CUSTOM_FIELD_DEFINITIONS);
    }

    /**
     * Create an aliased <code>custom_field_definitions</code> table reference
     */
    public CustomFieldDefinitions(Name alias) {
        this(alias, CUSTOM_FIELD_DEFINITIONS);
    }

    /**
     * Create a <code>custom_field_definitions</code> table reference
     */
    public CustomFieldDefinitions() {
        // Builds the unaliased reference that initialises CUSTOM_FIELD_DEFINITIONS.
        this(DSL.name("custom_field_definitions"), null);
    }

    // Used for implicit joins: path is the table the join starts from. The callers in this class
    // pass exactly one key. A foreign key (childPath) reaches this table as a parent, as
    // workspaces() does with its own key. An inverse key (parentPath) reaches this table as a
    // child, as customFieldSelectOptions() does.
    public <O extends org.jooq.Record> CustomFieldDefinitions(Table<O> path, ForeignKey<O, CustomFieldDefinitionsRecord> childPath, InverseForeignKey<O, CustomFieldDefinitionsRecord> parentPath) {
        super(path, childPath, parentPath, CUSTOM_FIELD_DEFINITIONS);
    }

    /**
     * A subtype implementing {@link org.jooq.Path} for simplified path-based
     * joins.
     */
    public static class CustomFieldDefinitionsPath extends CustomFieldDefinitions implements Path<CustomFieldDefinitionsRecord> {

        private static final long serialVersionUID = 1L;
        /**
         * Instances are created by other tables' join-path methods, passing the same path and key
         * arguments as the outer path constructor.
         */
        public <O extends org.jooq.Record> CustomFieldDefinitionsPath(Table<O> path, ForeignKey<O, CustomFieldDefinitionsRecord> childPath, InverseForeignKey<O, CustomFieldDefinitionsRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Lets the as() overrides below produce an aliased path without going through the
         * join-path constructor.
         */
        private CustomFieldDefinitionsPath(Name alias, Table<CustomFieldDefinitionsRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Overridden so an aliased path is still a CustomFieldDefinitionsPath. Without this, as()
         * would return the outer type and path-based joins could no longer use it.
         */
        @Override
        public CustomFieldDefinitionsPath as(String alias) {
            return new CustomFieldDefinitionsPath(DSL.name(alias), this);
        }

        @Override
        public CustomFieldDefinitionsPath as(Name alias) {
            return new CustomFieldDefinitionsPath(alias, this);
        }

        @Override
        public CustomFieldDefinitionsPath as(Table<?> alias) {
            return new CustomFieldDefinitionsPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased reference reports no schema, so SQL uses only the alias; otherwise the table
        // is qualified with the public schema.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // A single index is declared for this table. jOOQ reads it as metadata, for example when
        // it generates DDL from the table.
        return Arrays.asList(Indexes.IDX_CUSTOM_FIELD_DEF_WS_ENTITY);
    }

    @Override
    public Identity<CustomFieldDefinitionsRecord, Long> getIdentity() {
        // The superclass derives the identity from the ID column marked identity(true); the cast
        // narrows its value type to Long.
        return (Identity<CustomFieldDefinitionsRecord, Long>) super.getIdentity();
    }

    @Override
    public UniqueKey<CustomFieldDefinitionsRecord> getPrimaryKey() {
        return Keys.CUSTOM_FIELD_DEFINITIONS_PKEY;
    }

    @Override
    public List<ForeignKey<CustomFieldDefinitionsRecord, ?>> getReferences() {
        // Lists the one outbound foreign key, the same key workspaces() uses to reach its parent
        // workspace.
        return Arrays.asList(Keys.CUSTOM_FIELD_DEFINITIONS__CUSTOM_FIELD_DEFINITIONS_WORKSPACE_ID_FKEY);
    }

    // Holds the workspaces path after its first creation. Being transient, it is not serialized
    // and is rebuilt by the next call after deserialization.
    private transient Workspaces.WorkspacesPath _workspaces;

    /**
     * Get the implicit join path to the <code>public.workspaces</code> table.
     */
    public Workspaces.WorkspacesPath workspaces() {
        // Built only when first requested, then reused, so repeated calls on the same instance
        // return the same path object. Each alias keeps its own cache because aliases are separate
        // instances.
        if (_workspaces == null)
            _workspaces = new Workspaces.WorkspacesPath(this, Keys.CUSTOM_FIELD_DEFINITIONS__CUSTOM_FIELD_DEFINITIONS_WORKSPACE_ID_FKEY, null);

        return _workspaces;
    }

    // Holds the to-many path to custom_field_select_options once created; transient, like the
    // other cached paths.
    private transient CustomFieldSelectOptions.CustomFieldSelectOptionsPath _customFieldSelectOptions;

    /**
     * Get the implicit to-many join path to the
     * <code>public.custom_field_select_options</code> table
     */
    public CustomFieldSelectOptions.CustomFieldSelectOptionsPath customFieldSelectOptions() {
        // The null childPath with an inverse key makes this a to-many path. It starts from one
        // definition and reaches every select option whose foreign key points back to it.
        if (_customFieldSelectOptions == null)
            _customFieldSelectOptions = new CustomFieldSelectOptions.CustomFieldSelectOptionsPath(this, null, Keys.CUSTOM_FIELD_SELECT_OPTIONS__CUSTOM_FIELD_SELECT_OPTIONS_FIELD_DEFINITION_ID_FKEY.getInverseKey());

        return _customFieldSelectOptions;
    }

    // Holds the to-many path to custom_field_values once created; transient, so it is rebuilt on
    // demand.
    private transient CustomFieldValues.CustomFieldValuesPath _customFieldValues;

    /**
     * Get the implicit to-many join path to the
     * <code>public.custom_field_values</code> table
     */
    public CustomFieldValues.CustomFieldValuesPath customFieldValues() {
        // Built the same way as customFieldSelectOptions(), using the inverse of the foreign key
        // from custom_field_values to this table.
        if (_customFieldValues == null)
            _customFieldValues = new CustomFieldValues.CustomFieldValuesPath(this, null, Keys.CUSTOM_FIELD_VALUES__CUSTOM_FIELD_VALUES_FIELD_DEFINITION_ID_FKEY.getInverseKey());

        return _customFieldValues;
    }

    @Override
    public CustomFieldDefinitions as(String alias) {
        // Wraps this instance, so aliasing an aliased or filtered reference nests the alias around
        // it.
        return new CustomFieldDefinitions(DSL.name(alias), this);
    }

    @Override
    public CustomFieldDefinitions as(Name alias) {
        return new CustomFieldDefinitions(alias, this);
    }

    @Override
    public CustomFieldDefinitions as(Table<?> alias) {
        return new CustomFieldDefinitions(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldDefinitions rename(String name) {
        // A null aliased table makes the result a plain reference under the new name, so SQL
        // renders that name instead of an alias.
        return new CustomFieldDefinitions(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldDefinitions rename(Name name) {
        return new CustomFieldDefinitions(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldDefinitions rename(Table<?> name) {
        return new CustomFieldDefinitions(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldDefinitions where(Condition condition) {
        // Keeps the qualified name. An aliased instance becomes the source of the derived table;
        // otherwise null keeps it a filtered form of the base table.
        return new CustomFieldDefinitions(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldDefinitions where(java.util.Collection<? extends Condition> conditions) {
        // The collection and varargs forms join their conditions with AND and funnel into
        // where(Condition).
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldDefinitions where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldDefinitions where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldDefinitions where(SQL condition) {
        // The @PlainSQL overloads put the given text into the SQL unchanged. The binds and parts
        // forms supply values separately from the text.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldDefinitions where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldDefinitions where(String condition, Object... binds) {
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldDefinitions where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldDefinitions whereExists(Select<?> select) {
        // Turns the subquery into an EXISTS or NOT EXISTS condition and filters through
        // where(Condition).
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldDefinitions whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
