/*
 * Describes the sse_run table to jOOQ: its column types, nullability and database defaults, its
 * primary and unique keys, three indexes, four check constraints, and the to-many join paths
 * towards sse_event, sse_run_audience and sse_subscription. The static SSE_RUN instance is the
 * base reference that every plain alias points back to. Every as, rename and where call returns a
 * new SseRun and leaves the receiver unchanged, so one instance can be shared between queries.
 * Each instance builds its own join path objects on first use and then caches them.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.SseRunRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.jooq.Check;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Index;
import org.jooq.InverseForeignKey;
import org.jooq.JSONB;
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
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * The column field initializers below pass this to createField while the object is still being
 * constructed, which is why the this-escape warning is suppressed along with the others.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseRun extends TableImpl<SseRunRecord> {

    // Fixed serialization version; the join path caches further down are transient and are rebuilt
    // on demand after deserialization.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>sse_run</code>
     */
    public static final SseRun SSE_RUN = new SseRun();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<SseRunRecord> getRecordType() {
        return SseRunRecord.class;
    }

    /**
     * The column <code>sse_run.run_id</code>.
     */
    public final TableField<SseRunRecord, UUID> RUN_ID = createField(DSL.name("run_id"), SQLDataType.UUID.nullable(false), this, "");

    /**
     * The column <code>sse_run.flow_type</code>.
     */
    public final TableField<SseRunRecord, String> FLOW_TYPE = createField(DSL.name("flow_type"), SQLDataType.VARCHAR(100).nullable(false), this, "");

    /**
     * The column <code>sse_run.workspace_id</code>.
     */
    public final TableField<SseRunRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>sse_run.resource_type</code>.
     */
    public final TableField<SseRunRecord, String> RESOURCE_TYPE = createField(DSL.name("resource_type"), SQLDataType.VARCHAR(100).nullable(false), this, "");

    /**
     * The column <code>sse_run.resource_id</code>.
     */
    public final TableField<SseRunRecord, String> RESOURCE_ID = createField(DSL.name("resource_id"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>sse_run.attempt_key</code>.
     */
    public final TableField<SseRunRecord, String> ATTEMPT_KEY = createField(DSL.name("attempt_key"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>sse_run.audience_mode</code>.
     */
    public final TableField<SseRunRecord, String> AUDIENCE_MODE = createField(DSL.name("audience_mode"), SQLDataType.VARCHAR(30).nullable(false), this, "");

    /**
     * The column <code>sse_run.state</code>.
     */
    public final TableField<SseRunRecord, String> STATE = createField(DSL.name("state"), SQLDataType.VARCHAR(20).nullable(false).defaultValue(DSL.field(DSL.raw("'ACTIVE'::character varying"), SQLDataType.VARCHAR)), this, "");

    /**
     * The column <code>sse_run.last_sequence</code>.
     */
    public final TableField<SseRunRecord, Long> LAST_SEQUENCE = createField(DSL.name("last_sequence"), SQLDataType.BIGINT.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.BIGINT)), this, "");

    /**
     * The column <code>sse_run.created_at</code>.
     */
    public final TableField<SseRunRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>sse_run.terminal_at</code>.
     */
    public final TableField<SseRunRecord, OffsetDateTime> TERMINAL_AT = createField(DSL.name("terminal_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6), this, "");

    /**
     * The column <code>sse_run.events_expire_at</code>.
     */
    public final TableField<SseRunRecord, OffsetDateTime> EVENTS_EXPIRE_AT = createField(DSL.name("events_expire_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6), this, "");

    /**
     * The column <code>sse_run.snapshot_expires_at</code>.
     */
    public final TableField<SseRunRecord, OffsetDateTime> SNAPSHOT_EXPIRES_AT = createField(DSL.name("snapshot_expires_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6), this, "");

    /**
     * The column <code>sse_run.terminal_sequence</code>.
     */
    public final TableField<SseRunRecord, Long> TERMINAL_SEQUENCE = createField(DSL.name("terminal_sequence"), SQLDataType.BIGINT, this, "");

    /**
     * The column <code>sse_run.terminal_event_id</code>.
     */
    public final TableField<SseRunRecord, String> TERMINAL_EVENT_ID = createField(DSL.name("terminal_event_id"), SQLDataType.VARCHAR(100), this, "");

    /**
     * The column <code>sse_run.terminal_event_name</code>.
     */
    public final TableField<SseRunRecord, String> TERMINAL_EVENT_NAME = createField(DSL.name("terminal_event_name"), SQLDataType.VARCHAR(100), this, "");

    /**
     * The column <code>sse_run.terminal_schema_version</code>.
     */
    public final TableField<SseRunRecord, Integer> TERMINAL_SCHEMA_VERSION = createField(DSL.name("terminal_schema_version"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>sse_run.terminal_payload</code>.
     */
    public final TableField<SseRunRecord, JSONB> TERMINAL_PAYLOAD = createField(DSL.name("terminal_payload"), SQLDataType.JSONB, this, "");

    /**
     * The column <code>sse_run.terminal_wire_data</code>.
     */
    public final TableField<SseRunRecord, String> TERMINAL_WIRE_DATA = createField(DSL.name("terminal_wire_data"), SQLDataType.CLOB, this, "");

    // Alias form with no table-valued parameters and no filter; the public alias constructors,
    // as() and rename() all end up here.
    private SseRun(Name alias, Table<SseRunRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // Every non-path instance is built here. The schema is passed as null because getSchema
    // supplies it, the table comment is empty, and a non-null where condition turns the instance
    // into an inline derived table over sse_run.
    private SseRun(Name alias, Table<SseRunRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>sse_run</code> table reference
     */
    public SseRun(String alias) {
        // Aliases the shared SSE_RUN instance, so new SseRun("r") refers to sse_run under the name
        // r.
        this(DSL.name(alias), SSE_RUN);
    }

    /**
     * Create an aliased <code>sse_run</code> table reference
     */
    public SseRun(Name alias) {
        this(alias, SSE_RUN);
    }

    /**
     * Create a <code>sse_run</code> table reference
     */
    public SseRun() {
        // A null aliased table marks this object as the base table itself rather than an alias;
        // SSE_RUN is created through this constructor.
        this(DSL.name("sse_run"), null);
    }

    // Join path constructor: childPath is used when navigating from a table that holds a foreign
    // key into sse_run, parentPath for the inverse direction, and SSE_RUN is given as the table
    // the path resolves to.
    public <O extends Record> SseRun(Table<O> path, ForeignKey<O, SseRunRecord> childPath, InverseForeignKey<O, SseRunRecord> parentPath) {
        super(path, childPath, parentPath, SSE_RUN);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class SseRunPath extends SseRun implements Path<SseRunRecord> {

        private static final long serialVersionUID = 1L;
        /**
         * Built by tables that reference sse_run, for example SseRunAudience.sseRun(), to give an
         * implicit to-one join.
         */
        public <O extends Record> SseRunPath(Table<O> path, ForeignKey<O, SseRunRecord> childPath, InverseForeignKey<O, SseRunRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Private alias constructor so that as() can keep returning the Path subtype.
         */
        private SseRunPath(Name alias, Table<SseRunRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Re-aliasing a path returns another SseRunPath wrapping this one, so the alias can still
         * be used for implicit path joins.
         */
        @Override
        public SseRunPath as(String alias) {
            return new SseRunPath(DSL.name(alias), this);
        }

        @Override
        public SseRunPath as(Name alias) {
            return new SseRunPath(alias, this);
        }

        /**
         * Only the qualified name of the given table is used as the new alias.
         */
        @Override
        public SseRunPath as(Table<?> alias) {
            return new SseRunPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased instance reports no schema, so references to it use the alias alone; the base
        // table and renamed tables report the public schema.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // A fresh fixed-size list of the three index definitions is built on every call.
        return Arrays.asList(Indexes.IDX_SSE_RUN_EVENTS_EXPIRY, Indexes.IDX_SSE_RUN_RESOURCE, Indexes.IDX_SSE_RUN_SNAPSHOT_EXPIRY);
    }

    @Override
    public UniqueKey<SseRunRecord> getPrimaryKey() {
        // jOOQ uses this key to identify SseRunRecord rows for record operations such as store,
        // update, delete and refresh.
        return Keys.SSE_RUN_PKEY;
    }

    @Override
    public List<UniqueKey<SseRunRecord>> getUniqueKeys() {
        return Arrays.asList(Keys.SSE_RUN_IDENTITY_KEY);
    }

    // Cached to-many path to sse_event; it is transient, so it is null again after deserialization
    // and the accessor below rebuilds it.
    private transient SseEvent.SseEventPath _sseEvent;

    /**
     * Get the implicit to-many join path to the <code>public.sse_event</code> table
     */
    public SseEvent.SseEventPath sseEvent() {
        // Built on first call only: the child path is null and the parent path is the inverse of
        // sse_event's run_id foreign key, so a join through it fans out to every event row of the
        // run. Later calls on the same instance return the same object.
        if (_sseEvent == null)
            _sseEvent = new SseEvent.SseEventPath(this, null, Keys.SSE_EVENT__SSE_EVENT_RUN_ID_FKEY.getInverseKey());

        return _sseEvent;
    }

    private transient SseRunAudience.SseRunAudiencePath _sseRunAudience;

    /**
     * Get the implicit to-many join path to the
     * <code>public.sse_run_audience</code> table
     */
    public SseRunAudience.SseRunAudiencePath sseRunAudience() {
        // Same lazy pattern as sseEvent(), over the inverse of sse_run_audience's run_id foreign
        // key; one run row can match many audience rows.
        if (_sseRunAudience == null)
            _sseRunAudience = new SseRunAudience.SseRunAudiencePath(this, null, Keys.SSE_RUN_AUDIENCE__SSE_RUN_AUDIENCE_RUN_ID_FKEY.getInverseKey());

        return _sseRunAudience;
    }

    private transient SseSubscription.SseSubscriptionPath _sseSubscription;

    /**
     * Get the implicit to-many join path to the
     * <code>public.sse_subscription</code> table
     */
    public SseSubscription.SseSubscriptionPath sseSubscription() {
        // Same lazy pattern, reaching sse_subscription rows through the inverse of their run_id
        // foreign key.
        if (_sseSubscription == null)
            _sseSubscription = new SseSubscription.SseSubscriptionPath(this, null, Keys.SSE_SUBSCRIPTION__SSE_SUBSCRIPTION_RUN_ID_FKEY.getInverseKey());

        return _sseSubscription;
    }

    // Example: a run whose last_sequence is 7 can only move to SUCCEEDED by writing
    // terminal_sequence 7 and every other terminal column in the same change. While last_sequence
    // is still 0, no terminal state is accepted, because terminal_sequence must exceed 0.
    @Override
    public List<Check<SseRunRecord>> getChecks() {
        // These mirror the database constraints. audience_mode must be RESOURCE_READERS or USERS,
        // last_sequence may not be negative, and state must be ACTIVE, SUCCEEDED, FAILED or
        // CANCELLED. The consistency check ties the terminal columns to state. While a run is
        // ACTIVE, every terminal column and both expiry times must be null, which a fresh insert
        // with the defaults state ACTIVE and last_sequence 0 satisfies. Any other state needs all
        // of them set, with terminal_sequence equal to last_sequence and above 0,
        // terminal_schema_version above 0, events_expire_at after terminal_at, and
        // snapshot_expires_at no earlier than events_expire_at.
        return Arrays.asList(
            Internal.createCheck(this, DSL.name("sse_run_audience_mode_check"), "(((audience_mode)::text = ANY (ARRAY[('RESOURCE_READERS'::character varying)::text, ('USERS'::character varying)::text])))", true), 
            Internal.createCheck(this, DSL.name("sse_run_last_sequence_check"), "((last_sequence >= 0))", true), 
            Internal.createCheck(this, DSL.name("sse_run_state_check"), "(((state)::text = ANY (ARRAY[('ACTIVE'::character varying)::text, ('SUCCEEDED'::character varying)::text, ('FAILED'::character varying)::text, ('CANCELLED'::character varying)::text])))", true), 
            Internal.createCheck(this, DSL.name("sse_run_terminal_consistency"), "(((((state)::text = 'ACTIVE'::text) AND (terminal_at IS NULL) AND (events_expire_at IS NULL) AND (snapshot_expires_at IS NULL) AND (terminal_sequence IS NULL) AND (terminal_event_id IS NULL) AND (terminal_event_name IS NULL) AND (terminal_schema_version IS NULL) AND (terminal_payload IS NULL) AND (terminal_wire_data IS NULL)) OR (((state)::text <> 'ACTIVE'::text) AND (terminal_at IS NOT NULL) AND (events_expire_at IS NOT NULL) AND (snapshot_expires_at IS NOT NULL) AND (terminal_sequence IS NOT NULL) AND (terminal_sequence = last_sequence) AND (terminal_sequence > 0) AND (terminal_event_id IS NOT NULL) AND (terminal_event_name IS NOT NULL) AND (terminal_schema_version IS NOT NULL) AND (terminal_schema_version > 0) AND (terminal_payload IS NOT NULL) AND (terminal_wire_data IS NOT NULL) AND (events_expire_at > terminal_at) AND (snapshot_expires_at >= events_expire_at))))", true)
        );
    }

    // The new alias wraps this instance as its aliased table; the receiver is left as it was.
    @Override
    public SseRun as(String alias) {
        return new SseRun(DSL.name(alias), this);
    }

    @Override
    public SseRun as(Name alias) {
        return new SseRun(alias, this);
    }

    @Override
    public SseRun as(Table<?> alias) {
        // Only the other table's qualified name is taken as the alias.
        return new SseRun(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public SseRun rename(String name) {
        // Passing null as the aliased table makes the result a standalone table under the new name
        // rather than an alias of sse_run. It keeps all sse_run columns and reports the public
        // schema.
        return new SseRun(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public SseRun rename(Name name) {
        return new SseRun(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public SseRun rename(Table<?> name) {
        return new SseRun(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseRun where(Condition condition) {
        // Keeps this instance's qualified name. An aliased receiver is wrapped so its alias
        // survives, while an unaliased one yields a base-table instance carrying the given
        // condition.
        return new SseRun(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseRun where(Collection<? extends Condition> conditions) {
        // All conditions in the collection are joined with AND into one filter before delegating.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseRun where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseRun where(Field<Boolean> condition) {
        // A boolean column or expression is wrapped as a condition that holds where that value is
        // true.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseRun where(SQL condition) {
        // Plain SQL text is placed into the query as written, with no quoting or escaping.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseRun where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseRun where(String condition, Object... binds) {
        // Bind placeholders in the text take the given values in order.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseRun where(String condition, QueryPart... parts) {
        // Numbered placeholders such as {0} in the text are replaced by the rendered query parts.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseRun whereExists(Select<?> select) {
        // Keeps the rows for which the subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseRun whereNotExists(Select<?> select) {
        // Keeps the rows for which the subquery returns no row.
        return where(DSL.notExists(select));
    }
}
