/*
 * Describes the public.sse_flow_owner table to jOOQ, with columns flow_id, username, a nullable
 * workspace_id and two timestamps that the database defaults to now() when an insert leaves them
 * out. The shared SSE_FLOW_OWNER instance is the usual starting point: as() creates aliases bound
 * to it, rename() a separate table under a new name, and where() a filtered inline derived table.
 * It reports a primary key and an index on last_used_at. It has no path constructor or Path
 * subtype, so joins to it are written explicitly rather than navigated from other tables.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.SseFlowOwnerRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Index;
import org.jooq.Name;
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
 * The "this-escape" entry covers column initializers that pass this to createField during
 * construction.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseFlowOwner extends TableImpl<SseFlowOwnerRecord> {

    // Fixed at 1 so serialized table objects stay compatible.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.sse_flow_owner</code>
     */
    public static final SseFlowOwner SSE_FLOW_OWNER = new SseFlowOwner();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<SseFlowOwnerRecord> getRecordType() {
        return SseFlowOwnerRecord.class;
    }

    /**
     * The column
     * <code>public.sse_flow_owner.flow_id</code>.
     */
    public final TableField<SseFlowOwnerRecord, String> FLOW_ID = createField(DSL.name("flow_id"),
            SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column
     * <code>public.sse_flow_owner.username</code>.
     */
    public final TableField<SseFlowOwnerRecord, String> USERNAME = createField(DSL.name("username"),
            SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column
     * <code>public.sse_flow_owner.workspace_id</code>.
     */
    public final TableField<SseFlowOwnerRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"),
            SQLDataType.INTEGER, this, "");

    /**
     * The column
     * <code>public.sse_flow_owner.created_at</code>.
     */
    public final TableField<SseFlowOwnerRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"),
            SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false)
                    .defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)),
            this, "");

    /**
     * The column
     * <code>public.sse_flow_owner.last_used_at</code>.
     */
    public final TableField<SseFlowOwnerRecord, OffsetDateTime> LAST_USED_AT = createField(DSL.name("last_used_at"),
            SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false)
                    .defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)),
            this, "");

    // A non-null aliased makes this an alias of that table; null gives a base table under the
    // given name, with no parameters or filter.
    private SseFlowOwner(Name alias, Table<SseFlowOwnerRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // Every constructor ends here. The schema argument is null because getSchema supplies it, and
    // a non-null where makes the table a filtered derived table.
    private SseFlowOwner(Name alias, Table<SseFlowOwnerRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.sse_flow_owner</code> table reference
     */
    public SseFlowOwner(String alias) {
        // The alias refers back to SSE_FLOW_OWNER, so it shares its columns and keys; new
        // SseFlowOwner("o") is the real table referred to as o.
        this(DSL.name(alias), SSE_FLOW_OWNER);
    }

    /**
     * Create an aliased <code>public.sse_flow_owner</code> table reference
     */
    public SseFlowOwner(Name alias) {
        this(alias, SSE_FLOW_OWNER);
    }

    /**
     * Create a <code>public.sse_flow_owner</code> table reference
     */
    public SseFlowOwner() {
        // SSE_FLOW_OWNER is built through this constructor, naming the physical table
        // sse_flow_owner with no alias.
        this(DSL.name("sse_flow_owner"), null);
    }

    @Override
    public Schema getSchema() {
        // Aliases return no schema so they render unqualified; only the unaliased table reports
        // PUBLIC.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // A new fixed-size list wrapping the shared index constant is returned on each call.
        return Arrays.asList(Indexes.IDX_SSE_FLOW_OWNER_LAST_USED_AT);
    }

    @Override
    public UniqueKey<SseFlowOwnerRecord> getPrimaryKey() {
        return Keys.SSE_FLOW_OWNER_PKEY;
    }

    @Override
    public SseFlowOwner as(String alias) {
        // The alias takes this instance, not SSE_FLOW_OWNER, as its source.
        return new SseFlowOwner(DSL.name(alias), this);
    }

    @Override
    public SseFlowOwner as(Name alias) {
        return new SseFlowOwner(alias, this);
    }

    @Override
    public SseFlowOwner as(Table<?> alias) {
        // Only the qualified name of the given table is used.
        return new SseFlowOwner(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public SseFlowOwner rename(String name) {
        // Unlike as(), the result has no aliased source and no filter, so a where condition on
        // this instance does not carry over.
        return new SseFlowOwner(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public SseFlowOwner rename(Name name) {
        return new SseFlowOwner(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public SseFlowOwner rename(Table<?> name) {
        return new SseFlowOwner(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseFlowOwner where(Condition condition) {
        // The name is kept. An aliased table becomes the source so the alias survives; an
        // unaliased one becomes a base table with only the given condition.
        return new SseFlowOwner(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseFlowOwner where(java.util.Collection<? extends Condition> conditions) {
        // The conditions are combined with AND, so every one must hold.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseFlowOwner where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseFlowOwner where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseFlowOwner where(SQL condition) {
        // The SQL text is embedded verbatim; jOOQ neither escapes nor checks it.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseFlowOwner where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseFlowOwner where(String condition, Object... binds) {
        // Only the values in binds become bind parameters; anything concatenated into the string
        // is sent as written.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseFlowOwner where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseFlowOwner whereExists(Select<?> select) {
        // A row is kept when the subquery returns at least one row for it.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseFlowOwner whereNotExists(Select<?> select) {
        // A row is kept only when the subquery returns no rows.
        return where(DSL.notExists(select));
    }
}
