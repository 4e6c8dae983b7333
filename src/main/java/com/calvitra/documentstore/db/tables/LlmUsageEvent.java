/*
 * Describes the llm_usage_event table to jOOQ so queries can use typed column references instead
 * of raw names. One shared instance, LLM_USAGE_EVENT, stands for the base table. Aliasing,
 * renaming, path joins and where filters each build a new instance through the private
 * constructors, which pass the base instance, the current instance or null as the table being
 * aliased. The key, index, reference and check lookups report the table's constraints.
 * workspaces() caches a join path to the workspaces table through the workspace foreign key.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.LlmUsageEventRecord;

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
 * Each instance owns its own column objects, because the field initialisers below create them
 * against this. Columns taken from an alias therefore render with that alias rather than the base
 * table name. The nullable flags and VARCHAR lengths on those fields match what the checks further
 * down rely on: for example, username and workspace_id are nullable so that system rows can leave
 * them empty.
 */
public class LlmUsageEvent extends TableImpl<LlmUsageEventRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>llm_usage_event</code>
     */
    public static final LlmUsageEvent LLM_USAGE_EVENT = new LlmUsageEvent();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<LlmUsageEventRecord> getRecordType() {
        return LlmUsageEventRecord.class;
    }

    /**
     * The column <code>llm_usage_event.id</code>.
     */
    public final TableField<LlmUsageEventRecord, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false).identity(true), this, "");

    /**
     * The column <code>llm_usage_event.event_id</code>.
     */
    public final TableField<LlmUsageEventRecord, UUID> EVENT_ID = createField(DSL.name("event_id"), SQLDataType.UUID.nullable(false), this, "");

    /**
     * The column <code>llm_usage_event.round_id</code>.
     */
    public final TableField<LlmUsageEventRecord, UUID> ROUND_ID = createField(DSL.name("round_id"), SQLDataType.UUID.nullable(false), this, "");

    /**
     * The column <code>llm_usage_event.attempt_ordinal</code>.
     */
    public final TableField<LlmUsageEventRecord, Integer> ATTEMPT_ORDINAL = createField(DSL.name("attempt_ordinal"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>llm_usage_event.occurred_at</code>.
     */
    public final TableField<LlmUsageEventRecord, OffsetDateTime> OCCURRED_AT = createField(DSL.name("occurred_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false), this, "");

    /**
     * The column <code>llm_usage_event.workspace_id</code>.
     */
    public final TableField<LlmUsageEventRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>llm_usage_event.username</code>.
     */
    public final TableField<LlmUsageEventRecord, String> USERNAME = createField(DSL.name("username"), SQLDataType.VARCHAR(160), this, "");

    /**
     * The column <code>llm_usage_event.source</code>.
     */
    public final TableField<LlmUsageEventRecord, String> SOURCE = createField(DSL.name("source"), SQLDataType.VARCHAR(20).nullable(false), this, "");

    /**
     * The column <code>llm_usage_event.feature</code>.
     */
    public final TableField<LlmUsageEventRecord, String> FEATURE = createField(DSL.name("feature"), SQLDataType.VARCHAR(40).nullable(false), this, "");

    /**
     * The column <code>llm_usage_event.sub_feature</code>.
     */
    public final TableField<LlmUsageEventRecord, String> SUB_FEATURE = createField(DSL.name("sub_feature"), SQLDataType.VARCHAR(40), this, "");

    /**
     * The column <code>llm_usage_event.provider</code>.
     */
    public final TableField<LlmUsageEventRecord, String> PROVIDER = createField(DSL.name("provider"), SQLDataType.VARCHAR(40).nullable(false), this, "");

    /**
     * The column <code>llm_usage_event.model</code>.
     */
    public final TableField<LlmUsageEventRecord, String> MODEL = createField(DSL.name("model"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>llm_usage_event.connection_id</code>.
     */
    public final TableField<LlmUsageEventRecord, Long> CONNECTION_ID = createField(DSL.name("connection_id"), SQLDataType.BIGINT, this, "");

    /**
     * The column <code>llm_usage_event.prompt_tokens</code>.
     */
    public final TableField<LlmUsageEventRecord, Long> PROMPT_TOKENS = createField(DSL.name("prompt_tokens"), SQLDataType.BIGINT, this, "");

    /**
     * The column <code>llm_usage_event.completion_tokens</code>.
     */
    public final TableField<LlmUsageEventRecord, Long> COMPLETION_TOKENS = createField(DSL.name("completion_tokens"), SQLDataType.BIGINT, this, "");

    /**
     * The column <code>llm_usage_event.cache_read_input_tokens</code>.
     */
    public final TableField<LlmUsageEventRecord, Long> CACHE_READ_INPUT_TOKENS = createField(DSL.name("cache_read_input_tokens"), SQLDataType.BIGINT, this, "");

    /**
     * The column <code>llm_usage_event.cache_write_input_tokens</code>.
     */
    public final TableField<LlmUsageEventRecord, Long> CACHE_WRITE_INPUT_TOKENS = createField(DSL.name("cache_write_input_tokens"), SQLDataType.BIGINT, this, "");

    /**
     * The column <code>llm_usage_event.streamed</code>.
     */
    public final TableField<LlmUsageEventRecord, Boolean> STREAMED = createField(DSL.name("streamed"), SQLDataType.BOOLEAN.nullable(false), this, "");

    /**
     * The column <code>llm_usage_event.outcome</code>.
     */
    public final TableField<LlmUsageEventRecord, String> OUTCOME = createField(DSL.name("outcome"), SQLDataType.VARCHAR(20).nullable(false), this, "");

    /**
     * The column <code>llm_usage_event.dispatch</code>.
     */
    public final TableField<LlmUsageEventRecord, String> DISPATCH = createField(DSL.name("dispatch"), SQLDataType.VARCHAR(20).nullable(false), this, "");

    /**
     * The column <code>llm_usage_event.coverage</code>.
     */
    public final TableField<LlmUsageEventRecord, String> COVERAGE = createField(DSL.name("coverage"), SQLDataType.VARCHAR(20).nullable(false), this, "");

    /**
     * Alias constructor with no parameters and no filter; every as() overload and both public
     * alias constructors end up here.
     */
    private LlmUsageEvent(Name alias, Table<LlmUsageEventRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    /**
     * Central constructor. The schema argument to super is null because getSchema supplies it
     * instead. A non-null where turns the instance into an inline derived table filtered by that
     * condition.
     */
    private LlmUsageEvent(Name alias, Table<LlmUsageEventRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>llm_usage_event</code> table reference
     */
    public LlmUsageEvent(String alias) {
        // Pointing aliased at the shared base instance makes the alias stand for llm_usage_event
        // itself, so new LlmUsageEvent("e") yields columns qualified as e.
        this(DSL.name(alias), LLM_USAGE_EVENT);
    }

    /**
     * Create an aliased <code>llm_usage_event</code> table reference
     */
    public LlmUsageEvent(Name alias) {
        this(alias, LLM_USAGE_EVENT);
    }

    /**
     * Create a <code>llm_usage_event</code> table reference
     */
    public LlmUsageEvent() {
        // A null aliased table marks this instance as the base table; LLM_USAGE_EVENT is built
        // this way during class initialisation.
        this(DSL.name("llm_usage_event"), null);
    }

    /**
     * Builds the table as the far end of a join path from another table. It follows childPath when
     * coming from a referencing table, or parentPath when coming from a referenced one. The shared
     * base instance is passed as the aliased table.
     */
    public <O extends org.jooq.Record> LlmUsageEvent(Table<O> path, ForeignKey<O, LlmUsageEventRecord> childPath, InverseForeignKey<O, LlmUsageEventRecord> parentPath) {
        super(path, childPath, parentPath, LLM_USAGE_EVENT);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class LlmUsageEventPath extends LlmUsageEvent implements Path<LlmUsageEventRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends org.jooq.Record> LlmUsageEventPath(Table<O> path, ForeignKey<O, LlmUsageEventRecord> childPath, InverseForeignKey<O, LlmUsageEventRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Private, so aliased path instances come only from the as() overrides below.
         */
        private LlmUsageEventPath(Name alias, Table<LlmUsageEventRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * The as() overrides return the Path subtype, so an aliased path can still take part in
         * path-based joins; the inherited versions would return the plain table type.
         */
        @Override
        public LlmUsageEvent.LlmUsageEventPath as(String alias) {
            return new LlmUsageEvent.LlmUsageEventPath(DSL.name(alias), this);
        }

        @Override
        public LlmUsageEvent.LlmUsageEventPath as(Name alias) {
            return new LlmUsageEvent.LlmUsageEventPath(alias, this);
        }

        @Override
        public LlmUsageEvent.LlmUsageEventPath as(Table<?> alias) {
            return new LlmUsageEvent.LlmUsageEventPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased instance reports no schema, so its columns are qualified by the alias alone;
        // the base table belongs to the PUBLIC schema.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Builds a new fixed-size list of the table's two indexes on every call.
        return Arrays.asList(Indexes.LLM_USAGE_EVENT_OCCURRED_IDX, Indexes.LLM_USAGE_EVENT_WORKSPACE_OCCURRED_IDX);
    }

    @Override
    public Identity<LlmUsageEventRecord, Long> getIdentity() {
        // Narrows the superclass identity to Long, matching the id column, which is declared as a
        // BIGINT identity.
        return (Identity<LlmUsageEventRecord, Long>) super.getIdentity();
    }

    @Override
    public UniqueKey<LlmUsageEventRecord> getPrimaryKey() {
        // Primary key on id. event_id has its own unique key below, so inserting a duplicate
        // event_id fails even when the row gets a fresh id.
        return Keys.LLM_USAGE_EVENT_PKEY;
    }

    @Override
    public List<UniqueKey<LlmUsageEventRecord>> getUniqueKeys() {
        return Arrays.asList(Keys.LLM_USAGE_EVENT_EVENT_ID_KEY);
    }

    @Override
    public List<ForeignKey<LlmUsageEventRecord, ?>> getReferences() {
        // The only outgoing reference is the workspace foreign key, which workspaces() also uses.
        // workspace_id is nullable, so rows with a null workspace_id are linked to no workspace.
        return Arrays.asList(Keys.LLM_USAGE_EVENT__LLM_USAGE_EVENT_WORKSPACE_FK);
    }

    /**
     * Cached join path. It is transient, so it is left out of serialization and rebuilt on the
     * next workspaces() call.
     */
    private transient Workspaces.WorkspacesPath _workspaces;

    /**
     * Get the implicit join path to the <code>public.workspaces</code> table.
     */
    public Workspaces.WorkspacesPath workspaces() {
        // Created on the first call and reused afterwards. This table is the path source, and no
        // inverse key is given because the join follows the outgoing foreign key.
        if (_workspaces == null)
            _workspaces = new Workspaces.WorkspacesPath(this, Keys.LLM_USAGE_EVENT__LLM_USAGE_EVENT_WORKSPACE_FK, null);

        return _workspaces;
    }

    /**
     * The initiator rule ties source to the other columns. Source SYSTEM requires both
     * workspace_id and username to be null. WEB_APP, ADD_IN or MCP require a username and leave
     * workspace_id unconstrained. For example, SYSTEM with a username fails, and any other source
     * value fails both branches.
     */
    @Override
    public List<Check<LlmUsageEventRecord>> getChecks() {
        // Each check is marked as enforced. In order: attempt_ordinal must be at least 1; coverage
        // must be COMPLETE, INCOMPLETE or UNAVAILABLE; dispatch must be POSSIBLY_SENT, SENT or
        // RESPONSE_RECEIVED; the initiator rule above; outcome must be OK, ERROR or CANCELLED;
        // each token count may be null but never negative, so 0 passes and -1 fails.
        return Arrays.asList(
            Internal.createCheck(this, DSL.name("llm_usage_event_attempt_ordinal_positive"), "((attempt_ordinal >= 1))", true), 
            Internal.createCheck(this, DSL.name("llm_usage_event_coverage_check"), "(((coverage)::text = ANY ((ARRAY['COMPLETE'::character varying, 'INCOMPLETE'::character varying, 'UNAVAILABLE'::character varying])::text[])))", true), 
            Internal.createCheck(this, DSL.name("llm_usage_event_dispatch_check"), "(((dispatch)::text = ANY ((ARRAY['POSSIBLY_SENT'::character varying, 'SENT'::character varying, 'RESPONSE_RECEIVED'::character varying])::text[])))", true), 
            Internal.createCheck(this, DSL.name("llm_usage_event_initiator_shape"), "(((((source)::text = 'SYSTEM'::text) AND (workspace_id IS NULL) AND (username IS NULL)) OR (((source)::text = ANY ((ARRAY['WEB_APP'::character varying, 'ADD_IN'::character varying, 'MCP'::character varying])::text[])) AND (username IS NOT NULL))))", true), 
            Internal.createCheck(this, DSL.name("llm_usage_event_outcome_check"), "(((outcome)::text = ANY ((ARRAY['OK'::character varying, 'ERROR'::character varying, 'CANCELLED'::character varying])::text[])))", true), 
            Internal.createCheck(this, DSL.name("llm_usage_event_tokens_not_negative"), "((((prompt_tokens IS NULL) OR (prompt_tokens >= 0)) AND ((completion_tokens IS NULL) OR (completion_tokens >= 0)) AND ((cache_read_input_tokens IS NULL) OR (cache_read_input_tokens >= 0)) AND ((cache_write_input_tokens IS NULL) OR (cache_write_input_tokens >= 0))))", true)
        );
    }

    @Override
    public LlmUsageEvent as(String alias) {
        // Aliases wrap this instance rather than the base one, so aliasing a table that is already
        // aliased or filtered keeps what it refers to.
        return new LlmUsageEvent(DSL.name(alias), this);
    }

    @Override
    public LlmUsageEvent as(Name alias) {
        // Same as the String form, with the name used as given.
        return new LlmUsageEvent(alias, this);
    }

    @Override
    public LlmUsageEvent as(Table<?> alias) {
        // Takes only the other table's qualified name as the alias; nothing else from that table
        // is used.
        return new LlmUsageEvent(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public LlmUsageEvent rename(String name) {
        // Rename passes no aliased table, so the result is a new base table under the given name
        // with these same columns and constraints. By contrast, as() keeps referring to
        // llm_usage_event.
        return new LlmUsageEvent(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public LlmUsageEvent rename(Name name) {
        // Same as the String form, with the name used as given.
        return new LlmUsageEvent(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public LlmUsageEvent rename(Table<?> name) {
        // Uses only the other table's qualified name.
        return new LlmUsageEvent(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmUsageEvent where(Condition condition) {
        // Keeps the current name. An aliased instance is passed on as the aliased table, so the
        // filter sits on top of the alias. A base instance passes null, so the filter applies to
        // llm_usage_event directly.
        return new LlmUsageEvent(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmUsageEvent where(java.util.Collection<? extends Condition> conditions) {
        // Joins all conditions with AND, then delegates to the single-condition form.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmUsageEvent where(Condition... conditions) {
        // Varargs counterpart of the collection form, also combined with AND.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmUsageEvent where(Field<Boolean> condition) {
        // Wraps a boolean column or expression as a condition.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public LlmUsageEvent where(SQL condition) {
        // The SQL object is embedded into the query as it stands.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public LlmUsageEvent where(String condition) {
        // The string is inserted into the query verbatim, with no binding.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public LlmUsageEvent where(String condition, Object... binds) {
        // Fills the string's ? placeholders with the binds, in order, as bind values.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public LlmUsageEvent where(String condition, QueryPart... parts) {
        // Fills the string's {0}-style placeholders with the given query parts.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmUsageEvent whereExists(Select<?> select) {
        // The filter is EXISTS over the given select, which may refer to this table's columns.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmUsageEvent whereNotExists(Select<?> select) {
        // The filter is NOT EXISTS over the given select, so only rows for which it returns
        // nothing remain.
        return where(DSL.notExists(select));
    }
}
