/*
 * Stores and reads writer-surface conversations in PostgreSQL through jOOQ: conversation rows,
 * their numbered turns, per-owner retired conversation keys, and pending bind intents that tie a
 * conversation key to a document. Most reads, renames and deletes go through ownWriter, so they
 * only see rows that belong to the given workspace user and the WRITER surface. Writes are meant
 * to run inside one transaction: limitWaits bounds how long later statements may wait,
 * lockNamespace and lockConversation serialize competing callers, and appendTurn numbers a turn
 * from lastSeq. Two calls to lastSeq see the same maximum unless the conversation row is locked
 * first, so appendTurn only gets a unique sequence while the caller holds that lock.
 */
package com.calvitra.visi.writer.repository;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.documentstore.db.tables.VisiConversation;
import com.calvitra.documentstore.db.tables.VisiConversationTurn;
import com.calvitra.documentstore.db.tables.VisiWriterBindIntent;
import com.calvitra.documentstore.db.tables.VisiWriterRetiredKey;
import com.calvitra.visi.conversation.dto.VisiConversationSurface;
import com.calvitra.visi.writer.dto.WriterDocumentRef;
import com.calvitra.visi.writer.dto.WriterEditorView;
import com.calvitra.visi.writer.dto.WriterOwner;
import com.calvitra.visi.writer.dto.WriterSubject;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.Record4;
import org.jooq.Record5;
import org.jooq.Record6;
import org.jooq.Record7;
import org.jooq.Record8;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.springframework.stereotype.Repository;

/**
 * Persistence for writer conversations, their turns, retired conversation keys and bind intents.
 */
@Repository
@RequiredArgsConstructor
public class VisiWriterConversationRepository {
  /**
   * Enum name written to the SURFACE column on insert and compared in every writer-scoped filter.
   */
  private static final String WRITER = VisiConversationSurface.WRITER.name();

  private final DSLContext dslContext;

  public void lockNamespace(long lockId) {
    // pg_advisory_xact_lock blocks until the lock is free and releases it only when the
    // transaction ends. Callers passing the same lockId therefore run one at a time. Outside an
    // explicit transaction the lock would be released as soon as this statement's own transaction
    // completes. fetch() is what actually runs the select.
    dslContext.select(DSL.field("pg_advisory_xact_lock({0})", SQLDataType.OTHER, DSL.val(lockId))).fetch();
  }

  public void limitWaits(long lockTimeoutMillis, long statementTimeoutMillis, long idleTimeoutMillis) {
    // All three settings go in one select, so there is one round trip. They only affect statements
    // that run after this one in the same transaction. It must therefore come before the locking
    // calls if lock waits are to be bounded.
    dslContext
        .select(
            setLocal("lock_timeout", lockTimeoutMillis),
            setLocal("statement_timeout", statementTimeoutMillis),
            setLocal("idle_in_transaction_session_timeout", idleTimeoutMillis))
        .fetch();
  }

  /**
   * True once retire has stored this key for this owner. Because the lookup is per owner, the same
   * UUID retired by another user does not count, and the surface is not checked.
   */
  public boolean isRetired(int workspaceUserId, UUID conversationKey) {
    return dslContext.fetchExists(
        dslContext.selectOne()
            .from(VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY)
            .where(VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.OWNER_WORKSPACE_USER_ID.eq(workspaceUserId))
            .and(VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.CONVERSATION_KEY.eq(conversationKey)));
  }

  public Optional<StoredConversation> findByKey(int workspaceUserId, UUID conversationKey) {
    // Empty when no writer conversation with this key belongs to the owner. A row on another
    // surface with the same key is also excluded.
    return dslContext
        .select(
            VisiConversation.VISI_CONVERSATION.ID,
            VisiConversation.VISI_CONVERSATION.CONVERSATION_KEY,
            VisiConversation.VISI_CONVERSATION.IDENTITY_DIGEST,
            VisiConversation.VISI_CONVERSATION.SNAPSHOT,
            VisiConversation.VISI_CONVERSATION.TITLE)
        .from(VisiConversation.VISI_CONVERSATION)
        .where(ownWriter(workspaceUserId))
        .and(VisiConversation.VISI_CONVERSATION.CONVERSATION_KEY.eq(conversationKey))
        .fetchOptional(raw -> {
          // The unchecked cast relies on the select list above: five columns in this order.
          // Changing the select means changing this cast and the constructor call together.
          var row = (Record5<Integer, UUID, String, JSONB, String>) raw;
          return new StoredConversation(row.value1(), row.value2(), row.value3(), row.value4(), row.value5());
        });
  }

