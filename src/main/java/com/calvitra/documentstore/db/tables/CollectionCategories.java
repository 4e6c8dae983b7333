/*
 * Describes the public.collection_categories table to jOOQ with typed columns, keys and join
 * paths. Each category belongs to one workspace through a to-one path. It reaches collections only
 * through the collection_categories_collection link table, and collection() chains through that
 * link. COLLECTION_CATEGORIES is the unaliased base instance; as, rename and where build new
 * instances instead of changing it. Unlike collection, this table reports no check constraints.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.CollectionCategoriesRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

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
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * The this-escape suppression covers the column initializers, which pass this to createField
 * during construction.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class CollectionCategories extends TableImpl<CollectionCategoriesRecord> {

    // The transient path caches are left out of serialization and rebuilt on first access.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.collection_categories</code>
     */
    public static final CollectionCategories COLLECTION_CATEGORIES = new CollectionCategories();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<CollectionCategoriesRecord> getRecordType() {
        // Rows fetched from this table are materialized as this record class.
        return CollectionCategoriesRecord.class;
    }

    /**
     * The column <code>public.collection_categories.id</code>.
     */
    public final TableField<CollectionCategoriesRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.collection_categories.workspace_id</code>.
     */
    public final TableField<CollectionCategoriesRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.collection_categories.type_name</code>.
     */
    public final TableField<CollectionCategoriesRecord, String> TYPE_NAME = createField(DSL.name("type_name"), SQLDataType.VARCHAR.nullable(false), this, "");

    /**
     * The column <code>public.collection_categories.updated_by</code>.
     */
    public final TableField<CollectionCategoriesRecord, String> UPDATED_BY = createField(DSL.name("updated_by"), SQLDataType.VARCHAR(160).nullable(false), this, "");

    /**
     * The column <code>public.collection_categories.last_updated</code>.
     */
    public final TableField<CollectionCategoriesRecord, OffsetDateTime> LAST_UPDATED = createField(DSL.name("last_updated"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("CURRENT_TIMESTAMP"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.collection_categories.locked</code>.
     */
    public final TableField<CollectionCategoriesRecord, Boolean> LOCKED = createField(DSL.name("locked"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.collection_categories.created_by</code>.
     */
    public final TableField<CollectionCategoriesRecord, String> CREATED_BY = createField(DSL.name("created_by"), SQLDataType.VARCHAR(160).nullable(false), this, "");

    // Cache for the to-one workspace path; it stays null until workspaces() is first called.
    private transient Workspaces.WorkspacesPath _workspaces;

    /**
     * Get the implicit join path to the <code>public.workspaces</code> table.
     */
    public Workspaces.WorkspacesPath workspaces() {
        // The first call builds the path from the workspace foreign key with a null inverse key,
        // so each category joins at most one workspace; later calls reuse it.
        if (_workspaces == null)
            _workspaces = new Workspaces.WorkspacesPath(this, Keys.COLLECTION_CATEGORIES__COLLECTION_CATEGORIES_WORKSPACE_FKEY, null);

        return _workspaces;
    }

    // Cache for the to-many path into the link table.
    private transient CollectionCategoriesCollection.CollectionCategoriesCollectionPath _collectionCategoriesCollection;

    /**
     * Get the implicit to-many join path to the
     * <code>public.collection_categories_collection</code> table
     */
    public CollectionCategoriesCollection.CollectionCategoriesCollectionPath collectionCategoriesCollection() {
        // Passes the inverse of the link table's categories-id key. Collection reaches the same
        // link table from the other end through its collection-id key.
        if (_collectionCategoriesCollection == null)
            _collectionCategoriesCollection = new CollectionCategoriesCollection.CollectionCategoriesCollectionPath(this, null, Keys.COLLECTION_CATEGORIES_COLLECTION__COLLECTION_CATEGORIES_ID_COLLECTION_CATEGORIES_FKEY.getInverseKey());

        return _collectionCategoriesCollection;
    }

    /**
     * Get the implicit many-to-many join path to the
     * <code>public.collection</code> table
     */
    public Collection.CollectionPath collection() {
        // Walks through the link table and then to collection, and builds the cached link path as
        // a side effect. For example, category 3 linked to collections 1 and 2 yields two joined
        // collection rows.
        return collectionCategoriesCollection().collection();
    }

    // Forwards to the full constructor with no table parameters and no filter.
    private CollectionCategories(Name alias, Table<CollectionCategoriesRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // All non-path constructors end here. A null aliased argument makes a base table, and a
    // non-null where argument makes an inline derived table.
    private CollectionCategories(Name alias, Table<CollectionCategoriesRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.collection_categories</code> table
     * reference
     */
    public CollectionCategories(String alias) {
        // Aliases the shared base instance under the given text, turned into a Name.
        this(DSL.name(alias), COLLECTION_CATEGORIES);
    }

    /**
     * Create an aliased <code>public.collection_categories</code> table
     * reference
     */
    public CollectionCategories(Name alias) {
        // Aliases the shared base instance under an already built name.
        this(alias, COLLECTION_CATEGORIES);
    }

    /**
     * Create a <code>public.collection_categories</code> table reference
     */
    public CollectionCategories() {
        // A null aliased table makes this the table itself; the shared static instance is built
        // this way.
        this(DSL.name("collection_categories"), null);
    }

    // For path joins. The accessors shown pass exactly one non-null key, which decides the join
    // direction.
    public <O extends org.jooq.Record> CollectionCategories(Table<O> path, ForeignKey<O, CollectionCategoriesRecord> childPath, InverseForeignKey<O, CollectionCategoriesRecord> parentPath) {
        super(path, childPath, parentPath, COLLECTION_CATEGORIES);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    @SuppressWarnings("this-escape")
    public static class CollectionCategoriesPath extends CollectionCategories implements Path<CollectionCategoriesRecord> {

        /**
         * Kept fixed for serialization compatibility.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Called by other tables' accessors, such as Collection.collectionCategories by way of the
         * link table, to end a path here.
         */
        public <O extends org.jooq.Record> CollectionCategoriesPath(Table<O> path, ForeignKey<O, CollectionCategoriesRecord> childPath, InverseForeignKey<O, CollectionCategoriesRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Only the as overloads below use this constructor.
         */
        private CollectionCategoriesPath(Name alias, Table<CollectionCategoriesRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Returns the path subtype so an aliased path can still be used in path joins; the alias
         * wraps this path, not the base table.
         */
        @Override
        public CollectionCategoriesPath as(String alias) {
            return new CollectionCategoriesPath(DSL.name(alias), this);
        }

        /**
         * Same, with a ready-made Name.
         */
        @Override
        public CollectionCategoriesPath as(Name alias) {
            return new CollectionCategoriesPath(alias, this);
        }

        /**
         * Only the other table's qualified name is used.
         */
        @Override
        public CollectionCategoriesPath as(Table<?> alias) {
            return new CollectionCategoriesPath(alias.getQualifiedName(), this);
        }
    }

    // Aliases report no schema, so they render by their alias alone; base and renamed instances
    // report PUBLIC.
    @Override
    public Schema getSchema() {
        return aliased() ? null : Public.PUBLIC;
    }

    // The cast to Integer matches ID, the only identity column declared here.
    @Override
    public Identity<CollectionCategoriesRecord, Integer> getIdentity() {
        return (Identity<CollectionCategoriesRecord, Integer>) super.getIdentity();
    }

    // Always returns the same shared key from Keys, whatever the instance.
    @Override
    public UniqueKey<CollectionCategoriesRecord> getPrimaryKey() {
        return Keys.COLLECTION_CATEGORIES_PKEY;
    }

    // Only the workspace key is listed here. The link table's key points into this table, so it
    // belongs to that table's references instead.
    @Override
    public List<ForeignKey<CollectionCategoriesRecord, ?>> getReferences() {
        return Arrays.asList(Keys.COLLECTION_CATEGORIES__COLLECTION_CATEGORIES_WORKSPACE_FKEY);
    }

    // Wraps this instance as the aliased table, keeping any filter or rename underneath the alias.
    @Override
    public CollectionCategories as(String alias) {
        return new CollectionCategories(DSL.name(alias), this);
    }

    // Same as above, with a ready-made Name.
    @Override
    public CollectionCategories as(Name alias) {
        return new CollectionCategories(alias, this);
    }

    // Takes only the argument's qualified name.
    @Override
    public CollectionCategories as(Table<?> alias) {
        return new CollectionCategories(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public CollectionCategories rename(String name) {
        // A null aliased table makes the result a separate base table under the new name, not an
        // alias.
        return new CollectionCategories(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public CollectionCategories rename(Name name) {
        // Renames using an already built name; the result is still a base table, not an alias.
        return new CollectionCategories(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public CollectionCategories rename(Table<?> name) {
        // Only the argument's qualified name is taken.
        return new CollectionCategories(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionCategories where(Condition condition) {
        // Keeps the current name and keeps the alias link only for aliased instances, so
        // COLLECTION_CATEGORIES.where(c) stays an unaliased, filtered base table.
        return new CollectionCategories(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionCategories where(java.util.Collection<? extends Condition> conditions) {
        // The conditions are joined with AND before delegating.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionCategories where(Condition... conditions) {
        // The varargs are joined with AND, as in the collection form.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionCategories where(Field<Boolean> condition) {
        // Wraps a boolean-typed expression as the filter.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CollectionCategories where(SQL condition) {
        // Plain SQL template inserted as written.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CollectionCategories where(String condition) {
        // Plain SQL string rendered verbatim as the filter.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CollectionCategories where(String condition, Object... binds) {
        // The binds fill the question-mark placeholders as bind values.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CollectionCategories where(String condition, QueryPart... parts) {
        // The parts replace numbered placeholders such as {0}.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionCategories whereExists(Select<?> select) {
        // Keeps the rows for which the subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionCategories whereNotExists(Select<?> select) {
        // Keeps the rows for which the subquery returns nothing.
        return where(DSL.notExists(select));
    }
}
