/*
 * Maps the mcp_signing_key table of the public schema for jOOQ, giving typed columns and a shared
 * reference instance, MCP_SIGNING_KEY, for queries that return McpSigningKeyRecord rows. Rows are
 * keyed by the string kid column, and this class declares no identity column. Every column is NOT
 * NULL. The column definitions give encrypted a default of false and created_at a default of
 * now(), so an insert may leave those two unset but must supply kid, algorithm, public_key,
 * private_key and status. Aliasing, renaming and filtering all pass through the same two private
 * constructors.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.McpSigningKeyRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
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

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class McpSigningKey extends TableImpl<McpSigningKeyRecord> {

    // TableImpl is Serializable, so this class carries a fixed version id.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>mcp_signing_key</code>
     */
    public static final McpSigningKey MCP_SIGNING_KEY = new McpSigningKey();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<McpSigningKeyRecord> getRecordType() {
        // Fetched rows are instantiated as McpSigningKeyRecord.
        return McpSigningKeyRecord.class;
    }

    /**
     * The column <code>mcp_signing_key.kid</code>.
     */
    public final TableField<McpSigningKeyRecord, String> KID = createField(DSL.name("kid"), SQLDataType.VARCHAR(64).nullable(false), this, "");

    /**
     * The column <code>mcp_signing_key.algorithm</code>.
     */
    public final TableField<McpSigningKeyRecord, String> ALGORITHM = createField(DSL.name("algorithm"), SQLDataType.VARCHAR(20).nullable(false), this, "");

    /**
     * The column <code>mcp_signing_key.public_key</code>.
     */
    public final TableField<McpSigningKeyRecord, String> PUBLIC_KEY = createField(DSL.name("public_key"), SQLDataType.CLOB.nullable(false), this, "");

    /**
     * The column <code>mcp_signing_key.private_key</code>.
     */
    public final TableField<McpSigningKeyRecord, String> PRIVATE_KEY = createField(DSL.name("private_key"), SQLDataType.CLOB.nullable(false), this, "");

    /**
     * The column <code>mcp_signing_key.encrypted</code>.
     */
    public final TableField<McpSigningKeyRecord, Boolean> ENCRYPTED = createField(DSL.name("encrypted"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>mcp_signing_key.status</code>.
     */
    public final TableField<McpSigningKeyRecord, String> STATUS = createField(DSL.name("status"), SQLDataType.VARCHAR(16).nullable(false), this, "");

    /**
     * The column <code>mcp_signing_key.created_at</code>.
     */
    public final TableField<McpSigningKeyRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    // Used by the alias, rename and as() paths; a null aliased argument means a base table rather
    // than an alias.
    private McpSigningKey(Name alias, Table<McpSigningKeyRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    private McpSigningKey(Name alias, Table<McpSigningKeyRecord> aliased, Field<?>[] parameters, Condition where) {
        // The schema argument is null because getSchema answers it; no parameters are ever passed
        // for this table.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>mcp_signing_key</code> table reference
     */
    public McpSigningKey(String alias) {
        // The alias wraps MCP_SIGNING_KEY, so new McpSigningKey("k") exposes the same columns
        // under the name k.
        this(DSL.name(alias), MCP_SIGNING_KEY);
    }

    /**
     * Create an aliased <code>mcp_signing_key</code> table reference
     */
    public McpSigningKey(Name alias) {
        this(alias, MCP_SIGNING_KEY);
    }

    /**
     * Create a <code>mcp_signing_key</code> table reference
     */
    public McpSigningKey() {
        // The aliased argument must be null here: this constructor builds MCP_SIGNING_KEY, which
        // does not yet exist while it runs.
        this(DSL.name("mcp_signing_key"), null);
    }

    @Override
    public Schema getSchema() {
        // Only the unaliased table is qualified with the public schema; an alias renders on its
        // own.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // IDX_MCP_SIGNING_KEY_ONE_ACTIVE is the only index jOOQ is told about for this table.
        return Arrays.asList(Indexes.IDX_MCP_SIGNING_KEY_ONE_ACTIVE);
    }

    @Override
    public UniqueKey<McpSigningKeyRecord> getPrimaryKey() {
        // The primary key is looked up in Keys; the kid column itself carries no key flag.
        return Keys.MCP_SIGNING_KEY_PKEY;
    }

    @Override
    public McpSigningKey as(String alias) {
        // Re-aliasing wraps this reference, not the shared instance, so the chain of aliases is
        // kept.
        return new McpSigningKey(DSL.name(alias), this);
    }

    @Override
    public McpSigningKey as(Name alias) {
        return new McpSigningKey(alias, this);
    }

    @Override
    public McpSigningKey as(Table<?> alias) {
        // Only the given table's qualified name is used as the alias.
        return new McpSigningKey(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public McpSigningKey rename(String name) {
        // The result is a fresh base table under the new name, not an alias of this one.
        return new McpSigningKey(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public McpSigningKey rename(Name name) {
        return new McpSigningKey(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public McpSigningKey rename(Table<?> name) {
        return new McpSigningKey(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSigningKey where(Condition condition) {
        // The condition is attached to the base table when this reference is unaliased, and to the
        // alias otherwise; the name stays the same.
        return new McpSigningKey(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSigningKey where(Collection<? extends Condition> conditions) {
        // Conditions in a collection or array are joined with AND, so where(a, b) filters on a AND
        // b.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSigningKey where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSigningKey where(Field<Boolean> condition) {
        // A boolean-valued field is converted to a condition and routed through where(Condition).
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpSigningKey where(SQL condition) {
        // Plain SQL text is embedded in the query verbatim.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpSigningKey where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpSigningKey where(String condition, Object... binds) {
        // Values are bound to the ? placeholders in order rather than pasted into the text.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpSigningKey where(String condition, QueryPart... parts) {
        // Query parts fill the {0}, {1}… placeholders of the template.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSigningKey whereExists(Select<?> select) {
        // The filter keeps only rows for which the subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSigningKey whereNotExists(Select<?> select) {
        // The inverse filter keeps only rows for which the subquery returns nothing.
        return where(DSL.notExists(select));
    }
}