  public Optional<String> findSurface(int workspaceUserId, int conversationId) {
    // Filters on owner and id only, not ownWriter, so it also returns surfaces other than WRITER.
    // A caller can use it to tell a conversation on another surface apart from one that is missing
    // or not owned.
    return dslContext
        .select(VisiConversation.VISI_CONVERSATION.SURFACE)
        .from(VisiConversation.VISI_CONVERSATION)
        .where(VisiConversation.VISI_CONVERSATION.OWNER_WORKSPACE_USER_ID.eq(workspaceUserId))
        .and(VisiConversation.VISI_CONVERSATION.ID.eq(conversationId))
        .fetchOptional(VisiConversation.VISI_CONVERSATION.SURFACE);
  }

  public Optional<UUID> findKeyById(int workspaceUserId, int conversationId) {
    // Uses the same writer scope as findByKey, but in the other direction: it resolves a numeric
    // id to its key.
    return dslContext
        .select(VisiConversation.VISI_CONVERSATION.CONVERSATION_KEY)
        .from(VisiConversation.VISI_CONVERSATION)
        .where(ownWriter(workspaceUserId))
        .and(VisiConversation.VISI_CONVERSATION.ID.eq(conversationId))
        .fetchOptional(VisiConversation.VISI_CONVERSATION.CONVERSATION_KEY);
  }

  /** Serializes concurrent writers on one conversation: the first held row lock orders the rest. */
  public void lockConversation(int conversationId) {
    // SELECT ... FOR UPDATE with no owner filter; the row lock lasts until commit or rollback. An
    // unknown id matches nothing, locks nothing and returns without error.
    dslContext
        .select(VisiConversation.VISI_CONVERSATION.ID)
        .from(VisiConversation.VISI_CONVERSATION)
        .where(VisiConversation.VISI_CONVERSATION.ID.eq(conversationId))
        .forUpdate()
        .fetch();
  }

  public int insertConversation(NewConversation conversation) {
    // SURFACE and PAGE_ID are always fixed values here. The identity digest comes from the subject
    // and the ids from the owner. RETURNING gives back the generated id in the same statement.
    return dslContext
        .insertInto(VisiConversation.VISI_CONVERSATION)
        .set(VisiConversation.VISI_CONVERSATION.WORKSPACE_ID, conversation.owner().workspaceId())
        .set(VisiConversation.VISI_CONVERSATION.OWNER_WORKSPACE_USER_ID, conversation.owner().workspaceUserId())
        .set(VisiConversation.VISI_CONVERSATION.SURFACE, WRITER)
        .set(VisiConversation.VISI_CONVERSATION.PAGE_ID, "writer")
        .set(VisiConversation.VISI_CONVERSATION.IDENTITY_DIGEST, conversation.subject().digest())
        .set(VisiConversation.VISI_CONVERSATION.PAGE_PARAMS, conversation.pageParams())
        .set(VisiConversation.VISI_CONVERSATION.CONVERSATION_KEY, conversation.conversationKey())
        .set(VisiConversation.VISI_CONVERSATION.SNAPSHOT, conversation.snapshot())
        .set(VisiConversation.VISI_CONVERSATION.SOURCE_SELECTION, conversation.sourceSelection())
        .set(VisiConversation.VISI_CONVERSATION.TITLE, conversation.title())
        .returning(VisiConversation.VISI_CONVERSATION.ID)
        .fetchSingle()
        .getId();
  }

