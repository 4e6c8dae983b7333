/*
 * Persists Visi chat conversations and their numbered turns through jOOQ. Conversations are keyed
 * by owner, surface, page id and identity digest, and page params are stored as a JSONB map.
 * Callers locate or create a conversation for an on-page instance, then append turns inside a
 * transaction that first calls lockForAppend, so sequence numbers are assigned one at a time. A
 * conversation counts as visible only once it has turns or its clear revision is above zero, so a
 * freshly created empty one stays out of list() and findVisibleId. Rename, delete, clear and the
 * page-params bulk deletes act only on EVERYWHERE-surface rows, and rename, delete and markCleared
 * also require the owner.
 */
package com.calvitra.visi.conversation.repository;

import static com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION;
import static com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN;
import static org.jooq.impl.DSL.coalesce;
import static org.jooq.impl.DSL.condition;
import static org.jooq.impl.DSL.exists;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.inline;
import static org.jooq.impl.DSL.max;
import static org.jooq.impl.DSL.select;
import static org.jooq.impl.DSL.selectCount;
import static org.jooq.impl.DSL.val;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.visi.conversation.dto.VisiConversationDetail;
import com.calvitra.visi.conversation.dto.VisiConversationExchange;
import com.calvitra.visi.conversation.dto.VisiConversationSummary;
import com.calvitra.visi.conversation.dto.VisiConversationSurface;
import com.calvitra.visi.conversation.dto.VisiConversationTarget;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.springframework.stereotype.Repository;

/**
 * Holds no state beyond the injected DSLContext and ObjectMapper. Each method issues its own
 * statement or statements, so any transaction around them comes from the caller.
 */
@Repository
@RequiredArgsConstructor
@Slf4j
public class VisiConversationRepository {

    // Aliases of the correlated turn count and first prompt selected by list().
    private static final String TURN_COUNT = "turn_count";
    private static final String FIRST_PROMPT = "first_prompt";
    /**
     * Generic type for reading page_params back as a String-to-String map. When Jackson can't read
     * the stored JSON that way, fromJsonb returns an empty map instead.
     */
    private static final TypeReference<Map<String, String>> PAGE_PARAMS_TYPE = new TypeReference<>() {};

    private final DSLContext dslContext;
    private final ObjectMapper objectMapper;

    /**
     * The newest conversation for this on-page instance, whether or not it has turns.
     */
    public Optional<Integer> findCurrentId(VisiConversationTarget target) {
        // Matches on owner, surface, page id and identity digest only. A just-created conversation
        // with no turns is returned here, while findVisibleId would skip it.
        return newestMatching(onPageInstance(target));
    }

    /**
     * The newest visible conversation for this on-page instance (see {@link #visible()}).
     */
    public Optional<Integer> findVisibleId(VisiConversationTarget target) {
        return newestMatching(onPageInstance(target).and(visible()));
    }

    /**
     * Ordered newest-first then by id, so the result is deterministic even if two
     * conversations share the same timestamp.
     */
    private Optional<Integer> newestMatching(Condition scope) {
        // Takes the single row with the latest updated_at, with the higher id winning ties. For
        // example, ids 7 and 9 touched at the same instant yield 9.
        return dslContext.select(VISI_CONVERSATION.ID)
                .from(VISI_CONVERSATION)
                .where(scope)
                .orderBy(VISI_CONVERSATION.UPDATED_AT.desc(), VISI_CONVERSATION.ID.desc())
                .limit(1)
                .fetchOptional(VISI_CONVERSATION.ID);
    }

    /**
     * Identifies one on-page instance. isNotDistinctFrom makes a null pageId match rows whose
     * page_id is null, which a plain SQL equality never would.
     */
    private static Condition onPageInstance(VisiConversationTarget target) {
        return ownedBy(target.workspaceUserId())
                .and(VISI_CONVERSATION.SURFACE.eq(target.surface().name()))
                .and(VISI_CONVERSATION.PAGE_ID.isNotDistinctFrom(target.pageId()))
                .and(VISI_CONVERSATION.IDENTITY_DIGEST.eq(target.identityDigest()));
    }

