/*
 * Stores a build's run state in MATRIX_SHRED and moves it through pending, running and finished.
 * claimNext takes the oldest pending row under a database-wide advisory lock and marks it RUNNING.
 * An attempt id is then fixed with assignAttemptIfMissing, and every later worker write
 * (heartbeat, progress, requeue, finish) goes through ownedBy, so it lands only while that same
 * attempt holds a RUNNING row. A sweep reads the database clock, lists runs whose heartbeat is
 * older than a cutoff and fails each one with a second stale check. Failed runs can be reset for
 * retry, which also clears the per-document derived rows.
 */
package com.calvitra.matrixshred.repository;

import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_COUNT;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_PARAGRAPH;
import static com.calvitra.documentstore.db.Tables.SSE_RUN;
import static com.calvitra.matrixshred.entity.MatrixShredStatus.FAILED;
import static com.calvitra.matrixshred.entity.MatrixShredStatus.PENDING;
import static com.calvitra.matrixshred.entity.MatrixShredStatus.RUNNING;
import static com.calvitra.sse.api.RunState.ACTIVE;

import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;
import com.calvitra.matrixshred.entity.MatrixShredDocumentStatus;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.entity.MatrixShredRunErrorCode;
import com.calvitra.matrixshred.entity.MatrixShredStatus;
import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.SelectConditionStep;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/** Coordinates one build's whole-run lifecycle: claim, heartbeat, finish, and retry. */
@Repository
@RequiredArgsConstructor
public class MatrixShredRunRepository {

  /**
   * Hashed with hashtext into the advisory lock key; every claimer uses the same key, so at most
   * one claim runs at a time across all connections.
   */
  private static final String CLAIM_LOCK_NAME = "matrix_shred:claim";
  private final DSLContext dsl;

  /** Workspace-scoped owner read. */
  public Optional<Owner> findOwner(int matrixShredId, int workspaceId) {
    // Empty both when the id does not exist and when it belongs to another workspace, so callers
    // cannot tell the two apart.
    return dsl.selectFrom(MATRIX_SHRED)
        .where(MATRIX_SHRED.ID.eq(matrixShredId))
        .and(MATRIX_SHRED.WORKSPACE_ID.eq(workspaceId))
        .fetchOptional()
        .map(MatrixShredOwners::ownerOf);
  }

  /**
   * valueOf throws IllegalArgumentException if the stored status string is not a MatrixShredStatus
   * constant; startedAt falls back to createdAt while started_at is null.
   */
  public Optional<ProgressRow> findProgressRow(int matrixShredId, int workspaceId) {
    return dsl.selectFrom(MATRIX_SHRED)
        .where(MATRIX_SHRED.ID.eq(matrixShredId))
        .and(MATRIX_SHRED.WORKSPACE_ID.eq(workspaceId))
        .fetchOptional()
        .map(
            run ->
                new ProgressRow(
                    MatrixShredOwners.ownerOf(run),
                    run.getName(),
                    run.getDictionaryName(),
                    run.getDocumentCount(),
                    run.getDocumentsDone(),
                    run.getOrientation(),
                    MatrixShredStatus.valueOf(run.getStatus()),
                    run.getErrorCode(),
                    run.getStartedAt() == null ? run.getCreatedAt() : run.getStartedAt(),
                    run.getCreatedBy(),
                    run.getAttemptId()));
  }

  public Optional<RetryTarget> findRetryTarget(int matrixShredId, int workspaceId) {
    return dsl.selectFrom(MATRIX_SHRED)
        .where(MATRIX_SHRED.ID.eq(matrixShredId))
        .and(MATRIX_SHRED.WORKSPACE_ID.eq(workspaceId))
        .fetchOptional()
        .map(
            run ->
                new RetryTarget(
                    MatrixShredOwners.ownerOf(run), run.getCreatedBy(), run.getDocumentCount()));
  }

