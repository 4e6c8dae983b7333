/*
 * Maps the mcp_support_token table for jOOQ and, unlike the two other table classes, also supports
 * implicit path joins from a token to its rows in mcp_support_upload_chunk. The reference instance
 * MCP_SUPPORT_TOKEN anchors both plain aliases and path instances. mcpSupportUploadChunk() lazily
 * builds a chunk path rooted at whichever token reference it is called on, using the inverse of
 * the chunk table's token_id foreign key. Only token_id, capability, username, workspace_id,
 * expires_at and created_at are NOT NULL, and no column declares a default. An insert must
 * therefore set expires_at and created_at itself. The file, report and entity columns may all be
 * null.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.McpSupportTokenRecord;

import java.time.OffsetDateTime;
import java.util.Collection;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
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
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class McpSupportToken extends TableImpl<McpSupportTokenRecord> {

    // TableImpl is Serializable, so this class carries a fixed version id.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>mcp_support_token</code>
     */
    public static final McpSupportToken MCP_SUPPORT_TOKEN = new McpSupportToken();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<McpSupportTokenRecord> getRecordType() {
        // Fetched rows are instantiated as McpSupportTokenRecord.
        return McpSupportTokenRecord.class;
    }

    /**
     * The column <code>mcp_support_token.token_id</code>.
     */
    public final TableField<McpSupportTokenRecord, String> TOKEN_ID = createField(DSL.name("token_id"), SQLDataType.VARCHAR(36).nullable(false), this, "");

    /**
     * The column <code>mcp_support_token.capability</code>.
     */
    public final TableField<McpSupportTokenRecord, String> CAPABILITY = createField(DSL.name("capability"), SQLDataType.VARCHAR(20).nullable(false), this, "");

    /**
     * The column <code>mcp_support_token.username</code>.
     */
    public final TableField<McpSupportTokenRecord, String> USERNAME = createField(DSL.name("username"), SQLDataType.VARCHAR(160).nullable(false), this, "");

    /**
     * The column <code>mcp_support_token.workspace_id</code>.
     */
    public final TableField<McpSupportTokenRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>mcp_support_token.file_upload_id</code>.
     */
    public final TableField<McpSupportTokenRecord, Long> FILE_UPLOAD_ID = createField(DSL.name("file_upload_id"), SQLDataType.BIGINT, this, "");

    /**
     * The column <code>mcp_support_token.expected_chunks</code>.
     */
    public final TableField<McpSupportTokenRecord, Integer> EXPECTED_CHUNKS = createField(DSL.name("expected_chunks"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>mcp_support_token.report_id</code>.
     */
    public final TableField<McpSupportTokenRecord, Integer> REPORT_ID = createField(DSL.name("report_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>mcp_support_token.file_path</code>.
     */
    public final TableField<McpSupportTokenRecord, String> FILE_PATH = createField(DSL.name("file_path"), SQLDataType.CLOB, this, "");

    /**
     * The column <code>mcp_support_token.file_name</code>.
     */
    public final TableField<McpSupportTokenRecord, String> FILE_NAME = createField(DSL.name("file_name"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>mcp_support_token.content_type</code>.
     */
    public final TableField<McpSupportTokenRecord, String> CONTENT_TYPE = createField(DSL.name("content_type"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>mcp_support_token.entity_id</code>.
     */
    public final TableField<McpSupportTokenRecord, Integer> ENTITY_ID = createField(DSL.name("entity_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>mcp_support_token.entity_type</code>.
     */
    public final TableField<McpSupportTokenRecord, String> ENTITY_TYPE = createField(DSL.name("entity_type"), SQLDataType.VARCHAR(50), this, "");

    /**
     * The column <code>mcp_support_token.file_hash</code>.
     */
    public final TableField<McpSupportTokenRecord, String> FILE_HASH = createField(DSL.name("file_hash"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>mcp_support_token.expires_at</code>.
     */
    public final TableField<McpSupportTokenRecord, OffsetDateTime> EXPIRES_AT = createField(DSL.name("expires_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false), this, "");

    /**
     * The column <code>mcp_support_token.created_at</code>.
     */
    public final TableField<McpSupportTokenRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false), this, "");

    // Shared by the alias constructors, as() and rename(), and also reached from
    // McpSupportTokenPath's private constructor.
    private McpSupportToken(Name alias, Table<McpSupportTokenRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    private McpSupportToken(Name alias, Table<McpSupportTokenRecord> aliased, Field<?>[] parameters, Condition where) {
        // Passes no schema, because getSchema answers it, and an empty comment with plain table
        // options.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>mcp_support_token</code> table reference
     */
    public McpSupportToken(String alias) {
        // The alias wraps MCP_SUPPORT_TOKEN, so new McpSupportToken("t") has the same columns
        // under the name t.
        this(DSL.name(alias), MCP_SUPPORT_TOKEN);
    }

    /**
     * Create an aliased <code>mcp_support_token</code> table reference
     */
    public McpSupportToken(Name alias) {
        // Same as the String form, for a name that is already a jOOQ Name.
        this(alias, MCP_SUPPORT_TOKEN);
    }

    /**
     * Create a <code>mcp_support_token</code> table reference
     */
    public McpSupportToken() {
        // Builds the base table; the aliased argument is null because this constructor creates
        // MCP_SUPPORT_TOKEN itself.
        this(DSL.name("mcp_support_token"), null);
    }

    // Builds a reference reached by navigating from another table: path is the table the join
    // starts from, and exactly one of childPath and parentPath names the key that links it to
    // mcp_support_token.
    public <O extends org.jooq.Record> McpSupportToken(Table<O> path, ForeignKey<O, McpSupportTokenRecord> childPath, InverseForeignKey<O, McpSupportTokenRecord> parentPath) {
        // MCP_SUPPORT_TOKEN is passed as the table this path stands for, so a path reference
        // exposes the same columns as the shared instance.
        super(path, childPath, parentPath, MCP_SUPPORT_TOKEN);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class McpSupportTokenPath extends McpSupportToken implements Path<McpSupportTokenRecord> {

        private static final long serialVersionUID = 1L;
        /**
         * Used when another table navigates to mcp_support_token; the path arguments go straight
         * to the McpSupportToken path constructor.
         */
        public <O extends org.jooq.Record> McpSupportTokenPath(Table<O> path, ForeignKey<O, McpSupportTokenRecord> childPath, InverseForeignKey<O, McpSupportTokenRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Reached only from the as() overrides below, so aliasing a path yields a path.
         */
        private McpSupportTokenPath(Name alias, Table<McpSupportTokenRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Each as() is overridden so that aliasing a path returns a McpSupportTokenPath rather
         * than a plain McpSupportToken, keeping path joins available on the alias.
         */
        @Override
        public McpSupportTokenPath as(String alias) {
            return new McpSupportTokenPath(DSL.name(alias), this);
        }

        @Override
        public McpSupportTokenPath as(Name alias) {
            return new McpSupportTokenPath(alias, this);
        }

        @Override
        public McpSupportTokenPath as(Table<?> alias) {
            // Only the other table's qualified name becomes the alias.
            return new McpSupportTokenPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // Only the unaliased table is qualified with the public schema; aliases and paths render
        // on their own.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public UniqueKey<McpSupportTokenRecord> getPrimaryKey() {
        // The primary key is looked up in Keys.
        return Keys.MCP_SUPPORT_TOKEN_PKEY;
    }

    // Holds the chunk path after its first use; it is transient, so it is not serialized and is
    // rebuilt on the next call after deserialization.
    private transient McpSupportUploadChunk.McpSupportUploadChunkPath _mcpSupportUploadChunk;

    /**
     * Get the implicit to-many join path from the <code>mcp_support_token</code>
     * table to the <code>mcp_support_upload_chunk</code> table
     */
    public McpSupportUploadChunk.McpSupportUploadChunkPath mcpSupportUploadChunk() {
        // Built on the first call only, and the same path object is then returned for every later
        // call on this reference.
        if (_mcpSupportUploadChunk == null) {
            // This reference is the path root and no child key is given; the inverse of the chunk
            // table's token_id foreign key makes this a to-many path from one token to all its
            // chunks.
            _mcpSupportUploadChunk = new McpSupportUploadChunk.McpSupportUploadChunkPath(this, null, Keys.MCP_SUPPORT_UPLOAD_CHUNK__MCP_SUPPORT_UPLOAD_CHUNK_TOKEN_ID_FKEY.getInverseKey());
        }

        return _mcpSupportUploadChunk;
    }

    @Override
    public McpSupportToken as(String alias) {
        // Re-aliasing wraps this reference, not the shared instance, so existing aliases stay in
        // the chain.
        return new McpSupportToken(DSL.name(alias), this);
    }

    @Override
    public McpSupportToken as(Name alias) {
        return new McpSupportToken(alias, this);
    }

    @Override
    public McpSupportToken as(Table<?> alias) {
        // Only the given table's qualified name is used as the alias.
        return new McpSupportToken(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public McpSupportToken rename(String name) {
        // The result is a base table under the new name, not an alias, so its schema stays public.
        return new McpSupportToken(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public McpSupportToken rename(Name name) {
        return new McpSupportToken(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public McpSupportToken rename(Table<?> name) {
        return new McpSupportToken(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSupportToken where(Condition condition) {
        // Keeps the current name and wraps this only when it is an alias; for the base table the
        // condition attaches directly.
        return new McpSupportToken(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSupportToken where(Collection<? extends Condition> conditions) {
        // A collection of conditions is joined with AND before delegating, so [a, b] becomes
        // where(a AND b).
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSupportToken where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSupportToken where(Field<Boolean> condition) {
        // A boolean field is turned into a condition and handled like any other filter.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpSupportToken where(SQL condition) {
        // The SQL object's text is embedded in the query as written.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpSupportToken where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpSupportToken where(String condition, Object... binds) {
        // Values are bound to the ? placeholders in order instead of being written into the text.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpSupportToken where(String condition, QueryPart... parts) {
        // Query parts are rendered into the {0}, {1}… placeholders of the template.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSupportToken whereExists(Select<?> select) {
        // The subquery becomes an EXISTS predicate, so only rows for which it finds a match
        // remain.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSupportToken whereNotExists(Select<?> select) {
        // The NOT EXISTS form keeps only rows for which the subquery returns no rows.
        return where(DSL.notExists(select));
    }
}