    /**
     * Inserts a conversation, leaving every column not set here to its database default, and
     * returns the generated id. Null or empty page params are stored as SQL null (see toJsonb).
     * Nothing here checks for an existing conversation at the same instance, so repeated calls add
     * further rows, and the newest-first lookups then pick the latest one.
     */
    public int create(VisiConversationTarget target) {
        var created = dslContext.insertInto(VISI_CONVERSATION)
                .set(VISI_CONVERSATION.WORKSPACE_ID, target.workspaceId())
                .set(VISI_CONVERSATION.OWNER_WORKSPACE_USER_ID, target.workspaceUserId())
                .set(VISI_CONVERSATION.SURFACE, target.surface().name())
                .set(VISI_CONVERSATION.PAGE_ID, target.pageId())
                .set(VISI_CONVERSATION.IDENTITY_DIGEST, target.identityDigest())
                .set(VISI_CONVERSATION.PAGE_PARAMS, toJsonb(target.pageParams()))
                .returning(VISI_CONVERSATION.ID)
                .fetchSingle();
        return created.getId();
    }

    /**
     * Only EVERYWHERE-surface conversations pass, so a conversation the user owns on another
     * surface gives false here.
     */
    public boolean isOwnedBy(int conversationId, int workspaceUserId) {
        return dslContext.fetchExists(dslContext.selectOne()
                .from(VISI_CONVERSATION)
                .where(VISI_CONVERSATION.ID.eq(conversationId))
                .and(ownedBy(workspaceUserId))
                .and(everywhereOnly()));
    }

    /**
     * True when the user owns this conversation and it lives at exactly {@code target}'s
     * on-page instance, regardless of whether it is the newest one there.
     */
    public boolean belongsTo(int conversationId, VisiConversationTarget target) {
        // Applies the same match as onPageInstance plus the id, but without the visibility test.
        // An empty or older conversation at that instance therefore still qualifies.
        return dslContext.fetchExists(dslContext.selectOne()
                .from(VISI_CONVERSATION)
                .where(VISI_CONVERSATION.ID.eq(conversationId))
                .and(ownedBy(target.workspaceUserId()))
                .and(VISI_CONVERSATION.SURFACE.eq(target.surface().name()))
                .and(VISI_CONVERSATION.PAGE_ID.isNotDistinctFrom(target.pageId()))
                .and(VISI_CONVERSATION.IDENTITY_DIGEST.eq(target.identityDigest())));
    }

    /**
     * Visible conversations the user owns on the given surface, newest first, each carrying
     * its first prompt and its turn count. A non-null identity narrows the list to that one
     * page instance; null lists the whole history.
     */
    public List<VisiConversationSummary> list(int workspaceUserId, String surface, String pageId,
                                              String identityDigest) {
        // Correlated subquery evaluated for each outer conversation row. It counts that row's
        // turns, giving 0 for a cleared conversation that has none left.
        Field<Integer> turnCount = field(selectCount()
                .from(VISI_CONVERSATION_TURN)
                .where(VISI_CONVERSATION_TURN.CONVERSATION_ID.eq(VISI_CONVERSATION.ID)))
                .as(TURN_COUNT);
        // Prompt of the lowest-seq turn. It is null when the conversation has no turns, which
        // list() allows for cleared conversations.
        Field<String> firstPrompt = field(select(VISI_CONVERSATION_TURN.USER_PROMPT)
                .from(VISI_CONVERSATION_TURN)
                .where(VISI_CONVERSATION_TURN.CONVERSATION_ID.eq(VISI_CONVERSATION.ID))
                .orderBy(VISI_CONVERSATION_TURN.SEQ.asc())
                .limit(1))
                .as(FIRST_PROMPT);
        Condition scope = ownedBy(workspaceUserId)
                .and(VISI_CONVERSATION.SURFACE.eq(surface));
        // Only the digest decides whether to narrow, so a non-null pageId with a null digest still
        // lists every page. When narrowing, a null pageId matches only rows whose page_id is null.
        if (identityDigest != null) {
            scope = scope.and(VISI_CONVERSATION.PAGE_ID.isNotDistinctFrom(pageId))
                    .and(VISI_CONVERSATION.IDENTITY_DIGEST.eq(identityDigest));
        }
        // Returns one summary per conversation. The two correlated subqueries are computed per
        // row, so no join or GROUP BY is needed.
        return dslContext.select(VISI_CONVERSATION.ID, VISI_CONVERSATION.TITLE,
                        VISI_CONVERSATION.PAGE_ID, VISI_CONVERSATION.PAGE_PARAMS,
                        VISI_CONVERSATION.UPDATED_AT, turnCount, firstPrompt)
                .from(VISI_CONVERSATION)
                .where(scope)
                // Only conversations that have turns or have been cleared are listed.
                .and(visible())
                // Id breaks ties between equal timestamps.
                .orderBy(VISI_CONVERSATION.UPDATED_AT.desc(), VISI_CONVERSATION.ID.desc())
                .fetch(this::toSummary);
    }

