/*
 * Describes the public.llm_connection table to jOOQ, so queries can refer to its columns as typed
 * fields instead of string names. The static LLM_CONNECTION instance is the plain table. The as,
 * rename and where methods each return a new instance rather than changing this one, and an alias
 * keeps a pointer to the table it wraps so its columns render against the alias. Metadata
 * overrides supply the schema, identity, primary key and modality check, and llmFeatureAssignment
 * builds a join path to the assignment rows that reference a connection.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.LlmConnectionRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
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
import org.jooq.Record;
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
 * Extending TableImpl gives each instance its own column set built from the TableField
 * declarations below, so every alias or derived copy has field references bound to that instance.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class LlmConnection extends TableImpl<LlmConnectionRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.llm_connection</code>
     */
    public static final LlmConnection LLM_CONNECTION = new LlmConnection();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<LlmConnectionRecord> getRecordType() {
        // jOOQ instantiates this type for rows fetched from this table, so results come back as
        // LlmConnectionRecord rather than a generic Record.
        return LlmConnectionRecord.class;
    }

    /**
     * The column <code>public.llm_connection.id</code>.
     */
    public final TableField<LlmConnectionRecord, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.llm_connection.name</code>.
     */
    public final TableField<LlmConnectionRecord, String> NAME = createField(DSL.name("name"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.llm_connection.framework</code>.
     */
    public final TableField<LlmConnectionRecord, String> FRAMEWORK = createField(DSL.name("framework"), SQLDataType.VARCHAR(50).nullable(false), this, "");

    /**
     * The column <code>public.llm_connection.endpoint</code>.
     */
    public final TableField<LlmConnectionRecord, String> ENDPOINT = createField(DSL.name("endpoint"), SQLDataType.VARCHAR(1024), this, "");

    /**
     * The column <code>public.llm_connection.model</code>.
     */
    public final TableField<LlmConnectionRecord, String> MODEL = createField(DSL.name("model"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.llm_connection.region</code>.
     */
    public final TableField<LlmConnectionRecord, String> REGION = createField(DSL.name("region"), SQLDataType.VARCHAR(50), this, "");

    /**
     * The column <code>public.llm_connection.auth_method</code>.
     */
    public final TableField<LlmConnectionRecord, String> AUTH_METHOD = createField(DSL.name("auth_method"), SQLDataType.VARCHAR(50), this, "");

    /**
     * The column <code>public.llm_connection.api_key</code>.
     */
    public final TableField<LlmConnectionRecord, String> API_KEY = createField(DSL.name("api_key"), SQLDataType.CLOB, this, "");

    /**
     * The column <code>public.llm_connection.api_key_encrypted</code>.
     */
    public final TableField<LlmConnectionRecord, Boolean> API_KEY_ENCRYPTED = createField(DSL.name("api_key_encrypted"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field(DSL.raw("false"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.llm_connection.last_test_status</code>.
     */
    public final TableField<LlmConnectionRecord, String> LAST_TEST_STATUS = createField(DSL.name("last_test_status"), SQLDataType.VARCHAR(20), this, "");

    /**
     * The column <code>public.llm_connection.last_test_message</code>.
     */
    public final TableField<LlmConnectionRecord, String> LAST_TEST_MESSAGE = createField(DSL.name("last_test_message"), SQLDataType.CLOB, this, "");

    /**
     * The column <code>public.llm_connection.last_tested_at</code>.
     */
    public final TableField<LlmConnectionRecord, OffsetDateTime> LAST_TESTED_AT = createField(DSL.name("last_tested_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6), this, "");

    /**
     * The column <code>public.llm_connection.created_at</code>.
     */
    public final TableField<LlmConnectionRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.llm_connection.updated_at</code>.
     */
    public final TableField<LlmConnectionRecord, OffsetDateTime> UPDATED_AT = createField(DSL.name("updated_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.llm_connection.created_by</code>.
     */
    public final TableField<LlmConnectionRecord, String> CREATED_BY = createField(DSL.name("created_by"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.llm_connection.updated_by</code>.
     */
    public final TableField<LlmConnectionRecord, String> UPDATED_BY = createField(DSL.name("updated_by"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.llm_connection.modality</code>.
     */
    public final TableField<LlmConnectionRecord, String> MODALITY = createField(DSL.name("modality"), SQLDataType.VARCHAR(10).nullable(false).defaultValue(DSL.field(DSL.raw("'TEXT'::character varying"), SQLDataType.VARCHAR)), this, "");

    // Shortcut for a plain table or alias, with no table parameters and no where condition.
    private LlmConnection(Name alias, Table<LlmConnectionRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // Every constructor except the path one ends here. Schema is passed as null because getSchema
    // decides it. Aliased is null for the real table and is the wrapped table for an alias, and a
    // non-null where makes the instance an inline derived table filtered by that condition.
    private LlmConnection(Name alias, Table<LlmConnectionRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.llm_connection</code> table reference
     */
    public LlmConnection(String alias) {
        // Aliases always wrap the reference instance, so new LlmConnection("c") appears in SQL
        // under the name c, with its columns qualified by c.
        this(DSL.name(alias), LLM_CONNECTION);
    }

    /**
     * Create an aliased <code>public.llm_connection</code> table reference
     */
    public LlmConnection(Name alias) {
        this(alias, LLM_CONNECTION);
    }

    /**
     * Create a <code>public.llm_connection</code> table reference
     */
    public LlmConnection() {
        // A null aliased table marks this as the real table rather than an alias. LLM_CONNECTION
        // is built this way, and getSchema then qualifies it with public.
        this(DSL.name("llm_connection"), null);
    }

    // Used for implicit joins, where path is the table the join starts from. The calls in these
    // files set childPath when the start table holds the foreign key and parentPath when the start
    // table is the one referenced.
    public <O extends Record> LlmConnection(Table<O> path, ForeignKey<O, LlmConnectionRecord> childPath, InverseForeignKey<O, LlmConnectionRecord> parentPath) {
        super(path, childPath, parentPath, LLM_CONNECTION);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class LlmConnectionPath extends LlmConnection implements Path<LlmConnectionRecord> {

        private static final long serialVersionUID = 1L;
        /**
         * Reached from LlmFeatureAssignment.llmConnection, with this table as the referenced side
         * of the connection foreign key.
         */
        public <O extends Record> LlmConnectionPath(Table<O> path, ForeignKey<O, LlmConnectionRecord> childPath, InverseForeignKey<O, LlmConnectionRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Only the as overrides below call this, so an aliased path is still a path.
         */
        private LlmConnectionPath(Name alias, Table<LlmConnectionRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * Returning LlmConnectionPath keeps the alias usable wherever a Path is expected, such as
         * further path joins.
         */
        @Override
        public LlmConnectionPath as(String alias) {
            return new LlmConnectionPath(DSL.name(alias), this);
        }

        @Override
        public LlmConnectionPath as(Name alias) {
            return new LlmConnectionPath(alias, this);
        }

        @Override
        public LlmConnectionPath as(Table<?> alias) {
            return new LlmConnectionPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An alias reports no schema, so it renders as a bare alias name. The real table and
        // renamed copies report public, so their name is schema-qualified.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public Identity<LlmConnectionRecord, Long> getIdentity() {
        // Narrows the inherited identity to Long, matching ID, the only column declared
        // identity(true).
        return (Identity<LlmConnectionRecord, Long>) super.getIdentity();
    }

    @Override
    public UniqueKey<LlmConnectionRecord> getPrimaryKey() {
        // The key object comes from Keys, so the table and all its aliases return the same primary
        // key.
        return Keys.LLM_CONNECTION_PKEY;
    }

    // Cached join path built on first use. It is transient, so it is left out of serialization and
    // rebuilt by llmFeatureAssignment when next needed.
    private transient LlmFeatureAssignment.LlmFeatureAssignmentPath _llmFeatureAssignment;

    /**
     * Get the implicit to-many join path to the
     * <code>public.llm_feature_assignment</code> table
     */
    public LlmFeatureAssignment.LlmFeatureAssignmentPath llmFeatureAssignment() {
        // The path starts from this instance, so a join from an alias uses the alias. childPath is
        // null and the inverse of the assignment table's connection key is passed as parentPath,
        // which makes this a to-many path: many assignment rows can reference one connection.
        if (_llmFeatureAssignment == null)
            _llmFeatureAssignment = new LlmFeatureAssignment.LlmFeatureAssignmentPath(this, null, Keys.LLM_FEATURE_ASSIGNMENT__FK_LLM_FEATURE_ASSIGNMENT_CONNECTION.getInverseKey());

        return _llmFeatureAssignment;
    }

    @Override
    public List<Check<LlmConnectionRecord>> getChecks() {
        // Reports the database check that limits modality to TEXT or IMAGE; the column default
        // 'TEXT' satisfies it. The final true marks the check as enforced, and a new list is built
        // on each call.
        return Arrays.asList(
            Internal.createCheck(this, DSL.name("ck_llm_connection_modality"), "(((modality)::text = ANY ((ARRAY['TEXT'::character varying, 'IMAGE'::character varying])::text[])))", true)
        );
    }

    @Override
    public LlmConnection as(String alias) {
        // The alias wraps this instance, not the reference table, so aliasing an alias keeps its
        // own source.
        return new LlmConnection(DSL.name(alias), this);
    }

    @Override
    public LlmConnection as(Name alias) {
        return new LlmConnection(alias, this);
    }

    @Override
    public LlmConnection as(Table<?> alias) {
        return new LlmConnection(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public LlmConnection rename(String name) {
        // Returns an unaliased table with the same columns under another name; it carries no alias
        // or filter from this instance.
        return new LlmConnection(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public LlmConnection rename(Name name) {
        return new LlmConnection(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public LlmConnection rename(Table<?> name) {
        return new LlmConnection(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmConnection where(Condition condition) {
        // Keeps this instance's name. If this is an alias, it is wrapped so the alias survives;
        // otherwise the source is null and the result is the real table filtered by the condition.
        return new LlmConnection(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmConnection where(Collection<? extends Condition> conditions) {
        // The conditions are joined with AND before reaching where(Condition), so where(List.of(a,
        // b)) keeps only rows matching both.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmConnection where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmConnection where(Field<Boolean> condition) {
        // A boolean column or expression is used directly as the filter.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public LlmConnection where(SQL condition) {
        // Plain SQL text is embedded in the query as written; it is not checked against this
        // table's columns.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public LlmConnection where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public LlmConnection where(String condition, Object... binds) {
        // Each ? in the text is bound in order to the matching element of binds, so values are
        // sent as parameters rather than pasted into the SQL.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public LlmConnection where(String condition, QueryPart... parts) {
        // Placeholders {0}, {1} and so on in the text are replaced by the rendered query parts at
        // those positions.
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmConnection whereExists(Select<?> select) {
        // Keeps rows for which the subquery returns at least one row. The subquery may refer to
        // this table's columns to correlate.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public LlmConnection whereNotExists(Select<?> select) {
        // Keeps rows for which the subquery returns no row.
        return where(DSL.notExists(select));
    }
}
