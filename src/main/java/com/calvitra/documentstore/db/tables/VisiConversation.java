/*
 * Describes the public.visi_conversation table to jOOQ so that queries can be built against it
 * with typed columns. The shared VISI_CONVERSATION instance carries the column fields, keys,
 * indexes and check constraints, and every alias, rename, path or filtered copy is a new instance
 * that points back at it. Join paths to the owning workspace user, the workspace and the
 * conversation's turns are built on first use and cached per instance. The two checks tie
 * conversation_key, page_id, snapshot and source_selection to the WRITER surface, so an insert
 * must supply them together.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.VisiConversationRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.jooq.Check;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Index;
import org.jooq.InverseForeignKey;
import org.jooq.JSONB;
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
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * Each instance stands for one reference to the table in a query, and its column fields belong to
 * it, so on an alias they render qualified by the alias. An insert may leave out id, which is an
 * identity, created_at and updated_at, which default to now(), and clear_revision, which defaults
 * to 0. workspace_id, owner_workspace_user_id, surface and identity_digest are non-null with no
 * default, so an insert must set them.
 */
public class VisiConversation extends TableImpl<VisiConversationRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.visi_conversation</code>
     */
    public static final VisiConversation VISI_CONVERSATION = new VisiConversation();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<VisiConversationRecord> getRecordType() {
        // Rows fetched through any reference to this table, whether aliased or not, are turned
        // into this record class.
        return VisiConversationRecord.class;
    }

    /**
     * The column <code>public.visi_conversation.id</code>.
     */
    public final TableField<VisiConversationRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.visi_conversation.workspace_id</code>.
     */
    public final TableField<VisiConversationRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.visi_conversation.owner_workspace_user_id</code>.
     */
    public final TableField<VisiConversationRecord, Integer> OWNER_WORKSPACE_USER_ID = createField(DSL.name("owner_workspace_user_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.visi_conversation.surface</code>.
     */
    public final TableField<VisiConversationRecord, String> SURFACE = createField(DSL.name("surface"), SQLDataType.VARCHAR(32).nullable(false), this, "");

    /**
     * The column <code>public.visi_conversation.page_id</code>.
     */
    public final TableField<VisiConversationRecord, String> PAGE_ID = createField(DSL.name("page_id"), SQLDataType.VARCHAR(100), this, "");

    /**
     * The column <code>public.visi_conversation.identity_digest</code>.
     */
    public final TableField<VisiConversationRecord, String> IDENTITY_DIGEST = createField(DSL.name("identity_digest"), SQLDataType.VARCHAR(64).nullable(false), this, "");

    /**
     * The column <code>public.visi_conversation.title</code>.
     */
    public final TableField<VisiConversationRecord, String> TITLE = createField(DSL.name("title"), SQLDataType.VARCHAR(200), this, "");

    /**
     * The column <code>public.visi_conversation.created_at</code>.
     */
    public final TableField<VisiConversationRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.visi_conversation.updated_at</code>.
     */
    public final TableField<VisiConversationRecord, OffsetDateTime> UPDATED_AT = createField(DSL.name("updated_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.visi_conversation.page_params</code>.
     */
    public final TableField<VisiConversationRecord, JSONB> PAGE_PARAMS = createField(DSL.name("page_params"), SQLDataType.JSONB, this, "");

    /**
     * The column <code>public.visi_conversation.clear_revision</code>.
     */
    public final TableField<VisiConversationRecord, Integer> CLEAR_REVISION = createField(DSL.name("clear_revision"), SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.INTEGER)), this, "");

    /**
     * The column <code>public.visi_conversation.conversation_key</code>.
     */
    public final TableField<VisiConversationRecord, UUID> CONVERSATION_KEY = createField(DSL.name("conversation_key"), SQLDataType.UUID, this, "");

    /**
     * The column <code>public.visi_conversation.snapshot</code>.
     */
    public final TableField<VisiConversationRecord, JSONB> SNAPSHOT = createField(DSL.name("snapshot"), SQLDataType.JSONB, this, "");

    /**
     * The column <code>public.visi_conversation.source_selection</code>.
     */
    public final TableField<VisiConversationRecord, JSONB> SOURCE_SELECTION = createField(DSL.name("source_selection"), SQLDataType.JSONB, this, "");

    /**
     * Shorthand for an alias or for the plain table, with no parameters and no filter; aliased is
     * null when the instance names the real table itself.
     */
    private VisiConversation(Name alias, Table<VisiConversationRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    private VisiConversation(Name alias, Table<VisiConversationRecord> aliased, Field<?>[] parameters, Condition where) {
        // Passes an empty comment and plain table options; a non-null where turns the reference
        // into an inline derived table filtered by that condition.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.visi_conversation</code> table reference
     */
    public VisiConversation(String alias) {
        this(DSL.name(alias), VISI_CONVERSATION);
    }

    /**
     * Create an aliased <code>public.visi_conversation</code> table reference
     */
    public VisiConversation(Name alias) {
        this(alias, VISI_CONVERSATION);
    }

    /**
     * Create a <code>public.visi_conversation</code> table reference
     */
    public VisiConversation() {
        // Backs the shared VISI_CONVERSATION instance; with no aliased table it renders as the
        // bare table name.
        this(DSL.name("visi_conversation"), null);
    }

    public <O extends Record> VisiConversation(Table<O> child, ForeignKey<O, VisiConversationRecord> key, InverseForeignKey<O, VisiConversationRecord> inverseKey) {
        // Builds a join path that starts at child and reaches this table through key for a to-one
        // path, or through inverseKey for a to-many path; VISI_CONVERSATION is passed as the table
        // the path refers to.
        super(child, key, inverseKey, VISI_CONVERSATION);
    }

    /**
     * Implements Path so the reference can drive implicit joins; the as overrides keep that type,
     * since the base as methods return a plain VisiConversation.
     */
    public static class VisiConversationPath extends VisiConversation implements Path<VisiConversationRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends Record> VisiConversationPath(Table<O> child, ForeignKey<O, VisiConversationRecord> key, InverseForeignKey<O, VisiConversationRecord> inverseKey) {
            super(child, key, inverseKey);
        }

        private VisiConversationPath(Name alias, Table<VisiConversationRecord> aliased) {
            super(alias, aliased);
        }

        @Override
        public VisiConversationPath as(String alias) {
            return new VisiConversationPath(DSL.name(alias), this);
        }

        @Override
        public VisiConversationPath as(Name alias) {
            return new VisiConversationPath(alias, this);
        }

        @Override
        public VisiConversationPath as(Table<?> alias) {
            return new VisiConversationPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased reference reports no schema, so the alias is written without the public
        // qualifier.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        return Arrays.asList(
            Indexes.IDX_VISI_CONVERSATION_CURRENT,
            Indexes.IDX_VISI_CONVERSATION_OWNER_ACTIVITY,
            Indexes.IDX_VISI_CONVERSATION_WORKSPACE_PAGE,
            Indexes.UQ_VISI_CONVERSATION_OWNER_KEY
        );
    }

    @Override
    public Identity<VisiConversationRecord, Integer> getIdentity() {
        // The superclass gives an identity with an unknown value type; the cast narrows it to
        // Integer to match the id column.
        return (Identity<VisiConversationRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<VisiConversationRecord> getPrimaryKey() {
        return Keys.VISI_CONVERSATION_PKEY;
    }

    @Override
    public List<ForeignKey<VisiConversationRecord, ?>> getReferences() {
        // These are the two outgoing keys: the owner key that workspaceUsers() follows and the
        // workspace key that workspaces() follows.
        return Arrays.asList(Keys.VISI_CONVERSATION__VISI_CONVERSATION_OWNER_FKEY, Keys.VISI_CONVERSATION__VISI_CONVERSATION_WORKSPACE_FKEY);
    }

    /**
     * Filled on the first workspaceUsers() call; because it is transient, a deserialized instance
     * starts with null here and rebuilds the path.
     */
    private transient WorkspaceUsers.WorkspaceUsersPath _workspaceUsers;

    /**
     * Get the implicit join path to the
     * <code>public.workspace_users</code> table.
     */
    public WorkspaceUsers.WorkspaceUsersPath workspaceUsers() {
        // The path is built lazily, and repeated calls on the same instance return the same path
        // object.
        if (_workspaceUsers == null)
            _workspaceUsers = new WorkspaceUsers.WorkspaceUsersPath(this, Keys.VISI_CONVERSATION__VISI_CONVERSATION_OWNER_FKEY, null);

        return _workspaceUsers;
    }

    private transient Workspaces.WorkspacesPath _workspaces;

    /**
     * Get the implicit join path to the
     * <code>public.workspaces</code> table.
     */
    public Workspaces.WorkspacesPath workspaces() {
        if (_workspaces == null)
            _workspaces = new Workspaces.WorkspacesPath(this, Keys.VISI_CONVERSATION__VISI_CONVERSATION_WORKSPACE_FKEY, null);

        return _workspaces;
    }

    private transient VisiConversationTurn.VisiConversationTurnPath _visiConversationTurn;

    /**
     * Get the implicit to-many join path to the
     * <code>public.visi_conversation_turn</code> table
     */
    public VisiConversationTurn.VisiConversationTurnPath visiConversationTurn() {
        // A to-many path: key is null and the inverse of the turn table's conversation foreign key
        // is passed instead, so the join runs from this conversation to its turns.
        if (_visiConversationTurn == null)
            _visiConversationTurn = new VisiConversationTurn.VisiConversationTurnPath(this, null, Keys.VISI_CONVERSATION_TURN__VISI_CONVERSATION_TURN_CONVERSATION_FKEY.getInverseKey());

        return _visiConversationTurn;
    }

    @Override
    public List<Check<VisiConversationRecord>> getChecks() {
        // Both checks are marked enforced. The first allows conversation_key only on WRITER rows.
        // The second requires a WRITER row to have a conversation_key and a page_id equal to
        // 'writer', and requires snapshot and source_selection to both be JSON objects. For
        // example, a WRITER row with a null page_id fails, because null IS DISTINCT FROM 'writer'
        // is true; a non-WRITER row with a conversation_key fails the first check.
        return Arrays.asList(
            Internal.createCheck(this, DSL.name("visi_conversation_key_surface_ck"), "(((conversation_key IS NULL) OR ((surface)::text = 'WRITER'::text)))", true),
            Internal.createCheck(this, DSL.name("visi_conversation_writer_payload_ck"), "((((surface)::text <> 'WRITER'::text) OR ((conversation_key IS NOT NULL) AND (NOT ((page_id)::text IS DISTINCT FROM 'writer'::text)) AND (snapshot IS NOT NULL) AND (jsonb_typeof(snapshot) = 'object'::text) AND (source_selection IS NOT NULL) AND (jsonb_typeof(source_selection) = 'object'::text))))", true)
        );
    }

    @Override
    public VisiConversation as(String alias) {
        // Wraps this instance as the aliased table, so the column fields are created again for the
        // new reference and render under the alias.
        return new VisiConversation(DSL.name(alias), this);
    }

    @Override
    public VisiConversation as(Name alias) {
        return new VisiConversation(alias, this);
    }

    @Override
    public VisiConversation as(Table<?> alias) {
        // Takes only the qualified name of the given table, not its columns.
        return new VisiConversation(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public VisiConversation rename(String name) {
        // Unlike as, this passes no aliased table, so the result renders as a differently named
        // table rather than as an alias of this one.
        return new VisiConversation(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public VisiConversation rename(Name name) {
        return new VisiConversation(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public VisiConversation rename(Table<?> name) {
        return new VisiConversation(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiConversation where(Condition condition) {
        // Keeps the current name. An aliased reference passes itself on so that the filter applies
        // under the alias, while an unaliased one refers to the table directly.
        return new VisiConversation(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiConversation where(Collection<? extends Condition> conditions) {
        // The collection and array forms combine their conditions with AND and then delegate to
        // where(Condition).
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiConversation where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiConversation where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiConversation where(SQL condition) {
        // The plain-SQL forms put the given text into the query as written; binds or parts fill
        // its placeholders.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiConversation where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiConversation where(String condition, Object... binds) {
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiConversation where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiConversation whereExists(Select<?> select) {
        // Keeps the rows for which the subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiConversation whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