    /**
     * Loads by id alone, with no ownership or visibility condition. exchanges() then runs as a
     * second query to fetch the full transcript.
     */
    public Optional<VisiConversationDetail> findDetail(int conversationId) {
        var row = dslContext.select(VISI_CONVERSATION.ID, VISI_CONVERSATION.TITLE,
                        VISI_CONVERSATION.PAGE_ID, VISI_CONVERSATION.PAGE_PARAMS)
                .from(VISI_CONVERSATION)
                .where(VISI_CONVERSATION.ID.eq(conversationId))
                .fetchOne();
        if (row == null) {
            return Optional.empty();
        }
        return Optional.of(new VisiConversationDetail(
                row.get(VISI_CONVERSATION.ID),
                row.get(VISI_CONVERSATION.TITLE),
                row.get(VISI_CONVERSATION.PAGE_ID),
                null,
                fromJsonb(row.get(VISI_CONVERSATION.PAGE_PARAMS)),
                exchanges(conversationId)));
    }

    /**
     * Returns the full transcript oldest-first by seq. Citations come back as raw JSON text, or
     * null where none were stored.
     */
    public List<VisiConversationExchange> exchanges(int conversationId) {
        return dslContext.select(VISI_CONVERSATION_TURN.USER_PROMPT,
                        VISI_CONVERSATION_TURN.ASSISTANT_RESPONSE,
                        VISI_CONVERSATION_TURN.CITATIONS)
                .from(VISI_CONVERSATION_TURN)
                .where(VISI_CONVERSATION_TURN.CONVERSATION_ID.eq(conversationId))
                .orderBy(VISI_CONVERSATION_TURN.SEQ.asc())
                .fetch(record -> new VisiConversationExchange(
                        record.value1(), record.value2(), asText(record.value3())));
    }

    /**
     * The most recent turns of a conversation, at most {@code maxTurns}, oldest-first.
     */
    public List<VisiConversationExchange> recentExchanges(int conversationId, int maxTurns) {
        // Newest-first then reversed: the last N turns, in thread order.
        var newestFirst = dslContext.select(VISI_CONVERSATION_TURN.USER_PROMPT,
                        VISI_CONVERSATION_TURN.ASSISTANT_RESPONSE)
                .from(VISI_CONVERSATION_TURN)
                .where(VISI_CONVERSATION_TURN.CONVERSATION_ID.eq(conversationId))
                .orderBy(VISI_CONVERSATION_TURN.SEQ.desc())
                .limit(maxTurns)
                .fetch(record -> new VisiConversationExchange(
                        record.value1(), record.value2()));
        // Reverses a copy of the fetched list. For example, seqs 9, 8, 7 fetched with maxTurns 3
        // come back as 7, 8, 9. A maxTurns of 0 gives an empty list.
        var turns = new ArrayList<>(newestFirst);
        Collections.reverse(turns);
        return turns;
    }

    /**
     * Row-locks the conversation until the surrounding transaction commits, so turns of one
     * conversation are appended serially. Call inside the turn transaction.
     */
    public void lockForAppend(int conversationId) {
        // Only the FOR UPDATE lock matters; the fetched rows are discarded. For an id with no row,
        // nothing is locked and the call still returns normally.
        dslContext.select(VISI_CONVERSATION.ID)
                .from(VISI_CONVERSATION)
                .where(VISI_CONVERSATION.ID.eq(conversationId))
                .forUpdate()
                .fetch();
    }

