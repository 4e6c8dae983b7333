/*
 * Describes the public.shredding_report_template table to jOOQ so that queries can be built
 * against it in a type-safe way. Every variant, whether the plain table, an alias, a renamed copy,
 * a filtered derived table or a join path, is a new immutable instance built by one of the
 * constructors. Most aliases point back to the static SHREDDING_REPORT_TEMPLATE reference
 * instance, which supplies the columns. The table reports its primary key and one foreign key from
 * Keys, and shreddingReport() uses that foreign key to build a cached implicit join path to
 * public.shredding_report.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.ShreddingReportTemplateRecord;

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
 * Each row links a shredding report to one template. shredding_report_id and template_name are
 * required. The hidden flags and the edited flag default to false in the database, and the width
 * columns are nullable integers.
 */
public class ShreddingReportTemplate extends TableImpl<ShreddingReportTemplateRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.shredding_report_template</code>
     */
    public static final ShreddingReportTemplate SHREDDING_REPORT_TEMPLATE = new ShreddingReportTemplate();

    /**
     * jOOQ uses this class to build a typed record for each row fetched from this table.
     */
    @Override
    public Class<ShreddingReportTemplateRecord> getRecordType() {
        return ShreddingReportTemplateRecord.class;
    }

    /**
     * The column <code>public.shredding_report_template.shredding_report_id</code>.
     */
    public final TableField<ShreddingReportTemplateRecord, Integer> SHREDDING_REPORT_ID = createField(DSL.name("shredding_report_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.shredding_report_template.template_id</code>.
     */
    public final TableField<ShreddingReportTemplateRecord, Integer> TEMPLATE_ID = createField(DSL.name("template_id"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.shredding_report_template.template_name</code>.
     */
    public final TableField<ShreddingReportTemplateRecord, String> TEMPLATE_NAME = createField(DSL.name("template_name"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.shredding_report_template.page_hidden</code>.
     */
    public final TableField<ShreddingReportTemplateRecord, Boolean> PAGE_HIDDEN = createField(DSL.name("page_hidden"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.shredding_report_template.para_hidden</code>.
     */
    public final TableField<ShreddingReportTemplateRecord, Boolean> PARA_HIDDEN = createField(DSL.name("para_hidden"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.shredding_report_template.page_width</code>.
     */
    public final TableField<ShreddingReportTemplateRecord, Integer> PAGE_WIDTH = createField(DSL.name("page_width"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.shredding_report_template.para_width</code>.
     */
    public final TableField<ShreddingReportTemplateRecord, Integer> PARA_WIDTH = createField(DSL.name("para_width"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.shredding_report_template.content_width</code>.
     */
    public final TableField<ShreddingReportTemplateRecord, Integer> CONTENT_WIDTH = createField(DSL.name("content_width"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.shredding_report_template.is_template_edited</code>.
     */
    public final TableField<ShreddingReportTemplateRecord, Boolean> IS_TEMPLATE_EDITED = createField(DSL.name("is_template_edited"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * Passes null parameters and a null condition, so the result is an ordinary table or alias and
     * not a filtered derived table.
     */
    private ShreddingReportTemplate(Name alias, Table<ShreddingReportTemplateRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    /**
     * The schema argument is null because getSchema() supplies it. TableOptions.table() marks this
     * as a base table. A non-null where makes the instance an inline derived table filtered by
     * that condition.
     */
    private ShreddingReportTemplate(Name alias, Table<ShreddingReportTemplateRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.shredding_report_template</code> table reference
     */
    public ShreddingReportTemplate(String alias) {
        // The reference instance is passed as the aliased table, so aliased() is true and the
        // alias is rendered without a schema qualifier.
        this(DSL.name(alias), SHREDDING_REPORT_TEMPLATE);
    }

    /**
     * Create an aliased <code>public.shredding_report_template</code> table reference
     */
    public ShreddingReportTemplate(Name alias) {
        this(alias, SHREDDING_REPORT_TEMPLATE);
    }

    /**
     * Create a <code>public.shredding_report_template</code> table reference
     */
    public ShreddingReportTemplate() {
        // No aliased table is passed, so this instance is the base table itself and getSchema()
        // qualifies it with public.
        this(DSL.name("shredding_report_template"), null);
    }

    /**
     * Used when a join path starts at another table O. childPath is a foreign key from O to this
     * table, parentPath is the inverse direction, and usually only one of them is set.
     */
    public <O extends org.jooq.Record> ShreddingReportTemplate(Table<O> path, ForeignKey<O, ShreddingReportTemplateRecord> childPath, InverseForeignKey<O, ShreddingReportTemplateRecord> parentPath) {
        super(path, childPath, parentPath, SHREDDING_REPORT_TEMPLATE);
    }

    /**
     * A subclass producing a join path to this table
     */
    public static class ShreddingReportTemplatePath extends ShreddingReportTemplate implements Path<ShreddingReportTemplateRecord> {

        private static final long serialVersionUID = 1L;
        /**
         * Path variant of the table. Its as() overrides return the Path type, so aliasing a join
         * path keeps it usable as a path.
         */
        public <O extends org.jooq.Record> ShreddingReportTemplatePath(Table<O> path, ForeignKey<O, ShreddingReportTemplateRecord> childPath, InverseForeignKey<O, ShreddingReportTemplateRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Called by the as() overrides below, with the current path as the aliased table.
         */
        private ShreddingReportTemplatePath(Name alias, Table<ShreddingReportTemplateRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * All three overrides only differ in how the alias name is obtained. The as(Table) form
         * reuses the other table's full qualified name.
         */
        @Override
        public ShreddingReportTemplatePath as(String alias) {
            return new ShreddingReportTemplatePath(DSL.name(alias), this);
        }

        @Override
        public ShreddingReportTemplatePath as(Name alias) {
            return new ShreddingReportTemplatePath(alias, this);
        }

        @Override
        public ShreddingReportTemplatePath as(Table<?> alias) {
            return new ShreddingReportTemplatePath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // Aliased instances return null so SQL shows only the alias. For example, new
        // ShreddingReportTemplate("t") renders as t, while the base table renders as
        // public.shredding_report_template.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public UniqueKey<ShreddingReportTemplateRecord> getPrimaryKey() {
        return Keys.SHREDDING_REPORT_TEMPLATE_PKEY;
    }

    @Override
    public List<ForeignKey<ShreddingReportTemplateRecord, ?>> getReferences() {
        // Only one outgoing foreign key is declared, so implicit joins from this table reach only
        // shredding_report.
        return Arrays.asList(Keys.SHREDDING_REPORT_TEMPLATE__SHREDDING_REPORT_TEMPLATE_REPORT_FKEY);
    }

    /**
     * Built lazily by shreddingReport(). Because it is transient, it is not serialized and is
     * rebuilt on the first call after deserialization.
     */
    private transient ShreddingReport.ShreddingReportPath _shreddingReport;

    /**
     * Get the implicit join path to the <code>public.shredding_report</code>
     * table.
     */
    public ShreddingReport.ShreddingReportPath shreddingReport() {
        // The first call builds the path with this instance as its origin, and later calls on the
        // same instance return that same object. A separate alias has its own field, so it gets
        // its own path that joins from that alias.
        if (_shreddingReport == null)
            _shreddingReport = new ShreddingReport.ShreddingReportPath(this, Keys.SHREDDING_REPORT_TEMPLATE__SHREDDING_REPORT_TEMPLATE_REPORT_FKEY, null);

        return _shreddingReport;
    }

    @Override
    public ShreddingReportTemplate as(String alias) {
        // Wraps the current instance and not the reference instance, so aliasing an alias or a
        // filtered table keeps what it wraps.
        return new ShreddingReportTemplate(DSL.name(alias), this);
    }

    @Override
    public ShreddingReportTemplate as(Name alias) {
        return new ShreddingReportTemplate(alias, this);
    }

    @Override
    public ShreddingReportTemplate as(Table<?> alias) {
        return new ShreddingReportTemplate(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingReportTemplate rename(String name) {
        // Passes null as the aliased table, so the result is a plain table under the new name,
        // still in the public schema and carrying no alias or filter from this instance.
        return new ShreddingReportTemplate(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingReportTemplate rename(Name name) {
        return new ShreddingReportTemplate(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingReportTemplate rename(Table<?> name) {
        return new ShreddingReportTemplate(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportTemplate where(Condition condition) {
        // The name is kept. An aliased instance passes itself as the base so the filter applies to
        // the alias, and a base table passes null. Calling where twice wraps the earlier derived
        // table instead of merging the conditions.
        return new ShreddingReportTemplate(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportTemplate where(Collection<? extends Condition> conditions) {
        // All conditions are combined with AND into one condition and passed to where(Condition).
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportTemplate where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportTemplate where(Field<Boolean> condition) {
        // Wraps the boolean field as a condition, so a boolean column such as PAGE_HIDDEN can
        // serve as the filter.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingReportTemplate where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingReportTemplate where(String condition) {
        // The string is placed into the SQL text verbatim. Values are bound only through the
        // overloads with binds or parts.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingReportTemplate where(String condition, Object... binds) {
        // Each element of binds fills the next placeholder in the condition text as a bind value.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingReportTemplate where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportTemplate whereExists(Select<?> select) {
        // The row is kept when the given select returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingReportTemplate whereNotExists(Select<?> select) {
        // The row is kept only when the given select returns no rows.
        return where(DSL.notExists(select));
    }
}
