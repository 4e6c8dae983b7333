/*
 * Describes the public.sse_subscription table to jOOQ: typed column fields, the schema, keys,
 * indexes and check constraints it reports, plus ways to derive new references to it. The static
 * SSE_SUBSCRIPTION instance is the base reference; aliases, renames and filtered copies are new
 * instances that wrap it or stand alone. The path constructors let implicit joins reach this table
 * from another one, and sseRun() follows the run_id foreign key the other way to sse_run. The
 * checks state the database rules that subscription rows must meet: sequence numbers never go
 * below zero or backwards, and status is limited to three values.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.SseSubscriptionRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.jooq.Check;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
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
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * Every column field is built by createField against this instance, so each alias or derived copy
 * gets its own field objects qualified by that copy's name.
 */
public class SseSubscription extends TableImpl<SseSubscriptionRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.sse_subscription</code>
     */
    public static final SseSubscription SSE_SUBSCRIPTION = new SseSubscription();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<SseSubscriptionRecord> getRecordType() {
        return SseSubscriptionRecord.class;
    }

    /**
     * The column <code>public.sse_subscription.subscription_id</code>.
     */
    public final TableField<SseSubscriptionRecord, UUID> SUBSCRIPTION_ID = createField(DSL.name("subscription_id"), SQLDataType.UUID.nullable(false), this, "");

    /**
     * The column <code>public.sse_subscription.connection_id</code>.
     */
    public final TableField<SseSubscriptionRecord, String> CONNECTION_ID = createField(DSL.name("connection_id"), SQLDataType.VARCHAR(100).nullable(false), this, "");

    /**
     * The column <code>public.sse_subscription.run_id</code>.
     */
    public final TableField<SseSubscriptionRecord, UUID> RUN_ID = createField(DSL.name("run_id"), SQLDataType.UUID, this, "");

    /**
     * The column <code>public.sse_subscription.workspace_id</code>.
     */
    public final TableField<SseSubscriptionRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.sse_subscription.user_id</code>.
     */
    public final TableField<SseSubscriptionRecord, String> USER_ID = createField(DSL.name("user_id"), SQLDataType.VARCHAR(100).nullable(false), this, "");

    /**
     * The column <code>public.sse_subscription.instance_id</code>.
     */
    public final TableField<SseSubscriptionRecord, String> INSTANCE_ID = createField(DSL.name("instance_id"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.sse_subscription.flow_type</code>.
     */
    public final TableField<SseSubscriptionRecord, String> FLOW_TYPE = createField(DSL.name("flow_type"), SQLDataType.VARCHAR(100).nullable(false), this, "");

    /**
     * The column <code>public.sse_subscription.status</code>. One of
     * {@code OPEN} / {@code CLOSED} / {@code REVOKED}.
     */
    public final TableField<SseSubscriptionRecord, String> STATUS = createField(DSL.name("status"), SQLDataType.VARCHAR(20).nullable(false), this, "");

    /**
     * The column <code>public.sse_subscription.initial_sequence</code>.
     */
    public final TableField<SseSubscriptionRecord, Long> INITIAL_SEQUENCE = createField(DSL.name("initial_sequence"), SQLDataType.BIGINT.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.BIGINT)), this, "");

    /**
     * The column <code>public.sse_subscription.last_written_sequence</code>.
     */
    public final TableField<SseSubscriptionRecord, Long> LAST_WRITTEN_SEQUENCE = createField(DSL.name("last_written_sequence"), SQLDataType.BIGINT.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.BIGINT)), this, "");

    /**
     * The column <code>public.sse_subscription.created_at</code>.
     */
    public final TableField<SseSubscriptionRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.sse_subscription.lease_expires_at</code>.
     */
    public final TableField<SseSubscriptionRecord, OffsetDateTime> LEASE_EXPIRES_AT = createField(DSL.name("lease_expires_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false), this, "");

    /**
     * The column <code>public.sse_subscription.closed_at</code>.
     */
    public final TableField<SseSubscriptionRecord, OffsetDateTime> CLOSED_AT = createField(DSL.name("closed_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6), this, "");

    /**
     * Cache for sseRun(), empty until the first call; transient, so a deserialized instance builds
     * it again.
     */
    private transient SseRun.SseRunPath _sseRun;

    /**
     * Shortcut for aliases and renames, which carry no table parameters and no filter condition.
     */
    private SseSubscription(Name alias, Table<SseSubscriptionRecord> aliased) {
        this(alias, aliased, null, null);
    }

    /**
     * Passes a null schema to the superclass and reports the schema through getSchema() instead;
     * the where argument is the filter that makes an inline derived table, and it is null for
     * plain references.
     */
    private SseSubscription(Name alias, Table<SseSubscriptionRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.sse_subscription</code> table reference
     */
    public SseSubscription(String alias) {
        // Wraps the base reference, so queries use this alias while the underlying table stays
        // public.sse_subscription.
        this(DSL.name(alias), SSE_SUBSCRIPTION);
    }

    /**
     * Create an aliased <code>public.sse_subscription</code> table reference
     */
    public SseSubscription(Name alias) {
        this(alias, SSE_SUBSCRIPTION);
    }

    /**
     * Create a <code>public.sse_subscription</code> table reference
     */
    public SseSubscription() {
        // Null aliased marks this as the unaliased table itself, which is how the static
        // SSE_SUBSCRIPTION is built and why its getSchema() returns PUBLIC.
        this(DSL.name("sse_subscription"), null);
    }

    /**
     * Used for implicit joins: path is the table the join starts from, and exactly one of
     * childPath or parentPath gives the key linking it to this table.
     */
    public <O extends org.jooq.Record> SseSubscription(Table<O> path, ForeignKey<O, SseSubscriptionRecord> childPath, InverseForeignKey<O, SseSubscriptionRecord> parentPath) {
        super(path, childPath, parentPath, SSE_SUBSCRIPTION);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class SseSubscriptionPath extends SseSubscription implements Path<SseSubscriptionRecord> {

        private static final long serialVersionUID = 1L;
        /**
         * Same join-path constructor, but the result can itself be used as a Path in path-based
         * joins.
         */
        public <O extends org.jooq.Record> SseSubscriptionPath(Table<O> path, ForeignKey<O, SseSubscriptionRecord> childPath, InverseForeignKey<O, SseSubscriptionRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Used only by the as() overrides below, so an aliased path is still a path.
         */
        private SseSubscriptionPath(Name alias, Table<SseSubscriptionRecord> aliased) {
            super(alias, aliased);
        }

        @Override
        public SseSubscriptionPath as(String alias) {
            // Returns the path subtype rather than a plain SseSubscription, so the alias can still
            // be used in path-based joins.
            return new SseSubscriptionPath(DSL.name(alias), this);
        }

        @Override
        public SseSubscriptionPath as(Name alias) {
            return new SseSubscriptionPath(alias, this);
        }

        @Override
        public SseSubscriptionPath as(Table<?> alias) {
            return new SseSubscriptionPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased reference reports no schema and the base reference reports PUBLIC, so SQL
        // that uses the alias refers to it by the alias alone.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Reports three indexes for schema-aware tooling; this list has no effect on how queries
        // run.
        return Arrays.asList(Indexes.IDX_SSE_SUBSCRIPTION_LOCAL, Indexes.IDX_SSE_SUBSCRIPTION_RUN, Indexes.IDX_SSE_SUBSCRIPTION_USER);
    }

    @Override
    public UniqueKey<SseSubscriptionRecord> getPrimaryKey() {
        return Keys.SSE_SUBSCRIPTION_PKEY;
    }

    @Override
    public List<UniqueKey<SseSubscriptionRecord>> getUniqueKeys() {
        // The one unique key apart from the primary key.
        return Arrays.asList(Keys.SSE_SUBSCRIPTION_CONNECTION_ID_KEY);
    }

    @Override
    public List<ForeignKey<SseSubscriptionRecord, ?>> getReferences() {
        // The single outgoing foreign key, from run_id to sse_run; sseRun() builds its join path
        // from the same key.
        return Arrays.asList(Keys.SSE_SUBSCRIPTION__SSE_SUBSCRIPTION_RUN_ID_FKEY);
    }

    /**
     * Get the implicit join path to the <code>public.sse_run</code> table.
     */
    public SseRun.SseRunPath sseRun() {
        // Built on first use and then reused: two calls to sseRun() on the same reference return
        // the same path object, and since the path is created from this instance, a join from an
        // alias goes through that alias.
        if (_sseRun == null)
            _sseRun = new SseRun.SseRunPath(this, Keys.SSE_SUBSCRIPTION__SSE_SUBSCRIPTION_RUN_ID_FKEY, null);

        return _sseRun;
    }

    @Override
    public List<Check<SseSubscriptionRecord>> getChecks() {
        // Mirrors the database constraints. A new row with both sequence columns at their default
        // 0 passes both numeric checks; initial_sequence 5 with last_written_sequence 3 fails
        // sse_subscription_progress. A status such as 'PENDING' fails the status check.
        return Arrays.asList(
            Internal.createCheck(this, DSL.name("sse_subscription_initial_sequence_check"), "((initial_sequence >= 0))", true),
            Internal.createCheck(this, DSL.name("sse_subscription_progress"), "((last_written_sequence >= initial_sequence))", true),
            Internal.createCheck(this, DSL.name("sse_subscription_status_check"), "(((status)::text = ANY (ARRAY[('OPEN'::character varying)::text, ('CLOSED'::character varying)::text, ('REVOKED'::character varying)::text])))", true)
        );
    }

    @Override
    public SseSubscription as(String alias) {
        // Wraps the current instance, so aliasing an aliased or filtered reference keeps that
        // reference as the underlying table.
        return new SseSubscription(DSL.name(alias), this);
    }

    @Override
    public SseSubscription as(Name alias) {
        return new SseSubscription(alias, this);
    }

    @Override
    public SseSubscription as(Table<?> alias) {
        return new SseSubscription(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public SseSubscription rename(String name) {
        // Unlike as(), passes no aliased table, so the result is a fresh unaliased table under the
        // new name and getSchema() still returns PUBLIC.
        return new SseSubscription(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public SseSubscription rename(Name name) {
        return new SseSubscription(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public SseSubscription rename(Table<?> name) {
        // Takes only the qualified name of the given table; nothing else of that table is carried
        // over.
        return new SseSubscription(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseSubscription where(Condition condition) {
        // Keeps the current name. An aliased reference is wrapped so the alias survives; otherwise
        // aliased is null, as for the base table. Every other where overload below ends up here.
        return new SseSubscription(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseSubscription where(java.util.Collection<? extends Condition> conditions) {
        // Joins the given conditions with AND into one condition before filtering.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseSubscription where(Condition... conditions) {
        // Varargs form of the collection overload, also joined with AND.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseSubscription where(Field<Boolean> condition) {
        // Turns a boolean field into a condition, so the filter is rows where that field is true.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseSubscription where(SQL condition) {
        // The SQL fragment is used as it stands, with no checks on its content.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseSubscription where(String condition) {
        // The string is used as raw SQL; any value built into it must already be escaped by the
        // caller.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseSubscription where(String condition, Object... binds) {
        // The binds fill the placeholders in the condition string, in order, as bind values.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseSubscription where(String condition, QueryPart... parts) {
        // The query parts are rendered into the placeholders of the condition string.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseSubscription whereExists(Select<?> select) {
        // Keeps rows only when the given select returns at least one row; a correlated select can
        // refer to this reference's columns.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseSubscription whereNotExists(Select<?> select) {
        // The reverse of whereExists: keeps rows only when the given select returns no rows.
        return where(DSL.notExists(select));
    }
}