    /**
     * Append a turn, assigning the next sequence number and returning it. Call inside the
     * transaction that {@link #lockForAppend locks} the conversation, so the read-then-write
     * below can never race another turn of the same conversation. citations may be null.
     *
     * <p>If a conflicting {@code (conversation_id, seq)} row already exists, the insert does
     * nothing and null is returned.
     */
    public Integer appendTurn(int conversationId, String userPrompt, String assistantResponse,
                              String citationsJson) {
        // The alias keeps the subquery that reads existing turns distinct from the insert's target
        // table.
        var seq = VISI_CONVERSATION_TURN.as("existing");
        // The next seq is one past the current maximum. For example, a maximum of 4 gives 5, and
        // no turns gives coalesce(null, 0) + 1 = 1.
        Field<Integer> nextSeq = field(select(coalesce(max(seq.SEQ), inline(0)).plus(inline(1)))
                .from(seq)
                .where(seq.CONVERSATION_ID.eq(conversationId)));

        // The seq is computed in the same statement as the insert and read back through RETURNING,
        // so the caller gets the assigned number without a second query. A null citationsJson
        // stores SQL null.
        return dslContext.insertInto(VISI_CONVERSATION_TURN)
                .set(VISI_CONVERSATION_TURN.CONVERSATION_ID, conversationId)
                .set(VISI_CONVERSATION_TURN.SEQ, nextSeq)
                .set(VISI_CONVERSATION_TURN.USER_PROMPT, userPrompt)
                .set(VISI_CONVERSATION_TURN.ASSISTANT_RESPONSE, assistantResponse)
                .set(VISI_CONVERSATION_TURN.CITATIONS,
                        citationsJson == null ? null : JSONB.valueOf(citationsJson))
                .onConflictDoNothing()
                .returning(VISI_CONVERSATION_TURN.SEQ)
                .fetchOne(VISI_CONVERSATION_TURN.SEQ);
    }

    /**
     * Name a conversation, but only if it is still unnamed AND its clear revision still
     * equals {@code clearRevision}. Returns whether a row was written.
     */
    public boolean nameIfUnnamed(int conversationId, int clearRevision, String title) {
        // Compare-and-set on two columns: if a title was set meanwhile, or markCleared raised the
        // revision, no row matches and false is returned. For example, a caller reads revision 2
        // via findClearRevision, the user then clears (now 3), and naming with 2 writes nothing.
        return dslContext.update(VISI_CONVERSATION)
                .set(VISI_CONVERSATION.TITLE, title)
                .where(VISI_CONVERSATION.ID.eq(conversationId))
                .and(VISI_CONVERSATION.TITLE.isNull())
                .and(VISI_CONVERSATION.CLEAR_REVISION.eq(clearRevision))
                .execute() > 0;
    }

    /**
     * Sets updated_at to now, so the conversation sorts first in the newest-first listings.
     */
    public void touch(int conversationId) {
        // The timestamp comes from the application clock, not the database's. There is no
        // ownership or surface condition.
        dslContext.update(VISI_CONVERSATION)
                .set(VISI_CONVERSATION.UPDATED_AT, OffsetDateTime.now())
                .where(VISI_CONVERSATION.ID.eq(conversationId))
                .execute();
    }

    /**
     * User-chosen rename. Guarded by ownership and the everywhere surface, so a crafted
     * request can't rename another user's record. Returns whether a row was updated.
     */
    public boolean rename(int conversationId, int workspaceUserId, String title) {
        // Overwrites any existing title, unlike nameIfUnnamed. It leaves updated_at alone, so the
        // listing order doesn't change.
        return dslContext.update(VISI_CONVERSATION)
                .set(VISI_CONVERSATION.TITLE, title)
                .where(VISI_CONVERSATION.ID.eq(conversationId))
                .and(ownedBy(workspaceUserId))
                .and(everywhereOnly())
                .execute() > 0;
    }

