/*
 * Describes the macros table to jOOQ: an integer identity id, a required workspace_id, optional
 * binary content and a filename text column. One shared instance, MACROS, is the base table.
 * Aliasing, renaming, path joins and where filters each return a new instance built through the
 * private constructors, which pass the base instance, the current one or null as the aliased
 * table. workspaces() lazily builds and caches a join path to the workspaces table through the
 * workspace foreign key.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.MacrosRecord;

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
 * Column objects are created per instance against this, so an alias's columns render with the
 * alias. The filename column records a database default given as a raw SQL literal, so an insert
 * that leaves filename out gets that literal rather than null.
 */
public class Macros extends TableImpl<MacrosRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>macros</code>
     */
    public static final Macros MACROS = new Macros();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<MacrosRecord> getRecordType() {
        return MacrosRecord.class;
    }

    /**
     * The column <code>macros.id</code>.
     */
    public final TableField<MacrosRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>macros.workspace_id</code>.
     */
    public final TableField<MacrosRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>macros.content</code>.
     */
    public final TableField<MacrosRecord, byte[]> CONTENT = createField(DSL.name("content"), SQLDataType.BLOB, this, "");

    /**
     * The column <code>macros.filename</code>.
     */
    public final TableField<MacrosRecord, String> FILENAME = createField(DSL.name("filename"), SQLDataType.CLOB.defaultValue(DSL.field(DSL.raw("'MyMacros'::text"), SQLDataType.CLOB)), this, "");

    /**
     * Alias constructor with no parameters and no filter; all as() overloads funnel through it.
     */
    private Macros(Name alias, Table<MacrosRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    /**
     * The schema argument is null because getSchema supplies it. A non-null where makes this an
     * inline derived table filtered by it.
     */
    private Macros(Name alias, Table<MacrosRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>macros</code> table reference
     */
    public Macros(String alias) {
        // Aliases the shared base instance, so new Macros("m") gives columns qualified as m.
        this(DSL.name(alias), MACROS);
    }

    /**
     * Create an aliased <code>macros</code> table reference
     */
    public Macros(Name alias) {
        this(alias, MACROS);
    }

    /**
     * Create a <code>macros</code> table reference
     */
    public Macros() {
        // A null aliased table marks the base table; MACROS is created this way.
        this(DSL.name("macros"), null);
    }

    /**
     * Builds the table as the end of a join path from another table, by either the child or the
     * parent key; MACROS is the aliased table.
     */
    public <O extends org.jooq.Record> Macros(Table<O> path, ForeignKey<O, MacrosRecord> childPath, InverseForeignKey<O, MacrosRecord> parentPath) {
        super(path, childPath, parentPath, MACROS);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class MacrosPath extends Macros implements Path<MacrosRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends org.jooq.Record> MacrosPath(Table<O> path, ForeignKey<O, MacrosRecord> childPath, InverseForeignKey<O, MacrosRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Private, so aliased paths come only from the as() overrides, which keep the Path subtype
         * for path joins.
         */
        private MacrosPath(Name alias, Table<MacrosRecord> aliased) {
            super(alias, aliased);
        }

        @Override
        public Macros.MacrosPath as(String alias) {
            return new Macros.MacrosPath(DSL.name(alias), this);
        }

        @Override
        public Macros.MacrosPath as(Name alias) {
            return new Macros.MacrosPath(alias, this);
        }

        @Override
        public Macros.MacrosPath as(Table<?> alias) {
            return new Macros.MacrosPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // Aliased instances report no schema, so columns are qualified by alias only; the base
        // table is in PUBLIC.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public Identity<MacrosRecord, Integer> getIdentity() {
        // Narrows the identity to Integer, matching the id column's identity type.
        return (Identity<MacrosRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<MacrosRecord> getPrimaryKey() {
        return Keys.MACROS_PKEY;
    }

    @Override
    public List<ForeignKey<MacrosRecord, ?>> getReferences() {
        // The workspace foreign key is the only outgoing reference and also backs workspaces().
        // workspace_id is non-nullable, so every macro row refers to a workspace.
        return Arrays.asList(Keys.MACROS__WORKSPACE_ID_FK);
    }

    /**
     * Transient cache, so it is skipped by serialization and rebuilt on demand.
     */
    private transient Workspaces.WorkspacesPath _workspaces;

    /**
     * Get the implicit join path to the <code>public.workspaces</code> table.
     */
    public Workspaces.WorkspacesPath workspaces() {
        // Built on the first call and reused afterwards, with no inverse key because the join
        // follows the outgoing key.
        if (_workspaces == null)
            _workspaces = new Workspaces.WorkspacesPath(this, Keys.MACROS__WORKSPACE_ID_FK, null);

        return _workspaces;
    }

    @Override
    public Macros as(String alias) {
        // Wraps this instance, so aliasing an alias or a filtered table keeps what it refers to.
        return new Macros(DSL.name(alias), this);
    }

    @Override
    public Macros as(Name alias) {
        return new Macros(alias, this);
    }

    @Override
    public Macros as(Table<?> alias) {
        return new Macros(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public Macros rename(String name) {
        // No aliased table: the result is a fresh base table under the new name with the same
        // columns.
        return new Macros(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public Macros rename(Name name) {
        return new Macros(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public Macros rename(Table<?> name) {
        return new Macros(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Macros where(Condition condition) {
        // An aliased instance stays underneath the filter; a base instance passes null, so the
        // filter applies to macros directly.
        return new Macros(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Macros where(java.util.Collection<? extends Condition> conditions) {
        // Combines the conditions with AND before delegating.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Macros where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Macros where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public Macros where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public Macros where(String condition) {
        // Plain SQL text is placed into the query verbatim.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public Macros where(String condition, Object... binds) {
        // The binds fill the string's ? placeholders in order.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public Macros where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Macros whereExists(Select<?> select) {
        // Keeps only rows for which the given select, which may refer to this table, returns a
        // row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Macros whereNotExists(Select<?> select) {
        // Keeps only rows for which the given select returns nothing.
        return where(DSL.notExists(select));
    }
}
