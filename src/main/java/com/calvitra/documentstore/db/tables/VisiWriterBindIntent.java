/*
 * Maps the public.visi_writer_bind_intent table for jOOQ queries. Each row links an owning
 * workspace user and a conversation key to a workspace, an owner type and id, a document and an
 * editor view. All eight columns are non-null, and created_at falls back to the database now(), a
 * time-zone-aware value with six fractional digits, when an insert leaves it out. The shared
 * VISI_WRITER_BIND_INTENT instance is the base that aliases, renames, filtered copies and join
 * paths are derived from. Two foreign keys lead to workspace users and workspaces, and one index
 * covers the table.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.VisiWriterBindIntentRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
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
 * The table <code>public.visi_writer_bind_intent</code>.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class VisiWriterBindIntent extends TableImpl<VisiWriterBindIntentRecord> {

    // Fixed serialization version; the transient join path caches are left out of the serialized
    // form.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.visi_writer_bind_intent</code>
     */
    public static final VisiWriterBindIntent VISI_WRITER_BIND_INTENT = new VisiWriterBindIntent();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<VisiWriterBindIntentRecord> getRecordType() {
        // jOOQ builds one VisiWriterBindIntentRecord per fetched row from this class.
        return VisiWriterBindIntentRecord.class;
    }

    /**
     * The column <code>public.visi_writer_bind_intent.owner_workspace_user_id</code>.
     */
    public final TableField<VisiWriterBindIntentRecord, Integer> OWNER_WORKSPACE_USER_ID = createField(DSL.name("owner_workspace_user_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.visi_writer_bind_intent.conversation_key</code>.
     */
    public final TableField<VisiWriterBindIntentRecord, UUID> CONVERSATION_KEY = createField(DSL.name("conversation_key"), SQLDataType.UUID.nullable(false), this, "");

    /**
     * The column <code>public.visi_writer_bind_intent.workspace_id</code>.
     */
    public final TableField<VisiWriterBindIntentRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.visi_writer_bind_intent.owner_type</code>.
     */
    public final TableField<VisiWriterBindIntentRecord, String> OWNER_TYPE = createField(DSL.name("owner_type"), SQLDataType.VARCHAR(32).nullable(false), this, "");

    /**
     * The column <code>public.visi_writer_bind_intent.owner_id</code>.
     */
    public final TableField<VisiWriterBindIntentRecord, Integer> OWNER_ID = createField(DSL.name("owner_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.visi_writer_bind_intent.document_id</code>.
     */
    public final TableField<VisiWriterBindIntentRecord, Integer> DOCUMENT_ID = createField(DSL.name("document_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.visi_writer_bind_intent.editor_view</code>.
     */
    public final TableField<VisiWriterBindIntentRecord, String> EDITOR_VIEW = createField(DSL.name("editor_view"), SQLDataType.VARCHAR(32).nullable(false), this, "");

    /**
     * The column <code>public.visi_writer_bind_intent.created_at</code>.
     */
    public final TableField<VisiWriterBindIntentRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    // Join path over the owner key, created on the first workspaceUsers call and reused
    // afterwards; it is transient, so it is rebuilt after deserialization.
    private transient WorkspaceUsers.WorkspaceUsersPath _workspaceUsers;

    // Join path over the workspace key, created on the first workspaces call and reused the same
    // way.
    private transient Workspaces.WorkspacesPath _workspaces;

    private VisiWriterBindIntent(Name alias, Table<VisiWriterBindIntentRecord> aliased) {
        // Used by aliasing and renaming; these never carry table parameters or a filter.
        this(alias, aliased, (Field<?>[]) null, null);
    }

    private VisiWriterBindIntent(Name alias, Table<VisiWriterBindIntentRecord> aliased, Field<?>[] parameters, Condition where) {
        // The schema argument is null, so getSchema alone decides qualification. The where
        // condition is non-null only when this is built by the where methods below.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.visi_writer_bind_intent</code> table reference
     */
    public VisiWriterBindIntent(String alias) {
        // The shared reference instance becomes the aliased table, so the alias is rendered as a
        // name for the real table. new VisiWriterBindIntent("b") thus queries
        // visi_writer_bind_intent as b.
        this(DSL.name(alias), VISI_WRITER_BIND_INTENT);
    }

    /**
     * Create an aliased <code>public.visi_writer_bind_intent</code> table reference
     */
    public VisiWriterBindIntent(Name alias) {
        // Same as the String form, but takes an already-built name, so a qualified or quoted name
        // passes through unchanged.
        this(alias, VISI_WRITER_BIND_INTENT);
    }

    /**
     * Create a <code>public.visi_writer_bind_intent</code> table reference
     */
    public VisiWriterBindIntent() {
        // Null aliased table: this reference is the real table, which is how
        // VISI_WRITER_BIND_INTENT itself is created.
        this(DSL.name("visi_writer_bind_intent"), null);
    }

    public <O extends Record> VisiWriterBindIntent(Table<O> path, ForeignKey<O, VisiWriterBindIntentRecord> childPath, InverseForeignKey<O, VisiWriterBindIntentRecord> parentPath) {
        // Builds this table as the far end of a foreign key walk from another table. childPath is
        // set when that table holds the key, and parentPath when this table does. Columns and keys
        // come from the shared instance.
        super(path, childPath, parentPath, VISI_WRITER_BIND_INTENT);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class VisiWriterBindIntentPath extends VisiWriterBindIntent implements Path<VisiWriterBindIntentRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends Record> VisiWriterBindIntentPath(Table<O> path, ForeignKey<O, VisiWriterBindIntentRecord> childPath, InverseForeignKey<O, VisiWriterBindIntentRecord> parentPath) {
            // Called when a related table exposes a path to this one. Implementing Path lets jOOQ
            // add the join without an explicit ON clause.
            super(path, childPath, parentPath);
        }
        private VisiWriterBindIntentPath(Name alias, Table<VisiWriterBindIntentRecord> aliased) {
            // Private, so path aliases are made only through the as methods below.
            super(alias, aliased);
        }

        @Override
        public VisiWriterBindIntentPath as(String alias) {
            // Returns the Path subtype, so an aliased path can still be joined implicitly.
            return new VisiWriterBindIntentPath(DSL.name(alias), this);
        }

        @Override
        public VisiWriterBindIntentPath as(Name alias) {
            return new VisiWriterBindIntentPath(alias, this);
        }

        @Override
        public VisiWriterBindIntentPath as(Table<?> alias) {
            return new VisiWriterBindIntentPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased reference gets no schema, so the alias is written bare. The real table is
        // qualified as public.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // The one index jOOQ knows for this table. It is metadata for DDL and meta queries and
        // does not change the SQL that is generated.
        return Arrays.asList(Indexes.IDX_VISI_WRITER_BIND_INTENT_WORKSPACE);
    }

    @Override
    public UniqueKey<VisiWriterBindIntentRecord> getPrimaryKey() {
        // The primary key jOOQ uses for record updates, deletes and refreshes.
        return Keys.VISI_WRITER_BIND_INTENT_PKEY;
    }

    @Override
    public List<ForeignKey<VisiWriterBindIntentRecord, ?>> getReferences() {
        // The owner key comes before the workspace key. jOOQ consults this list when joining from
        // this table to a parent table.
        return Arrays.asList(Keys.VISI_WRITER_BIND_INTENT__VISI_WRITER_BIND_INTENT_OWNER_FKEY, Keys.VISI_WRITER_BIND_INTENT__VISI_WRITER_BIND_INTENT_WORKSPACE_FKEY);
    }

    /**
     * Get the implicit join path to the
     * <code>public.visi_writer_bind_intent_owner_fkey</code> key.
     */
    public WorkspaceUsers.WorkspaceUsersPath workspaceUsers() {
        // This table is the child side because it holds the owner key. The inverse argument is
        // null, and the path is cached after the first call.
        if (_workspaceUsers == null)
            _workspaceUsers = new WorkspaceUsers.WorkspaceUsersPath(this, Keys.VISI_WRITER_BIND_INTENT__VISI_WRITER_BIND_INTENT_OWNER_FKEY, null);

        return _workspaceUsers;
    }

    /**
     * Get the implicit join path to the
     * <code>public.visi_writer_bind_intent_workspace_fkey</code> key.
     */
    public Workspaces.WorkspacesPath workspaces() {
        // Built once per instance from the workspace key, with this table as the child side, just
        // like the owner path.
        if (_workspaces == null)
            _workspaces = new Workspaces.WorkspacesPath(this, Keys.VISI_WRITER_BIND_INTENT__VISI_WRITER_BIND_INTENT_WORKSPACE_FKEY, null);

        return _workspaces;
    }

    @Override
    public VisiWriterBindIntent as(String alias) {
        // The alias wraps this reference, not the shared one, so it names this reference as it
        // currently is.
        return new VisiWriterBindIntent(DSL.name(alias), this);
    }

    @Override
    public VisiWriterBindIntent as(Name alias) {
        return new VisiWriterBindIntent(alias, this);
    }

    @Override
    public VisiWriterBindIntent as(Table<?> alias) {
        return new VisiWriterBindIntent(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public VisiWriterBindIntent rename(String name) {
        // Without an aliased table, the result is a real table under the new name with the same
        // columns and keys. rename("bind_intent_copy") reads from public.bind_intent_copy.
        return new VisiWriterBindIntent(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public VisiWriterBindIntent rename(Name name) {
        return new VisiWriterBindIntent(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public VisiWriterBindIntent rename(Table<?> name) {
        return new VisiWriterBindIntent(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiWriterBindIntent where(Condition condition) {
        // The qualified name stays the same. An aliased reference passes itself so its alias is
        // kept, while the real table passes null and stays unaliased. For example, new
        // VisiWriterBindIntent("b").where(DOCUMENT_ID.eq(7)) is still b, now carrying that filter.
        return new VisiWriterBindIntent(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiWriterBindIntent where(java.util.Collection<? extends Condition> conditions) {
        // The collection is combined with AND into one condition and handed to the Condition
        // overload.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiWriterBindIntent where(Condition... conditions) {
        // The varargs are combined with AND the same way as the collection overload.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiWriterBindIntent where(Field<Boolean> condition) {
        // Turns a boolean column or expression into a condition, so a boolean field can act as the
        // filter.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiWriterBindIntent where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiWriterBindIntent where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiWriterBindIntent where(String condition, Object... binds) {
        // Each placeholder in the text is filled from binds in order and sent as a bind value.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiWriterBindIntent where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiWriterBindIntent whereExists(Select<?> select) {
        // Keeps rows for which the subquery yields at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiWriterBindIntent whereNotExists(Select<?> select) {
        // Keeps rows for which the subquery yields no row, the opposite of whereExists.
        return where(DSL.notExists(select));
    }
}
