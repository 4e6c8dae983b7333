/*
 * Describes the public.shredding_templates table to jOOQ: typed column references, the workspace
 * index, the primary and unique keys, and the foreign key to public.workspaces. A shared reference
 * instance holds the columns, and as, rename and where each return a new instance instead of
 * changing it. Three join paths, each created lazily and cached, link a template to its workspace
 * (to-one, following this table's own foreign key). They also link it to its
 * shredding_template_columns and shredding_template_groups rows (to-many, following the inverse of
 * those tables' foreign keys). Key and index objects come from the shared Keys and Indexes
 * holders.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.ShreddingTemplateColumnsPath;
import com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.ShreddingTemplateGroupsPath;
import com.calvitra.documentstore.db.tables.Workspaces.WorkspacesPath;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplatesRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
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
 * The this-escape suppression covers the column initialisers, which pass the instance under
 * construction to createField. Among those columns, the five BOOLEAN flags are declared with a
 * default of false, and last_updated and created_at with a default of CURRENT_TIMESTAMP.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class ShreddingTemplates extends TableImpl<ShreddingTemplatesRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.shredding_templates</code>
     */
    public static final ShreddingTemplates SHREDDING_TEMPLATES = new ShreddingTemplates();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<ShreddingTemplatesRecord> getRecordType() {
        // Record class jOOQ creates for rows fetched through this table or any alias of it.
        return ShreddingTemplatesRecord.class;
    }

    /**
     * The column <code>public.shredding_templates.id</code>.
     */
    public final TableField<ShreddingTemplatesRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.shredding_templates.workspace_id</code>.
     */
    public final TableField<ShreddingTemplatesRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.shredding_templates.name</code>.
     */
    public final TableField<ShreddingTemplatesRecord, String> NAME = createField(DSL.name("name"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.shredding_templates.name_key</code>.
     */
    public final TableField<ShreddingTemplatesRecord, String> NAME_KEY = createField(DSL.name("name_key"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.shredding_templates.description</code>.
     */
    public final TableField<ShreddingTemplatesRecord, String> DESCRIPTION = createField(DSL.name("description"), SQLDataType.CLOB, this, "");

    /**
     * The column <code>public.shredding_templates.built_in</code>.
     */
    public final TableField<ShreddingTemplatesRecord, Boolean> BUILT_IN = createField(DSL.name("built_in"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.shredding_templates.is_default</code>.
     */
    public final TableField<ShreddingTemplatesRecord, Boolean> IS_DEFAULT = createField(DSL.name("is_default"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.shredding_templates.page_hidden</code>.
     */
    public final TableField<ShreddingTemplatesRecord, Boolean> PAGE_HIDDEN = createField(DSL.name("page_hidden"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.shredding_templates.para_hidden</code>.
     */
    public final TableField<ShreddingTemplatesRecord, Boolean> PARA_HIDDEN = createField(DSL.name("para_hidden"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.shredding_templates.page_width</code>.
     */
    public final TableField<ShreddingTemplatesRecord, Integer> PAGE_WIDTH = createField(DSL.name("page_width"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.shredding_templates.para_width</code>.
     */
    public final TableField<ShreddingTemplatesRecord, Integer> PARA_WIDTH = createField(DSL.name("para_width"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.shredding_templates.content_width</code>.
     */
    public final TableField<ShreddingTemplatesRecord, Integer> CONTENT_WIDTH = createField(DSL.name("content_width"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.shredding_templates.created_by</code>.
     */
    public final TableField<ShreddingTemplatesRecord, String> CREATED_BY = createField(DSL.name("created_by"), SQLDataType.VARCHAR(160).nullable(false), this, "");

    /**
     * The column <code>public.shredding_templates.updated_by</code>.
     */
    public final TableField<ShreddingTemplatesRecord, String> UPDATED_BY = createField(DSL.name("updated_by"), SQLDataType.VARCHAR(160).nullable(false), this, "");

    /**
     * The column <code>public.shredding_templates.last_updated</code>.
     */
    public final TableField<ShreddingTemplatesRecord, OffsetDateTime> LAST_UPDATED = createField(DSL.name("last_updated"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("CURRENT_TIMESTAMP"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.shredding_templates.locked</code>.
     */
    public final TableField<ShreddingTemplatesRecord, Boolean> LOCKED = createField(DSL.name("locked"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.shredding_templates.locked_by</code>.
     */
    public final TableField<ShreddingTemplatesRecord, String> LOCKED_BY = createField(DSL.name("locked_by"), SQLDataType.VARCHAR(160), this, "");

    /**
     * The column <code>public.shredding_templates.created_at</code>.
     */
    public final TableField<ShreddingTemplatesRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("CURRENT_TIMESTAMP"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    // Cached join paths, one for each relationship that can be navigated. They are transient, so
    // they are not serialized and are rebuilt on first use after deserialization.
    private transient WorkspacesPath _workspaces;
    private transient ShreddingTemplateColumnsPath _shreddingTemplateColumns;
    private transient ShreddingTemplateGroupsPath _shreddingTemplateGroups;

    private ShreddingTemplates(Name alias, Table<ShreddingTemplatesRecord> aliased) {
        this(alias, aliased, null, null);
    }

    private ShreddingTemplates(Name alias, Table<ShreddingTemplatesRecord> aliased, Field<?>[] parameters, Condition where) {
        // Every constructor except the path one ends here. A non-null where is kept as a filter on
        // the rows this reference yields, while the empty comment and plain table options add no
        // extra metadata.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.shredding_templates</code> table reference
     */
    public ShreddingTemplates(String alias) {
        // Aliases the shared reference instance; for example, new ShreddingTemplates("t") refers
        // to public.shredding_templates under the alias t, with the same columns.
        this(DSL.name(alias), SHREDDING_TEMPLATES);
    }

    /**
     * Create an aliased <code>public.shredding_templates</code> table reference
     */
    public ShreddingTemplates(Name alias) {
        this(alias, SHREDDING_TEMPLATES);
    }

    /**
     * Create a <code>public.shredding_templates</code> table reference
     */
    public ShreddingTemplates() {
        // Base reference: aliased is null, so getSchema() reports public and the name renders
        // qualified by its schema.
        this(DSL.name("shredding_templates"), null);
    }

    // Path constructor for implicit joins, with two shapes used below. workspaces() passes its
    // foreign key as childPath and no parentPath, while the to-many helpers pass no childPath and
    // an inverse key as parentPath.
    public <O extends Record> ShreddingTemplates(Table<O> path, ForeignKey<O, ShreddingTemplatesRecord> childPath, InverseForeignKey<O, ShreddingTemplatesRecord> parentPath) {
        super(path, childPath, parentPath, SHREDDING_TEMPLATES);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class ShreddingTemplatesPath extends ShreddingTemplates implements Path<ShreddingTemplatesRecord> {

        private static final long serialVersionUID = 1L;
        /**
         * Builds a path that arrives at this table from the table given in path, through whichever
         * of the two keys is supplied.
         */
        public <O extends Record> ShreddingTemplatesPath(Table<O> path, ForeignKey<O, ShreddingTemplatesRecord> childPath, InverseForeignKey<O, ShreddingTemplatesRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        private ShreddingTemplatesPath(Name alias, Table<ShreddingTemplatesRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Re-aliasing a path returns a path again, so it stays usable wherever jOOQ expects a
         * Path.
         */
        @Override
        public ShreddingTemplatesPath as(String alias) {
            return new ShreddingTemplatesPath(DSL.name(alias), this);
        }

        @Override
        public ShreddingTemplatesPath as(Name alias) {
            return new ShreddingTemplatesPath(alias, this);
        }

        @Override
        public ShreddingTemplatesPath as(Table<?> alias) {
            return new ShreddingTemplatesPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // Aliased references report no schema, so the alias renders on its own; only the base
        // reference reports public.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Returns the one index declared for this table, built once in Indexes. Arrays.asList
        // gives a fixed-size list, so callers cannot add to it.
        return Arrays.asList(Indexes.SHREDDING_TEMPLATES_WORKSPACE_IDX);
    }

    @Override
    public Identity<ShreddingTemplatesRecord, Integer> getIdentity() {
        // Narrows the identity to Integer, matching the INTEGER id column marked identity(true).
        return (Identity<ShreddingTemplatesRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<ShreddingTemplatesRecord> getPrimaryKey() {
        return Keys.SHREDDING_TEMPLATES_PKEY;
    }

    @Override
    public List<UniqueKey<ShreddingTemplatesRecord>> getUniqueKeys() {
        // Apart from the primary key, this is the only unique key declared for the table.
        return Arrays.asList(Keys.SHREDDING_TEMPLATES_WORKSPACE_NAME_KEY);
    }

    @Override
    public List<ForeignKey<ShreddingTemplatesRecord, ?>> getReferences() {
        // The only outgoing foreign key. workspaces() follows the same key, so the declared
        // reference and the join path agree.
        return Arrays.asList(Keys.SHREDDING_TEMPLATES__SHREDDING_TEMPLATES_WORKSPACE_FKEY);
    }

    /**
     * Get the implicit join path to the <code>public.workspaces</code> table.
     */
    public WorkspacesPath workspaces() {
        // The to-one path goes from this table through its own foreign key, passed as childPath.
        // It is built on the first call and reused after that.
        if (_workspaces == null)
            _workspaces = new WorkspacesPath(this, Keys.SHREDDING_TEMPLATES__SHREDDING_TEMPLATES_WORKSPACE_FKEY, null);

        return _workspaces;
    }

    /**
     * Get the implicit to-many join path to the
     * <code>public.shredding_template_columns</code> table
     */
    public ShreddingTemplateColumnsPath shreddingTemplateColumns() {
        // To-many: the foreign key is declared on shredding_template_columns, so its inverse is
        // taken and passed as parentPath with childPath null, and one template can yield many
        // column rows.
        if (_shreddingTemplateColumns == null)
            _shreddingTemplateColumns = new ShreddingTemplateColumnsPath(this, null, Keys.SHREDDING_TEMPLATE_COLUMNS__SHREDDING_TEMPLATE_COLUMNS_TEMPLATE_FKEY.getInverseKey());

        return _shreddingTemplateColumns;
    }

    /**
     * Get the implicit to-many join path to the
     * <code>public.shredding_template_groups</code> table
     */
    public ShreddingTemplateGroupsPath shreddingTemplateGroups() {
        // Same to-many shape as shreddingTemplateColumns(), using the inverse of the groups
        // table's key, so the join can yield several group rows for each template.
        if (_shreddingTemplateGroups == null)
            _shreddingTemplateGroups = new ShreddingTemplateGroupsPath(this, null, Keys.SHREDDING_TEMPLATE_GROUPS__SHREDDING_TEMPLATE_GROUPS_TEMPLATE_FKEY.getInverseKey());

        return _shreddingTemplateGroups;
    }

    @Override
    public ShreddingTemplates as(String alias) {
        // The alias wraps this instance, so as("a").as("b") builds a chain in which b aliases a,
        // which in turn aliases the base table.
        return new ShreddingTemplates(DSL.name(alias), this);
    }

    @Override
    public ShreddingTemplates as(Name alias) {
        return new ShreddingTemplates(alias, this);
    }

    @Override
    public ShreddingTemplates as(Table<?> alias) {
        return new ShreddingTemplates(alias.getQualifiedName(), this);
    }

    @Override
    public ShreddingTemplates rename(String name) {
        // Null aliased makes the result a separate unaliased table under the new name, not an
        // alias. For example, rename("templates_copy") describes a table called templates_copy
        // with these columns, and getSchema() still reports public for it.
        return new ShreddingTemplates(DSL.name(name), null);
    }

    @Override
    public ShreddingTemplates rename(Name name) {
        return new ShreddingTemplates(name, null);
    }

    @Override
    public ShreddingTemplates rename(Table<?> name) {
        return new ShreddingTemplates(name.getQualifiedName(), null);
    }

    @Override
    public ShreddingTemplates where(Condition condition) {
        // The name stays the same. An aliased reference wraps this so the alias survives, while an
        // unaliased one is rebuilt with a null source, and parameters are not carried over.
        return new ShreddingTemplates(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    @Override
    public ShreddingTemplates where(Collection<? extends Condition> conditions) {
        // Combines the conditions with AND and passes the result to the single-Condition where.
        return where(DSL.and(conditions));
    }

    @Override
    public ShreddingTemplates where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    @Override
    public ShreddingTemplates where(Field<Boolean> condition) {
        // A Boolean field is wrapped as a condition, so a boolean column can be passed directly;
        // for example, where(SHREDDING_TEMPLATES.LOCKED) keeps only rows whose locked flag is
        // true.
        return where(DSL.condition(condition));
    }

    @Override
    @PlainSQL
    public ShreddingTemplates where(SQL condition) {
        return where(DSL.condition(condition));
    }

    @Override
    @PlainSQL
    public ShreddingTemplates where(String condition) {
        // The string is embedded as SQL text without escaping, hence @PlainSQL; values are better
        // passed through the binds overload so that they travel as bind values.
        return where(DSL.condition(condition));
    }

    @Override
    @PlainSQL
    public ShreddingTemplates where(String condition, Object... binds) {
        // Values in binds fill the string's ? placeholders as bind values; for example,
        // where("name = ?", "Default") binds Default instead of splicing it into the SQL text.
        return where(DSL.condition(condition, binds));
    }

    @Override
    @PlainSQL
    public ShreddingTemplates where(String condition, QueryPart... parts) {
        // Parts fill numbered placeholders such as {0} with rendered query parts.
        return where(DSL.condition(condition, parts));
    }

    @Override
    public ShreddingTemplates whereExists(Select<?> select) {
        // Keeps rows of this reference only when the subquery returns at least one row;
        // whereNotExists keeps them only when it returns none.
        return where(DSL.exists(select));
    }

    @Override
    public ShreddingTemplates whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