  /** Highest assigned turn sequence; 0 for a conversation with no turns yet. */
  public int lastSeq(int conversationId) {
    // MAX over zero rows is NULL, and COALESCE turns that into 0. Example: turns with seq 1, 2 and
    // 5 give 5; no turns give 0.
    return dslContext
        .select(DSL.coalesce(DSL.max(VisiConversationTurn.VISI_CONVERSATION_TURN.SEQ), DSL.inline(0)))
        .from(VisiConversationTurn.VISI_CONVERSATION_TURN)
        .where(VisiConversationTurn.VISI_CONVERSATION_TURN.CONVERSATION_ID.eq(conversationId))
        .fetchSingle()
        .value1();
  }

  public int appendTurn(int conversationId, NewTurn turn) {
    // The next sequence is one past the current maximum. An empty conversation gets 1, and one
    // whose highest seq is 3 gets 4. Gaps are never filled.
    var seq = lastSeq(conversationId) + 1;
    dslContext
        .insertInto(VisiConversationTurn.VISI_CONVERSATION_TURN)
        .set(VisiConversationTurn.VISI_CONVERSATION_TURN.CONVERSATION_ID, conversationId)
        .set(VisiConversationTurn.VISI_CONVERSATION_TURN.SEQ, seq)
        .set(VisiConversationTurn.VISI_CONVERSATION_TURN.USER_PROMPT, turn.question())
        .set(VisiConversationTurn.VISI_CONVERSATION_TURN.ASSISTANT_RESPONSE, turn.answer())
        .set(VisiConversationTurn.VISI_CONVERSATION_TURN.CITATIONS, turn.citations())
        .set(VisiConversationTurn.VISI_CONVERSATION_TURN.SOURCES, turn.sources())
        .set(VisiConversationTurn.VISI_CONVERSATION_TURN.CLARIFICATION_ANSWERS, turn.clarificationAnswers())
        .set(VisiConversationTurn.VISI_CONVERSATION_TURN.GRAPHIC, turn.graphic())
        .execute();
    // Returns the sequence just written so the caller can refer to the new turn.
    return seq;
  }

  /** Applies a binding promotion to the row itself: digest, params and snapshot move together. */
  public void promote(int conversationId, WriterSubject subject, JSONB pageParams, JSONB snapshot) {
    // Matches on id alone, with no owner or surface filter, unlike the ownWriter-scoped methods.
    // Title, source selection and UPDATED_AT are left unchanged.
    dslContext
        .update(VisiConversation.VISI_CONVERSATION)
        .set(VisiConversation.VISI_CONVERSATION.IDENTITY_DIGEST, subject.digest())
        .set(VisiConversation.VISI_CONVERSATION.PAGE_PARAMS, pageParams)
        .set(VisiConversation.VISI_CONVERSATION.SNAPSHOT, snapshot)
        .where(VisiConversation.VISI_CONVERSATION.ID.eq(conversationId))
        .execute();
  }

  /** Persists the latest source selection and bumps the conversation's update time. */
  public void recordActivity(int conversationId, JSONB sourceSelection) {
    // UPDATED_AT comes from the application clock, not the database clock. list sorts by this
    // column, so calling this moves the conversation to the front of the list.
    dslContext
        .update(VisiConversation.VISI_CONVERSATION)
        .set(VisiConversation.VISI_CONVERSATION.SOURCE_SELECTION, sourceSelection)
        .set(VisiConversation.VISI_CONVERSATION.UPDATED_AT, OffsetDateTime.now())
        .where(VisiConversation.VISI_CONVERSATION.ID.eq(conversationId))
        .execute();
  }

  public void retire(int workspaceId, int workspaceUserId, UUID conversationKey) {
    // ON CONFLICT DO NOTHING with no target skips any unique-constraint conflict instead of
    // raising it. Retiring a key that is already stored therefore does not fail the transaction.
    dslContext
        .insertInto(VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY)
        .set(VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.OWNER_WORKSPACE_USER_ID, workspaceUserId)
        .set(VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.CONVERSATION_KEY, conversationKey)
        .set(VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.WORKSPACE_ID, workspaceId)
        .onConflictDoNothing()
        .execute();
  }

