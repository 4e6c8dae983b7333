/*
 * Describes the public.visi_pinned_prompt table to jOOQ, so queries can read, write and join its
 * rows with typed columns. The shared VISI_PINNED_PROMPT instance holds the four non-null columns,
 * the primary key and two foreign keys. Aliasing, renaming and filtering never change that
 * instance; each returns a new one that refers back to it or to the current reference. The
 * promptCategories and workspaceUsers methods turn the foreign keys into join paths, built on
 * first use and kept by the instance that built them.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.VisiPinnedPromptRecord;

import java.util.Arrays;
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

/**
 * Pinned prompts per workspace user per category.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class VisiPinnedPrompt extends TableImpl<VisiPinnedPromptRecord> {

    // Fixed serialization version; the cached join paths below are transient, so only the table
    // definition is written out.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.visi_pinned_prompt</code>
     */
    public static final VisiPinnedPrompt VISI_PINNED_PROMPT = new VisiPinnedPrompt();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<VisiPinnedPromptRecord> getRecordType() {
        // jOOQ creates one VisiPinnedPromptRecord from this class for each row it fetches from
        // this table.
        return VisiPinnedPromptRecord.class;
    }

    /**
     * The column
     * <code>public.visi_pinned_prompt.workspace_user_id</code>.
     */
    public final TableField<VisiPinnedPromptRecord, Integer> WORKSPACE_USER_ID = createField(DSL.name("workspace_user_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column
     * <code>public.visi_pinned_prompt.category_id</code>.
     */
    public final TableField<VisiPinnedPromptRecord, Integer> CATEGORY_ID = createField(DSL.name("category_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column
     * <code>public.visi_pinned_prompt.prompt_title</code>.
     */
    public final TableField<VisiPinnedPromptRecord, String> PROMPT_TITLE = createField(DSL.name("prompt_title"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.visi_pinned_prompt.position</code>.
     */
    public final TableField<VisiPinnedPromptRecord, Integer> POSITION = createField(DSL.name("position"), SQLDataType.INTEGER.nullable(false), this, "");

    // Cached category join path, null until promptCategories first runs; being transient, it is
    // null again after deserialization and is rebuilt when next asked for.
    private transient PromptCategories.PromptCategoriesPath _promptCategories;

    // Cached workspace user join path, filled lazily by workspaceUsers.
    private transient WorkspaceUsers.WorkspaceUsersPath _workspaceUsers;

    private VisiPinnedPrompt(Name alias, Table<VisiPinnedPromptRecord> aliased) {
        // No table parameters and no filter, which is all an alias or a rename needs.
        this(alias, aliased, (Field<?>[]) null, null);
    }

    private VisiPinnedPrompt(Name alias, Table<VisiPinnedPromptRecord> aliased, Field<?>[] parameters, Condition where) {
        // The null second argument is the schema, left for getSchema to decide; where is non-null
        // only when this is reached from the where methods.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.visi_pinned_prompt</code> table reference
     */
    public VisiPinnedPrompt(String alias) {
        // Passing the shared instance as the aliased table makes the SQL read the real table AS
        // the given name; for example new VisiPinnedPrompt("p") selects from visi_pinned_prompt
        // aliased as p.
        this(DSL.name(alias), VISI_PINNED_PROMPT);
    }

    /**
     * Create an aliased <code>public.visi_pinned_prompt</code> table reference
     */
    public VisiPinnedPrompt(Name alias) {
        this(alias, VISI_PINNED_PROMPT);
    }

    /**
     * Create a <code>public.visi_pinned_prompt</code> table reference
     */
    public VisiPinnedPrompt() {
        // A null aliased table means this reference is the real table itself; the static
        // VISI_PINNED_PROMPT is built this way.
        this(DSL.name("visi_pinned_prompt"), null);
    }

    public <O extends Record> VisiPinnedPrompt(Table<O> path, ForeignKey<O, VisiPinnedPromptRecord> childPath, InverseForeignKey<O, VisiPinnedPromptRecord> parentPath) {
        // Used when another table reaches this one over a foreign key: childPath is set when the
        // other table holds the key, parentPath when this table does.
        super(path, childPath, parentPath, VISI_PINNED_PROMPT);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class VisiPinnedPromptPath extends VisiPinnedPrompt implements Path<VisiPinnedPromptRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends Record> VisiPinnedPromptPath(Table<O> path, ForeignKey<O, VisiPinnedPromptRecord> childPath, InverseForeignKey<O, VisiPinnedPromptRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        private VisiPinnedPromptPath(Name alias, Table<VisiPinnedPromptRecord> aliased) {
            super(alias, aliased);
        }

        @Override
        public VisiPinnedPromptPath as(String alias) {
            // Aliasing keeps the Path subtype, so the alias can still be joined implicitly.
            return new VisiPinnedPromptPath(DSL.name(alias), this);
        }

        @Override
        public VisiPinnedPromptPath as(Name alias) {
            return new VisiPinnedPromptPath(alias, this);
        }

        @Override
        public VisiPinnedPromptPath as(Table<?> alias) {
            return new VisiPinnedPromptPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An alias is written without a schema, while the real table is qualified with public.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public UniqueKey<VisiPinnedPromptRecord> getPrimaryKey() {
        return Keys.VISI_PINNED_PROMPT_PKEY;
    }

    @Override
    public List<ForeignKey<VisiPinnedPromptRecord, ?>> getReferences() {
        // Both outgoing keys, category first, then workspace user; jOOQ reads this list when it
        // resolves joins from this table to its parents.
        return Arrays.asList(Keys.VISI_PINNED_PROMPT__VISI_PINNED_PROMPT_CATEGORY_ID_FKEY, Keys.VISI_PINNED_PROMPT__VISI_PINNED_PROMPT_WORKSPACE_USER_ID_FKEY);
    }

    /**
     * Get the implicit join path to the
     * <code>public.visi_pinned_prompt_category_id_fkey</code> key.
     */
    public PromptCategories.PromptCategoriesPath promptCategories() {
        // This table is passed as the child side because it holds the category key; the inverse
        // key is therefore null.
        if (_promptCategories == null)
            _promptCategories = new PromptCategories.PromptCategoriesPath(this, Keys.VISI_PINNED_PROMPT__VISI_PINNED_PROMPT_CATEGORY_ID_FKEY, null);

        return _promptCategories;
    }

    /**
     * Get the implicit join path to the
     * <code>public.visi_pinned_prompt_workspace_user_id_fkey</code> key.
     */
    public WorkspaceUsers.WorkspaceUsersPath workspaceUsers() {
        // Same lazy build as promptCategories, following the workspace user key instead.
        if (_workspaceUsers == null)
            _workspaceUsers = new WorkspaceUsers.WorkspaceUsersPath(this, Keys.VISI_PINNED_PROMPT__VISI_PINNED_PROMPT_WORKSPACE_USER_ID_FKEY, null);

        return _workspaceUsers;
    }

    @Override
    public VisiPinnedPrompt as(String alias) {
        // Wraps the current reference rather than the shared one, so the alias stands for this
        // reference as it is.
        return new VisiPinnedPrompt(DSL.name(alias), this);
    }

    @Override
    public VisiPinnedPrompt as(Name alias) {
        return new VisiPinnedPrompt(alias, this);
    }

    @Override
    public VisiPinnedPrompt as(Table<?> alias) {
        return new VisiPinnedPrompt(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public VisiPinnedPrompt rename(String name) {
        // No aliased table is passed, so the result is a real table under the new name with these
        // columns and keys; rename("archive") reads from public.archive.
        return new VisiPinnedPrompt(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public VisiPinnedPrompt rename(Name name) {
        return new VisiPinnedPrompt(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public VisiPinnedPrompt rename(Table<?> name) {
        return new VisiPinnedPrompt(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiPinnedPrompt where(Condition condition) {
        // The name is kept, and an aliased reference passes itself so its alias survives. For
        // example new VisiPinnedPrompt("p").where(POSITION.eq(1)) is still named p, with the
        // condition attached.
        return new VisiPinnedPrompt(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiPinnedPrompt where(java.util.Collection<? extends Condition> conditions) {
        // The conditions are ANDed into one, so every overload ends up in the Condition form.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiPinnedPrompt where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiPinnedPrompt where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiPinnedPrompt where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiPinnedPrompt where(String condition) {
        // The text goes into the SQL unchanged; the binds overload below sends values as bind
        // parameters instead.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiPinnedPrompt where(String condition, Object... binds) {
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiPinnedPrompt where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiPinnedPrompt whereExists(Select<?> select) {
        // Keeps only rows for which the subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiPinnedPrompt whereNotExists(Select<?> select) {
        // The opposite of whereExists: keeps rows for which the subquery returns no row.
        return where(DSL.notExists(select));
    }
}
