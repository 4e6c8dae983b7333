/*
 * Describes the public.organisation_ebuy table to jOOQ. It has a workspace_id, seven text-array
 * columns, a JSONB enabled_fields list, and last_updated and updated_by audit columns. The shared
 * ORGANISATION_EBUY instance is the unaliased base. Aliasing, renaming and where calls each return
 * a new OrganisationEbuy built through the same private constructor, leaving the current one
 * unchanged. Only the primary key and one foreign key are declared, and workspaces() reuses that
 * foreign key for an implicit join to the workspaces table.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.OrganisationEbuyRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.InverseForeignKey;
import org.jooq.JSONB;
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
 * Maps rows to OrganisationEbuyRecord. Only workspace_id and last_updated are declared not-null,
 * so readers must allow null arrays, a null enabled_fields and a null updated_by.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class OrganisationEbuy extends TableImpl<OrganisationEbuyRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.organisation_ebuy</code>
     */
    public static final OrganisationEbuy ORGANISATION_EBUY = new OrganisationEbuy();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<OrganisationEbuyRecord> getRecordType() {
        return OrganisationEbuyRecord.class;
    }

    /**
     * The column <code>public.organisation_ebuy.workspace_id</code>.
     */
    public final TableField<OrganisationEbuyRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.organisation_ebuy.agencies</code>.
     */
    public final TableField<OrganisationEbuyRecord, String[]> AGENCIES = createField(DSL.name("agencies"), SQLDataType.CLOB.array(), this, "");

    /**
     * The column <code>public.organisation_ebuy.contract_vehicles</code>.
     */
    public final TableField<OrganisationEbuyRecord, String[]> CONTRACT_VEHICLES = createField(DSL.name("contract_vehicles"), SQLDataType.CLOB.array(), this, "");

    /**
     * The column <code>public.organisation_ebuy.contract_types</code>.
     */
    public final TableField<OrganisationEbuyRecord, String[]> CONTRACT_TYPES = createField(DSL.name("contract_types"), SQLDataType.CLOB.array(), this, "");

    /**
     * The column <code>public.organisation_ebuy.naics_codes</code>.
     */
    public final TableField<OrganisationEbuyRecord, String[]> NAICS_CODES = createField(DSL.name("naics_codes"), SQLDataType.CLOB.array(), this, "");

    /**
     * The column <code>public.organisation_ebuy.categories</code>.
     */
    public final TableField<OrganisationEbuyRecord, String[]> CATEGORIES = createField(DSL.name("categories"), SQLDataType.CLOB.array(), this, "");

    /**
     * The column <code>public.organisation_ebuy.sub_agencies</code>.
     */
    public final TableField<OrganisationEbuyRecord, String[]> SUB_AGENCIES = createField(DSL.name("sub_agencies"), SQLDataType.CLOB.array(), this, "");

    /**
     * The column <code>public.organisation_ebuy.deliveries</code>.
     */
    public final TableField<OrganisationEbuyRecord, String[]> DELIVERIES = createField(DSL.name("deliveries"), SQLDataType.CLOB.array(), this, "");

    /**
     * The column <code>public.organisation_ebuy.enabled_fields</code>.
     */
    public final TableField<OrganisationEbuyRecord, JSONB> ENABLED_FIELDS = createField(DSL.name("enabled_fields"), SQLDataType.JSONB.defaultValue(DSL.field(DSL.raw("'[\"agencies\", \"contract_vehicles\", \"contract_types\", \"naics_codes\", \"categories\"]'::jsonb"), SQLDataType.JSONB)), this, "");

    /**
     * The column <code>public.organisation_ebuy.last_updated</code>.
     */
    public final TableField<OrganisationEbuyRecord, OffsetDateTime> LAST_UPDATED = createField(DSL.name("last_updated"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.organisation_ebuy.updated_by</code>.
     */
    public final TableField<OrganisationEbuyRecord, String> UPDATED_BY = createField(DSL.name("updated_by"), SQLDataType.CLOB, this, "");

    // Shorthand for an alias with no parameters and no filter; a null aliased table yields the
    // base reference itself.
    private OrganisationEbuy(Name alias, Table<OrganisationEbuyRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // Every instance passes through here. A non-null where makes the result an inline derived
    // table restricted by that condition.
    private OrganisationEbuy(Name alias, Table<OrganisationEbuyRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.organisation_ebuy</code> table reference
     */
    public OrganisationEbuy(String alias) {
        // Aliases the shared base, so new OrganisationEbuy("oe") refers to organisation_ebuy under
        // the name oe.
        this(DSL.name(alias), ORGANISATION_EBUY);
    }

    /**
     * Create an aliased <code>public.organisation_ebuy</code> table reference
     */
    public OrganisationEbuy(Name alias) {
        this(alias, ORGANISATION_EBUY);
    }

    /**
     * Create a <code>public.organisation_ebuy</code> table reference
     */
    public OrganisationEbuy() {
        // With no aliased table this is the base reference, which is how ORGANISATION_EBUY itself
        // is built.
        this(DSL.name("organisation_ebuy"), null);
    }

    // Entry point for joins arriving from another table. The path and keys describe the route, and
    // ORGANISATION_EBUY is the destination.
    public <O extends org.jooq.Record> OrganisationEbuy(Table<O> path, ForeignKey<O, OrganisationEbuyRecord> childPath, InverseForeignKey<O, OrganisationEbuyRecord> parentPath) {
        super(path, childPath, parentPath, ORGANISATION_EBUY);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class OrganisationEbuyPath extends OrganisationEbuy implements Path<OrganisationEbuyRecord> {

        private static final long serialVersionUID = 1L;
        /**
         * Keeps the route supplied by the calling table so the join can be rendered from it.
         */
        public <O extends org.jooq.Record> OrganisationEbuyPath(Table<O> path, ForeignKey<O, OrganisationEbuyRecord> childPath, InverseForeignKey<O, OrganisationEbuyRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        private OrganisationEbuyPath(Name alias, Table<OrganisationEbuyRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Returns the path subtype so an aliased path still works in path-based joins, wrapping
         * this path rather than the base.
         */
        @Override
        public OrganisationEbuyPath as(String alias) {
            return new OrganisationEbuyPath(DSL.name(alias), this);
        }

        @Override
        public OrganisationEbuyPath as(Name alias) {
            return new OrganisationEbuyPath(alias, this);
        }

        @Override
        public OrganisationEbuyPath as(Table<?> alias) {
            return new OrganisationEbuyPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // Aliased copies report no schema and are referred to by alias only; the base belongs to
        // Public.PUBLIC.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public UniqueKey<OrganisationEbuyRecord> getPrimaryKey() {
        // The primary key comes from Keys; no other unique key is declared for this table.
        return Keys.ORGANISATION_EBUY_PKEY;
    }

    @Override
    public List<ForeignKey<OrganisationEbuyRecord, ?>> getReferences() {
        // The only outgoing foreign key; workspaces() builds its join path from this same key.
        return Arrays.<ForeignKey<OrganisationEbuyRecord, ?>>asList(Keys.ORGANISATION_EBUY__ORGANISATION_EBUY_WORKSPACE_ID_FKEY);
    }

    // Lazily filled by workspaces(); transient, so a deserialized copy starts empty and rebuilds
    // the path on first use.
    private transient Workspaces.WorkspacesPath _workspaces;

    /**
     * Get the implicit join path to the <code>public.workspaces</code> table.
     */
    public Workspaces.WorkspacesPath workspaces() {
        // Creates the path once, with this table as the child side and no inverse key, and hands
        // back the cached object afterwards.
        if (_workspaces == null)
            _workspaces = new Workspaces.WorkspacesPath(this, Keys.ORGANISATION_EBUY__ORGANISATION_EBUY_WORKSPACE_ID_FKEY, null);

        return _workspaces;
    }

    @Override
    public OrganisationEbuy as(String alias) {
        // Wraps this reference, so aliasing an already aliased or filtered copy is built on that
        // copy rather than on the base.
        return new OrganisationEbuy(DSL.name(alias), this);
    }

    @Override
    public OrganisationEbuy as(Name alias) {
        return new OrganisationEbuy(alias, this);
    }

    @Override
    public OrganisationEbuy as(Table<?> alias) {
        return new OrganisationEbuy(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public OrganisationEbuy rename(String name) {
        // No aliased table is passed, so the result is an independent unaliased table under the
        // new name rather than an alias.
        return new OrganisationEbuy(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public OrganisationEbuy rename(Name name) {
        return new OrganisationEbuy(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public OrganisationEbuy rename(Table<?> name) {
        return new OrganisationEbuy(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public OrganisationEbuy where(Condition condition) {
        // Keeps the current name. Only an aliased reference is kept as the aliased table; the base
        // is rebuilt unaliased with the condition attached.
        return new OrganisationEbuy(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public OrganisationEbuy where(java.util.Collection<? extends Condition> conditions) {
        // Joins all conditions with AND, so a row must satisfy each of them to remain.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public OrganisationEbuy where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public OrganisationEbuy where(Field<Boolean> condition) {
        // A boolean field is turned into a condition; rows where it is not true are dropped.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public OrganisationEbuy where(SQL condition) {
        // Plain SQL text is embedded unchanged and is not checked against the columns above.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public OrganisationEbuy where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public OrganisationEbuy where(String condition, Object... binds) {
        // Each bind value fills the next placeholder in the text and is sent as a bind value, not
        // spliced into the text.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public OrganisationEbuy where(String condition, QueryPart... parts) {
        // Query parts are substituted into numbered placeholders, with {0} taking the first part.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public OrganisationEbuy whereExists(Select<?> select) {
        // Keeps rows for which the select yields at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public OrganisationEbuy whereNotExists(Select<?> select) {
        // Keeps only rows for which the select yields nothing.
        return where(DSL.notExists(select));
    }
}
