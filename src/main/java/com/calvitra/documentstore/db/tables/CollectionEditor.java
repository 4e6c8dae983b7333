/*
 * Describes the public.collection_editor table to jOOQ so queries on it can be built with typed
 * columns. Each column is a TableField created on the instance, and the key, index and identity
 * metadata come from the shared Keys and Indexes holders. Each row ties a collection to a
 * workspace user through foreign keys, along with who added it and when; added_at defaults to
 * now() and added_by may be null. Callers usually start from COLLECTION_EDITOR, and as(), rename()
 * and where() each return a new table object without changing the one they are called on. Join
 * paths to collection and workspace_users are built lazily and cached per instance, and
 * CollectionEditorPath lets other tables reach this one through their keys.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.CollectionEditorRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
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
 * The table <code>public.collection_editor</code>.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class CollectionEditor extends TableImpl<CollectionEditorRecord> {

    // Fixed value, so serialized table references stay readable for as long as it is left
    // unchanged.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.collection_editor</code>
     */
    public static final CollectionEditor COLLECTION_EDITOR = new CollectionEditor();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<CollectionEditorRecord> getRecordType() {
        // Tells jOOQ which record class to instantiate for rows fetched through this table.
        return CollectionEditorRecord.class;
    }

    /**
     * The column <code>public.collection_editor.id</code>.
     */
    public final TableField<CollectionEditorRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.collection_editor.collection_id</code>.
     */
    public final TableField<CollectionEditorRecord, Integer> COLLECTION_ID = createField(DSL.name("collection_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.collection_editor.workspace_user_id</code>.
     */
    public final TableField<CollectionEditorRecord, Integer> WORKSPACE_USER_ID = createField(DSL.name("workspace_user_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.collection_editor.added_by</code>.
     */
    public final TableField<CollectionEditorRecord, Integer> ADDED_BY = createField(DSL.name("added_by"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.collection_editor.added_at</code>.
     */
    public final TableField<CollectionEditorRecord, OffsetDateTime> ADDED_AT = createField(DSL.name("added_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    // Cached join path for the added_by foreign key. It is transient, so serialization skips it
    // and the null check below rebuilds it on the next call. added_by is the only reference column
    // left nullable, so a row with no recorded adder has no user to reach through this path.
    private transient WorkspaceUsers.WorkspaceUsersPath _collectionEditorAddedByFkey;

    /**
     * Get the implicit join path to the
     * <code>public.workspace_users</code> table, via the
     * <code>collection_editor_added_by_fkey</code> key.
     */
    public WorkspaceUsers.WorkspaceUsersPath collectionEditorAddedByFkey() {
        // The path is built on the first call only, and every later call returns that same object
        // rather than a new one.
        if (_collectionEditorAddedByFkey == null) {
            // The key argument picks which of the two foreign keys into workspace_users this path
            // follows. The trailing null fills the inverse-key slot, which a child-to-parent path
            // does not use.
            _collectionEditorAddedByFkey = new WorkspaceUsers.WorkspaceUsersPath(this, Keys.COLLECTION_EDITOR__COLLECTION_EDITOR_ADDED_BY_FKEY, null);
        }

        return _collectionEditorAddedByFkey;
    }

    private transient Collection.CollectionPath _collection;

    /**
     * Get the implicit join path to the <code>public.collection</code> table.
     */
    public Collection.CollectionPath collection() {
        // Only one foreign key targets collection, so this accessor is named after the table
        // rather than after the key.
        if (_collection == null) {
            _collection = new Collection.CollectionPath(this, Keys.COLLECTION_EDITOR__COLLECTION_EDITOR_COLLECTION_ID_FKEY, null);
        }

        return _collection;
    }

    // Second cached path into workspace_users, kept apart from the added_by one. Using the wrong
    // accessor would join the editor row to the adding user instead of the editor, or the reverse.
    private transient WorkspaceUsers.WorkspaceUsersPath _collectionEditorWorkspaceUserIdFkey;

    /**
     * Get the implicit join path to the
     * <code>public.workspace_users</code> table, via the
     * <code>collection_editor_workspace_user_id_fkey</code> key.
     */
    public WorkspaceUsers.WorkspaceUsersPath collectionEditorWorkspaceUserIdFkey() {
        if (_collectionEditorWorkspaceUserIdFkey == null) {
            _collectionEditorWorkspaceUserIdFkey = new WorkspaceUsers.WorkspaceUsersPath(this, Keys.COLLECTION_EDITOR__COLLECTION_EDITOR_WORKSPACE_USER_ID_FKEY, null);
        }

        return _collectionEditorWorkspaceUserIdFkey;
    }

    // Alias constructor: aliased is the table being renamed, or null when alias is simply the name
    // of a base table.
    private CollectionEditor(Name alias, Table<CollectionEditorRecord> aliased) {
        this(alias, aliased, (Field[]) null, null);
    }

    // All constructors except the path one end here. where carries the filter of a derived table
    // built by where(), and parameters stays null because this table takes none.
    private CollectionEditor(Name alias, Table<CollectionEditorRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.collection_editor</code> table reference
     */
    public CollectionEditor(String alias) {
        // Both public alias constructors alias the shared COLLECTION_EDITOR rather than any other
        // instance, so new CollectionEditor("ce") always means the base table under the name ce.
        this(DSL.name(alias), COLLECTION_EDITOR);
    }

    /**
     * Create an aliased <code>public.collection_editor</code> table reference
     */
    public CollectionEditor(Name alias) {
        this(alias, COLLECTION_EDITOR);
    }

    /**
     * Create a <code>public.collection_editor</code> table reference
     */
    public CollectionEditor() {
        // A null aliased table makes this the base definition itself, so aliased() is false and
        // getSchema() reports PUBLIC.
        this(DSL.name("collection_editor"), null);
    }

    // Entry point for implicit joins: path is the table being navigated from, and childPath or
    // parentPath names the key leading here. COLLECTION_EDITOR is passed as the definition so the
    // path exposes this table's columns.
    public <O extends Record> CollectionEditor(Table<O> path, ForeignKey<O, CollectionEditorRecord> childPath, InverseForeignKey<O, CollectionEditorRecord> parentPath) {
        super(path, childPath, parentPath, COLLECTION_EDITOR);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class CollectionEditorPath extends CollectionEditor implements Path<CollectionEditorRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends Record> CollectionEditorPath(Table<O> path, ForeignKey<O, CollectionEditorRecord> childPath, InverseForeignKey<O, CollectionEditorRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Lets the as() overrides below wrap an existing path under a new name.
         */
        private CollectionEditorPath(Name alias, Table<CollectionEditorRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * The as() overrides return CollectionEditorPath, so an aliased path can still be used
         * where a Path is expected.
         */
        @Override
        public CollectionEditorPath as(String alias) {
            return new CollectionEditorPath(DSL.name(alias), this);
        }

        @Override
        public CollectionEditorPath as(Name alias) {
            return new CollectionEditorPath(alias, this);
        }

        @Override
        public CollectionEditorPath as(Table<?> alias) {
            return new CollectionEditorPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased reference reports no schema, so it is referred to by its alias alone. For
        // example, COLLECTION_EDITOR is qualified with public, while COLLECTION_EDITOR.as("ce") is
        // referred to as ce.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // The one declared index; its definition lives in Indexes.
        return Arrays.asList(Indexes.IDX_COLLECTION_EDITOR_WORKSPACE_USER);
    }

    @Override
    public Identity<CollectionEditorRecord, Integer> getIdentity() {
        // The base method finds the identity through the ID column, which is flagged
        // identity(true). The cast only narrows the value type to Integer to match that column.
        return (Identity<CollectionEditorRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<CollectionEditorRecord> getPrimaryKey() {
        return Keys.COLLECTION_EDITOR_PKEY;
    }

    @Override
    public List<UniqueKey<CollectionEditorRecord>> getUniqueKeys() {
        return Arrays.asList(Keys.COLLECTION_EDITOR_UNIQUE);
    }

    @Override
    public List<ForeignKey<CollectionEditorRecord, ?>> getReferences() {
        // Lists the three outgoing keys, matching the three join-path accessors above: added_by,
        // collection_id and workspace_user_id.
        return Arrays.asList(Keys.COLLECTION_EDITOR__COLLECTION_EDITOR_ADDED_BY_FKEY, Keys.COLLECTION_EDITOR__COLLECTION_EDITOR_COLLECTION_ID_FKEY, Keys.COLLECTION_EDITOR__COLLECTION_EDITOR_WORKSPACE_USER_ID_FKEY);
    }

    @Override
    public CollectionEditor as(String alias) {
        // Unlike the public alias constructors, this aliases the receiver, so an already aliased
        // or filtered reference can be renamed again.
        return new CollectionEditor(DSL.name(alias), this);
    }

    @Override
    public CollectionEditor as(Name alias) {
        return new CollectionEditor(alias, this);
    }

    @Override
    public CollectionEditor as(Table<?> alias) {
        // Only the other table's qualified name is taken; none of its columns or keys carry over.
        return new CollectionEditor(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public CollectionEditor rename(String name) {
        // A null aliased table makes the result a new base table under the given name, with this
        // class's columns and keys.
        return new CollectionEditor(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public CollectionEditor rename(Name name) {
        return new CollectionEditor(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public CollectionEditor rename(Table<?> name) {
        return new CollectionEditor(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionEditor where(Condition condition) {
        // Keeps the current name. If this reference is aliased, the new object aliases it so the
        // filter applies under that alias; otherwise the result is a filtered base table.
        return new CollectionEditor(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionEditor where(java.util.Collection<? extends Condition> conditions) {
        // Every where overload reduces to where(Condition); conditions passed as a collection or
        // an array are combined with AND.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionEditor where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionEditor where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CollectionEditor where(SQL condition) {
        // The plain-SQL overloads turn raw text into a Condition through DSL.condition, with any
        // binds or query parts filling the placeholders in that text.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CollectionEditor where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CollectionEditor where(String condition, Object... binds) {
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CollectionEditor where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionEditor whereExists(Select<?> select) {
        // Keeps rows only when the given subquery returns at least one row; whereNotExists below
        // keeps them only when it returns none.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionEditor whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
