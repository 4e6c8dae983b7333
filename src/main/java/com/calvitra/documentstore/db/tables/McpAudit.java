/*
 * Describes the mcp_audit table of the public schema to jOOQ, so queries can name its columns with
 * Java types and get McpAuditRecord rows back. One shared instance, MCP_AUDIT, is built when the
 * class loads. The public alias constructors and as() wrap an existing reference, rename() starts
 * a new base table, and every where() overload funnels into one method that builds an inline
 * derived table. Schema, key and index lookups are answered from Public, Keys and Indexes. Eight
 * columns are NOT NULL; principal_username, client_id, scope and prev_hash may be null.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.McpAuditRecord;

import java.time.OffsetDateTime;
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

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class McpAudit extends TableImpl<McpAuditRecord> {

    // TableImpl is Serializable, so this class carries a fixed version id.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>mcp_audit</code>
     */
    public static final McpAudit MCP_AUDIT = new McpAudit();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<McpAuditRecord> getRecordType() {
        // Tells jOOQ which record class to instantiate for each fetched row, so results selected
        // from MCP_AUDIT come back typed as McpAuditRecord.
        return McpAuditRecord.class;
    }

    /**
     * The column <code>mcp_audit.id</code>.
     */
    public final TableField<McpAuditRecord, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false).identity(true), this, "");

    /**
     * The column <code>mcp_audit.request_id</code>.
     */
    public final TableField<McpAuditRecord, String> REQUEST_ID = createField(DSL.name("request_id"), SQLDataType.VARCHAR(36).nullable(false), this, "");

    /**
     * The column <code>mcp_audit.principal_username</code>.
     */
    public final TableField<McpAuditRecord, String> PRINCIPAL_USERNAME = createField(DSL.name("principal_username"), SQLDataType.CLOB, this, "");

    /**
     * The column <code>mcp_audit.client_id</code>.
     */
    public final TableField<McpAuditRecord, String> CLIENT_ID = createField(DSL.name("client_id"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>mcp_audit.scope</code>.
     */
    public final TableField<McpAuditRecord, String> SCOPE = createField(DSL.name("scope"), SQLDataType.CLOB, this, "");

    /**
     * The column <code>mcp_audit.http_method</code>.
     */
    public final TableField<McpAuditRecord, String> HTTP_METHOD = createField(DSL.name("http_method"), SQLDataType.VARCHAR(10).nullable(false), this, "");

    /**
     * The column <code>mcp_audit.endpoint</code>.
     */
    public final TableField<McpAuditRecord, String> ENDPOINT = createField(DSL.name("endpoint"), SQLDataType.VARCHAR(1024).nullable(false), this, "");

    /**
     * The column <code>mcp_audit.http_status</code>.
     */
    public final TableField<McpAuditRecord, Integer> HTTP_STATUS = createField(DSL.name("http_status"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>mcp_audit.outcome</code>.
     */
    public final TableField<McpAuditRecord, String> OUTCOME = createField(DSL.name("outcome"), SQLDataType.VARCHAR(32).nullable(false), this, "");

    /**
     * The column <code>mcp_audit.created_at_millis</code>.
     */
    public final TableField<McpAuditRecord, Long> CREATED_AT_MILLIS = createField(DSL.name("created_at_millis"), SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column <code>mcp_audit.event_timestamp</code>.
     */
    public final TableField<McpAuditRecord, OffsetDateTime> EVENT_TIMESTAMP = createField(DSL.name("event_timestamp"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>mcp_audit.prev_hash</code>.
     */
    public final TableField<McpAuditRecord, String> PREV_HASH = createField(DSL.name("prev_hash"), SQLDataType.VARCHAR(64), this, "");

    /**
     * The column <code>mcp_audit.row_hash</code>.
     */
    public final TableField<McpAuditRecord, String> ROW_HASH = createField(DSL.name("row_hash"), SQLDataType.VARCHAR(64).nullable(false), this, "");

    // Shared by the alias and rename paths; aliased is the table being aliased, or null for a base
    // table such as the one MCP_AUDIT holds, and no parameters or filter are passed.
    private McpAudit(Name alias, Table<McpAuditRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    private McpAudit(Name alias, Table<McpAuditRecord> aliased, Field<?>[] parameters, Condition where) {
        // The schema argument is null here because getSchema supplies it; the table gets an empty
        // comment and plain table options.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>mcp_audit</code> table reference
     */
    public McpAudit(String alias) {
        // Aliases wrap MCP_AUDIT, so new McpAudit("a") reads the same columns but is referred to
        // as a in SQL.
        this(DSL.name(alias), MCP_AUDIT);
    }

    /**
     * Create an aliased <code>mcp_audit</code> table reference
     */
    public McpAudit(Name alias) {
        this(alias, MCP_AUDIT);
    }

    /**
     * Create a <code>mcp_audit</code> table reference
     */
    public McpAudit() {
        // Passes null as the aliased table; this is the constructor that builds MCP_AUDIT itself,
        // which cannot refer to MCP_AUDIT while it is still being assigned.
        this(DSL.name("mcp_audit"), null);
    }

    @Override
    public Schema getSchema() {
        // An aliased reference reports no schema, so SQL uses the bare alias; only the unaliased
        // table is qualified with the public schema.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // jOOQ learns of this table's indexes only from this list, which holds the single
        // IDX_MCP_AUDIT_PRINCIPAL entry.
        return Arrays.asList(Indexes.IDX_MCP_AUDIT_PRINCIPAL);
    }

    @Override
    public Identity<McpAuditRecord, Long> getIdentity() {
        // ID is the column declared with identity(true) and is a BIGINT, so the identity jOOQ
        // resolves is typed Long and the cast matches it.
        return (Identity<McpAuditRecord, Long>) super.getIdentity();
    }

    @Override
    public UniqueKey<McpAuditRecord> getPrimaryKey() {
        // The primary key is taken from Keys rather than worked out from the ID column declared
        // above.
        return Keys.MCP_AUDIT_PKEY;
    }

    @Override
    public McpAudit as(String alias) {
        // Wrapping this rather than MCP_AUDIT lets an aliased reference be aliased again; new
        // McpAudit("a").as("b") is a reference named b over a.
        return new McpAudit(DSL.name(alias), this);
    }

    @Override
    public McpAudit as(Name alias) {
        return new McpAudit(alias, this);
    }

    @Override
    public McpAudit as(Table<?> alias) {
        // Only the other table's qualified name is used; its columns and conditions are not
        // carried over.
        return new McpAudit(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public McpAudit rename(String name) {
        // Passing null makes the result a base table under the new name rather than an alias, so
        // getSchema still reports public for it.
        return new McpAudit(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public McpAudit rename(Name name) {
        return new McpAudit(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public McpAudit rename(Table<?> name) {
        return new McpAudit(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpAudit where(Condition condition) {
        // Keeps this reference's name and wraps this only when it is already an alias; for the
        // base table the aliased argument is null and the condition attaches to mcp_audit
        // directly.
        return new McpAudit(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpAudit where(Collection<? extends Condition> conditions) {
        // The collection and varargs forms join their conditions with AND before delegating, so
        // [c1, c2] becomes where(c1 AND c2).
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpAudit where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpAudit where(Field<Boolean> condition) {
        // A boolean field is turned into a condition so it follows the same single path as every
        // other filter.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpAudit where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpAudit where(String condition) {
        // The string is placed into the query as written, with no escaping, so any values in it
        // should go through the binds form instead.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpAudit where(String condition, Object... binds) {
        // Each ? in the text is filled by the next bind value, in order, as a bound parameter.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpAudit where(String condition, QueryPart... parts) {
        // The parts are rendered into the {0}, {1}… placeholders of the template.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpAudit whereExists(Select<?> select) {
        // The subquery becomes an EXISTS predicate, and only rows for which it finds a match
        // remain.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpAudit whereNotExists(Select<?> select) {
        // The NOT EXISTS form keeps only rows for which the subquery finds nothing.
        return where(DSL.notExists(select));
    }
}