  public void recordBindIntent(
      WriterOwner owner, UUID conversationKey, WriterSubject document, WriterEditorView editorView) {
    // A plain insert with no conflict handling. The editor view is stored by its enum name, which
    // findBindIntent turns back into a value with WriterEditorView.parse.
    dslContext
        .insertInto(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT)
        .set(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_WORKSPACE_USER_ID, owner.workspaceUserId())
        .set(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.CONVERSATION_KEY, conversationKey)
        .set(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.WORKSPACE_ID, owner.workspaceId())
        .set(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_TYPE, document.ownerType())
        .set(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_ID, document.ownerId())
        .set(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.DOCUMENT_ID, document.documentIdAsInt())
        .set(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.EDITOR_VIEW, editorView.name())
        .execute();
  }

  public Optional<WriterDocumentRef> findBindIntent(int workspaceUserId, UUID conversationKey) {
    // Empty in three cases: no intent exists, the stored owner type literal is unknown, or the
    // stored editor view no longer parses. fetchOptional throws if more than one row matches this
    // owner and key.
    return dslContext
        .select(
            VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_TYPE,
            VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_ID,
            VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.DOCUMENT_ID,
            VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.EDITOR_VIEW)
        .from(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT)
        .where(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_WORKSPACE_USER_ID.eq(workspaceUserId))
        .and(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.CONVERSATION_KEY.eq(conversationKey))
        .fetchOptional()
        .flatMap(row -> {
          // The lookupLiteral method on a jOOQ-generated enum returns null for a literal it does
          // not know. That case is treated the same as a missing intent, not as an error.
          var ownerType = DocumentEntityType.lookupLiteral(row.value1());
          if (ownerType == null) {
            return Optional.empty();
          }
          // The integer document id is turned back into a String for WriterDocumentRef. For
          // example, 42 becomes "42".
          return WriterEditorView.parse(row.value4())
              .map(editorView ->
                  new WriterDocumentRef(ownerType, row.value2(), String.valueOf(row.value3()), editorView));
        });
  }

  public void deleteBindIntent(int workspaceUserId, UUID conversationKey) {
    // Removes every intent for this owner and key; when there are none, it does nothing.
    dslContext
        .deleteFrom(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT)
        .where(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_WORKSPACE_USER_ID.eq(workspaceUserId))
        .and(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.CONVERSATION_KEY.eq(conversationKey))
        .execute();
  }

  public void deleteBindIntentsForRecord(int workspaceId, DocumentEntityType ownerType, int ownerId) {
    // Works across the whole workspace, clearing every user's intents that point at the record.
    // The owner type is compared by its literal, the same form findBindIntent maps back with
    // lookupLiteral.
    dslContext
        .deleteFrom(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT)
        .where(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.WORKSPACE_ID.eq(workspaceId))
        .and(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_TYPE.eq(ownerType.getLiteral()))
        .and(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_ID.eq(ownerId))
        .execute();
  }

  public boolean delete(int workspaceUserId, int conversationId) {
    // True only when a row matched owner, WRITER surface and id. Ids on other surfaces or owned by
    // other users give false.
    return dslContext
            .deleteFrom(VisiConversation.VISI_CONVERSATION)
            .where(ownWriter(workspaceUserId))
            .and(VisiConversation.VISI_CONVERSATION.ID.eq(conversationId))
            .execute()
        > 0;
  }

  /**
   * Deletes every writer conversation in the workspace referencing a deleted record: those whose page
   * params contain the saved-under match, and those whose snapshot contains the drafted-under match.
   */
  public int deleteForRecord(int workspaceId, JSONB savedUnderRecord, JSONB draftedUnderRecord) {
    // Covers every owner in the workspace and returns the number of rows removed. Either match is
    // enough: a conversation whose page params contain savedUnderRecord is deleted even if its
    // snapshot does not contain draftedUnderRecord.
    return dslContext
        .deleteFrom(VisiConversation.VISI_CONVERSATION)
        .where(VisiConversation.VISI_CONVERSATION.WORKSPACE_ID.eq(workspaceId))
        .and(VisiConversation.VISI_CONVERSATION.SURFACE.eq(WRITER))
        .and(contains(VisiConversation.VISI_CONVERSATION.PAGE_PARAMS, savedUnderRecord)
            .or(contains(VisiConversation.VISI_CONVERSATION.SNAPSHOT, draftedUnderRecord)))
        .execute();
  }

