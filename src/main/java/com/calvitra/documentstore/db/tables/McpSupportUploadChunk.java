/*
 * Describes the public.mcp_support_upload_chunk table to jOOQ as a typed table object with two
 * required columns, token_id (at most 36 characters) and chunk_index, and takes its primary key
 * and its foreign key to the token table from Keys. Queries use the shared
 * MCP_SUPPORT_UPLOAD_CHUNK instance or the new objects returned by as, rename and where, and none
 * of these calls changes the object it is called on. A join to the owning token row goes through
 * mcpSupportToken, which builds a path object over the foreign key and caches it on the table
 * object.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.McpSupportUploadChunkRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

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

public class McpSupportUploadChunk extends TableImpl<McpSupportUploadChunkRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.mcp_support_upload_chunk</code>
     */
    public static final McpSupportUploadChunk MCP_SUPPORT_UPLOAD_CHUNK = new McpSupportUploadChunk();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<McpSupportUploadChunkRecord> getRecordType() {
        return McpSupportUploadChunkRecord.class;
    }

    /**
     * The column <code>public.mcp_support_upload_chunk.token_id</code>.
     */
    public final TableField<McpSupportUploadChunkRecord, String> TOKEN_ID = createField(DSL.name("token_id"), SQLDataType.VARCHAR(36).nullable(false), this, "");

    /**
     * The column <code>public.mcp_support_upload_chunk.chunk_index</code>.
     */
    public final TableField<McpSupportUploadChunkRecord, Integer> CHUNK_INDEX = createField(DSL.name("chunk_index"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * Set on the first call to mcpSupportToken and then reused for the life of this table object;
     * because it is transient, a deserialized copy starts at null and builds it again on first
     * use.
     */
    private transient McpSupportToken.McpSupportTokenPath _mcpSupportToken;

    /**
     * Create an aliased <code>public.mcp_support_upload_chunk</code> table
     * reference
     */
    private McpSupportUploadChunk(Name alias, Table<McpSupportUploadChunkRecord> aliased) {
        // With null parameters and a null condition, the result is a plain aliased reference that
        // has no table-valued parameters and no inline filter.
        this(alias, aliased, (Field<?>[]) null, null);
    }

    private McpSupportUploadChunk(Name alias, Table<McpSupportUploadChunkRecord> aliased, Field<?>[] parameters, Condition where) {
        // Every constructor ends up here. The empty comment and TableOptions.table() mark this as
        // an ordinary table, and a non-null where makes the reference an inline derived table
        // filtered by that condition.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.mcp_support_upload_chunk</code> table
     * reference
     */
    public McpSupportUploadChunk(String alias) {
        // The alias wraps MCP_SUPPORT_UPLOAD_CHUNK as its aliased table, so new
        // McpSupportUploadChunk("c") renders its columns as "c"."token_id" and "c"."chunk_index".
        this(DSL.name(alias), MCP_SUPPORT_UPLOAD_CHUNK);
    }

    /**
     * Create an aliased <code>public.mcp_support_upload_chunk</code> table
     * reference
     */
    public McpSupportUploadChunk(Name alias) {
        this(alias, MCP_SUPPORT_UPLOAD_CHUNK);
    }

    /**
     * Create a <code>public.mcp_support_upload_chunk</code> table reference
     */
    public McpSupportUploadChunk() {
        // A null aliased table makes this object the base table itself rather than an alias of
        // one, and the static reference instance is built this way.
        this(DSL.name("mcp_support_upload_chunk"), null);
    }

    /**
     * Builds the table as reached from another table through a foreign key, either from the child
     * side (childPath) or back from the parent side (parentPath), so that jOOQ can add the join
     * implicitly.
     */
    public <O extends Record> McpSupportUploadChunk(Table<O> path, ForeignKey<O, McpSupportUploadChunkRecord> childPath, InverseForeignKey<O, McpSupportUploadChunkRecord> parentPath) {
        super(path, childPath, parentPath, MCP_SUPPORT_UPLOAD_CHUNK);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class McpSupportUploadChunkPath extends McpSupportUploadChunk implements Path<McpSupportUploadChunkRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends Record> McpSupportUploadChunkPath(Table<O> path, ForeignKey<O, McpSupportUploadChunkRecord> childPath, InverseForeignKey<O, McpSupportUploadChunkRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        private McpSupportUploadChunkPath(Name alias, Table<McpSupportUploadChunkRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * These overrides return the Path subtype, so aliasing a path reference keeps it usable in
         * path joins instead of turning it into a plain McpSupportUploadChunk.
         */
        @Override
        public McpSupportUploadChunkPath as(String alias) {
            return new McpSupportUploadChunkPath(DSL.name(alias), this);
        }

        @Override
        public McpSupportUploadChunkPath as(Name alias) {
            return new McpSupportUploadChunkPath(alias, this);
        }

        @Override
        public McpSupportUploadChunkPath as(Table<?> alias) {
            return new McpSupportUploadChunkPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased reference returns null, so the alias renders unqualified; only the base table
        // is qualified with the public schema.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public UniqueKey<McpSupportUploadChunkRecord> getPrimaryKey() {
        return Keys.MCP_SUPPORT_UPLOAD_CHUNK_PKEY;
    }

    @Override
    public List<ForeignKey<McpSupportUploadChunkRecord, ?>> getReferences() {
        // token_id is the only outgoing foreign key, and mcpSupportToken uses the same key to
        // build its join path.
        return Arrays.asList(Keys.MCP_SUPPORT_UPLOAD_CHUNK__MCP_SUPPORT_UPLOAD_CHUNK_TOKEN_ID_FKEY);
    }

    public McpSupportToken.McpSupportTokenPath mcpSupportToken() {
        // Built with this table as the child side and no parent path, so u.mcpSupportToken()
        // stands for the token row that u.token_id refers to, joined through that foreign key.
        if (_mcpSupportToken == null)
            _mcpSupportToken = new McpSupportToken.McpSupportTokenPath(this, Keys.MCP_SUPPORT_UPLOAD_CHUNK__MCP_SUPPORT_UPLOAD_CHUNK_TOKEN_ID_FKEY, null);

        return _mcpSupportToken;
    }

    @Override
    public McpSupportUploadChunk as(String alias) {
        // The new object wraps this one as its aliased table, so aliasing an aliased reference
        // nests it again instead of pointing back at the base table.
        return new McpSupportUploadChunk(DSL.name(alias), this);
    }

    @Override
    public McpSupportUploadChunk as(Name alias) {
        return new McpSupportUploadChunk(alias, this);
    }

    @Override
    public McpSupportUploadChunk as(Table<?> alias) {
        return new McpSupportUploadChunk(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public McpSupportUploadChunk rename(String name) {
        // Passing null as the aliased table gives a new base table with the same columns and keys
        // under a different name, not an alias of this one.
        return new McpSupportUploadChunk(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public McpSupportUploadChunk rename(Name name) {
        return new McpSupportUploadChunk(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public McpSupportUploadChunk rename(Table<?> name) {
        return new McpSupportUploadChunk(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSupportUploadChunk where(Condition condition) {
        // The derived table keeps this object's qualified name. If this object is an alias it
        // stays the source of the derived table; otherwise null makes the filtered table stand for
        // the base table directly.
        return new McpSupportUploadChunk(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSupportUploadChunk where(Collection<? extends Condition> conditions) {
        // The collection and varargs forms join all their conditions with AND and then use the
        // single-condition form.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSupportUploadChunk where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSupportUploadChunk where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpSupportUploadChunk where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpSupportUploadChunk where(String condition) {
        // The String forms pass raw SQL text through DSL.condition, so the text must be valid for
        // the target database; the binds and parts overloads fill its placeholders.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpSupportUploadChunk where(String condition, Object... binds) {
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public McpSupportUploadChunk where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSupportUploadChunk whereExists(Select<?> select) {
        // EXISTS and NOT EXISTS wrap the subquery, and the result becomes the filter of the
        // derived table.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public McpSupportUploadChunk whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
