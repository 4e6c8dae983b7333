/*
 * Describes the public.shredding_template_migration_issue table to jOOQ, so that queries can use
 * typed column references instead of strings. A single shared reference instance holds the
 * columns. Aliasing, renaming and filtering never change that instance; each builds a new one that
 * points back to it or to the alias source. Each row links to a shredding report through the one
 * foreign key from getReferences, and shreddingReport() turns that key into a join path that is
 * created lazily and cached. Schema, identity and primary key metadata come from the shared Public
 * and Keys holders.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.ShreddingReport.ShreddingReportPath;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplateMigrationIssueRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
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
 * The this-escape suppression covers the column initialisers below, which pass the instance still
 * under construction to createField so that each field is bound to its owning table.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class ShreddingTemplateMigrationIssue extends TableImpl<ShreddingTemplateMigrationIssueRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.shredding_template_migration_issue</code>
     */
    public static final ShreddingTemplateMigrationIssue SHREDDING_TEMPLATE_MIGRATION_ISSUE = new ShreddingTemplateMigrationIssue();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<ShreddingTemplateMigrationIssueRecord> getRecordType() {
        // Tells jOOQ which record class to create for rows fetched through this table or any alias
        // of it; every column below is typed against this class.
        return ShreddingTemplateMigrationIssueRecord.class;
    }

    /**
     * The column <code>public.shredding_template_migration_issue.id</code>.
     */
    public final TableField<ShreddingTemplateMigrationIssueRecord, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.shredding_template_migration_issue.shredding_report_id</code>.
     */
    public final TableField<ShreddingTemplateMigrationIssueRecord, Integer> SHREDDING_REPORT_ID = createField(DSL.name("shredding_report_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.shredding_template_migration_issue.migration</code>.
     */
    public final TableField<ShreddingTemplateMigrationIssueRecord, String> MIGRATION = createField(DSL.name("migration"), SQLDataType.VARCHAR(64).nullable(false), this, "");

    /**
     * The column <code>public.shredding_template_migration_issue.reason</code>.
     */
    public final TableField<ShreddingTemplateMigrationIssueRecord, String> REASON = createField(DSL.name("reason"), SQLDataType.CLOB.nullable(false), this, "");

    /**
     * The column <code>public.shredding_template_migration_issue.sql_state</code>.
     */
    public final TableField<ShreddingTemplateMigrationIssueRecord, String> SQL_STATE = createField(DSL.name("sql_state"), SQLDataType.VARCHAR(5), this, "");

    /**
     * The column <code>public.shredding_template_migration_issue.logged_at</code>.
     */
    public final TableField<ShreddingTemplateMigrationIssueRecord, OffsetDateTime> LOGGED_AT = createField(DSL.name("logged_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("CURRENT_TIMESTAMP"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    // Cached join path for shreddingReport(). It is transient, so it is left out of serialization
    // and comes back null, and the next call then rebuilds it.
    private transient ShreddingReportPath _shreddingReport;

    private ShreddingTemplateMigrationIssue(Name alias, Table<ShreddingTemplateMigrationIssueRecord> aliased) {
        this(alias, aliased, null, null);
    }

    private ShreddingTemplateMigrationIssue(Name alias, Table<ShreddingTemplateMigrationIssueRecord> aliased, Field<?>[] parameters, Condition where) {
        // Every constructor except the path one ends here. The empty comment and plain table
        // options add no extra metadata, and a non-null where condition is kept by TableImpl as a
        // filter on the rows this reference yields.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.shredding_template_migration_issue</code> table reference
     */
    public ShreddingTemplateMigrationIssue(String alias) {
        // Aliasing the shared reference instance keeps its columns reachable under the new name,
        // so new ShreddingTemplateMigrationIssue("i") refers to the table under the alias i.
        this(DSL.name(alias), SHREDDING_TEMPLATE_MIGRATION_ISSUE);
    }

    /**
     * Create an aliased <code>public.shredding_template_migration_issue</code> table reference
     */
    public ShreddingTemplateMigrationIssue(Name alias) {
        this(alias, SHREDDING_TEMPLATE_MIGRATION_ISSUE);
    }

    /**
     * Create a <code>public.shredding_template_migration_issue</code> table reference
     */
    public ShreddingTemplateMigrationIssue() {
        // Unaliased: aliased is null, so aliased() is false and getSchema() qualifies this
        // reference with the public schema.
        this(DSL.name("shredding_template_migration_issue"), null);
    }

    // Used for implicit joins, where path is the table being joined from. shreddingReport() shows
    // the to-one shape on the report side, passing the foreign key as childPath and null as
    // parentPath.
    public <O extends Record> ShreddingTemplateMigrationIssue(Table<O> path, ForeignKey<O, ShreddingTemplateMigrationIssueRecord> childPath, InverseForeignKey<O, ShreddingTemplateMigrationIssueRecord> parentPath) {
        super(path, childPath, parentPath, SHREDDING_TEMPLATE_MIGRATION_ISSUE);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class ShreddingTemplateMigrationIssuePath extends ShreddingTemplateMigrationIssue implements Path<ShreddingTemplateMigrationIssueRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends Record> ShreddingTemplateMigrationIssuePath(Table<O> path, ForeignKey<O, ShreddingTemplateMigrationIssueRecord> childPath, InverseForeignKey<O, ShreddingTemplateMigrationIssueRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        private ShreddingTemplateMigrationIssuePath(Name alias, Table<ShreddingTemplateMigrationIssueRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Overridden so that aliasing a path yields a path again, which keeps it usable wherever
         * jOOQ expects a Path rather than a plain table.
         */
        @Override
        public ShreddingTemplateMigrationIssuePath as(String alias) {
            return new ShreddingTemplateMigrationIssuePath(DSL.name(alias), this);
        }

        @Override
        public ShreddingTemplateMigrationIssuePath as(Name alias) {
            return new ShreddingTemplateMigrationIssuePath(alias, this);
        }

        @Override
        public ShreddingTemplateMigrationIssuePath as(Table<?> alias) {
            return new ShreddingTemplateMigrationIssuePath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased reference returns no schema, so the alias renders on its own; only the base
        // reference reports public.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public Identity<ShreddingTemplateMigrationIssueRecord, Long> getIdentity() {
        // The cast only narrows the type to Long, matching the BIGINT id column marked
        // identity(true).
        return (Identity<ShreddingTemplateMigrationIssueRecord, Long>) super.getIdentity();
    }

    @Override
    public UniqueKey<ShreddingTemplateMigrationIssueRecord> getPrimaryKey() {
        return Keys.SHREDDING_TEMPLATE_MIGRATION_ISSUE_PKEY;
    }

    @Override
    public List<ForeignKey<ShreddingTemplateMigrationIssueRecord, ?>> getReferences() {
        // Lists the table's single outgoing foreign key, the same key that shreddingReport()
        // follows to public.shredding_report.
        return Arrays.asList(Keys.SHREDDING_TEMPLATE_MIGRATION_ISSUE__SHREDDING_TEMPLATE_MIGRATION_ISSUE_REPORT_FKEY);
    }

    /**
     * Get the implicit join path to the <code>public.shredding_report</code>
     * table.
     */
    public ShreddingReportPath shreddingReport() {
        // The path is created on first use and reused after that, so repeated calls on one
        // reference return the same path object.
        if (_shreddingReport == null)
            _shreddingReport = new ShreddingReportPath(this, Keys.SHREDDING_TEMPLATE_MIGRATION_ISSUE__SHREDDING_TEMPLATE_MIGRATION_ISSUE_REPORT_FKEY, null);

        return _shreddingReport;
    }

    @Override
    public ShreddingTemplateMigrationIssue as(String alias) {
        return new ShreddingTemplateMigrationIssue(DSL.name(alias), this);
    }

    @Override
    public ShreddingTemplateMigrationIssue as(Name alias) {
        return new ShreddingTemplateMigrationIssue(alias, this);
    }

    @Override
    public ShreddingTemplateMigrationIssue as(Table<?> alias) {
        return new ShreddingTemplateMigrationIssue(alias.getQualifiedName(), this);
    }

    @Override
    public ShreddingTemplateMigrationIssue rename(String name) {
        // Passing null as aliased makes the result an unaliased table under the new name, not an
        // alias of this one; for example, rename("issues_archive") describes a table named
        // issues_archive with these same columns.
        return new ShreddingTemplateMigrationIssue(DSL.name(name), null);
    }

    @Override
    public ShreddingTemplateMigrationIssue rename(Name name) {
        return new ShreddingTemplateMigrationIssue(name, null);
    }

    @Override
    public ShreddingTemplateMigrationIssue rename(Table<?> name) {
        return new ShreddingTemplateMigrationIssue(name.getQualifiedName(), null);
    }

    @Override
    public ShreddingTemplateMigrationIssue where(Condition condition) {
        // Keeps the current name. An aliased reference stays aliased by wrapping this, while an
        // unaliased one is rebuilt with no source, and in both cases the parameters are passed as
        // null.
        return new ShreddingTemplateMigrationIssue(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    @Override
    public ShreddingTemplateMigrationIssue where(Collection<? extends Condition> conditions) {
        // The collection and varargs overloads AND their conditions together and then call the
        // single-Condition where above, so every filtering route ends in one constructor call.
        return where(DSL.and(conditions));
    }

    @Override
    public ShreddingTemplateMigrationIssue where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    @Override
    public ShreddingTemplateMigrationIssue where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    @Override
    @PlainSQL
    public ShreddingTemplateMigrationIssue where(SQL condition) {
        return where(DSL.condition(condition));
    }

    @Override
    @PlainSQL
    public ShreddingTemplateMigrationIssue where(String condition) {
        // The string is placed into the query as SQL text, which is why this overload carries
        // @PlainSQL; the binds and parts variants below fill its placeholders instead of splicing
        // in values.
        return where(DSL.condition(condition));
    }

    @Override
    @PlainSQL
    public ShreddingTemplateMigrationIssue where(String condition, Object... binds) {
        return where(DSL.condition(condition, binds));
    }

    @Override
    @PlainSQL
    public ShreddingTemplateMigrationIssue where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    @Override
    public ShreddingTemplateMigrationIssue whereExists(Select<?> select) {
        // Wraps the subquery in EXISTS, so rows of this reference are kept only when the subquery
        // returns at least one row; whereNotExists inverts this.
        return where(DSL.exists(select));
    }

    @Override
    public ShreddingTemplateMigrationIssue whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
