/*
 * Describes the public.llm_feature_assignment table to jOOQ; this table links rows to a connection
 * and a workspace through nullable foreign keys. The static LLM_FEATURE_ASSIGNMENT instance is the
 * plain table, and aliasing, renaming and filtering return new instances that wrap or replace it.
 * Metadata overrides report its indexes, identity, primary key and two foreign keys. llmConnection
 * and workspaces build cached to-one join paths across those keys, the reverse of the to-many path
 * that LlmConnection builds back to this table.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.LlmFeatureAssignmentRecord;

import java.time.OffsetDateTime;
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
 * Each instance gets its own TableField objects from the declarations below, bound to that
 * instance, so each alias renders its own column references.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class LlmFeatureAssignment extends TableImpl<LlmFeatureAssignmentRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.llm_feature_assignment</code>
     */
    public static final LlmFeatureAssignment LLM_FEATURE_ASSIGNMENT = new LlmFeatureAssignment();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<LlmFeatureAssignmentRecord> getRecordType() {
        // Rows fetched from this table come back as LlmFeatureAssignmentRecord rather than a
        // generic Record.
        return LlmFeatureAssignmentRecord.class;
    }

    /**
     * The column <code>public.llm_feature_assignment.id</code>.
     */
    public final TableField<LlmFeatureAssignmentRecord, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.llm_feature_assignment.feature</code>.
     */
    public final TableField<LlmFeatureAssignmentRecord, String> FEATURE = createField(DSL.name("feature"), SQLDataType.VARCHAR(50).nullable(false), this, "");

    /**
     * The column <code>public.llm_feature_assignment.workspace_id</code>.
     */
    public final TableField<LlmFeatureAssignmentRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.llm_feature_assignment.connection_id</code>.
     */
    public final TableField<LlmFeatureAssignmentRecord, Long> CONNECTION_ID = createField(DSL.name("connection_id"), SQLDataType.BIGINT, this, "");

    /**
     * The column <code>public.llm_feature_assignment.enabled</code>.
     */
    public final TableField<LlmFeatureAssignmentRecord, Boolean> ENABLED = createField(DSL.name("enabled"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("true"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.llm_feature_assignment.created_at</code>.
     */
    public final TableField<LlmFeatureAssignmentRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.llm_feature_assignment.updated_at</code>.
     */
    public final TableField<LlmFeatureAssignmentRecord, OffsetDateTime> UPDATED_AT = createField(DSL.name("updated_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.llm_feature_assignment.created_by</code>.
     */
    public final TableField<LlmFeatureAssignmentRecord, String> CREATED_BY = createField(DSL.name("created_by"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.llm_feature_assignment.updated_by</code>.
     */
    public final TableField<LlmFeatureAssignmentRecord, String> UPDATED_BY = createField(DSL.name("updated_by"), SQLDataType.VARCHAR(255), this, "");

    // Plain table or alias, with no parameters and no filter.
    private LlmFeatureAssignment(Name alias, Table<LlmFeatureAssignmentRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // Common end point of the non-path constructors. The null schema is resolved by getSchema,
    // aliased tells an alias from the real table, and a non-null where makes a filtered derived
    // table.
    private LlmFeatureAssignment(Name alias, Table<LlmFeatureAssignmentRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.llm_feature_assignment</code> table
     * reference
     */
    public LlmFeatureAssignment(String alias) {
        // Aliases always wrap LLM_FEATURE_ASSIGNMENT, so new LlmFeatureAssignment("a") appears in
        // SQL as a, with columns such as a.connection_id.
        this(DSL.name(alias), LLM_FEATURE_ASSIGNMENT);
    }

    /**
     * Create an aliased <code>public.llm_feature_assignment</code> table
     * reference
     */
    public LlmFeatureAssignment(Name alias) {
        this(alias, LLM_FEATURE_ASSIGNMENT);
    }

    /**
     * Create a <code>public.llm_feature_assignment</code> table reference
     */
    public LlmFeatureAssignment() {
        // A null aliased table marks the real table; the reference instance is built this way.
        this(DSL.name("llm_feature_assignment"), null);
    }

    // Path constructor, where path is the table the join starts from. childPath is used when that
    // table holds the foreign key, and parentPath when it is the referenced side, as in
    // LlmConnection.llmFeatureAssignment.
    public <O extends Record> LlmFeatureAssignment(Table<O> path, ForeignKey<O, LlmFeatureAssignmentRecord> childPath, InverseForeignKey<O, LlmFeatureAssignmentRecord> parentPath) {
        super(path, childPath, parentPath, LLM_FEATURE_ASSIGNMENT);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class LlmFeatureAssignmentPath extends LlmFeatureAssignment implements Path<LlmFeatureAssignmentRecord> {

        private static final long serialVersionUID = 1L;
        /**
         * Reached from LlmConnection.llmFeatureAssignment with the inverse connection key, which
         * makes this the many side of that join.
         */
        public <O extends Record> LlmFeatureAssignmentPath(Table<O> path, ForeignKey<O, LlmFeatureAssignmentRecord> childPath, InverseForeignKey<O, LlmFeatureAssignmentRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Only the as overrides below call this, so an aliased path stays a path.
         */
        private LlmFeatureAssignmentPath(Name alias, Table<LlmFeatureAssignmentRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Returning the Path subtype lets an aliased path take part in further path joins.
         */
        @Override
        public LlmFeatureAssignmentPath as(String alias) {
            return new LlmFeatureAssignmentPath(DSL.name(alias), this);
        }

        @Override
        public LlmFeatureAssignmentPath as(Name alias) {
            return new LlmFeatureAssignmentPath(alias, this);
        }

        @Override
        public LlmFeatureAssignmentPath as(Table<?> alias) {
            return new LlmFeatureAssignmentPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // Aliases report no schema, so they render unqualified. The real table and renamed copies
        // are qualified with public.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Reports the connection index and the two unique indexes as table metadata; a new list is
        // built on each call.
        return Arrays.asList(Indexes.IDX_LLM_FEATURE_ASSIGNMENT_CONNECTION, Indexes.UQ_LLM_FEATURE_ASSIGNMENT_GLOBAL, Indexes.UQ_LLM_FEATURE_ASSIGNMENT_WORKSPACE);
    }

    @Override
    public Identity<LlmFeatureAssignmentRecord, Long> getIdentity() {
        // Narrows the identity to Long, matching ID, the only column declared identity(true).
        return (Identity<LlmFeatureAssignmentRecord, Long>) super.getIdentity();
    }

    @Override
    public UniqueKey<LlmFeatureAssignmentRecord> getPrimaryKey() {
        // Shared key object from Keys, the same for the table and all its aliases.
        return Keys.LLM_FEATURE_ASSIGNMENT_PKEY;
    }

    @Override
    public List<ForeignKey<LlmFeatureAssignmentRecord, ?>> getReferences() {
        // Returns the two outgoing foreign keys, on connection_id and workspace_id. Both columns
        // are nullable, so an assignment may point at no connection or no workspace.
        return Arrays.asList(Keys.LLM_FEATURE_ASSIGNMENT__FK_LLM_FEATURE_ASSIGNMENT_CONNECTION, Keys.LLM_FEATURE_ASSIGNMENT__FK_LLM_FEATURE_ASSIGNMENT_WORKSPACE);
    }

    // Cached to-one path. It is transient, so it is dropped from serialization and rebuilt on the
    // next llmConnection call.
    private transient LlmConnection.LlmConnectionPath _llmConnection;

    /**
     * Get the implicit join path to the <code>public.llm_connection</code>
     * table.
     */
    public LlmConnection.LlmConnectionPath llmConnection() {
        // Built once per instance, starting from this table, so a path from an alias joins from
        // the alias. The connection key is passed as childPath with parentPath null because this
        // table holds the key, so each assignment reaches at most one connection row.
        if (_llmConnection == null)
            _llmConnection = new LlmConnection.LlmConnectionPath(this, Keys.LLM_FEATURE_ASSIGNMENT__FK_LLM_FEATURE_ASSIGNMENT_CONNECTION, null);

        return _llmConnection;
    }

    // Cached the same way as _llmConnection, for the workspace path.
    private transient Workspaces.WorkspacesPath _workspaces;

    /**
     * Get the implicit join path to the <code>public.workspaces</code> table.
     */
    public Workspaces.WorkspacesPath workspaces() {
        // Uses the workspace foreign key as childPath; a null workspace_id matches no workspace
        // row.
        if (_workspaces == null)
            _workspaces = new Workspaces.WorkspacesPath(this, Keys.LLM_FEATURE_ASSIGNMENT__FK_LLM_FEATURE_ASSIGNMENT_WORKSPACE, null);

        return _workspaces;
    }

    @Override
    public LlmFeatureAssignment as(String alias) {
        // Wraps this instance, so an alias of an alias keeps its own source.
        return new LlmFeatureAssignment(DSL.name(alias), this);
    }

    @Override
    public LlmFeatureAssignment as(Name alias) {
        return new LlmFeatureAssignment(alias, this);
    }

    @Override
    public LlmFeatureAssignment as(Table<?> alias) {
        return new LlmFeatureAssignment(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public LlmFeatureAssignment rename(String name) {
        // Returns an unaliased table with the same columns under the new name, dropping any alias
        // or filter of this instance.
        return new LlmFeatureAssignment(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public LlmFeatureAssignment rename(Name name) {
        return new LlmFeatureAssignment(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public LlmFeatureAssignment rename(Table<?> name) {
        return new LlmFeatureAssignment(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmFeatureAssignment where(Condition condition) {
        // Keeps the current name. For an alias it wraps this instance so the alias survives;
        // otherwise the source is null and the result is the real table filtered by the condition.
        return new LlmFeatureAssignment(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmFeatureAssignment where(Collection<? extends Condition> conditions) {
        // The conditions are combined with AND before reaching where(Condition), so
        // where(List.of(a, b)) keeps only rows matching both.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmFeatureAssignment where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmFeatureAssignment where(Field<Boolean> condition) {
        // A boolean column or expression serves directly as the filter.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public LlmFeatureAssignment where(SQL condition) {
        // Plain SQL is embedded as written and is not checked against this table's columns.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public LlmFeatureAssignment where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public LlmFeatureAssignment where(String condition, Object... binds) {
        // Each ? is bound in order to the next element of binds, so values travel as bind
        // parameters.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public LlmFeatureAssignment where(String condition, QueryPart... parts) {
        // Template placeholders {0}, {1} and so on are replaced by the query parts at those
        // indexes.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmFeatureAssignment whereExists(Select<?> select) {
        // Keeps rows for which the subquery returns at least one row. The subquery can correlate
        // on this table's columns.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmFeatureAssignment whereNotExists(Select<?> select) {
        // Keeps rows for which the subquery returns no row.
        return where(DSL.notExists(select));
    }
}
