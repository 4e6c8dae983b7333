/*
 * Describes the public.opportunity_version table to jOOQ so queries can use typed columns, keys
 * and constraints for it. The shared OPPORTUNITY_VERSION instance is the unaliased base. The
 * alias, rename and where methods each build a new OpportunityVersion from a name, an optional
 * aliased table and an optional filter, and never change the current object. Each row ties an
 * opportunity_id and a version_no to a JSONB snapshot and a JSONB list of changes, tagged with a
 * kind that the check constraint limits to five values. The opportunity() path reuses the foreign
 * key from getReferences to join implicitly to the opportunity table.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.OpportunityVersionRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.jooq.Check;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Index;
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
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * Maps rows to OpportunityVersionRecord. The column fields are instance fields created with this
 * as their table, so every alias or derived copy carries its own set bound to that copy.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class OpportunityVersion extends TableImpl<OpportunityVersionRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.opportunity_version</code>
     */
    public static final OpportunityVersion OPPORTUNITY_VERSION = new OpportunityVersion();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<OpportunityVersionRecord> getRecordType() {
        return OpportunityVersionRecord.class;
    }

    /**
     * The column <code>public.opportunity_version.id</code>.
     */
    public final TableField<OpportunityVersionRecord, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.opportunity_version.opportunity_id</code>.
     */
    public final TableField<OpportunityVersionRecord, Integer> OPPORTUNITY_ID = createField(DSL.name("opportunity_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.opportunity_version.version_no</code>.
     */
    public final TableField<OpportunityVersionRecord, Integer> VERSION_NO = createField(DSL.name("version_no"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.opportunity_version.notice_id</code>.
     */
    public final TableField<OpportunityVersionRecord, String> NOTICE_ID = createField(DSL.name("notice_id"), SQLDataType.VARCHAR(64).nullable(false), this, "");

    /**
     * The column <code>public.opportunity_version.origin</code>.
     */
    public final TableField<OpportunityVersionRecord, String> ORIGIN = createField(DSL.name("origin"), SQLDataType.VARCHAR(16).nullable(false), this, "");

    /**
     * The column <code>public.opportunity_version.source_posted_date</code>.
     */
    public final TableField<OpportunityVersionRecord, OffsetDateTime> SOURCE_POSTED_DATE = createField(DSL.name("source_posted_date"), SQLDataType.TIMESTAMPWITHTIMEZONE(6), this, "");

    /**
     * The column <code>public.opportunity_version.recorded_at</code>.
     */
    public final TableField<OpportunityVersionRecord, OffsetDateTime> RECORDED_AT = createField(DSL.name("recorded_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.opportunity_version.kind</code>. One of BACKFILL,
     * TRACKED, NEW_VERSION, FIELD_CHANGE, HANDOVER.
     */
    public final TableField<OpportunityVersionRecord, String> KIND = createField(DSL.name("kind"), SQLDataType.VARCHAR(20).nullable(false), this, "");

    /**
     * The column <code>public.opportunity_version.snapshot</code>.
     */
    public final TableField<OpportunityVersionRecord, JSONB> SNAPSHOT = createField(DSL.name("snapshot"), SQLDataType.JSONB.nullable(false), this, "");

    /**
     * The column <code>public.opportunity_version.changes</code>.
     */
    public final TableField<OpportunityVersionRecord, JSONB> CHANGES = createField(DSL.name("changes"), SQLDataType.JSONB.nullable(false).defaultValue(DSL.field(DSL.raw("'[]'::jsonb"), SQLDataType.JSONB)), this, "");

    /**
     * The column <code>public.opportunity_version.import_run_id</code>.
     */
    public final TableField<OpportunityVersionRecord, UUID> IMPORT_RUN_ID = createField(DSL.name("import_run_id"), SQLDataType.UUID, this, "");

    // Builds a plain alias with no parameters and no filter: the aliased table under a new name,
    // or the base table when aliased is null.
    private OpportunityVersion(Name alias, Table<OpportunityVersionRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // Every instance is built here. A non-null where turns the reference into an inline derived
    // table filtered by that condition, and the default options describe an ordinary table.
    private OpportunityVersion(Name alias, Table<OpportunityVersionRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.opportunity_version</code> table reference
     */
    public OpportunityVersion(String alias) {
        // Wraps the shared base instance, so new OpportunityVersion("ov") refers to
        // opportunity_version under the alias ov.
        this(DSL.name(alias), OPPORTUNITY_VERSION);
    }

    /**
     * Create an aliased <code>public.opportunity_version</code> table reference
     */
    public OpportunityVersion(Name alias) {
        this(alias, OPPORTUNITY_VERSION);
    }

    /**
     * Create a <code>public.opportunity_version</code> table reference
     */
    public OpportunityVersion() {
        // A null aliased table makes this the unaliased base, which is how the static
        // OPPORTUNITY_VERSION instance is created.
        this(DSL.name("opportunity_version"), null);
    }

    // Used when another table navigates to this one. The path table and keys record how the join
    // is reached, and OPPORTUNITY_VERSION is the table being reached.
    public <O extends org.jooq.Record> OpportunityVersion(Table<O> path, ForeignKey<O, OpportunityVersionRecord> childPath, InverseForeignKey<O, OpportunityVersionRecord> parentPath) {
        super(path, childPath, parentPath, OPPORTUNITY_VERSION);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class OpportunityVersionPath extends OpportunityVersion implements Path<OpportunityVersionRecord> {

        private static final long serialVersionUID = 1L;
        /**
         * Forwards to the path constructor so the join context set up by the calling table is
         * kept.
         */
        public <O extends org.jooq.Record> OpportunityVersionPath(Table<O> path, ForeignKey<O, OpportunityVersionRecord> childPath, InverseForeignKey<O, OpportunityVersionRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        private OpportunityVersionPath(Name alias, Table<OpportunityVersionRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Overrides as() so an aliased path is still an OpportunityVersionPath and stays usable in
         * path-based joins; the new path wraps this one.
         */
        @Override
        public OpportunityVersionPath as(String alias) {
            return new OpportunityVersionPath(DSL.name(alias), this);
        }

        @Override
        public OpportunityVersionPath as(Name alias) {
            return new OpportunityVersionPath(alias, this);
        }

        @Override
        public OpportunityVersionPath as(Table<?> alias) {
            return new OpportunityVersionPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased reference reports no schema, so it is named by its alias alone; the base
        // reference belongs to Public.PUBLIC.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Lists the single index that Indexes declares for this table.
        return Arrays.<Index>asList(Indexes.IDX_OPPORTUNITY_VERSION_BACKFILL_NOTICE);
    }

    @Override
    public Identity<OpportunityVersionRecord, Long> getIdentity() {
        // The id column is declared as an identity, so the inherited identity is narrowed to Long
        // to match that column.
        return (Identity<OpportunityVersionRecord, Long>) super.getIdentity();
    }

    @Override
    public UniqueKey<OpportunityVersionRecord> getPrimaryKey() {
        return Keys.OPPORTUNITY_VERSION_PKEY;
    }

    @Override
    public List<UniqueKey<OpportunityVersionRecord>> getUniqueKeys() {
        // Declares one unique key from Keys, which stands alongside the primary key returned by
        // getPrimaryKey.
        return Arrays.<UniqueKey<OpportunityVersionRecord>>asList(Keys.OPPORTUNITY_VERSION_OPPORTUNITY_VERSION_NO_KEY);
    }

    @Override
    public List<ForeignKey<OpportunityVersionRecord, ?>> getReferences() {
        // This is the only outgoing foreign key. opportunity() builds its join path from this same
        // key, so the two stay in step.
        return Arrays.<ForeignKey<OpportunityVersionRecord, ?>>asList(Keys.OPPORTUNITY_VERSION__OPPORTUNITY_VERSION_OPPORTUNITY_ID_FKEY);
    }

    // Cache for opportunity(). It is transient, so it is not serialized and is rebuilt on first
    // use after deserialization.
    private transient Opportunity.OpportunityPath _opportunity;

    /**
     * Get the implicit join path to the <code>public.opportunity</code> table.
     */
    public Opportunity.OpportunityPath opportunity() {
        // Builds the path on the first call, with this table as the child side and no inverse key,
        // then returns the same object on later calls.
        if (_opportunity == null)
            _opportunity = new Opportunity.OpportunityPath(this, Keys.OPPORTUNITY_VERSION__OPPORTUNITY_VERSION_OPPORTUNITY_ID_FKEY, null);

        return _opportunity;
    }

    @Override
    public List<Check<OpportunityVersionRecord>> getChecks() {
        // Mirrors the database check that kind is one of BACKFILL, TRACKED, NEW_VERSION,
        // FIELD_CHANGE or HANDOVER; any other text is refused when written.
        return Arrays.asList(
            Internal.createCheck(this, DSL.name("opportunity_version_kind_check"), "(((kind)::text = ANY ((ARRAY['BACKFILL'::character varying, 'TRACKED'::character varying, 'NEW_VERSION'::character varying, 'FIELD_CHANGE'::character varying, 'HANDOVER'::character varying])::text[])))", true)
        );
    }

    // Wraps this reference rather than the base, so aliasing an aliased or derived table keeps
    // what that table was built from.
    @Override
    public OpportunityVersion as(String alias) {
        return new OpportunityVersion(DSL.name(alias), this);
    }

    @Override
    public OpportunityVersion as(Name alias) {
        return new OpportunityVersion(alias, this);
    }

    @Override
    public OpportunityVersion as(Table<?> alias) {
        return new OpportunityVersion(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public OpportunityVersion rename(String name) {
        // Unlike as(), this passes no aliased table, so the result is a fresh unaliased reference
        // under the new name, and getSchema still reports the public schema for it.
        return new OpportunityVersion(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public OpportunityVersion rename(Name name) {
        return new OpportunityVersion(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public OpportunityVersion rename(Table<?> name) {
        return new OpportunityVersion(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public OpportunityVersion where(Condition condition) {
        // Keeps the current name and applies the condition. An aliased reference stays aliased to
        // this one, while the base is rebuilt unaliased, so OPPORTUNITY_VERSION.where(c) still
        // belongs to the public schema.
        return new OpportunityVersion(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public OpportunityVersion where(java.util.Collection<? extends Condition> conditions) {
        // Combines every condition in the collection with AND before delegating to
        // where(Condition).
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public OpportunityVersion where(Condition... conditions) {
        // Varargs form of the collection overload: every listed condition must hold for a row to
        // remain.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public OpportunityVersion where(Field<Boolean> condition) {
        // Wraps a boolean field as a condition, so only rows where the field is true remain.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public OpportunityVersion where(SQL condition) {
        // Plain SQL: the text goes into the query as written and is not checked against these
        // columns.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public OpportunityVersion where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public OpportunityVersion where(String condition, Object... binds) {
        // The binds fill the placeholders in the text in order, as bind values rather than inlined
        // text.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public OpportunityVersion where(String condition, QueryPart... parts) {
        // The query parts fill numbered placeholders in the text; for example, {0} receives the
        // first part.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public OpportunityVersion whereExists(Select<?> select) {
        // Keeps a row only when the given select returns at least one row; whereNotExists below
        // keeps the opposite set.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public OpportunityVersion whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
