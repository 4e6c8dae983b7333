/*
 * Describes the sse_run_audience table to jOOQ: its two non-null columns run_id and user_id, its
 * primary key, and the run_id foreign key into sse_run. The static SSE_RUN_AUDIENCE instance is
 * the base reference that aliases point back to, and as, rename and where always return new
 * objects. sseRun() lazily builds a to-one join path over the foreign key and is the counterpart
 * of SseRun.sseRunAudience().
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.SseRunAudienceRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.InverseForeignKey;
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
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * The column field initializers pass this to createField during construction, hence the
 * this-escape suppression.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseRunAudience extends TableImpl<SseRunAudienceRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>sse_run_audience</code>
     */
    public static final SseRunAudience SSE_RUN_AUDIENCE = new SseRunAudience();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<SseRunAudienceRecord> getRecordType() {
        return SseRunAudienceRecord.class;
    }

    /**
     * The column <code>sse_run_audience.run_id</code>.
     */
    public final TableField<SseRunAudienceRecord, UUID> RUN_ID = createField(DSL.name("run_id"), SQLDataType.UUID.nullable(false), this, "");

    /**
     * The column <code>sse_run_audience.user_id</code>.
     */
    public final TableField<SseRunAudienceRecord, String> USER_ID = createField(DSL.name("user_id"), SQLDataType.VARCHAR(100).nullable(false), this, "");

    // Alias form with no parameters or filter, reached from the alias constructors, as() and
    // rename().
    private SseRunAudience(Name alias, Table<SseRunAudienceRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // The schema is null here because getSchema provides it; a non-null where condition makes the
    // instance an inline derived table.
    private SseRunAudience(Name alias, Table<SseRunAudienceRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>sse_run_audience</code> table reference
     */
    public SseRunAudience(String alias) {
        // Aliases the shared base instance, so new SseRunAudience("a") refers to sse_run_audience
        // under the name a.
        this(DSL.name(alias), SSE_RUN_AUDIENCE);
    }

    /**
     * Create an aliased <code>sse_run_audience</code> table reference
     */
    public SseRunAudience(Name alias) {
        this(alias, SSE_RUN_AUDIENCE);
    }

    /**
     * Create a <code>sse_run_audience</code> table reference
     */
    public SseRunAudience() {
        // A null aliased table means this is the base table itself, which is the form
        // SSE_RUN_AUDIENCE is created with.
        this(DSL.name("sse_run_audience"), null);
    }

    // Path constructor reached from SseRun.sseRunAudience(), which passes only the inverse foreign
    // key, giving a to-many navigation from a run to its audience rows.
    public <O extends Record> SseRunAudience(Table<O> path, ForeignKey<O, SseRunAudienceRecord> childPath, InverseForeignKey<O, SseRunAudienceRecord> parentPath) {
        super(path, childPath, parentPath, SSE_RUN_AUDIENCE);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class SseRunAudiencePath extends SseRunAudience implements Path<SseRunAudienceRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends Record> SseRunAudiencePath(Table<O> path, ForeignKey<O, SseRunAudienceRecord> childPath, InverseForeignKey<O, SseRunAudienceRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Private so that only as() uses it, keeping the Path type on aliases.
         */
        private SseRunAudiencePath(Name alias, Table<SseRunAudienceRecord> aliased) {
            super(alias, aliased);
        }

        @Override
        public SseRunAudiencePath as(String alias) {
            return new SseRunAudiencePath(DSL.name(alias), this);
        }

        @Override
        public SseRunAudiencePath as(Name alias) {
            return new SseRunAudiencePath(alias, this);
        }

        @Override
        public SseRunAudiencePath as(Table<?> alias) {
            return new SseRunAudiencePath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // Aliased instances report no schema and are referenced by their alias only; otherwise the
        // table reports the public schema.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public UniqueKey<SseRunAudienceRecord> getPrimaryKey() {
        // jOOQ uses this key to identify SseRunAudienceRecord rows for store, update and delete.
        return Keys.SSE_RUN_AUDIENCE_PKEY;
    }

    @Override
    public List<ForeignKey<SseRunAudienceRecord, ?>> getReferences() {
        // This is the only foreign key of the table. Its inverse is what SseRun.sseRunAudience()
        // navigates.
        return Arrays.asList(Keys.SSE_RUN_AUDIENCE__SSE_RUN_AUDIENCE_RUN_ID_FKEY);
    }

    // Transient cache for the to-one path; sseRun() rebuilds it whenever it is null, including
    // after deserialization.
    private transient SseRun.SseRunPath _sseRun;

    /**
     * Get the implicit join path to the <code>public.sse_run</code> table.
     */
    public SseRun.SseRunPath sseRun() {
        // Built on first call with the run_id foreign key as child path and no parent path, so
        // each audience row navigates to the single sse_run row its run_id references.
        if (_sseRun == null)
            _sseRun = new SseRun.SseRunPath(this, Keys.SSE_RUN_AUDIENCE__SSE_RUN_AUDIENCE_RUN_ID_FKEY, null);

        return _sseRun;
    }

    // Each alias wraps this instance; the receiver is not modified.
    @Override
    public SseRunAudience as(String alias) {
        return new SseRunAudience(DSL.name(alias), this);
    }

    @Override
    public SseRunAudience as(Name alias) {
        return new SseRunAudience(alias, this);
    }

    @Override
    public SseRunAudience as(Table<?> alias) {
        return new SseRunAudience(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public SseRunAudience rename(String name) {
        // A null aliased table makes the result a standalone table under the new name with the
        // same columns, not an alias.
        return new SseRunAudience(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public SseRunAudience rename(Name name) {
        return new SseRunAudience(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public SseRunAudience rename(Table<?> name) {
        return new SseRunAudience(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseRunAudience where(Condition condition) {
        // Keeps the qualified name and wraps this instance only when it is an alias; the condition
        // becomes the filter of the new inline derived table.
        return new SseRunAudience(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseRunAudience where(Collection<? extends Condition> conditions) {
        // The collection is combined with AND into one condition before delegating.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseRunAudience where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseRunAudience where(Field<Boolean> condition) {
        // A boolean field is wrapped as a condition that holds where the field is true.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseRunAudience where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseRunAudience where(String condition) {
        // Plain SQL text goes into the query as written.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseRunAudience where(String condition, Object... binds) {
        // Bind placeholders in the text take the given values in order.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseRunAudience where(String condition, QueryPart... parts) {
        // Numbered placeholders such as {0} are replaced by the given query parts.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseRunAudience whereExists(Select<?> select) {
        // Keeps the rows where the subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseRunAudience whereNotExists(Select<?> select) {
        // Keeps the rows where the subquery returns none.
        return where(DSL.notExists(select));
    }
}
