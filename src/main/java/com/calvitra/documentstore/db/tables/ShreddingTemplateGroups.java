/*
 * Describes the shredding_template_groups table to jOOQ: its columns, primary key, single index
 * and one outgoing foreign key to shredding_templates. SHREDDING_TEMPLATE_GROUPS is the unaliased
 * reference instance. Aliases made through the constructors or as() wrap an existing instance,
 * while rename() builds an independent table. Two join paths are built lazily and cached per
 * instance: a to-one path to the owning template, and a to-many path to
 * shredding_template_columns. That to-many path uses the same group key that
 * ShreddingTemplateColumns.shreddingTemplateGroups() follows in the other direction. Every where()
 * overload reduces its input to one Condition and ends in where(Condition).
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplateGroupsRecord;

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
 * A group of columns within a shredding template.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class ShreddingTemplateGroups extends TableImpl<ShreddingTemplateGroupsRecord> {

    // Fixed serial version for this Serializable table type; the transient path caches below are
    // left out of serialized state.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>shredding_template_groups</code>
     */
    public static final ShreddingTemplateGroups SHREDDING_TEMPLATE_GROUPS = new ShreddingTemplateGroups();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<ShreddingTemplateGroupsRecord> getRecordType() {
        // Rows fetched through this table are materialised as instances of this record class.
        return ShreddingTemplateGroupsRecord.class;
    }

    /**
     * The column <code>shredding_template_groups.id</code>.
     */
    public final TableField<ShreddingTemplateGroupsRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>shredding_template_groups.template_id</code>.
     */
    public final TableField<ShreddingTemplateGroupsRecord, Integer> TEMPLATE_ID = createField(DSL.name("template_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>shredding_template_groups.name</code>.
     */
    public final TableField<ShreddingTemplateGroupsRecord, String> NAME = createField(DSL.name("name"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>shredding_template_groups.color</code>.
     */
    public final TableField<ShreddingTemplateGroupsRecord, String> COLOR = createField(DSL.name("color"), SQLDataType.VARCHAR(32).nullable(false).defaultValue(DSL.field(DSL.raw("'gray'::character varying"), SQLDataType.VARCHAR)), this, "");

    /**
     * The column <code>shredding_template_groups.position</code>.
     */
    public final TableField<ShreddingTemplateGroupsRecord, Integer> POSITION = createField(DSL.name("position"), SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.INTEGER)), this, "");

    /**
     * The column <code>shredding_template_groups.repeatable</code>.
     */
    public final TableField<ShreddingTemplateGroupsRecord, Boolean> REPEATABLE = createField(DSL.name("repeatable"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>shredding_template_groups.renamable</code>.
     */
    public final TableField<ShreddingTemplateGroupsRecord, Boolean> RENAMABLE = createField(DSL.name("renamable"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    // Shortcut for an alias, or for the base table when aliased is null, with no parameters and no
    // where condition.
    private ShreddingTemplateGroups(Name alias, Table<ShreddingTemplateGroupsRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // All other constructors of this class except the path one end here.
    private ShreddingTemplateGroups(Name alias, Table<ShreddingTemplateGroupsRecord> aliased, Field<?>[] parameters, Condition where) {
        // The schema argument is null because getSchema() provides it. A non-null where makes this
        // reference a filtered inline derived table.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>shredding_template_groups</code> table
     * reference
     */
    public ShreddingTemplateGroups(String alias) {
        // The alias always wraps the shared SHREDDING_TEMPLATE_GROUPS, so it shares that
        // instance's columns and keys.
        this(DSL.name(alias), SHREDDING_TEMPLATE_GROUPS);
    }

    /**
     * Create an aliased <code>shredding_template_groups</code> table
     * reference
     */
    public ShreddingTemplateGroups(Name alias) {
        this(alias, SHREDDING_TEMPLATE_GROUPS);
    }

    /**
     * Create a <code>shredding_template_groups</code> table reference
     */
    public ShreddingTemplateGroups() {
        // With no aliased table this is the real table; the static reference instance is built
        // through this constructor when the class initialises.
        this(DSL.name("shredding_template_groups"), null);
    }

    // Path constructor. The callers shown pass either a foreign key from path to this table as
    // childPath, or an inverse key as parentPath, with the other left null.
    public <O extends Record> ShreddingTemplateGroups(Table<O> path, ForeignKey<O, ShreddingTemplateGroupsRecord> childPath, InverseForeignKey<O, ShreddingTemplateGroupsRecord> parentPath) {
        // The reference instance is given as the base, so columns and keys come from
        // SHREDDING_TEMPLATE_GROUPS.
        super(path, childPath, parentPath, SHREDDING_TEMPLATE_GROUPS);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class ShreddingTemplateGroupsPath extends ShreddingTemplateGroups implements Path<ShreddingTemplateGroupsRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends Record> ShreddingTemplateGroupsPath(Table<O> path, ForeignKey<O, ShreddingTemplateGroupsRecord> childPath, InverseForeignKey<O, ShreddingTemplateGroupsRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Private, reached only through the as() overloads of this path type.
         */
        private ShreddingTemplateGroupsPath(Name alias, Table<ShreddingTemplateGroupsRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Returns a path rather than a plain table, so an aliased path still works where a Path is
         * required.
         */
        @Override
        public ShreddingTemplateGroupsPath as(String alias) {
            return new ShreddingTemplateGroupsPath(DSL.name(alias), this);
        }

        @Override
        public ShreddingTemplateGroupsPath as(Name alias) {
            return new ShreddingTemplateGroupsPath(alias, this);
        }

        @Override
        public ShreddingTemplateGroupsPath as(Table<?> alias) {
            // The alias takes just the other table's qualified name, not its columns or keys.
            return new ShreddingTemplateGroupsPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // Aliases carry no schema and render by alias name alone; the base table reports
        // Public.PUBLIC.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // A fresh fixed-size list holding the one index from Indexes.
        return Arrays.asList(Indexes.SHREDDING_TEMPLATE_GROUPS_TEMPLATE_IDX);
    }

    @Override
    public Identity<ShreddingTemplateGroupsRecord, Integer> getIdentity() {
        // Narrows the inherited identity to an Integer key; ID is the single column declared with
        // identity(true).
        return (Identity<ShreddingTemplateGroupsRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<ShreddingTemplateGroupsRecord> getPrimaryKey() {
        // Returns the shared primary key object from Keys each time.
        return Keys.SHREDDING_TEMPLATE_GROUPS_PKEY;
    }

    @Override
    public List<ForeignKey<ShreddingTemplateGroupsRecord, ?>> getReferences() {
        // Only one outgoing key, to shredding_templates; it is the key the shreddingTemplates()
        // path follows.
        return Arrays.asList(Keys.SHREDDING_TEMPLATE_GROUPS__SHREDDING_TEMPLATE_GROUPS_TEMPLATE_FKEY);
    }

    // Transient per-instance cache, null until shreddingTemplates() is first called and again
    // after deserialization.
    private transient ShreddingTemplates.ShreddingTemplatesPath _shreddingTemplates;

    /**
     * Get the implicit join path to the
     * <code>public.shredding_templates</code> table.
     */
    public ShreddingTemplates.ShreddingTemplatesPath shreddingTemplates() {
        // Built on the first call and reused afterwards. The template key is passed as childPath,
        // so each group joins to exactly one template.
        if (_shreddingTemplates == null)
            _shreddingTemplates = new ShreddingTemplates.ShreddingTemplatesPath(this, Keys.SHREDDING_TEMPLATE_GROUPS__SHREDDING_TEMPLATE_GROUPS_TEMPLATE_FKEY, null);

        return _shreddingTemplates;
    }

    private transient ShreddingTemplateColumns.ShreddingTemplateColumnsPath _shreddingTemplateColumns;

    /**
     * Get the implicit to-many join path to the
     * <code>public.shredding_template_columns</code> table
     */
    public ShreddingTemplateColumns.ShreddingTemplateColumnsPath shreddingTemplateColumns() {
        // Uses the inverse of the column table's group key as parentPath with a null childPath.
        // This gives a to-many join in which one group matches all columns whose group key points
        // at it.
        if (_shreddingTemplateColumns == null)
            _shreddingTemplateColumns = new ShreddingTemplateColumns.ShreddingTemplateColumnsPath(this, null, Keys.SHREDDING_TEMPLATE_COLUMNS__SHREDDING_TEMPLATE_COLUMNS_GROUP_FKEY.getInverseKey());

        return _shreddingTemplateColumns;
    }

    @Override
    public ShreddingTemplateGroups as(String alias) {
        // The alias wraps this instance, so an alias of an alias still leads back to the base
        // definition.
        return new ShreddingTemplateGroups(DSL.name(alias), this);
    }

    @Override
    public ShreddingTemplateGroups as(Name alias) {
        return new ShreddingTemplateGroups(alias, this);
    }

    @Override
    public ShreddingTemplateGroups as(Table<?> alias) {
        return new ShreddingTemplateGroups(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingTemplateGroups rename(String name) {
        // The renamed table has no aliased table and no filter, so it stands apart from this
        // instance.
        return new ShreddingTemplateGroups(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingTemplateGroups rename(Name name) {
        return new ShreddingTemplateGroups(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public ShreddingTemplateGroups rename(Table<?> name) {
        return new ShreddingTemplateGroups(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateGroups where(Condition condition) {
        // Keeps the current name and, when aliased, keeps this instance beneath the new one so the
        // alias is preserved. For example, new ShreddingTemplateGroups("g").where(cond) still
        // renders as g, restricted by cond.
        return new ShreddingTemplateGroups(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateGroups where(Collection<? extends Condition> conditions) {
        // ANDs the collection into one condition before calling where(Condition).
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateGroups where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateGroups where(Field<Boolean> condition) {
        // Holds for rows where the Boolean field evaluates to true.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingTemplateGroups where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingTemplateGroups where(String condition) {
        // Raw SQL text inserted as written; use the binds overload for values.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingTemplateGroups where(String condition, Object... binds) {
        // The binds fill the string's placeholders in order.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ShreddingTemplateGroups where(String condition, QueryPart... parts) {
        // The query parts are rendered into the string's placeholders.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateGroups whereExists(Select<?> select) {
        // Keeps rows for which the subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ShreddingTemplateGroups whereNotExists(Select<?> select) {
        // Keeps rows for which the subquery returns nothing.
        return where(DSL.notExists(select));
    }
}