  /** Returns the run's start time, falling back to its creation time. */
  public Optional<OffsetDateTime> findAttemptRequestedAt(int matrixShredId) {
    // The fallback happens in SQL, so the result is empty only when no row has this id.
    return dsl.select(DSL.coalesce(MATRIX_SHRED.STARTED_AT, MATRIX_SHRED.CREATED_AT))
        .from(MATRIX_SHRED)
        .where(MATRIX_SHRED.ID.eq(matrixShredId))
        .fetchOptional(0, OffsetDateTime.class);
  }

  /** Counts builds currently running. */
  public int countRunning() {
    // Counts RUNNING rows in every workspace, which is what makes the claim limit global.
    return dsl.fetchCount(MATRIX_SHRED, MATRIX_SHRED.STATUS.eq(RUNNING.name()));
  }

  /**
   * Claims the oldest queued matrix shred build, returning empty when global capacity is reached
   * or no pending build exists.
   */
  public Optional<Claim> claimNext(int maxConcurrentBuilds) {
    // The advisory lock is transaction-scoped, so without an enclosing transaction it would be
    // released before the count, select and update that it must cover.
    requireTransaction("claimNext");
    // A transaction-scoped advisory lock serializes claims; SKIP LOCKED below also skips rows
    // another transaction already holds.
    dsl.select(
            DSL.field("pg_advisory_xact_lock(hashtext({0}))", Object.class, DSL.val(CLAIM_LOCK_NAME)))
        .fetch();
    // Checked only after the lock is held: with a limit of 3 and 2 running, one claimer proceeds,
    // and the next waits on the lock, then sees 3 after the first commits and returns empty.
    if (countRunning() >= maxConcurrentBuilds) {
      return Optional.empty();
    }
    // Orders by creation time with id as the tie-break; SKIP LOCKED passes over rows another
    // transaction has locked instead of waiting for them.
    Integer oldestPendingId =
        dsl.select(MATRIX_SHRED.ID)
            .from(MATRIX_SHRED)
            .where(MATRIX_SHRED.STATUS.eq(PENDING.name()))
            .orderBy(MATRIX_SHRED.CREATED_AT, MATRIX_SHRED.ID)
            .limit(1)
            .forUpdate()
            .skipLocked()
            .fetchOne(MATRIX_SHRED.ID);
    if (oldestPendingId == null) {
      return Optional.empty();
    }
    // Re-checks PENDING in the update, so a row whose status changed in between yields empty.
    // Setting the heartbeat now starts stall detection at claim time. The attempt id is not
    // touched here, so the Claim carries whatever is stored, including null after a reset.
    return dsl.update(MATRIX_SHRED)
        .set(MATRIX_SHRED.STATUS, RUNNING.name())
        .set(MATRIX_SHRED.HEARTBEAT_AT, DSL.currentOffsetDateTime())
        .where(MATRIX_SHRED.ID.eq(oldestPendingId))
        .and(MATRIX_SHRED.STATUS.eq(PENDING.name()))
        .returning()
        .fetchOptional()
        .map(MatrixShredRunRepository::toClaim);
  }

  /**
   * Sets the attempt id only when none is set yet and the run is {@code PENDING} or {@code
   * RUNNING}, so finished runs keep theirs.
   */
  public boolean assignAttemptIfMissing(int matrixShredId, UUID attemptId) {
    // The first caller sets the id; a later call returns false because an id is already set, the
    // row is missing, or the run is finished. findAttemptId then reads which id stands.
    return dsl.update(MATRIX_SHRED)
            .set(MATRIX_SHRED.ATTEMPT_ID, attemptId)
            .where(MATRIX_SHRED.ID.eq(matrixShredId))
            .and(MATRIX_SHRED.ATTEMPT_ID.isNull())
            .and(MATRIX_SHRED.STATUS.in(PENDING.name(), RUNNING.name()))
            .execute()
        == 1;
  }

  /** Reads the run's current attempt id. */
  public Optional<UUID> findAttemptId(int matrixShredId) {
    return dsl.select(MATRIX_SHRED.ATTEMPT_ID)
        .from(MATRIX_SHRED)
        .where(MATRIX_SHRED.ID.eq(matrixShredId))
        .fetchOptional(MATRIX_SHRED.ATTEMPT_ID);
  }

