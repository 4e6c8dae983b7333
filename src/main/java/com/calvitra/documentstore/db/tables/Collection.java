/*
 * Describes the public.collection table to jOOQ so queries can use typed columns, keys and join
 * paths instead of raw SQL text. The shared COLLECTION instance is the unaliased base table. The
 * as, rename and where methods each build a new Collection rather than changing the current one.
 * Lazily cached path fields let a query walk from a collection to workspace_users through three
 * separate keys, and outward to editors, category links and documents. The many-to-many accessors
 * just chain two of those paths. Schema, identity, primary key, foreign keys and the visibility
 * check are reported to jOOQ through the overridden getters.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.CollectionRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import org.jooq.Check;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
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
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * The this-escape suppression is needed because every column initializer below passes this to
 * createField while the object is still being constructed.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class Collection extends TableImpl<CollectionRecord> {

    // Table objects are Serializable; the path caches below are transient, so they are left out of
    // serialized form and rebuilt on first use.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.collection</code>
     */
    public static final Collection COLLECTION = new Collection();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<CollectionRecord> getRecordType() {
        // jOOQ instantiates this record class for each row fetched from, or inserted into, this
        // table.
        return CollectionRecord.class;
    }

    /**
     * The column <code>public.collection.id</code>.
     */
    public final TableField<CollectionRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.collection.title</code>.
     */
    public final TableField<CollectionRecord, String> TITLE = createField(DSL.name("title"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.collection.description</code>.
     */
    public final TableField<CollectionRecord, String> DESCRIPTION = createField(DSL.name("description"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.collection.status</code>.
     */
    public final TableField<CollectionRecord, String> STATUS = createField(DSL.name("status"), SQLDataType.VARCHAR(50).nullable(false), this, "");

    /**
     * The column <code>public.collection.created</code>.
     */
    public final TableField<CollectionRecord, OffsetDateTime> CREATED = createField(DSL.name("created"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("CURRENT_TIMESTAMP"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.collection.last_updated</code>.
     */
    public final TableField<CollectionRecord, OffsetDateTime> LAST_UPDATED = createField(DSL.name("last_updated"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("CURRENT_TIMESTAMP"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.collection.workspace_user_id</code>.
     */
    public final TableField<CollectionRecord, Integer> WORKSPACE_USER_ID = createField(DSL.name("workspace_user_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.collection.visibility</code>.
     */
    public final TableField<CollectionRecord, String> VISIBILITY = createField(DSL.name("visibility"), SQLDataType.VARCHAR(16).nullable(false).defaultValue(DSL.field(DSL.raw("'PRIVATE'::character varying"), SQLDataType.VARCHAR)), this, "");

    /**
     * The column <code>public.collection.last_updated_by</code>.
     */
    public final TableField<CollectionRecord, Integer> LAST_UPDATED_BY = createField(DSL.name("last_updated_by"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.collection.created_by_workspace_user_id</code>.
     */
    public final TableField<CollectionRecord, Integer> CREATED_BY_WORKSPACE_USER_ID = createField(DSL.name("created_by_workspace_user_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.collection.created_by_name</code>.
     */
    public final TableField<CollectionRecord, String> CREATED_BY_NAME = createField(DSL.name("created_by_name"), SQLDataType.VARCHAR(160).nullable(false), this, "");

    /**
     * The column <code>public.collection.locked</code>.
     */
    public final TableField<CollectionRecord, Boolean> LOCKED = createField(DSL.name("locked"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.collection.locked_by</code>.
     */
    public final TableField<CollectionRecord, String> LOCKED_BY = createField(DSL.name("locked_by"), SQLDataType.VARCHAR(160), this, "");

    // Each cached path follows a different foreign key, so all three reach workspace_users but
    // join on different columns of this table.
    private transient WorkspaceUsers.WorkspaceUsersPath _collectionCreatedByFk;
    private transient WorkspaceUsers.WorkspaceUsersPath _collectionLastUpdatedByFk;
    private transient WorkspaceUsers.WorkspaceUsersPath _collectionOwnerUserFk;

    /**
     * Get the implicit join path to the
     * <code>public.workspace_users</code> table, via the
     * <code>collection_created_by_fk</code> key.
     */
    public WorkspaceUsers.WorkspaceUsersPath collectionCreatedByFk() {
        // The first call builds the path with this table as the child side and the created-by key.
        // Every later call on the same instance returns that same object.
        if (_collectionCreatedByFk == null)
            _collectionCreatedByFk = new WorkspaceUsers.WorkspaceUsersPath(this, Keys.COLLECTION__COLLECTION_CREATED_BY_FK, null);

        return _collectionCreatedByFk;
    }

    /**
     * Get the implicit join path to the
     * <code>public.workspace_users</code> table, via the
     * <code>collection_last_updated_by_fk</code> key.
     */
    public WorkspaceUsers.WorkspaceUsersPath collectionLastUpdatedByFk() {
        // Same lazy pattern as above. A null inverse key makes this a to-one path following the
        // last-updated-by foreign key outward.
        if (_collectionLastUpdatedByFk == null)
            _collectionLastUpdatedByFk = new WorkspaceUsers.WorkspaceUsersPath(this, Keys.COLLECTION__COLLECTION_LAST_UPDATED_BY_FK, null);

        return _collectionLastUpdatedByFk;
    }

    /**
     * Get the implicit join path to the
     * <code>public.workspace_users</code> table, via the
     * <code>collection_owner_user_fk</code> key.
     */
    public WorkspaceUsers.WorkspaceUsersPath collectionOwnerUserFk() {
        // Same lazy pattern, for the owner key. Because of the null inverse key, it joins at most
        // one workspace_users row per collection.
        if (_collectionOwnerUserFk == null)
            _collectionOwnerUserFk = new WorkspaceUsers.WorkspaceUsersPath(this, Keys.COLLECTION__COLLECTION_OWNER_USER_FK, null);

        return _collectionOwnerUserFk;
    }

    // Cache for the to-many path into collection_editor; it is transient and rebuilt on demand,
    // like the fields above.
    private transient CollectionEditor.CollectionEditorPath _collectionEditor;

    /**
     * Get the implicit to-many join path to the
     * <code>public.collection_editor</code> table
     */
    public CollectionEditor.CollectionEditorPath collectionEditor() {
        // Here the child key is null and the inverse of collection_editor's foreign key is passed,
        // so the path runs from one collection to its many editor rows. A collection with three
        // editors yields three joined rows.
        if (_collectionEditor == null)
            _collectionEditor = new CollectionEditor.CollectionEditorPath(this, null, Keys.COLLECTION_EDITOR__COLLECTION_EDITOR_COLLECTION_ID_FKEY.getInverseKey());

        return _collectionEditor;
    }

    // Cache for the to-many path into the category link table.
    private transient CollectionCategoriesCollection.CollectionCategoriesCollectionPath _collectionCategoriesCollection;

    /**
     * Get the implicit to-many join path to the
     * <code>public.collection_categories_collection</code> table
     */
    public CollectionCategoriesCollection.CollectionCategoriesCollectionPath collectionCategoriesCollection() {
        // Uses the inverse of the link table's collection-id key. CollectionCategories reaches the
        // same link table through its categories-id key instead.
        if (_collectionCategoriesCollection == null)
            _collectionCategoriesCollection = new CollectionCategoriesCollection.CollectionCategoriesCollectionPath(this, null, Keys.COLLECTION_CATEGORIES_COLLECTION__COLLECTION_ID_COLLECTION_FKEY.getInverseKey());

        return _collectionCategoriesCollection;
    }

    // Cache for the to-many path into collection_documents.
    private transient CollectionDocuments.CollectionDocumentsPath _collectionDocuments;

    /**
     * Get the implicit to-many join path to the
     * <code>public.collection_documents</code> table
     */
    public CollectionDocuments.CollectionDocumentsPath collectionDocuments() {
        // The inverse key turns the documents table's foreign key around, so one collection joins
        // to every document link row that points at it.
        if (_collectionDocuments == null)
            _collectionDocuments = new CollectionDocuments.CollectionDocumentsPath(this, null, Keys.COLLECTION_DOCUMENTS__FK_COLLECTION_DOCUMENTS_COLLECTION.getInverseKey());

        return _collectionDocuments;
    }

    /**
     * Get the implicit many-to-many join path to the
     * <code>public.collection_categories</code> table
     */
    public CollectionCategories.CollectionCategoriesPath collectionCategories() {
        // Goes through the link table and then on to collection_categories, so calling it also
        // builds and caches the link path. For example, collection 1 linked to categories 3 and 5
        // by two link rows gives two joined category rows.
        return collectionCategoriesCollection().collectionCategories();
    }

    /**
     * Get the implicit many-to-many join path to the
     * <code>public.rag_document</code> table
     */
    public RagDocument.RagDocumentPath ragDocument() {
        // Goes through collection_documents and then on to rag_document; it also builds the cached
        // document link path as a side effect.
        return collectionDocuments().ragDocument();
    }

    /**
     * Get the implicit many-to-many join path to the
     * <code>public.workspace_users</code> table
     */
    public WorkspaceUsers.WorkspaceUsersPath workspaceUsers() {
        // Reaches workspace_users through the editor table's workspace-user key. It therefore
        // yields editors, not the owner, creator or last updater given by the to-one paths above.
        return collectionEditor().collectionEditorWorkspaceUserIdFkey();
    }

    // Used by the alias and rename paths; it forwards with no table parameters and no filter
    // condition.
    private Collection(Name alias, Table<CollectionRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // Every non-path constructor ends here. The where argument becomes the inline filter of a
    // derived table, and a null aliased argument makes the instance a base table rather than an
    // alias.
    private Collection(Name alias, Table<CollectionRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.collection</code> table reference
     */
    public Collection(String alias) {
        // Converts the text to a Name and aliases the shared base instance. For example, new
        // Collection("c") renders as collection AS c.
        this(DSL.name(alias), COLLECTION);
    }

    /**
     * Create an aliased <code>public.collection</code> table reference
     */
    public Collection(Name alias) {
        // Aliases the shared base instance under an already built name.
        this(alias, COLLECTION);
    }

    /**
     * Create a <code>public.collection</code> table reference
     */
    public Collection() {
        // Passing a null aliased table makes this instance the table itself; COLLECTION is built
        // this way.
        this(DSL.name("collection"), null);
    }

    // Used by path objects. In the path accessors shown here, one of the two keys is always null,
    // and which one is null decides whether the join goes to-one or to-many.
    public <O extends org.jooq.Record> Collection(Table<O> path, ForeignKey<O, CollectionRecord> childPath, InverseForeignKey<O, CollectionRecord> parentPath) {
        super(path, childPath, parentPath, COLLECTION);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    @SuppressWarnings("this-escape")
    public static class CollectionPath extends Collection implements Path<CollectionRecord> {

        /**
         * Kept fixed so serialized path instances stay compatible with this class.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Called by other tables' accessors to build a path ending at collection.
         */
        public <O extends org.jooq.Record> CollectionPath(Table<O> path, ForeignKey<O, CollectionRecord> childPath, InverseForeignKey<O, CollectionRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Only the as overloads below use this constructor, to alias an existing path.
         */
        private CollectionPath(Name alias, Table<CollectionRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Returns CollectionPath rather than Collection, so an aliased path still implements Path
         * and can keep being used in path joins. The alias wraps this path, not the base table.
         */
        @Override
        public CollectionPath as(String alias) {
            return new CollectionPath(DSL.name(alias), this);
        }

        /**
         * Same as above, with a ready-made Name.
         */
        @Override
        public CollectionPath as(Name alias) {
            return new CollectionPath(alias, this);
        }

        /**
         * Only the other table's qualified name is used; its columns are ignored.
         */
        @Override
        public CollectionPath as(Table<?> alias) {
            return new CollectionPath(alias.getQualifiedName(), this);
        }
    }

    // An aliased instance gets no schema, so it is referenced by its alias alone. The base table
    // and renamed copies report PUBLIC, so their names are schema-qualified.
    @Override
    public Schema getSchema() {
        return aliased() ? null : Public.PUBLIC;
    }

    // The cast to Integer matches ID, the only column declared with identity(true).
    @Override
    public Identity<CollectionRecord, Integer> getIdentity() {
        return (Identity<CollectionRecord, Integer>) super.getIdentity();
    }

    // Keys holds the shared key objects, so every Collection instance reports the same primary
    // key.
    @Override
    public UniqueKey<CollectionRecord> getPrimaryKey() {
        return Keys.COLLECTION_PKEY;
    }

    // The three outgoing keys here match the three to-one path accessors. Adding a key to one
    // place without the other makes them disagree.
    @Override
    public List<ForeignKey<CollectionRecord, ?>> getReferences() {
        return Arrays.asList(Keys.COLLECTION__COLLECTION_CREATED_BY_FK, Keys.COLLECTION__COLLECTION_LAST_UPDATED_BY_FK, Keys.COLLECTION__COLLECTION_OWNER_USER_FK);
    }

    // Visibility must be WORKSPACE or PRIVATE. The PRIVATE default on VISIBILITY satisfies this
    // check when the column is omitted on insert.
    @Override
    public List<Check<CollectionRecord>> getChecks() {
        return Arrays.asList(
            Internal.createCheck(this, DSL.name("collection_visibility_check"), "(((visibility)::text = ANY ((ARRAY['WORKSPACE'::character varying, 'PRIVATE'::character varying])::text[])))", true)
        );
    }

    // Wraps this instance as the aliased table, so aliasing an already filtered or renamed
    // instance keeps that definition underneath the new alias.
    @Override
    public Collection as(String alias) {
        return new Collection(DSL.name(alias), this);
    }

    @Override
    public Collection as(Name alias) {
        return new Collection(alias, this);
    }

    // Only the argument's qualified name is taken; the argument itself is not referenced
    // afterwards.
    @Override
    public Collection as(Table<?> alias) {
        return new Collection(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public Collection rename(String name) {
        // A null aliased table makes the result a separate base table under the new name, not an
        // alias, so getSchema still reports PUBLIC for it.
        return new Collection(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public Collection rename(Name name) {
        return new Collection(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public Collection rename(Table<?> name) {
        return new Collection(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Collection where(Condition condition) {
        // Keeps the same name and keeps the alias link only when this instance is an alias. For
        // example, COLLECTION.where(c) stays an unaliased public.collection filtered by c.
        return new Collection(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Collection where(java.util.Collection<? extends Condition> conditions) {
        // All the conditions are joined with AND into a single filter before delegating.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Collection where(Condition... conditions) {
        // The varargs are joined with AND, just like the collection form.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Collection where(Field<Boolean> condition) {
        // Wraps a boolean-typed column or expression so it can act as the filter.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public Collection where(SQL condition) {
        // Plain SQL: the template is inserted into the query text as written.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public Collection where(String condition) {
        // Plain SQL: the string is rendered verbatim as the filter.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public Collection where(String condition, Object... binds) {
        // The binds fill the template's question-mark placeholders as bind values instead of being
        // pasted into the text.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public Collection where(String condition, QueryPart... parts) {
        // The parts replace numbered placeholders such as {0} in the template.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Collection whereExists(Select<?> select) {
        // Keeps only the rows for which the subquery returns at least one row; the subquery
        // usually refers back to this table to correlate.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Collection whereNotExists(Select<?> select) {
        // Keeps only the rows for which the subquery returns no rows.
        return where(DSL.notExists(select));
    }
}