  public boolean rename(int workspaceUserId, int conversationId, String title) {
    // False when the id is unknown, belongs to another user or is not on the WRITER surface.
    // Otherwise it overwrites any existing title.
    return dslContext
            .update(VisiConversation.VISI_CONVERSATION)
            .set(VisiConversation.VISI_CONVERSATION.TITLE, title)
            .where(ownWriter(workspaceUserId))
            .and(VisiConversation.VISI_CONVERSATION.ID.eq(conversationId))
            .execute()
        > 0;
  }

  /** Sets the title only while the conversation has none, leaving existing titles untouched. */
  public boolean nameIfUnnamed(int workspaceUserId, int conversationId, String title) {
    // The null check runs inside the UPDATE itself, so check and write happen in one statement.
    // Under PostgreSQL's row locking, a second concurrent caller re-checks the condition after the
    // first commits, sees a title and gets false. An empty-string title counts as named.
    return dslContext
            .update(VisiConversation.VISI_CONVERSATION)
            .set(VisiConversation.VISI_CONVERSATION.TITLE, title)
            .where(ownWriter(workspaceUserId))
            .and(VisiConversation.VISI_CONVERSATION.ID.eq(conversationId))
            .and(VisiConversation.VISI_CONVERSATION.TITLE.isNull())
            .execute()
        > 0;
  }

  /** Most recent turns up to the limit, oldest first. */
  public List<StoredTurn> recentTurns(int conversationId, int limit) {
    // Sorting descending and then applying the limit picks the newest turns. The reversal below
    // puts them back in oldest-first order. Example: seqs 1 to 5 with limit 2 fetch [5, 4] and
    // return [4, 5].
    var newestFirst = dslContext
        .select(
            VisiConversationTurn.VISI_CONVERSATION_TURN.SEQ,
            VisiConversationTurn.VISI_CONVERSATION_TURN.USER_PROMPT,
            VisiConversationTurn.VISI_CONVERSATION_TURN.ASSISTANT_RESPONSE,
            VisiConversationTurn.VISI_CONVERSATION_TURN.CLARIFICATION_ANSWERS)
        .from(VisiConversationTurn.VISI_CONVERSATION_TURN)
        .where(VisiConversationTurn.VISI_CONVERSATION_TURN.CONVERSATION_ID.eq(conversationId))
        .orderBy(VisiConversationTurn.VISI_CONVERSATION_TURN.SEQ.desc())
        .limit(limit)
        .fetch(raw -> {
          // The cast matches the four selected columns in order.
          var row = (Record4<Integer, String, String, JSONB>) raw;
          return new StoredTurn(row.value1(), row.value2(), row.value3(), row.value4());
        });
    // A copy is reversed so the list returned by fetch is not modified in place.
    var oldestFirst = new ArrayList<>(newestFirst);
    Collections.reverse(oldestFirst);
    return oldestFirst;
  }

  /**
   * Alias given to the turn-count subquery column.
   */
  private static final String TURN_COUNT = "turn_count";