  /**
   * Returns a still-owned running build to {@code PENDING} and clears its heartbeat so it can be
   * claimed again.
   */
  public boolean requeue(int matrixShredId, UUID attemptId) {
    // The attempt id is kept, so the next claim carries the same id; clearing the heartbeat leaves
    // no stale timestamp, and claimNext sets a fresh one.
    return dsl.update(MATRIX_SHRED)
            .set(MATRIX_SHRED.STATUS, PENDING.name())
            .setNull(MATRIX_SHRED.HEARTBEAT_AT)
            .where(ownedBy(matrixShredId, attemptId))
            .execute()
        == 1;
  }

  /**
   * False means the caller no longer owns the run: another attempt id is stored, or the status is
   * no longer RUNNING.
   */
  public boolean heartbeat(int matrixShredId, UUID attemptId) {
    return dsl.update(MATRIX_SHRED)
            .set(MATRIX_SHRED.HEARTBEAT_AT, DSL.currentOffsetDateTime())
            .where(ownedBy(matrixShredId, attemptId))
            .execute()
        == 1;
  }

  /** Advances progress counters while the same attempt still owns the running build. */
  public boolean recordDocumentDone(int matrixShredId, UUID attemptId, int hitsAdded) {
    // Both counters are incremented inside the statement, e.g. documents_done 4 and total_hits 10
    // with hitsAdded 7 become 5 and 17, and the heartbeat is refreshed in the same write.
    return dsl.update(MATRIX_SHRED)
            .set(MATRIX_SHRED.DOCUMENTS_DONE, MATRIX_SHRED.DOCUMENTS_DONE.plus(1))
            .set(MATRIX_SHRED.TOTAL_HITS, MATRIX_SHRED.TOTAL_HITS.plus(hitsAdded))
            .set(MATRIX_SHRED.HEARTBEAT_AT, DSL.currentOffsetDateTime())
            .where(ownedBy(matrixShredId, attemptId))
            .execute()
        == 1;
  }

  /** Finishes the run only while the given attempt still owns it. */
  public boolean finish(
      int matrixShredId,
      UUID attemptId,
      MatrixShredStatus status,
      MatrixShredRunErrorCode errorCode) {
    // The ownership guard keeps a run that the stall sweep has already failed from being
    // overwritten; a null errorCode stores null.
    return dsl.update(MATRIX_SHRED)
            .set(MATRIX_SHRED.STATUS, status.name())
            .set(MATRIX_SHRED.ERROR_CODE, errorCode == null ? null : errorCode.name())
            .set(MATRIX_SHRED.FINISHED_AT, DSL.currentOffsetDateTime())
            .where(ownedBy(matrixShredId, attemptId))
            .execute()
        == 1;
  }

  /** Reads the current time from the database clock. */
  public OffsetDateTime databaseNow() {
    // Cutoffs derived from this clock compare against heartbeat_at values written with the same
    // database clock, so the application server's clock plays no part.
    return dsl.select(DSL.currentOffsetDateTime()).fetchOne(DSL.currentOffsetDateTime());
  }

  /**
   * A RUNNING row with a null heartbeat never matches the less-than comparison; claimNext always
   * sets a heartbeat, so this only matters for rows written some other way.
   */
  public List<StalledBuild> findStalled(OffsetDateTime heartbeatCutoff) {
    return dsl.select(
            MATRIX_SHRED.ID,
            MATRIX_SHRED.ATTEMPT_ID,
            MATRIX_SHRED.DOCUMENT_COUNT,
            MATRIX_SHRED.DOCUMENTS_DONE)
        .from(MATRIX_SHRED)
        .where(stalledSince(heartbeatCutoff))
        .orderBy(MATRIX_SHRED.ID)
        .fetch(
            row ->
                new StalledBuild(
                    row.value1(), row.value2(), row.value3(), row.value4()));
  }

