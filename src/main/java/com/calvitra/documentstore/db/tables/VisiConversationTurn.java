/*
 * Describes the public.visi_conversation_turn table to jOOQ. The shared VISI_CONVERSATION_TURN
 * instance holds the typed columns, the keys, one index and two JSON checks, and aliases, renames,
 * paths and filtered copies are new instances that point back at it. Each row belongs to one
 * conversation through conversation_id, and visiConversation() gives the cached to-one path back
 * to it, the counterpart of VisiConversation.visiConversationTurn(). id is an identity and
 * created_at defaults to now(). conversation_id, seq, user_prompt and assistant_response are
 * non-null with no default, while citations, sources, clarification_answers and graphic may stay
 * null.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.VisiConversationTurnRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jooq.Check;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Index;
import org.jooq.InverseForeignKey;
import org.jooq.JSONB;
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
 * Each instance is one reference to the table in a query; its column fields belong to it, so on an
 * alias they render qualified by the alias name.
 */
public class VisiConversationTurn extends TableImpl<VisiConversationTurnRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.visi_conversation_turn</code>
     */
    public static final VisiConversationTurn VISI_CONVERSATION_TURN = new VisiConversationTurn();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<VisiConversationTurnRecord> getRecordType() {
        // Rows fetched through any reference to this table, whether aliased or not, are turned
        // into this record class.
        return VisiConversationTurnRecord.class;
    }

    /**
     * The column <code>public.visi_conversation_turn.id</code>.
     */
    public final TableField<VisiConversationTurnRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.visi_conversation_turn.conversation_id</code>.
     */
    public final TableField<VisiConversationTurnRecord, Integer> CONVERSATION_ID = createField(DSL.name("conversation_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.visi_conversation_turn.seq</code>.
     */
    public final TableField<VisiConversationTurnRecord, Integer> SEQ = createField(DSL.name("seq"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.visi_conversation_turn.user_prompt</code>.
     */
    public final TableField<VisiConversationTurnRecord, String> USER_PROMPT = createField(DSL.name("user_prompt"), SQLDataType.CLOB.nullable(false), this, "");

    /**
     * The column <code>public.visi_conversation_turn.assistant_response</code>.
     */
    public final TableField<VisiConversationTurnRecord, String> ASSISTANT_RESPONSE = createField(DSL.name("assistant_response"), SQLDataType.CLOB.nullable(false), this, "");

    /**
     * The column <code>public.visi_conversation_turn.created_at</code>.
     */
    public final TableField<VisiConversationTurnRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>public.visi_conversation_turn.citations</code>.
     */
    public final TableField<VisiConversationTurnRecord, JSONB> CITATIONS = createField(DSL.name("citations"), SQLDataType.JSONB, this, "");

    /**
     * The column <code>public.visi_conversation_turn.sources</code>.
     */
    public final TableField<VisiConversationTurnRecord, JSONB> SOURCES = createField(DSL.name("sources"), SQLDataType.JSONB, this, "");

    /**
     * The column
     * <code>public.visi_conversation_turn.clarification_answers</code>.
     */
    public final TableField<VisiConversationTurnRecord, JSONB> CLARIFICATION_ANSWERS = createField(DSL.name("clarification_answers"), SQLDataType.JSONB, this, "");

    /**
     * The column <code>public.visi_conversation_turn.graphic</code>.
     */
    public final TableField<VisiConversationTurnRecord, JSONB> GRAPHIC = createField(DSL.name("graphic"), SQLDataType.JSONB, this, "");

    /**
     * Covers a plain alias or the table itself, with no parameters and no filter; a null aliased
     * means the instance names the real table.
     */
    private VisiConversationTurn(Name alias, Table<VisiConversationTurnRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    private VisiConversationTurn(Name alias, Table<VisiConversationTurnRecord> aliased, Field<?>[] parameters, Condition where) {
        // Passes an empty comment and plain table options; a non-null where makes the reference an
        // inline derived table filtered by that condition.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>public.visi_conversation_turn</code> table
     * reference
     */
    public VisiConversationTurn(String alias) {
        this(DSL.name(alias), VISI_CONVERSATION_TURN);
    }

    /**
     * Create an aliased <code>public.visi_conversation_turn</code> table
     * reference
     */
    public VisiConversationTurn(Name alias) {
        this(alias, VISI_CONVERSATION_TURN);
    }

    /**
     * Create a <code>public.visi_conversation_turn</code> table reference
     */
    public VisiConversationTurn() {
        // Backs the shared VISI_CONVERSATION_TURN instance, which renders as the bare table name.
        this(DSL.name("visi_conversation_turn"), null);
    }

    public <O extends Record> VisiConversationTurn(Table<O> child, ForeignKey<O, VisiConversationTurnRecord> key, InverseForeignKey<O, VisiConversationTurnRecord> inverseKey) {
        // Path constructor: a join reaches this table from child through key, or through
        // inverseKey for a to-many path; VisiConversation.visiConversationTurn() uses the inverse
        // form.
        super(child, key, inverseKey, VISI_CONVERSATION_TURN);
    }

    /**
     * Implements Path so the reference can drive implicit joins; the as overrides return the path
     * type, so an aliased path stays a path.
     */
    public static class VisiConversationTurnPath extends VisiConversationTurn implements Path<VisiConversationTurnRecord> {

        private static final long serialVersionUID = 1L;
        public <O extends Record> VisiConversationTurnPath(Table<O> child, ForeignKey<O, VisiConversationTurnRecord> key, InverseForeignKey<O, VisiConversationTurnRecord> inverseKey) {
            super(child, key, inverseKey);
        }

        private VisiConversationTurnPath(Name alias, Table<VisiConversationTurnRecord> aliased) {
            super(alias, aliased);
        }

        @Override
        public VisiConversationTurnPath as(String alias) {
            return new VisiConversationTurnPath(DSL.name(alias), this);
        }

        @Override
        public VisiConversationTurnPath as(Name alias) {
            return new VisiConversationTurnPath(alias, this);
        }

        @Override
        public VisiConversationTurnPath as(Table<?> alias) {
            return new VisiConversationTurnPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // Aliased references report no schema, so the alias is written without the public
        // qualifier.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        return Arrays.asList(
            Indexes.IDX_VISI_CONVERSATION_TURN_CONVERSATION
        );
    }

    @Override
    public Identity<VisiConversationTurnRecord, Integer> getIdentity() {
        // Narrows the superclass identity's unknown value type to Integer, the type of the id
        // column.
        return (Identity<VisiConversationTurnRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<VisiConversationTurnRecord> getPrimaryKey() {
        return Keys.VISI_CONVERSATION_TURN_PKEY;
    }

    @Override
    public List<UniqueKey<VisiConversationTurnRecord>> getUniqueKeys() {
        // Declares one unique key in addition to the primary key.
        return Arrays.asList(Keys.VISI_CONVERSATION_TURN_SEQ_UNIQ);
    }

    @Override
    public List<ForeignKey<VisiConversationTurnRecord, ?>> getReferences() {
        // The single outgoing foreign key, which points to visi_conversation and is the one
        // visiConversation() follows.
        return Arrays.asList(Keys.VISI_CONVERSATION_TURN__VISI_CONVERSATION_TURN_CONVERSATION_FKEY);
    }

    /**
     * Filled on the first visiConversation() call; because it is transient, it is null again after
     * deserialization and is rebuilt on demand.
     */
    private transient VisiConversation.VisiConversationPath _visiConversation;

    /**
     * Get the implicit join path to the
     * <code>public.visi_conversation</code> table.
     */
    public VisiConversation.VisiConversationPath visiConversation() {
        // Repeated calls on the same instance return the same path object, while a different alias
        // of this table builds its own.
        if (_visiConversation == null)
            _visiConversation = new VisiConversation.VisiConversationPath(this, Keys.VISI_CONVERSATION_TURN__VISI_CONVERSATION_TURN_CONVERSATION_FKEY, null);

        return _visiConversation;
    }

    @Override
    public List<Check<VisiConversationTurnRecord>> getChecks() {
        // Both checks are marked enforced and allow null. When present, clarification_answers must
        // be a JSON array and sources must be a JSON object. For example, sources set to '[]'
        // fails because jsonb_typeof gives 'array', while clarification_answers set to '[]'
        // passes. citations and graphic have no such check.
        return Arrays.asList(
            Internal.createCheck(this, DSL.name("visi_conversation_turn_clarifications_ck"), "(((clarification_answers IS NULL) OR (jsonb_typeof(clarification_answers) = 'array'::text)))", true),
            Internal.createCheck(this, DSL.name("visi_conversation_turn_sources_ck"), "(((sources IS NULL) OR (jsonb_typeof(sources) = 'object'::text)))", true)
        );
    }

    @Override
    public VisiConversationTurn as(String alias) {
        // Wraps this instance as the aliased table, so the new reference's columns render under
        // the alias.
        return new VisiConversationTurn(DSL.name(alias), this);
    }

    @Override
    public VisiConversationTurn as(Name alias) {
        return new VisiConversationTurn(alias, this);
    }

    @Override
    public VisiConversationTurn as(Table<?> alias) {
        // Takes only the qualified name of the given table as the alias.
        return new VisiConversationTurn(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public VisiConversationTurn rename(String name) {
        // Passes no aliased table, so the result refers to a differently named table rather than
        // being an alias.
        return new VisiConversationTurn(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public VisiConversationTurn rename(Name name) {
        return new VisiConversationTurn(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public VisiConversationTurn rename(Table<?> name) {
        return new VisiConversationTurn(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiConversationTurn where(Condition condition) {
        // Keeps the current name. An aliased reference passes itself on so that the filter applies
        // under the alias.
        return new VisiConversationTurn(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiConversationTurn where(Collection<? extends Condition> conditions) {
        // The collection and array forms combine their conditions with AND and then delegate to
        // where(Condition).
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiConversationTurn where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiConversationTurn where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiConversationTurn where(SQL condition) {
        // The plain-SQL forms put the text into the query as written; binds or parts fill its
        // placeholders.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiConversationTurn where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiConversationTurn where(String condition, Object... binds) {
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public VisiConversationTurn where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiConversationTurn whereExists(Select<?> select) {
        // Keeps the rows for which the subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public VisiConversationTurn whereNotExists(Select<?> select) {
        // Keeps the rows for which the subquery returns no row.
        return where(DSL.notExists(select));
    }
}