  /**
   * The owner's writer conversations, most recently updated first, with each one's turn count and
   * first prompt. {@code identityDigest} narrows to a single document's conversations; null spans the
   * owner's whole writer surface.
   */
  public List<ListedConversation> list(int workspaceUserId, String identityDigest) {
    // A correlated scalar subquery, run per conversation row, that counts that conversation's
    // turns. A conversation with no turns gets 0.
    var turnCount = DSL.field(DSL.selectCount()
            .from(VisiConversationTurn.VISI_CONVERSATION_TURN)
            .where(VisiConversationTurn.VISI_CONVERSATION_TURN.CONVERSATION_ID.eq(VisiConversation.VISI_CONVERSATION.ID)))
        .as(TURN_COUNT);
    // Prompt of the lowest-sequence turn; it is null when the conversation has no turns.
    var firstPrompt = DSL.field(DSL.select(VisiConversationTurn.VISI_CONVERSATION_TURN.USER_PROMPT)
            .from(VisiConversationTurn.VISI_CONVERSATION_TURN)
            .where(VisiConversationTurn.VISI_CONVERSATION_TURN.CONVERSATION_ID.eq(VisiConversation.VISI_CONVERSATION.ID))
            .orderBy(VisiConversationTurn.VISI_CONVERSATION_TURN.SEQ.asc())
            .limit(1))
        .as(FIRST_PROMPT);
    // With a null digest the scope stays at the owner's writer conversations. A non-null digest
    // adds an exact match on IDENTITY_DIGEST.
    var scope = ownWriter(workspaceUserId);
    if (identityDigest != null) {
      scope = scope.and(VisiConversation.VISI_CONVERSATION.IDENTITY_DIGEST.eq(identityDigest));
    }
    // Ties on UPDATED_AT fall back to id descending, so rows with equal timestamps always come out
    // in the same order.
    return dslContext
        .select(
            VisiConversation.VISI_CONVERSATION.ID,
            VisiConversation.VISI_CONVERSATION.TITLE,
            VisiConversation.VISI_CONVERSATION.PAGE_PARAMS,
            VisiConversation.VISI_CONVERSATION.SNAPSHOT,
            VisiConversation.VISI_CONVERSATION.UPDATED_AT,
            turnCount,
            firstPrompt)
        .from(VisiConversation.VISI_CONVERSATION)
        .where(scope)
        .orderBy(VisiConversation.VISI_CONVERSATION.UPDATED_AT.desc(), VisiConversation.VISI_CONVERSATION.ID.desc())
        .fetch(raw -> {
          // The cast follows the seven selected columns in order. A null count is mapped to 0
          // before it is unboxed into the int field.
          var row = (Record7<Integer, String, JSONB, JSONB, OffsetDateTime, Integer, String>) raw;
          return new ListedConversation(
              row.value1(),
              row.value2(),
              row.value3(),
              row.value4(),
              row.value5(),
              row.value6() == null ? 0 : row.value6(),
              row.value7());
        });
  }

  /** One owned writer conversation with its key, title, page params, snapshot and source selection. */
  public Optional<StoredDetail> findDetail(int workspaceUserId, int conversationId) {
    // Scoped with ownWriter and looked up by id. Unlike findByKey, it returns page params and
    // source selection, but not the identity digest.
    return dslContext
        .select(
            VisiConversation.VISI_CONVERSATION.ID,
            VisiConversation.VISI_CONVERSATION.CONVERSATION_KEY,
            VisiConversation.VISI_CONVERSATION.TITLE,
            VisiConversation.VISI_CONVERSATION.PAGE_PARAMS,
            VisiConversation.VISI_CONVERSATION.SNAPSHOT,
            VisiConversation.VISI_CONVERSATION.SOURCE_SELECTION)
        .from(VisiConversation.VISI_CONVERSATION)
        .where(ownWriter(workspaceUserId))
        .and(VisiConversation.VISI_CONVERSATION.ID.eq(conversationId))
        .fetchOptional(raw -> {
          // The cast follows the six selected columns in order.
          var row = (Record6<Integer, UUID, String, JSONB, JSONB, JSONB>) raw;
          return new StoredDetail(row.value1(), row.value2(), row.value3(), row.value4(), row.value5(), row.value6());
        });
  }

  /** All turns of a conversation, in ascending sequence order. */
  public List<DetailTurn> turns(int conversationId) {
    // No owner or surface filter: an unknown id simply gives an empty list. Unlike recentTurns, it
    // returns every turn with its citations, sources, creation time and graphic.
    return dslContext
        .select(
            VisiConversationTurn.VISI_CONVERSATION_TURN.SEQ,
            VisiConversationTurn.VISI_CONVERSATION_TURN.USER_PROMPT,
            VisiConversationTurn.VISI_CONVERSATION_TURN.ASSISTANT_RESPONSE,
            VisiConversationTurn.VISI_CONVERSATION_TURN.CITATIONS,
            VisiConversationTurn.VISI_CONVERSATION_TURN.SOURCES,
            VisiConversationTurn.VISI_CONVERSATION_TURN.CLARIFICATION_ANSWERS,
            VisiConversationTurn.VISI_CONVERSATION_TURN.CREATED_AT,
            VisiConversationTurn.VISI_CONVERSATION_TURN.GRAPHIC)
        .from(VisiConversationTurn.VISI_CONVERSATION_TURN)
        .where(VisiConversationTurn.VISI_CONVERSATION_TURN.CONVERSATION_ID.eq(conversationId))
        .orderBy(VisiConversationTurn.VISI_CONVERSATION_TURN.SEQ.asc())
        .fetch(raw -> {
          // The cast follows the eight selected columns in order, so DetailTurn receives them in
          // the same positions.
          var row = (Record8<Integer, String, String, JSONB, JSONB, JSONB, OffsetDateTime, JSONB>) raw;
          return new DetailTurn(
              row.value1(), row.value2(), row.value3(), row.value4(), row.value5(), row.value6(), row.value7(),
              row.value8());
        });
  }

