/*
 * Describes public.mcp_workflow_job to jOOQ as a table of jobs. It has a BIGINT identity key;
 * required user, workspace, entity type, entity id and status columns; nullable dictionary,
 * document and report ids; several free-text columns; and two timestamps filled in by the
 * database. The primary key comes from Keys and the status index from Indexes, and getIdentity
 * exposes the id column so that inserts can read back the assigned key. Callers use
 * MCP_WORKFLOW_JOB or the new objects returned by as, rename and where, and none of these calls
 * changes the object it is called on.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.McpWorkflowJobRecord;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Identity;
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

public class McpWorkflowJob extends TableImpl<McpWorkflowJobRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.mcp_workflow_job</code>
     */
    public static final McpWorkflowJob MCP_WORKFLOW_JOB = new McpWorkflowJob();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<McpWorkflowJobRecord> getRecordType() {
        return McpWorkflowJobRecord.class;
    }

    /**
     * The column <code>public.mcp_workflow_job.id</code>.
     */
    public final TableField<McpWorkflowJobRecord, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.mcp_workflow_job.user_id</code>.
     */
    public final TableField<McpWorkflowJobRecord, String> USER_ID = createField(DSL.name("user_id"), SQLDataType.VARCHAR(160).nullable(false), this, "");

    /**
     * The column <code>public.mcp_workflow_job.workspace_id</code>.
     */
    public final TableField<McpWorkflowJobRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.mcp_workflow_job.dictionary_id</code>.
     */
    public final TableField<McpWorkflowJobRecord, Integer> DICTIONARY_ID = createField(DSL.name("dictionary_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.mcp_workflow_job.document_id</code>.
     */
    public final TableField<McpWorkflowJobRecord, Integer> DOCUMENT_ID = createField(DSL.name("document_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.mcp_workflow_job.entity_type</code>.
     */
    public final TableField<McpWorkflowJobRecord, String> ENTITY_TYPE = createField(DSL.name("entity_type"), SQLDataType.VARCHAR(50).nullable(false), this, "");

    /**
     * The column <code>public.mcp_workflow_job.entity_id</code>.
     */
    public final TableField<McpWorkflowJobRecord, Integer> ENTITY_ID = createField(DSL.name("entity_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.mcp_workflow_job.status</code>.
     */
    public final TableField<McpWorkflowJobRecord, String> STATUS = createField(DSL.name("status"), SQLDataType.VARCHAR(50).nullable(false), this, "");

    /**
     * The column <code>public.mcp_workflow_job.shred_name</code>.
     */
    public final TableField<McpWorkflowJobRecord, String> SHRED_NAME = createField(DSL.name("shred_name"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.mcp_workflow_job.report_id</code>.
     */
    public final TableField<McpWorkflowJobRecord, Integer> REPORT_ID = createField(DSL.name("report_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.mcp_workflow_job.file_url</code>.
     */
    public final TableField<McpWorkflowJobRecord, String> FILE_URL = createField(DSL.name("file_url"), SQLDataType.CLOB, this, "");

    /**
     * The column <code>public.mcp_workflow_job.message</code>.
     */
    public final TableField<McpWorkflowJobRecord, String> MESSAGE = createField(DSL.name("message"), SQLDataType.CLOB, this, "");

    /**
     * The column <code>public.mcp_workflow_job.error_description</code>.
     */
    public final TableField<McpWorkflowJobRecord, String> ERROR_DESCRIPTION = createField(DSL.name("error_description"), SQLDataType.CLOB, this, "");

    /**
     * The column <code>public.mcp_workflow_job.source</code>.
     */
    public final TableField<McpWorkflowJobRecord, String> SOURCE = createField(DSL.name("source"), SQLDataType.VARCHAR(50), this, "");

    /**
     * The column <code>public.mcp_workflow_job.next_state</code>.
     */
    public final TableField<McpWorkflowJobRecord, String> NEXT_STATE = createField(DSL.name("next_state"), SQLDataType.VARCHAR(50), this, "");

    /**
     * The column <code>public.mcp_workflow_job.workflow_type</code>.
     */
    public final TableField<McpWorkflowJobRecord, String> WORKFLOW_TYPE = createField(DSL.name("workflow_type"), SQLDataType.VARCHAR(50), this, "");

    /**
     * The column <code>public.mcp_workflow_job.created_at</code>.
     */
    public final TableField<McpWorkflowJobRecord, LocalDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.LOCALDATETIME(6).nullable(false).defaultValue(DSL.field(DSL.raw("CURRENT_TIMESTAMP"), SQLDataType.LOCALDATETIME)), this, "");

    /**
     * The column <code>public.mcp_workflow_job.updated_at</code>.
     */
    public final TableField<McpWorkflowJobRecord, LocalDateTime> UPDATED_AT = createField(DSL.name("updated_at"), SQLDataType.LOCALDATETIME(6).nullable(false).defaultValue(DSL.field(DSL.raw("CURRENT_TIMESTAMP"), SQLDataType.LOCALDATETIME)), this, "");

    /**
     * Create an aliased <code>public.mcp_workflow_job</code> table reference
     */
    private McpWorkflowJob(Name alias, Table<McpWorkflowJobRecord> aliased) {
        // With null parameters and a null condition, the result is a plain aliased reference with
        // no inline filter.
        this(alias, aliased, (Field<?>[]) null, null);
    }

    private McpWorkflowJob(Name alias, Table<McpWorkflowJobRecord> aliased, Field<?>[] parameters, Condition where) {
        // Every constructor ends up here, and a non-null where makes the reference an inline
        // derived table filtered by that condition.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.mcp_workflow_job</code> table reference
     */
    public McpWorkflowJob(String alias) {
        // The alias wraps MCP_WORKFLOW_JOB, so new McpWorkflowJob("j") renders its columns as
        // "j"."status" and so on.
        this(DSL.name(alias), MCP_WORKFLOW_JOB);
    }

    /**
     * Create an aliased <code>public.mcp_workflow_job</code> table reference
     */
    public McpWorkflowJob(Name alias) {
        this(alias, MCP_WORKFLOW_JOB);
    }

    /**
     * Create a <code>public.mcp_workflow_job</code> table reference
     */
    public McpWorkflowJob() {
        // A null aliased table makes this object the base table, and the static reference instance
        // is built this way.
        this(DSL.name("mcp_workflow_job"), null);
    }

    @Override
    public Schema getSchema() {
        // An aliased reference returns null, so only the base table is qualified with the public
        // schema.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // IDX_MCP_WORKFLOW_STATUS is the only index this table object reports to jOOQ.
        return Arrays.asList(Indexes.IDX_MCP_WORKFLOW_STATUS);
    }

    @Override
    public Identity<McpWorkflowJobRecord, Long> getIdentity() {
        // The cast narrows the inherited identity to the Long id column, so callers get a typed
        // identity without casting it themselves.
        return (Identity<McpWorkflowJobRecord, Long>) super.getIdentity();
    }

    @Override
    public UniqueKey<McpWorkflowJobRecord> getPrimaryKey() {
        return Keys.MCP_WORKFLOW_JOB_PKEY;
    }

    @Override
    public McpWorkflowJob as(String alias) {
        // The new object wraps this one as its aliased table, so aliasing an alias nests it again.
        return new McpWorkflowJob(DSL.name(alias), this);
    }

    @Override
    public McpWorkflowJob as(Name alias) {
        return new McpWorkflowJob(alias, this);
    }

    @Override
    public McpWorkflowJob as(Table<?> alias) {
        return new McpWorkflowJob(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public McpWorkflowJob rename(String name) {
        // Passing null as the aliased table gives a new base table under a different name with the
        // same columns and keys.
        return new McpWorkflowJob(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public McpWorkflowJob rename(Name name) {
        return new McpWorkflowJob(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public McpWorkflowJob rename(Table<?> name) {
        return new McpWorkflowJob(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpWorkflowJob where(Condition condition) {
        // The derived table keeps this object's qualified name. An aliased source stays underneath
        // it; otherwise null makes the filtered table stand for the base table itself.
        return new McpWorkflowJob(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpWorkflowJob where(Collection<? extends Condition> conditions) {
        // The collection and varargs forms join their conditions with AND and then use the
        // single-condition form.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpWorkflowJob where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpWorkflowJob where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpWorkflowJob where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpWorkflowJob where(String condition) {
        // The String forms pass raw SQL text through DSL.condition, so the text must be valid for
        // the target database; the binds and parts overloads fill its placeholders.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpWorkflowJob where(String condition, Object... binds) {
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpWorkflowJob where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpWorkflowJob whereExists(Select<?> select) {
        // EXISTS and NOT EXISTS wrap the subquery, and the result becomes the filter of the
        // derived table.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpWorkflowJob whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