  /** Fails one attempt only when its heartbeat is still stale at the write boundary. */
  public boolean failIfStalled(
      int matrixShredId, UUID attemptId, OffsetDateTime heartbeatCutoff) {
    // The stale condition is repeated in the update, so a heartbeat that arrived after findStalled
    // prevents the failure. isNotDistinctFrom lets a null attempt id (claimed but not yet
    // assigned) match a null argument, which eq would never do.
    return dsl.update(MATRIX_SHRED)
            .set(MATRIX_SHRED.STATUS, FAILED.name())
            .set(MATRIX_SHRED.ERROR_CODE, MatrixShredRunErrorCode.STALLED.name())
            .set(MATRIX_SHRED.FINISHED_AT, DSL.currentOffsetDateTime())
            .where(MATRIX_SHRED.ID.eq(matrixShredId))
            .and(MATRIX_SHRED.ATTEMPT_ID.isNotDistinctFrom(attemptId))
            .and(stalledSince(heartbeatCutoff))
            .execute()
        == 1;
  }

  private static Condition stalledSince(OffsetDateTime heartbeatCutoff) {
    return MATRIX_SHRED
        .STATUS
        .eq(RUNNING.name())
        .and(MATRIX_SHRED.HEARTBEAT_AT.lt(heartbeatCutoff));
  }

  /** Checks existence regardless of workspace. */
  public boolean exists(int matrixShredId) {
    return dsl.fetchExists(MATRIX_SHRED, MATRIX_SHRED.ID.eq(matrixShredId));
  }

  /** Finds active matrix shred SSE runs created before the cutoff whose build no longer exists. */
  public List<OrphanedRun> findOrphanedRuns(OffsetDateTime createdBefore, int limit) {
    // The build id is cast to text because resource_id is compared as a string; parseInt throws
    // NumberFormatException on a non-numeric resource id. Results are oldest first and capped at
    // limit.
    return dsl.select(SSE_RUN.RUN_ID, SSE_RUN.RESOURCE_ID)
        .from(SSE_RUN)
        .where(SSE_RUN.FLOW_TYPE.eq("matrix-shred"))
        .and(SSE_RUN.RESOURCE_TYPE.eq("matrix-shred"))
        .and(SSE_RUN.STATE.eq(ACTIVE.name()))
        .and(SSE_RUN.CREATED_AT.lt(createdBefore))
        .andNotExists(
            DSL.selectOne()
                .from(MATRIX_SHRED)
                .where(MATRIX_SHRED.ID.cast(String.class).eq(SSE_RUN.RESOURCE_ID)))
        .orderBy(SSE_RUN.CREATED_AT)
        .limit(limit)
        .fetch(row -> new OrphanedRun(row.value1(), Integer.parseInt(row.value2())));
  }

  /** A lock-free hint only; claimNext repeats its checks under the claim lock. */
  public boolean hasPendingBuilds() {
    return dsl.fetchExists(MATRIX_SHRED, MATRIX_SHRED.STATUS.eq(PENDING.name()));
  }

  /**
   * Resets a failed run's orchestration and derived state in one transaction, keeping its
   * document rows.
   */
  public void resetForRetry(int matrixShredId, MatrixShredEntityType entityType)
      throws MatrixShredException {
    // The run reset and the row deletions must commit or roll back together; otherwise a run could
    // be PENDING again while still holding old paragraphs and counts.
    requireTransaction("resetForRetry");
    // Throws RETRY_NOT_ALLOWED when the run is missing or not FAILED.
    if (!resetFailedRun(matrixShredId, entityType)) {
      throw new MatrixShredException(MatrixShredErrorCode.RETRY_NOT_ALLOWED);
    }
    // Built once and embedded as an IN subquery in both deletes; it is never fetched on its own.
    SelectConditionStep<Record1<Integer>> documentIds =
        dsl.select(MATRIX_SHRED_DOCUMENT.ID)
            .from(MATRIX_SHRED_DOCUMENT)
            .where(MATRIX_SHRED_DOCUMENT.MATRIX_SHRED_ID.eq(matrixShredId));
    dsl.deleteFrom(MATRIX_SHRED_PARAGRAPH)
        .where(MATRIX_SHRED_PARAGRAPH.MATRIX_SHRED_DOCUMENT_ID.in(documentIds))
        .execute();
    dsl.deleteFrom(MATRIX_SHRED_COUNT)
        .where(MATRIX_SHRED_COUNT.MATRIX_SHRED_DOCUMENT_ID.in(documentIds))
        .execute();
    // Returning documents to PENDING with zero hits lets markPendingDocument accept them again
    // during the new attempt.
    dsl.update(MATRIX_SHRED_DOCUMENT)
        .set(MATRIX_SHRED_DOCUMENT.STATUS, MatrixShredDocumentStatus.PENDING.name())
        .set(MATRIX_SHRED_DOCUMENT.TOTAL_HITS, 0)
        .where(MATRIX_SHRED_DOCUMENT.MATRIX_SHRED_ID.eq(matrixShredId))
        .execute();
  }