  /**
   * Owner plus WRITER surface, shared by every method that must not read or change other users'
   * rows or other surfaces.
   */
  private static Condition ownWriter(int workspaceUserId) {
    return VisiConversation.VISI_CONVERSATION.OWNER_WORKSPACE_USER_ID.eq(workspaceUserId)
        .and(VisiConversation.VISI_CONVERSATION.SURFACE.eq(WRITER));
  }

  /**
   * JSONB containment: true when the column contains the match fragment. Column on the left, fragment
   * on the right: flipping the operands flips the semantics.
   */
  private static Condition contains(Field<JSONB> column, JSONB match) {
    // The fragment's text is bound as a parameter and cast to jsonb. Example: a column holding
    // {"a":1,"b":2} contains {"a":1}, but not the other way round. A null match throws
    // NullPointerException at match.data().
    return DSL.condition("{0} @> {1}", column, DSL.val(match.data()).cast(SQLDataType.JSONB));
  }

  /**
   * Alias given to the first-prompt subquery column.
   */
  private static final String FIRST_PROMPT = "first_prompt";

  /**
   * set_config(..., true) is transaction-local, like SET LOCAL: the value reverts when the transaction
   * ends. The timeout is at least one millisecond.
   */
  private static Field<String> setLocal(String setting, long millis) {
    // Both the setting name and the value are bound parameters. Example: 2500 becomes "2500ms",
    // while 0 or -5 becomes "1ms". PostgreSQL reads 0 as turning these timeouts off, so the clamp
    // keeps a limit in place.
    return DSL.field(
        "set_config({0}, {1}, true)",
        SQLDataType.VARCHAR,
        DSL.val(setting),
        DSL.val(Math.max(1L, millis) + "ms"));
  }

  /**
   * Holds the five columns findByKey selects, in the same order.
   */
  public record StoredConversation(
      int id, UUID conversationKey, String identityDigest, JSONB snapshot, String title) {}

  /**
   * question and answer hold USER_PROMPT and ASSISTANT_RESPONSE; seq keeps each turn's position.
   */
  public record StoredTurn(int seq, String question, String answer, JSONB clarificationAnswers) {}

  /**
   * Input to insertConversation. The owner supplies workspace and user ids, and the subject
   * supplies the identity digest.
   */
  public record NewConversation(
      WriterOwner owner,
      UUID conversationKey,
      WriterSubject subject,
      JSONB pageParams,
      JSONB snapshot,
      JSONB sourceSelection,
      String title) {}

  /**
   * Input to appendTurn. The sequence number is not part of it because appendTurn assigns one.
   */
  public record NewTurn(
      String question,
      String answer,
      JSONB citations,
      JSONB sources,
      JSONB clarificationAnswers,
      JSONB graphic) {}

  /**
   * One list entry. turnCount is 0 and firstPrompt is null for a conversation with no turns.
   */
  public record ListedConversation(
      int id,
      String title,
      JSONB pageParams,
      JSONB snapshot,
      OffsetDateTime updatedAt,
      int turnCount,
      String firstPrompt) {}

  /**
   * Holds the six columns findDetail selects, in the same order.
   */
  public record StoredDetail(
      int id,
      UUID conversationKey,
      String title,
      JSONB pageParams,
      JSONB snapshot,
      JSONB sourceSelection) {}

  /**
   * A full turn as read by turns, including citations, sources, graphic and its creation time.
   */
  public record DetailTurn(
      int seq,
      String question,
      String answer,
      JSONB citations,
      JSONB sources,
      JSONB clarificationAnswers,
      OffsetDateTime createdAt,
      JSONB graphic) {}
}
