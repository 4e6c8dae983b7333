/*
 * Describes the public.sse_connections table to jOOQ, so queries can use typed columns instead of
 * raw names. The shared SSE_CONNECTIONS instance is the usual starting point. as() makes aliased
 * copies that point back at it, rename() makes a separate table under a new name, and where()
 * wraps the table in a filter so it renders as an inline derived table. Metadata getters report
 * the id identity column, the primary key, the unique key on connection_id and three indexes.
 * sseMessages() and sseMessageAcknowledgments() hand out cached to-many join paths built from the
 * inverse of those tables' keys onto this one.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.SseConnectionsRecord;

import java.time.LocalDateTime;
import java.util.Arrays;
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
 * The "this-escape" entry covers the column initializers below, which pass this to createField
 * while the object is still under construction.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseConnections extends TableImpl<SseConnectionsRecord> {

    // Fixed at 1 because the table object is serializable; the cached join paths further down are
    // transient, so they are not stored and are rebuilt on the next call after deserialization.
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.sse_connections</code>
     */
    public static final SseConnections SSE_CONNECTIONS = new SseConnections();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<SseConnectionsRecord> getRecordType() {
        return SseConnectionsRecord.class;
    }

    /**
     * The column
     * <code>public.sse_connections.id</code>.
     */
    public final TableField<SseConnectionsRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column
     * <code>public.sse_connections.connection_id</code>.
     */
    public final TableField<SseConnectionsRecord, String> CONNECTION_ID = createField(DSL.name("connection_id"), SQLDataType.VARCHAR(100).nullable(false), this, "");

    /**
     * The column
     * <code>public.sse_connections.user_id</code>.
     */
    public final TableField<SseConnectionsRecord, String> USER_ID = createField(DSL.name("user_id"), SQLDataType.VARCHAR(100).nullable(false), this, "");

    /**
     * The column
     * <code>public.sse_connections.instance_id</code>.
     */
    public final TableField<SseConnectionsRecord, String> INSTANCE_ID = createField(DSL.name("instance_id"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column
     * <code>public.sse_connections.flow_id</code>.
     */
    public final TableField<SseConnectionsRecord, String> FLOW_ID = createField(DSL.name("flow_id"), SQLDataType.VARCHAR(100), this, "");

    /**
     * The column
     * <code>public.sse_connections.is_active</code>.
     */
    public final TableField<SseConnectionsRecord, Boolean> IS_ACTIVE = createField(DSL.name("is_active"), SQLDataType.BOOLEAN.defaultValue(DSL.field(DSL.raw("true"), SQLDataType.BOOLEAN)), this, "");

    /**
     * The column
     * <code>public.sse_connections.created_at</code>.
     */
    public final TableField<SseConnectionsRecord, LocalDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.LOCALDATETIME(6).defaultValue(DSL.field(DSL.raw("CURRENT_TIMESTAMP"), SQLDataType.LOCALDATETIME)), this, "");

    /**
     * The column
     * <code>public.sse_connections.last_heartbeat</code>.
     */
    public final TableField<SseConnectionsRecord, LocalDateTime> LAST_HEARTBEAT = createField(DSL.name("last_heartbeat"), SQLDataType.LOCALDATETIME(6).defaultValue(DSL.field(DSL.raw("CURRENT_TIMESTAMP"), SQLDataType.LOCALDATETIME)), this, "");

    /**
     * The column
     * <code>public.sse_connections.closed_at</code>.
     */
    public final TableField<SseConnectionsRecord, LocalDateTime> CLOSED_AT = createField(DSL.name("closed_at"), SQLDataType.LOCALDATETIME(6), this, "");

    // Builds a table with no parameters and no filter. A non-null aliased makes this instance an
    // alias of that table, while null makes it a base table under the given name.
    private SseConnections(Name alias, Table<SseConnectionsRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // Every constructor except the path one ends here. The schema argument is null because
    // getSchema supplies it, and a non-null where turns the table into a filtered derived table.
    private SseConnections(Name alias, Table<SseConnectionsRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.sse_connections</code> table reference
     */
    public SseConnections(String alias) {
        // The alias refers back to SSE_CONNECTIONS, so the same columns and keys apply; for
        // example, new SseConnections("c") is the real table referred to as c in a query.
        this(DSL.name(alias), SSE_CONNECTIONS);
    }

    /**
     * Create an aliased <code>public.sse_connections</code> table reference
     */
    public SseConnections(Name alias) {
        this(alias, SSE_CONNECTIONS);
    }

    /**
     * Create a <code>public.sse_connections</code> table reference
     */
    public SseConnections() {
        // This is how SSE_CONNECTIONS itself is built; with aliased left null it names the
        // physical table sse_connections.
        this(DSL.name("sse_connections"), null);
    }

    // Used when another table navigates here through a key. childPath is given when the source
    // table holds the foreign key, parentPath (an inverse key) when this table holds it, and
    // SSE_CONNECTIONS is the table joined to.
    public <O extends org.jooq.Record> SseConnections(Table<O> path, ForeignKey<O, SseConnectionsRecord> childPath, InverseForeignKey<O, SseConnectionsRecord> parentPath) {
        super(path, childPath, parentPath, SSE_CONNECTIONS);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    @SuppressWarnings("this-escape")
    public static class SseConnectionsPath extends SseConnections implements Path<SseConnectionsRecord> {

        private static final long serialVersionUID = 1L;
        /**
         * The join methods of other tables return this subtype; the constructor only forwards the
         * source table and navigation keys.
         */
        public <O extends org.jooq.Record> SseConnectionsPath(Table<O> path, ForeignKey<O, SseConnectionsRecord> childPath, InverseForeignKey<O, SseConnectionsRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        private SseConnectionsPath(Name alias, Table<SseConnectionsRecord> aliased) {
            super(alias, aliased);
        }

        /**
         * These overrides keep the Path subtype, so an aliased join path can still be used as a
         * path; the new alias takes this path as its source.
         */
        @Override
        public SseConnections.SseConnectionsPath as(String alias) {
            return new SseConnections.SseConnectionsPath(DSL.name(alias), this);
        }

        @Override
        public SseConnections.SseConnectionsPath as(Name alias) {
            return new SseConnections.SseConnectionsPath(alias, this);
        }

        @Override
        public SseConnections.SseConnectionsPath as(Table<?> alias) {
            return new SseConnections.SseConnectionsPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased copy reports no schema so its alias is rendered bare rather than qualified
        // with public; only an unaliased table reports PUBLIC.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // A new fixed-size list is built on every call; the three index objects inside it are
        // shared constants.
        return Arrays.asList(Indexes.IDX_SSE_CONNECTIONS_ACTIVE, Indexes.IDX_SSE_CONNECTIONS_FLOW_ID, Indexes.IDX_SSE_CONNECTIONS_USER_ID);
    }

    @Override
    public Identity<SseConnectionsRecord, Integer> getIdentity() {
        // The superclass finds the identity among the fields, which here is ID because it is
        // declared identity(true); the cast only narrows the key type to Integer.
        return (Identity<SseConnectionsRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<SseConnectionsRecord> getPrimaryKey() {
        return Keys.SSE_CONNECTIONS_PKEY;
    }

    @Override
    public List<UniqueKey<SseConnectionsRecord>> getUniqueKeys() {
        // Besides the primary key, only connection_id is unique, so each connection_id value maps
        // to at most one row.
        return Arrays.asList(Keys.SSE_CONNECTIONS_CONNECTION_ID_KEY);
    }

    // Filled on the first call to sseMessageAcknowledgments() and reused afterwards; each alias or
    // derived copy has its own instance and so its own cache.
    private transient SseMessageAcknowledgments.SseMessageAcknowledgmentsPath _sseMessageAcknowledgments;

    /**
     * Get the implicit to-many join path to the
     * <code>public.sse_message_acknowledgments</code> table
     */
    public SseMessageAcknowledgments.SseMessageAcknowledgmentsPath sseMessageAcknowledgments() {
        // This table is the referenced side, so the child key is null and the inverse of the
        // acknowledgments table's key is passed; one connection row can join to many
        // acknowledgment rows.
        if (_sseMessageAcknowledgments == null)
            _sseMessageAcknowledgments = new SseMessageAcknowledgments.SseMessageAcknowledgmentsPath(this, null, Keys.SSE_MESSAGE_ACKNOWLEDGMENTS__SSE_MESSAGE_ACKNOWLEDGMENTS_CONNECTION_ID_FKEY.getInverseKey());

        return _sseMessageAcknowledgments;
    }

    private transient SseMessages.SseMessagesPath _sseMessages;

    /**
     * Get the implicit to-many join path to the
     * <code>public.sse_messages</code> table
     */
    public SseMessages.SseMessagesPath sseMessages() {
        // Same pattern as the acknowledgments path, using the inverse of the sse_messages key, so
        // one connection row can join to many message rows.
        if (_sseMessages == null)
            _sseMessages = new SseMessages.SseMessagesPath(this, null, Keys.SSE_MESSAGES__SSE_MESSAGES_CONNECTION_ID_FKEY.getInverseKey());

        return _sseMessages;
    }

    @Override
    public SseConnections as(String alias) {
        // The alias takes this instance, not SSE_CONNECTIONS, as its source.
        return new SseConnections(DSL.name(alias), this);
    }

    @Override
    public SseConnections as(Name alias) {
        return new SseConnections(alias, this);
    }

    @Override
    public SseConnections as(Table<?> alias) {
        // Only the qualified name of the given table is used; its columns and record type play no
        // part.
        return new SseConnections(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public SseConnections rename(String name) {
        // Unlike as(), the result has no aliased source and no filter, so any where condition on
        // this instance is not carried over.
        return new SseConnections(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public SseConnections rename(Name name) {
        return new SseConnections(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public SseConnections rename(Table<?> name) {
        return new SseConnections(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseConnections where(Condition condition) {
        // The qualified name is kept. For an aliased table, this instance becomes the source so
        // the alias survives; an unaliased table yields a base table carrying just the given
        // condition.
        return new SseConnections(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseConnections where(java.util.Collection<? extends Condition> conditions) {
        // All conditions are combined with AND before being applied, so a row must satisfy every
        // one of them.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseConnections where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseConnections where(Field<Boolean> condition) {
        // A boolean column or expression is turned into a condition that holds where it evaluates
        // to true.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseConnections where(SQL condition) {
        // The SQL text is embedded as written, with no escaping or checking by jOOQ.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseConnections where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseConnections where(String condition, Object... binds) {
        // Only the values in binds become bind parameters; anything concatenated into the
        // condition string itself is sent verbatim.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public SseConnections where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseConnections whereExists(Select<?> select) {
        // The derived table keeps rows for which the subquery returns at least one row; the
        // subquery may refer to this table's columns to correlate.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public SseConnections whereNotExists(Select<?> select) {
        // The opposite of whereExists: a row is kept only when the subquery returns no rows for
        // it.
        return where(DSL.notExists(select));
    }
}
