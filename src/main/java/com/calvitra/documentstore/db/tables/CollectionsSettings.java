/*
 * Maps public.collections_settings for jOOQ: typed column fields created on each instance, a
 * primary key taken from Keys, and two check constraints. The checks allow only id 1 and keep the
 * snippet count either null or above zero. Every non-nullable column has a default, so a row can
 * be inserted without naming any column. COLLECTIONS_SETTINGS is the usual starting point, and
 * as(), rename() and where() return new table objects rather than changing it.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.CollectionsSettingsRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import org.jooq.Check;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Name;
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
 * Singleton row (id = 1) holding the settings for the collections feature:
 * whether the feature is enabled, the service endpoint, and the retrieval
 * snippet count.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class CollectionsSettings extends TableImpl<CollectionsSettingsRecord> {

    // Fixed value, so serialized references to this table keep deserializing while it stays the
    // same.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.collections_settings</code>
     */
    public static final CollectionsSettings COLLECTIONS_SETTINGS = new CollectionsSettings();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<CollectionsSettingsRecord> getRecordType() {
        // jOOQ uses this class to build a record for each fetched row.
        return CollectionsSettingsRecord.class;
    }

    /**
     * The column <code>public.collections_settings.id</code>.
     */
    public final TableField<CollectionsSettingsRecord, Short> ID = createField(DSL.name("id"), SQLDataType.SMALLINT.nullable(false).defaultValue(DSL.field(DSL.raw("1"), SQLDataType.SMALLINT)), this, "");

    /**
     * The column <code>public.collections_settings.enabled</code>.
     */
    public final TableField<CollectionsSettingsRecord, Boolean> ENABLED = createField(DSL.name("enabled"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.collections_settings.endpoint</code>.
     */
    public final TableField<CollectionsSettingsRecord, String> ENDPOINT = createField(DSL.name("endpoint"), SQLDataType.VARCHAR(1024), this, "");

    /**
     * The column
     * <code>public.collections_settings.retrieval_snippet_count</code>.
     */
    public final TableField<CollectionsSettingsRecord, Integer> RETRIEVAL_SNIPPET_COUNT = createField(DSL.name("retrieval_snippet_count"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.collections_settings.sharing_enabled</code>.
     */
    public final TableField<CollectionsSettingsRecord, Boolean> SHARING_ENABLED = createField(DSL.name("sharing_enabled"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.collections_settings.created_at</code>.
     */
    public final TableField<CollectionsSettingsRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.collections_settings.updated_at</code>.
     */
    public final TableField<CollectionsSettingsRecord, OffsetDateTime> UPDATED_AT = createField(DSL.name("updated_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.collections_settings.updated_by</code>.
     */
    public final TableField<CollectionsSettingsRecord, String> UPDATED_BY = createField(DSL.name("updated_by"), SQLDataType.VARCHAR(255), this, "");

    // aliased is the table being renamed, or null when alias is simply the name of a base table.
    private CollectionsSettings(Name alias, Table<CollectionsSettingsRecord> aliased) {
        this(alias, aliased, (Field[]) null, null);
    }

    private CollectionsSettings(Name alias, Table<CollectionsSettingsRecord> aliased, Field<?>[] parameters, Condition where) {
        // Shared by all constructors. where is set only by the where() methods, and parameters is
        // null because the table takes none.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.collections_settings</code> table
     * reference
     */
    public CollectionsSettings(String alias) {
        // Aliases the shared COLLECTIONS_SETTINGS instance, so the result always describes the
        // base table under the new name.
        this(DSL.name(alias), COLLECTIONS_SETTINGS);
    }

    /**
     * Create an aliased <code>public.collections_settings</code> table
     * reference
     */
    public CollectionsSettings(Name alias) {
        this(alias, COLLECTIONS_SETTINGS);
    }

    /**
     * Create a <code>public.collections_settings</code> table reference
     */
    public CollectionsSettings() {
        // A null aliased table makes this the base definition, for which getSchema() returns
        // PUBLIC.
        this(DSL.name("collections_settings"), null);
    }

    @Override
    public Schema getSchema() {
        // An aliased reference has no schema and is referred to by its alias only.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public UniqueKey<CollectionsSettingsRecord> getPrimaryKey() {
        // Primary key defined in Keys; it is the only key this table declares.
        return Keys.COLLECTIONS_SETTINGS_PKEY;
    }

    @Override
    public List<Check<CollectionsSettingsRecord>> getChecks() {
        // Metadata for two database checks; the final true marks each one as enforced. Because id
        // defaults to 1, an insert that omits id gets the only value
        // collections_settings_singleton accepts, and any other id is rejected. For
        // retrieval_snippet_count, null or 5 pass while 0 or -3 fail the positivity check.
        return Arrays.asList(
            Internal.createCheck(this, DSL.name("collections_settings_singleton"), "((id = 1))", true), 
            Internal.createCheck(this, DSL.name("collections_settings_snippet_count_positive"), "(((retrieval_snippet_count IS NULL) OR (retrieval_snippet_count > 0)))", true)
        );
    }

    @Override
    public CollectionsSettings as(String alias) {
        // Aliases this instance rather than the shared one, so an aliased or filtered reference
        // can be renamed again.
        return new CollectionsSettings(DSL.name(alias), this);
    }

    @Override
    public CollectionsSettings as(Name alias) {
        return new CollectionsSettings(alias, this);
    }

    @Override
    public CollectionsSettings as(Table<?> alias) {
        return new CollectionsSettings(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public CollectionsSettings rename(String name) {
        // A null aliased table makes the result a new base table with this class's columns under
        // the given name.
        return new CollectionsSettings(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public CollectionsSettings rename(Name name) {
        return new CollectionsSettings(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public CollectionsSettings rename(Table<?> name) {
        return new CollectionsSettings(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionsSettings where(Condition condition) {
        // Keeps the current name. An aliased reference is wrapped so the filter applies under its
        // alias; otherwise the result is a filtered base table.
        return new CollectionsSettings(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionsSettings where(java.util.Collection<? extends Condition> conditions) {
        // Conditions passed as a collection or an array are combined with AND before reaching
        // where(Condition).
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionsSettings where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionsSettings where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CollectionsSettings where(SQL condition) {
        // Raw SQL text is turned into a Condition by DSL.condition; the binds and parts overloads
        // fill the placeholders in that text.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CollectionsSettings where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CollectionsSettings where(String condition, Object... binds) {
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CollectionsSettings where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionsSettings whereExists(Select<?> select) {
        // Filters on whether the subquery returns any row; whereNotExists below keeps rows only
        // when it returns none.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CollectionsSettings whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