    /**
     * User-initiated delete. Guarded by ownership AND the everywhere surface. Returns whether
     * a row was removed.
     */
    public boolean delete(int conversationId, int workspaceUserId) {
        // A missing id, another owner and a non-EVERYWHERE surface all give false alike, so the
        // caller can't tell these cases apart.
        return dslContext.deleteFrom(VISI_CONVERSATION)
                .where(VISI_CONVERSATION.ID.eq(conversationId))
                .and(ownedBy(workspaceUserId))
                .and(everywhereOnly())
                .execute() > 0;
    }

    /**
     * Deletes every everywhere-surface conversation of the workspace at the given page whose
     * stored page params contain all of the supplied params. Null or empty params delete
     * nothing. Returns the number of conversations removed.
     */
    public int deleteByPageParams(int workspaceId, String pageId, Map<String, String> params) {
        // Serialising first doubles as the guard. Null, empty or unserialisable params become null
        // and return 0, so an empty object, which every row contains, is never used as the match.
        JSONB paramsJson = toJsonb(params);
        if (paramsJson == null) {
            return 0;
        }
        // There is no owner condition, so any matching conversation in the workspace is removed.
        // Containment means a row holding {"a":"x","b":"y"} matches params {"a":"x"} but not
        // {"a":"x","c":"z"}.
        return dslContext.deleteFrom(VISI_CONVERSATION)
                .where(VISI_CONVERSATION.WORKSPACE_ID.eq(workspaceId))
                .and(VISI_CONVERSATION.PAGE_ID.eq(pageId))
                .and(everywhereOnly())
                .and(contains(paramsJson))
                .execute();
    }

    /**
     * Deletes every everywhere-surface conversation at {@code (workspace, pageId)} whose
     * {@code param} holds any of the given values, ignoring the other params. A null or empty
     * {@code values} deletes nothing. Returns the number of conversations removed.
     */
    public int deleteByPageParamValues(int workspaceId, String pageId, String param,
                                       Collection<String> values) {
        // Builds one single-key containment condition per value and drops any value that fails to
        // serialise. For example, param "id" with values [x, y] gives page_params @> {"id":"x"} OR
        // page_params @> {"id":"y"}.
        List<Condition> perValue = values == null ? List.of() : values.stream()
                .map(value -> toJsonb(Map.of(param, value)))
                .filter(Objects::nonNull)
                .map(VisiConversationRepository::contains)
                .toList();
        // No usable value remains, so return before an OR with no operands is built.
        if (perValue.isEmpty()) {
            return 0;
        }
        return dslContext.deleteFrom(VISI_CONVERSATION)
                .where(VISI_CONVERSATION.WORKSPACE_ID.eq(workspaceId))
                .and(VISI_CONVERSATION.PAGE_ID.eq(pageId))
                .and(everywhereOnly())
                .and(DSL.or(perValue))
                .execute();
    }

    /** {@code page_params @> <match>} — JSONB containment (every key/value in {@code match}
     *  is present in the row). The match is bound as its JSON text and cast to JSONB in SQL. */
    private static Condition contains(JSONB match) {
        return condition("{0} @> {1}", VISI_CONVERSATION.PAGE_PARAMS,
                val(match.data()).cast(SQLDataType.JSONB));
    }

    /**
     * Deletes ONLY the turns of an everywhere-surface conversation, so the conversation
     * record itself survives.
     */
    public void deleteTurns(int conversationId) {
        // The EXISTS guard makes this a no-op for non-EVERYWHERE conversations and for ids with no
        // conversation row. Unlike markCleared, it has no owner condition. It leaves the clear
        // revision alone, so a conversation emptied this way stays visible only if its revision is
        // also above zero.
        dslContext.deleteFrom(VISI_CONVERSATION_TURN)
                .where(VISI_CONVERSATION_TURN.CONVERSATION_ID.eq(conversationId))
                .and(exists(dslContext.selectOne()
                        .from(VISI_CONVERSATION)
                        .where(VISI_CONVERSATION.ID.eq(conversationId))
                        .and(everywhereOnly())))
                .execute();
    }

