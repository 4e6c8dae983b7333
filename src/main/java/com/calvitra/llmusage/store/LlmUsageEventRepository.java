/*
 * Writes usage events to the llm_usage_event table with jOOQ and deletes expired ones for
 * retention. An insert builds one multi-row statement from each event's flattened record, skips
 * conflicting event ids and returns the count actually written. A purge runs one batch per call
 * inside a transaction the caller already has open. It sets transaction-local lock and statement
 * timeouts, tries a transaction-scoped advisory lock, and deletes only if it won that lock, so
 * concurrent purges yield instead of waiting.
 */
package com.calvitra.llmusage.store;

import static com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.val;

import com.calvitra.documentstore.db.tables.records.LlmUsageEventRecord;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.llmusage.LlmProviderIdentity;
import com.calvitra.llmusage.LlmUsageEvent;
import com.calvitra.llmusage.NormalizedUsage;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.OptionalInt;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * jOOQ inserts of usage events and batched retention deletes.
 */
@Repository
@RequiredArgsConstructor
public class LlmUsageEventRepository implements LlmUsageEventStore {

  /**
   * Hashed by hashtext into the advisory lock key, so every purge through this class contends for
   * the same lock.
   */
  static final String PURGE_LOCK_NAME = "llm_usage_event_purge";

  // model names are truncated to this length before they are stored
  private static final int MODEL_MAX_LENGTH = 255;

  private final DSLContext dsl;

  @Override
  public int insertIgnoringDuplicates(List<LlmUsageEvent> events, Duration statementTimeout) {
    // Null or empty input issues no query, which also keeps get(0) below from failing.
    if (events == null || events.isEmpty()) {
      return 0;
    }
    // The first event seeds the statement and each later one adds a row via newRecord, so three
    // events become one INSERT with three value rows.
    var insert = dsl.insertInto(LLM_USAGE_EVENT).set(toRecord(events.get(0)));
    for (LlmUsageEvent event : events.subList(1, events.size())) {
      insert = insert.newRecord().set(toRecord(event));
    }
    // rows whose event_id already exists are skipped
    return insert
        .onConflict(LLM_USAGE_EVENT.EVENT_ID)
        .doNothing()
        .queryTimeout(timeoutSeconds(statementTimeout))
        .execute();
  }

  /**
   * Deletes one batch of the oldest events before the cutoff inside the caller's transaction.
   *
   * <p>Returns empty without deleting when another purge holds the transaction-scoped advisory
   * lock.
   */
  public OptionalInt deleteExpiredBatchUnlessAnotherPurgeHoldsTheLock(
      Instant cutoff, int batchSize, Duration lockTimeout, Duration statementTimeout) {
    if (!TransactionSynchronizationManager.isActualTransactionActive()) {
      // set_config(_, _, true) and the advisory lock are transaction-local
      throw new IllegalStateException(
          "A usage purge batch holds its lock for one transaction;"
              + " start one first");
    }
    // Both timeouts are set before the lock attempt so they bound the lock query and the delete
    // that follow it.
    setLocal("lock_timeout", lockTimeout);
    setLocal("statement_timeout", statementTimeout);
    // pg_try_advisory_xact_lock returns at once instead of waiting, and the lock is held until the
    // transaction commits or rolls back.
    Boolean claimed =
        dsl.select(field("pg_try_advisory_xact_lock(hashtext({0}))", Boolean.class, val(PURGE_LOCK_NAME)))
            .fetchOne(0, Boolean.class);
    // A null result counts as losing the lock, just like false.
    if (!Boolean.TRUE.equals(claimed)) {
      return OptionalInt.empty();
    }
    // The subquery picks the oldest rows strictly before the cutoff, at most batchSize of them,
    // and the outer delete removes those ids; with 12,000 expired rows and a batch of 5,000, one
    // call leaves 7,000 for later calls.
    int deleted =
        dsl.deleteFrom(LLM_USAGE_EVENT)
            .where(
                LLM_USAGE_EVENT
                    .ID
                    .in(
                        dsl.select(LLM_USAGE_EVENT.ID)
                            .from(LLM_USAGE_EVENT)
                            .where(
                                LLM_USAGE_EVENT.OCCURRED_AT.lt(
                                    OffsetDateTime.ofInstant(cutoff, ZoneOffset.UTC)))
                            .orderBy(LLM_USAGE_EVENT.OCCURRED_AT)
                            .limit(batchSize)))
            .execute();
    // May be 0 when nothing has expired, which differs from the empty result of losing the lock.
    return OptionalInt.of(deleted);
  }

  /**
   * Sends the value as whole milliseconds with an "ms" suffix, floored at 1, so a zero duration
   * becomes "1ms" rather than 0, which PostgreSQL reads as no timeout.
   */
  private void setLocal(String setting, Duration timeout) {
    dsl.select(
            field(
                "set_config({0}, {1}, true)",
                String.class, val(setting), val(Math.max(1L, timeout.toMillis()) + "ms")))
        .fetch();
  }

  /**
   * JDBC query timeouts are whole seconds: toSeconds truncates and anything below one second is
   * raised to 1, so 500 ms gives 1 and 2.9 s gives 2; toIntExact throws past int range.
   */
  private static int timeoutSeconds(Duration timeout) {
    return Math.toIntExact(Math.max(1L, timeout.toSeconds()));
  }

  /**
   * Flattens the nested attribution, initiator, provider and usage parts into one row, storing
   * enums by name() and features by getKey().
   */
  private LlmUsageEventRecord toRecord(LlmUsageEvent event) {
    LlmCallAttribution attribution = event.attribution();
    LlmCallInitiator initiator = attribution.initiator();
    LlmProviderIdentity provider = event.provider();
    NormalizedUsage usage = event.usage();
    LlmUsageEventRecord row = dsl.newRecord(LLM_USAGE_EVENT);
    row.setEventId(event.eventId());
    row.setRoundId(event.roundId());
    row.setAttemptOrdinal(event.attemptOrdinal());
    row.setOccurredAt(OffsetDateTime.ofInstant(event.occurredAt(), ZoneOffset.UTC));
    row.setWorkspaceId(initiator.workspaceId());
    row.setUsername(initiator.username());
    row.setSource(initiator.source().name());
    row.setFeature(attribution.feature().getKey());
    // The sub-feature is optional and is stored as null when absent.
    row.setSubFeature(
        attribution.subFeature() == null ? null : attribution.subFeature().getKey());
    row.setProvider(provider.framework().name());
    // StringUtils.left keeps at most 255 characters and passes a null model through.
    row.setModel(StringUtils.left(provider.model(), MODEL_MAX_LENGTH));
    row.setConnectionId(provider.connectionId());
    row.setPromptTokens(usage.inputTokens());
    row.setCompletionTokens(usage.outputTokens());
    row.setCacheReadInputTokens(usage.cacheReadInputTokens());
    row.setCacheWriteInputTokens(usage.cacheWriteInputTokens());
    row.setStreamed(event.streamed());
    row.setOutcome(event.outcome().name());
    row.setDispatch(event.dispatch().name());
    row.setCoverage(event.coverage().name());
    return row;
  }
}
