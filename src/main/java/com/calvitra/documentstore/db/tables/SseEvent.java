/*
 * Describes the public.sse_event table to jOOQ. It exposes typed columns such as run_id,
 * sequence_no, event_id, the JSONB payload and the wire_data text, plus the metadata jOOQ reads
 * when building queries and DDL. The shared SSE_EVENT instance is the usual starting point: as()
 * produces aliases bound to it, rename() a separate table, and where() a filtered inline derived
 * table. The getters return the primary key, the unique key on event_id, an idempotency index, one
 * foreign key and three check constraints. sseRun() gives a cached to-one join path that follows
 * that foreign key to sse_run.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.SseEventRecord;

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
 * The "this-escape" entry covers the column initializers, which hand this to createField before
 * the constructor has finished.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseEvent extends TableImpl<SseEventRecord> {

    // Fixed at 1 for serialization; the transient join-path cache below is not serialized and is
    // rebuilt on first use.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.sse_event</code>
     */
    public static final SseEvent SSE_EVENT = new SseEvent();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<SseEventRecord> getRecordType() {
        return SseEventRecord.class;
    }

    /**
     * The column
     * <code>public.sse_event.run_id</code>.
     */
    public final TableField<SseEventRecord, UUID> RUN_ID = createField(DSL.name("run_id"), SQLDataType.UUID.nullable(false),
            this, "");

    /**
     * The column
     * <code>public.sse_event.sequence_no</code>.
     */
    public final TableField<SseEventRecord, Long> SEQUENCE_NO = createField(DSL.name("sequence_no"),
            SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column
     * <code>public.sse_event.event_id</code>.
     */
    public final TableField<SseEventRecord, String> EVENT_ID = createField(DSL.name("event_id"),
            SQLDataType.VARCHAR(100).nullable(false), this, "");

    /**
     * The column
     * <code>public.sse_event.event_name</code>.
     */
    public final TableField<SseEventRecord, String> EVENT_NAME = createField(DSL.name("event_name"),
            SQLDataType.VARCHAR(100).nullable(false), this, "");

    /**
     * The column
     * <code>public.sse_event.schema_version</code>.
     */
    public final TableField<SseEventRecord, Integer> SCHEMA_VERSION = createField(DSL.name("schema_version"),
            SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.sse_event.payload</code>.
     */
    public final TableField<SseEventRecord, JSONB> PAYLOAD = createField(DSL.name("payload"),
            SQLDataType.JSONB.nullable(false), this, "");

    /**
     * The column <code>public.sse_event.wire_data</code>.
     */
    public final TableField<SseEventRecord, String> WIRE_DATA = createField(DSL.name("wire_data"),
            SQLDataType.CLOB.nullable(false), this, "");

    /**
     * The column
     * <code>public.sse_event.idempotency_key</code>.
     */
    public final TableField<SseEventRecord, String> IDEMPOTENCY_KEY = createField(DSL.name("idempotency_key"),
            SQLDataType.VARCHAR(255), this, "");

    /**
     * The column
     * <code>public.sse_event.terminal_state</code>.
     */
    public final TableField<SseEventRecord, String> TERMINAL_STATE = createField(DSL.name("terminal_state"),
            SQLDataType.VARCHAR(20), this, "");

    /**
     * The column <code>public.sse_event.created_at</code>.
     */
    public final TableField<SseEventRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"),
            SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false)
                    .defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)),
            this, "");

    // Creates a table with no parameters and no filter. A non-null aliased means this is an alias
    // of that table; null means a base table under the given name.
    private SseEvent(Name alias, Table<SseEventRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // All non-path constructors end here. The schema argument is null because getSchema supplies
    // it, and a non-null where makes this a filtered derived table.
    private SseEvent(Name alias, Table<SseEventRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.sse_event</code> table reference
     */
    public SseEvent(String alias) {
        // The alias refers back to SSE_EVENT, so its columns, keys and checks are those of the
        // real table; new SseEvent("e") is sse_event referred to as e.
        this(DSL.name(alias), SSE_EVENT);
    }

    /**
     * Create an aliased <code>public.sse_event</code> table reference
     */
    public SseEvent(Name alias) {
        this(alias, SSE_EVENT);
    }

    /**
     * Create a <code>public.sse_event</code> table reference
     */
    public SseEvent() {
        // SSE_EVENT itself is built through this constructor; with aliased null it names the
        // physical table sse_event.
        this(DSL.name("sse_event"), null);
    }

    // Used when another table navigates here. childPath is the foreign key held by the source
    // table, parentPath the inverse key when this table holds it, and SSE_EVENT is the joined
    // table.
    public <O extends org.jooq.Record> SseEvent(Table<O> path, ForeignKey<O, SseEventRecord> childPath,
            InverseForeignKey<O, SseEventRecord> parentPath) {
        super(path, childPath, parentPath, SSE_EVENT);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    @SuppressWarnings("this-escape")
    public static class SseEventPath extends SseEvent implements Path<SseEventRecord> {

        private static final long serialVersionUID = 1L;

        /**
         * Instances of this subtype are what other tables' join methods return; the constructor
         * only forwards the source table and keys.
         */
        public <O extends org.jooq.Record> SseEventPath(Table<O> path, ForeignKey<O, SseEventRecord> childPath,
                InverseForeignKey<O, SseEventRecord> parentPath) {
            super(path, childPath, parentPath);
        }

        private SseEventPath(Name alias, Table<SseEventRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * The overrides keep the Path subtype so an aliased path can still be navigated; each new
         * alias uses this path as its source.
         */
        @Override
        public SseEvent.SseEventPath as(String alias) {
            return new SseEvent.SseEventPath(DSL.name(alias), this);
        }

        @Override
        public SseEvent.SseEventPath as(Name alias) {
            return new SseEvent.SseEventPath(alias, this);
        }

        @Override
        public SseEvent.SseEventPath as(Table<?> alias) {
            return new SseEvent.SseEventPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // Aliases report no schema so they render without the public qualifier; an unaliased table
        // reports PUBLIC.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Only the idempotency index is listed; a new fixed-size list wraps the shared index
        // constant on each call.
        return Arrays.asList(Indexes.IDX_SSE_EVENT_IDEMPOTENCY);
    }

    @Override
    public UniqueKey<SseEventRecord> getPrimaryKey() {
        return Keys.SSE_EVENT_PKEY;
    }

    @Override
    public List<UniqueKey<SseEventRecord>> getUniqueKeys() {
        // event_id is unique, so two rows with the same event_id are refused by the database.
        return Arrays.asList(Keys.SSE_EVENT_EVENT_ID_KEY);
    }

    @Override
    public List<ForeignKey<SseEventRecord, ?>> getReferences() {
        // This table holds the key, which is why sseRun() passes it as the child key rather than
        // as an inverse key.
        return Arrays.asList(Keys.SSE_EVENT__SSE_EVENT_RUN_ID_FKEY);
    }

    // Filled on the first sseRun() call and reused after that; aliases and derived copies each
    // keep a separate cache.
    private transient SseRun.SseRunPath _sseRun;

    /**
     * Get the implicit join path to the <code>public.sse_run</code> table.
     */
    public SseRun.SseRunPath sseRun() {
        // The key is passed as the child key and the inverse side is null because sse_event holds
        // it, so each event row joins to at most one sse_run row.
        if (_sseRun == null)
            _sseRun = new SseRun.SseRunPath(this, Keys.SSE_EVENT__SSE_EVENT_RUN_ID_FKEY,
                    null);

        return _sseRun;
    }

    @Override
    public List<Check<SseEventRecord>> getChecks() {
        // Each call builds new check objects; the final true marks each check as enforced. They
        // mirror database rules: schema_version and sequence_no must be positive, so 0 or -3
        // fails, and terminal_state must be SUCCEEDED, FAILED or CANCELLED. terminal_state is
        // nullable, and a check that evaluates to unknown passes in SQL, so a row with null is
        // accepted while 'DONE' is rejected.
        return Arrays.asList(
                Internal.createCheck(this, DSL.name("sse_event_schema_version_check"), "((schema_version > 0))", true),
                Internal.createCheck(this, DSL.name("sse_event_sequence_no_check"), "((sequence_no > 0))", true),
                Internal.createCheck(this, DSL.name("sse_event_terminal_state_check"),
                        "(((terminal_state)::text = ANY (ARRAY[('SUCCEEDED'::character varying)::text, ('FAILED'::character varying)::text, ('CANCELLED'::character varying)::text])))",
                        true));
    }

    @Override
    public SseEvent as(String alias) {
        // The alias uses this instance, not SSE_EVENT, as its source.
        return new SseEvent(DSL.name(alias), this);
    }

    @Override
    public SseEvent as(Name alias) {
        return new SseEvent(alias, this);
    }

    @Override
    public SseEvent as(Table<?> alias) {
        // Only the qualified name of the given table is taken; its columns are ignored.
        return new SseEvent(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public SseEvent rename(String name) {
        // Unlike as(), the result has no aliased source and no filter, so any condition applied
        // through where is dropped.
        return new SseEvent(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public SseEvent rename(Name name) {
        return new SseEvent(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public SseEvent rename(Table<?> name) {
        return new SseEvent(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseEvent where(Condition condition) {
        // The name is kept. An aliased table becomes the source so the alias survives, while an
        // unaliased one yields a base table carrying only the new condition.
        return new SseEvent(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseEvent where(java.util.Collection<? extends Condition> conditions) {
        // The conditions are combined with AND, so a row must meet every one of them.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseEvent where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseEvent where(Field<Boolean> condition) {
        // A boolean column or expression becomes a condition that holds where it is true.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseEvent where(SQL condition) {
        // The SQL text is placed into the query verbatim, without escaping or checking.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseEvent where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseEvent where(String condition, Object... binds) {
        // Only the values in binds are sent as bind parameters; text concatenated into the string
        // is not escaped.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseEvent where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseEvent whereExists(Select<?> select) {
        // The derived table keeps rows for which the subquery returns at least one row, so the
        // subquery may correlate on this table's columns.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseEvent whereNotExists(Select<?> select) {
        // Keeps only rows for which the subquery returns nothing.
        return where(DSL.notExists(select));
    }
}