    /**
     * Increments the conversation's clear revision. Guarded by ownership and the everywhere
     * surface; returns whether a row was updated.
     */
    public boolean markCleared(int conversationId, int workspaceUserId) {
        // The increment is done in SQL as clear_revision + 1, so concurrent clears each count. A
        // revision above zero keeps the conversation visible with no turns, and makes pending
        // nameIfUnnamed calls that hold the old value write nothing.
        return dslContext.update(VISI_CONVERSATION)
                .set(VISI_CONVERSATION.CLEAR_REVISION,
                        VISI_CONVERSATION.CLEAR_REVISION.plus(1))
                .where(VISI_CONVERSATION.ID.eq(conversationId))
                .and(ownedBy(workspaceUserId))
                .and(everywhereOnly())
                .execute() > 0;
    }

    /** The conversation's clear revision, or empty when the row is gone. */
    public Optional<Integer> findClearRevision(int conversationId) {
        return dslContext.select(VISI_CONVERSATION.CLEAR_REVISION)
                .from(VISI_CONVERSATION)
                .where(VISI_CONVERSATION.ID.eq(conversationId))
                .fetchOptional(VISI_CONVERSATION.CLEAR_REVISION);
    }

    /** Visibility test: a conversation that holds turns, or one that has been cleared at
     *  least once ({@link #markCleared}). */
    private Condition visible() {
        // For example, a new conversation (no turns, revision 0) is hidden. After one turn, or
        // after a clear (revision 1, turns deleted), it is shown.
        return hasTurns().or(VISI_CONVERSATION.CLEAR_REVISION.gt(0));
    }

    /**
     * Correlated "has at least one turn" test for the outer {@code VISI_CONVERSATION} row.
     */
    private Condition hasTurns() {
        // Correlates on VISI_CONVERSATION.ID, so it only works inside a query whose FROM includes
        // VISI_CONVERSATION.
        return exists(dslContext.selectOne()
                .from(VISI_CONVERSATION_TURN)
                .where(VISI_CONVERSATION_TURN.CONVERSATION_ID.eq(VISI_CONVERSATION.ID)));
    }

    /**
     * Compares against the enum constant's name, the same form create() stores through
     * surface().name().
     */
    private static Condition everywhereOnly() {
        return VISI_CONVERSATION.SURFACE.eq(VisiConversationSurface.EVERYWHERE.name());
    }

    private static Condition ownedBy(int workspaceUserId) {
        return VISI_CONVERSATION.OWNER_WORKSPACE_USER_ID.eq(workspaceUserId);
    }

    /**
     * Reads the subquery columns by their aliases because they aren't table fields. The two nulls
     * fill constructor slots that this query doesn't select.
     */
    private VisiConversationSummary toSummary(org.jooq.Record row) {
        return new VisiConversationSummary(
                row.get(VISI_CONVERSATION.ID),
                row.get(VISI_CONVERSATION.TITLE),
                row.get(VISI_CONVERSATION.PAGE_ID),
                null,
                null,
                fromJsonb(row.get(VISI_CONVERSATION.PAGE_PARAMS)),
                row.get(FIRST_PROMPT, String.class),
                row.get(TURN_COUNT, Integer.class),
                row.get(VISI_CONVERSATION.UPDATED_AT));
    }

    /**
     * Returns the stored JSON text unchanged, without parsing it.
     */
    private static String asText(JSONB json) {
        return json == null ? null : json.data();
    }

    /**
     * Null or empty maps are stored as SQL null rather than {}, which also makes the page-params
     * deletes match nothing. A serialisation failure is logged and likewise yields null rather
     * than failing the insert.
     */
    private JSONB toJsonb(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        try {
            return JSONB.valueOf(objectMapper.writeValueAsString(params));
        } catch (Exception e) {
            log.warn("Could not store Visi conversation page params: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Never returns null. A missing or unreadable value becomes an empty immutable map, so callers
     * can iterate the result without checks.
     */
    private Map<String, String> fromJsonb(JSONB json) {
        if (json == null) {
            return Map.of();
        }
        try {
            return objectMapper.readValue(json.data(), PAGE_PARAMS_TYPE);
        } catch (Exception e) {
            log.warn("Could not read Visi conversation page params: {}", e.getMessage());
            return Map.of();
        }
    }
}