  private boolean resetFailedRun(int matrixShredId, MatrixShredEntityType entityType)
      throws MatrixShredException {
    try {
      // Runs only from FAILED. Clearing the attempt id lets the next claim assign a new one, and
      // started_at becomes the retry time that progress reads report.
      return dsl.update(MATRIX_SHRED)
              .set(MATRIX_SHRED.STATUS, PENDING.name())
              .setNull(MATRIX_SHRED.ATTEMPT_ID)
              .setNull(MATRIX_SHRED.ERROR_CODE)
              .setNull(MATRIX_SHRED.FINISHED_AT)
              .setNull(MATRIX_SHRED.HEARTBEAT_AT)
              .set(MATRIX_SHRED.DOCUMENTS_DONE, 0)
              .set(MATRIX_SHRED.TOTAL_HITS, 0)
              .set(MATRIX_SHRED.STARTED_AT, DSL.currentOffsetDateTime())
              .where(MATRIX_SHRED.ID.eq(matrixShredId))
              .and(MATRIX_SHRED.STATUS.eq(FAILED.name()))
              .execute()
          == 1;
    } catch (DataAccessException e) {
      // Turn a database constraint failure into a refusal for the owning entity type.
      throw MatrixShredConstraintViolations.refusalFor(e, entityType);
    }
  }

  /** A worker may write only while it still owns the currently running latest attempt. */
  private static Condition ownedBy(int matrixShredId, UUID attemptId) {
    // eq never matches a null attempt id in SQL, so a caller without an attempt id can never pass
    // this guard.
    return MATRIX_SHRED
        .ID
        .eq(matrixShredId)
        .and(MATRIX_SHRED.ATTEMPT_ID.eq(attemptId))
        .and(MATRIX_SHRED.STATUS.eq(RUNNING.name()));
  }

  private static Claim toClaim(MatrixShredRecord run) {
    Owner owner = MatrixShredOwners.ownerOf(run);
    return new Claim(
        run.getId(),
        run.getAttemptId(),
        run.getWorkspaceId(),
        run.getCreatedBy(),
        owner.type(),
        owner.id());
  }

  /**
   * Checks for a real transaction bound to the current thread through Spring's
   * TransactionSynchronizationManager, and throws before any statement runs.
   */
  private static void requireTransaction(String operation) {
    if (!TransactionSynchronizationManager.isActualTransactionActive()) {
      throw new IllegalStateException(operation + " must run inside a transaction");
    }
  }

  /**
   * attemptId is null when the claimed run has no attempt id yet, for example right after
   * resetForRetry.
   */
  public record Claim(
      int matrixShredId,
      UUID attemptId,
      int workspaceId,
      String createdBy,
      MatrixShredEntityType ownerType,
      int ownerId) {}

  public record StalledBuild(
      int matrixShredId, UUID attemptId, int documentCount, int documentsDone) {}

  public record OrphanedRun(UUID runId, int matrixShredId) {}

  public record Owner(MatrixShredEntityType type, int id) {}

  public record RetryTarget(Owner owner, String createdBy, int documentCount) {}

  public record ProgressRow(
      Owner owner,
      String name,
      String dictionaryName,
      int documentCount,
      int documentsDone,
      String orientation,
      MatrixShredStatus status,
      String errorCode,
      OffsetDateTime startedAt,
      String createdBy,
      UUID attemptId) {}
}
