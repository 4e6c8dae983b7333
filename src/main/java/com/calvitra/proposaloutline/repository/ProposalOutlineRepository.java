/*
 * Persists and guards the lifecycle of proposal outline rows in one jOOQ table, keyed by id and
 * workspace, or by owner type and owner id. Reads return POJOs, id sets or snapshot records.
 * Writes fall into three groups: unguarded setters; compare-and-set updates gated on an expected
 * status; and owner-fenced updates that also need the row's current_attempt_run_id to equal the
 * caller's attempt. An attempt normally claims a row with claimForAttempt or assignCurrentAttempt,
 * and then heartbeats, writes results and completes or fails through the fenced methods. Each
 * write reports its row count, so 0 tells the caller it lost the race.
 */
package com.calvitra.proposaloutline.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.daos.ProposalOutlineDao;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutline;
import com.calvitra.proposaloutline.dictionary.OutlineDictionaryChoice;
import com.calvitra.proposaloutline.dto.ProcessingStatus;
import com.calvitra.proposaloutline.exception.OutlineNotFoundException;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Repository for proposal outline operations. Uses the generated jOOQ DAO for
 * inserts, custom queries for owner-based lookups and status management.
 */
@Repository
@Slf4j
public class ProposalOutlineRepository {

    /**
     * Database values of the in-flight processing statuses, used by the
     * non-terminal lookups.
     */
    private static final List<String> IN_FLIGHT_STATUSES = ProcessingStatus.IN_FLIGHT.stream()
            .map(ProcessingStatus::toDbString)
            .toList();

    /**
     * Every query and update in this class runs through this context, so all of them use its
     * connection and transaction settings.
     */
    private final DSLContext dslContext;
    /**
     * Used only by create; built from the same configuration as dslContext, so inserts share its
     * connection and transaction handling.
     */
    private final ProposalOutlineDao proposalOutlineDao;

    /**
     * Statuses an outline holds while a worker owns it. The owner-fenced
     * {@code ...IfOwned} fail/delete methods are bounded to these, so a completed,
     * failed or awaiting outline is never touched by them.
     */
    private static final List<String> WORKER_STATUSES = List.of(
            ProcessingStatus.PENDING.toDbString(),
            ProcessingStatus.IN_PROGRESS.toDbString(),
            ProcessingStatus.CLASSIFYING.toDbString(),
            ProcessingStatus.EXTRACTING.toDbString(),
            ProcessingStatus.GENERATING.toDbString());

    /**
     * Statuses from which an unassociated outline may still be abandoned: the
     * worker statuses plus the awaiting states (AWAITING_CLARIFICATION,
     * AWAITING_TYPE_REVIEW, AWAITING_REQ_REVIEW). Terminal statuses are excluded.
     */
    private static final List<String> CONTINUABLE_STATUSES = List.of(
            ProcessingStatus.PENDING.toDbString(),
            ProcessingStatus.IN_PROGRESS.toDbString(),
            ProcessingStatus.CLASSIFYING.toDbString(),
            ProcessingStatus.EXTRACTING.toDbString(),
            ProcessingStatus.GENERATING.toDbString(),
            ProcessingStatus.AWAITING_CLARIFICATION.toDbString(),
            ProcessingStatus.AWAITING_TYPE_REVIEW.toDbString(),
            ProcessingStatus.AWAITING_REQ_REVIEW.toDbString());

    /**
     * The user-gate statuses. Failing a gate visit by id is bounded to exactly
     * these, so a cleared, COMPLETED, or otherwise live outline is never clobbered.
     */
    private static final List<String> GATE_STATUSES = List.of(
            ProcessingStatus.AWAITING_TYPE_REVIEW.toDbString(),
            ProcessingStatus.AWAITING_REQ_REVIEW.toDbString());

    /**
     * The statuses {@link #completeIfOwned} may commit from. Completing from FAILED
     * would resurrect the outline; completing from an awaiting state would skip the
     * user gate.
     */
    private static final List<String> COMPLETABLE_STATUSES = List.of(
            ProcessingStatus.IN_PROGRESS.toDbString(),
            ProcessingStatus.GENERATING.toDbString());

    public ProposalOutlineRepository(DSLContext dslContext) {
        // Kept so the custom queries below and the DAO run against one configuration.
        this.dslContext = dslContext;
        // The DAO is built here rather than injected, so it always wraps this exact DSLContext.
        this.proposalOutlineDao = new ProposalOutlineDao(dslContext.configuration());
    }

    /**
     * Find a proposal outline by primary key, scoped to a workspace.
     */
    public Optional<ProposalOutline> findById(Integer outlineId, Integer workspaceId) {
        // Both id and workspace must match. An id from another workspace gives empty, the same as
        // a missing row.
        return Optional.ofNullable(dslContext.selectFrom(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .and(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .fetchOneInto(ProposalOutline.class));
    }

    /**
     * Find the outline owned by a specific document or ingestion.
     *
     * @param ownerType the owner type (e.g., OwnerType.REFERENCE_DOCUMENT)
     * @param ownerId   the owner document/ingestion ID
     * @return the outline if found
     */
    public Optional<ProposalOutline> findByOwner(String ownerType, Integer ownerId) {
        // Parameters are passed as placeholders, so the message is only built when debug logging
        // is on.
        log.debug("Finding proposal outline for ownerType: {}, ownerId: {}", ownerType, ownerId);

        // Not scoped to a workspace. fetchOneInto throws jOOQ's TooManyRowsException when more
        // than one row shares this owner pair, and returns null when none does.
        ProposalOutline outline = dslContext.selectFrom(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.OWNER_TYPE.eq(ownerType))
                .and(Tables.PROPOSAL_OUTLINE.OWNER_ID.eq(ownerId))
                .fetchOneInto(ProposalOutline.class);

        // A null from fetchOneInto becomes Optional.empty, so callers never see null.
        return Optional.ofNullable(outline);
    }

    /**
     * Batch existence check: which of the given owner ids has an outline (any status).
     * One query for the whole collection instead of one per id.
     */
    public Set<Integer> fetchOwnerIdsWithOutline(Integer workspaceId, String ownerType, Collection<Integer> ownerIds) {
        // Returns before any SQL for a null or empty collection, so no query with an empty IN list
        // is ever sent.
        if (ownerIds == null || ownerIds.isEmpty()) {
            // An immutable empty set, so callers must not try to add to the result.
            return Set.of();
        }
        // Only ids that have a row come back. Duplicate input ids collapse, so for inputs {4, 4,
        // 9} with an outline only for 9 the result is {9}.
        return dslContext.select(Tables.PROPOSAL_OUTLINE.OWNER_ID)
                .from(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.OWNER_TYPE.eq(ownerType))
                .and(Tables.PROPOSAL_OUTLINE.OWNER_ID.in(ownerIds))
                .and(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .fetchSet(Tables.PROPOSAL_OUTLINE.OWNER_ID);
    }

    /**
     * Check if an outline exists for a specific owner.
     *
     * @param ownerType the owner type
     * @param ownerId   the owner document/ingestion ID
     * @return true if outline exists
     */
    public boolean existsByOwner(String ownerType, Integer ownerId) {
        // Same owner match as findByOwner but through fetchExists, so no row is materialised and
        // duplicate rows do not throw.
        log.debug("Checking existence of outline for ownerType: {}, ownerId: {}", ownerType, ownerId);

        // Ignores workspace and status, so a FAILED or in-flight outline also counts as existing.
        return dslContext.fetchExists(dslContext.selectFrom(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.OWNER_TYPE.eq(ownerType))
                .and(Tables.PROPOSAL_OUTLINE.OWNER_ID.eq(ownerId)));
    }

    /**
     * Check whether an outline exists for an owner at exactly COMPLETED.
     * Stricter than {@link #existsByOwner}.
     */
    public boolean existsCompletedByOwner(String ownerType, Integer ownerId) {
        // Callers that need a usable result should prefer this over existsByOwner, since in-flight
        // and FAILED rows return false here.
        log.debug("Checking existence of completed outline for ownerType: {}, ownerId: {}",
                ownerType, ownerId);

        // The extra status predicate compares against COMPLETED's database string, which is why
        // that string must stay in step with the stored values.
        return dslContext.fetchExists(dslContext.selectFrom(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.OWNER_TYPE.eq(ownerType))
                .and(Tables.PROPOSAL_OUTLINE.OWNER_ID.eq(ownerId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.eq(ProcessingStatus.COMPLETED.toDbString())));
    }

    /**
     * List all outlines in a workspace (any status), including in-progress and
     * FAILED rows.
     */
    public List<ProposalOutline> findByWorkspaceId(Integer workspaceId) {
        // Returns an empty list, never null, when the workspace has no outlines.
        log.debug("Finding all outlines for workspaceId: {}", workspaceId);
        // No ordering clause, so callers must not depend on the row order.
        return dslContext.selectFrom(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .fetchInto(ProposalOutline.class);
    }

    /**
     * Update the processing status and optional error message of an outline.
     *
     * @param outlineId    the outline ID
     * @param status       the new processing status
     * @param errorMessage optional error message (null for non-failure transitions)
     */
    public void updateStatus(Integer outlineId, String status, String errorMessage) {
        // Unconditional: it writes whatever status it is given, whatever the current status or
        // attempt. Use the IfCurrent or IfOwned variants when a race matters.
        log.debug("Updating status for outlineId: {} to status: {}", outlineId, status);

        // The error message is always overwritten, so passing null clears a previous message.
        // Error code and failed stage are left as they were.
        dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, status)
                .set(Tables.PROPOSAL_OUTLINE.ERROR_MESSAGE, errorMessage)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .execute();
    }

    /**
     * IDs of all outlines parked in a non-terminal (in-flight) status.
     */
    public List<Integer> findIdsByNonTerminalStatus() {
        // Takes only the ids. Use findNonTerminalCandidates when a guarded fail must later
        // re-check the row's state.
        return dslContext.select(Tables.PROPOSAL_OUTLINE.ID)
                .from(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.in(IN_FLIGHT_STATUSES))
                .fetchInto(Integer.class);
    }

    /**
     * Snapshot every non-terminal outline with its workspace, current attempt,
     * status and effective activity, so a guarded fail can match the snapshot exactly.
     */
    public List<StaleOutlineCandidate> findNonTerminalCandidates() {
        // Reads the five values a later failStaleCandidate call matches on. The last value taken
        // here is the coalesced activity, modified_date falling back to created_date.
        Field<OffsetDateTime> effectiveActivity = DSL.coalesce(
                Tables.PROPOSAL_OUTLINE.MODIFIED_DATE,
                Tables.PROPOSAL_OUTLINE.CREATED_DATE);
        return dslContext
                .select(Tables.PROPOSAL_OUTLINE.ID, Tables.PROPOSAL_OUTLINE.WORKSPACE_ID,
                        Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID,
                        Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS,
                        effectiveActivity)
                .from(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.in(IN_FLIGHT_STATUSES))
                .fetch(r -> new StaleOutlineCandidate(
                        r.get(Tables.PROPOSAL_OUTLINE.ID),
                        r.get(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID),
                        r.get(Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID),
                        r.get(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS),
                        r.get(effectiveActivity)));
    }

    /**
     * Record a deterministic failure: the terminal status, the error code, the stage
     * that failed, and a human-readable message. Distinct from {@link #updateStatus}
     * so the failed stage is kept in DB state.
     */
    public void updateFailure(Integer outlineId, String errorCode, String failedStage, String errorMessage) {
        // Only the four ids and codes are logged, not the message text.
        log.debug("Recording failure for outlineId: {} code={} stage={}", outlineId, errorCode, failedStage);
        // Not guarded by status or owner, so it will overwrite a COMPLETED row too. Callers racing
        // a worker should use the IfOwned or failStaleCandidate forms.
        dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, ProcessingStatus.FAILED.toDbString())
                .set(Tables.PROPOSAL_OUTLINE.ERROR_CODE, errorCode)
                .set(Tables.PROPOSAL_OUTLINE.FAILED_STAGE, failedStage)
                .set(Tables.PROPOSAL_OUTLINE.ERROR_MESSAGE, errorMessage)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .execute();
    }

    /**
     * Guarded status transition: sets {@code newStatus} only when the row is still at
     * {@code expectedStatus}. If the row moved on between a caller's read and this
     * write, the update matches no row and the newer state is not clobbered. Returns
     * the row count: 1 if the transition happened, 0 if the row had moved on or
     * vanished.
     */
    public int updateStatusIfCurrent(Integer outlineId, String expectedStatus, String newStatus) {
        // The log line shows the intended from/to pair even when the update then matches no row.
        log.debug("Guarded status update for outlineId: {} from {} to {}", outlineId, expectedStatus, newStatus);
        // The error message is not touched here, only code and stage are nulled. A row leaving
        // FAILED this way keeps its old message until another write replaces it.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, newStatus)
                // A clean transition clears the prior failure's error/stage.
                .setNull(Tables.PROPOSAL_OUTLINE.ERROR_CODE)
                .setNull(Tables.PROPOSAL_OUTLINE.FAILED_STAGE)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.eq(expectedStatus))
                .execute();
    }

    /** Guarded status transition that records an error message and no error code. */
    public int updateStatusIfCurrent(Integer outlineId, String expectedStatus, String newStatus,
                                     String errorMessage) {
        // Delegates to the five-argument overload with a null code, so the error code is cleared
        // and the failed stage is left unchanged.
        return updateStatusIfCurrent(outlineId, expectedStatus, newStatus, errorMessage, null);
    }

    /**
     * Re-check the full snapshot of a stale candidate before failing the row: the
     * attempt, status and effective activity timestamp must all still match, so any
     * advance since the read no-ops the fail.
     */
    public int failStaleCandidate(StaleOutlineCandidate candidate, OffsetDateTime cutoff,
                                   String errorMessage, String errorCode, String failedStage) {
        // The attempt check is folded to IS NULL for an unassociated candidate, so a snapshot
        // taken before any attempt was bound still matches only while no attempt is bound.
        Condition sameAttempt = candidate.currentAttemptRunId() == null
                ? Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID.isNull()
                : Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID
                .eq(candidate.currentAttemptRunId());
        // Activity is modified_date, falling back to created_date, the same expression
        // findStaleCandidatesByStatus selects. A row with modified null and created 09:00 has an
        // activity of 09:00.
        Field<OffsetDateTime> effectiveActivity = DSL.coalesce(
                Tables.PROPOSAL_OUTLINE.MODIFIED_DATE,
                Tables.PROPOSAL_OUTLINE.CREATED_DATE);
        // Snapshot identity AND activity: any bump of modified_date since the read
        // makes this match no row.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS,
                        ProcessingStatus.FAILED.toDbString())
                .set(Tables.PROPOSAL_OUTLINE.ERROR_MESSAGE, errorMessage)
                .set(Tables.PROPOSAL_OUTLINE.ERROR_CODE, errorCode)
                .set(Tables.PROPOSAL_OUTLINE.FAILED_STAGE, failedStage)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE,
                        DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(candidate.outlineId()))
                .and(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID
                        .eq(candidate.workspaceId()))
                .and(sameAttempt)
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS
                        .eq(candidate.status()))
                .and(effectiveActivity.eq(candidate.effectiveActivityAt()))
                .and(effectiveActivity.lt(cutoff))
                .execute();
    }

    /**
     * Find outline IDs stuck in a given processing status with their last-activity
     * timestamp older than {@code cutoff} — i.e. no progress has been recorded
     * (via {@link #updateStatus} / {@link #touchModifiedDate}) for longer than
     * the staleness threshold.
     *
     * <p>Last activity is {@code modified_date}, falling back to {@code created_date}
     * when no progress event has touched the row yet.
     */
    public List<Integer> findStaleIdsByStatus(String status, OffsetDateTime cutoff) {
        // The cutoff is an absolute instant chosen by the caller. This method does not apply any
        // threshold itself.
        log.debug("Finding stale outline ids for status: {} older than cutoff: {}", status, cutoff);
        // Written as an explicit OR rather than COALESCE. With a cutoff of 10:00, a row with
        // modified_date null and created_date 09:00 matches, and a row with modified_date 10:30
        // and created_date 09:00 does not.
        return dslContext.select(Tables.PROPOSAL_OUTLINE.ID)
                .from(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.eq(status))
                .and(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE.lt(cutoff)
                        .or(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE.isNull()
                                .and(Tables.PROPOSAL_OUTLINE.CREATED_DATE.lt(cutoff))))
                .fetch(Tables.PROPOSAL_OUTLINE.ID);
    }

    /**
     * Bump {@code modified_date} as a progress heartbeat, so a long-running but
     * active worker can be told apart from an orphaned one.
     */
    public void touchModifiedDate(Integer outlineId) {
        // Heartbeat writes are logged at debug only, since they may be frequent.
        log.debug("Touching modified_date for outlineId: {}", outlineId);
        // Unfenced: bumps any row with this id regardless of status or attempt.
        // touchModifiedDateIfOwned is the owner-checked variant.
        dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .execute();
    }

    /**
     * Delete the outline owned by a specific document or ingestion.
     *
     * @param ownerType the owner type
     * @param ownerId   the owner document/ingestion ID
     * @return true if deletion occurred
     */
    public boolean deleteByOwner(String ownerType, Integer ownerId) {
        // Ignores workspace and status, so in-flight and COMPLETED rows are both removed.
        log.debug("Deleting outline for ownerType: {}, ownerId: {}", ownerType, ownerId);

        // Every row matching the owner pair is deleted, so the count can be above 1 if duplicates
        // exist.
        int deleted = dslContext.deleteFrom(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.OWNER_TYPE.eq(ownerType))
                .and(Tables.PROPOSAL_OUTLINE.OWNER_ID.eq(ownerId))
                .execute();

        // Collapses the row count to a boolean, so the caller cannot tell one deletion from
        // several.
        return deleted > 0;
    }

    /** A deleted owner-keyed outline's id and the attempt it held. */
    public record DeletedOutline(Integer id, UUID attemptRunId) {
    }

    /**
     * Delete the outline owned by an owner key and return its id and attempt.
     * Mirrors {@link #deleteByOwner} but {@code RETURNING}s the row.
     * Empty when no outline exists.
     */
    public Optional<DeletedOutline> deleteByOwnerReturningAttempt(String ownerType, Integer ownerId) {
        // DELETE with RETURNING gives the removed row's id and attempt in the same statement, so
        // no separate read can race the delete. fetchOptional yields empty when nothing matched.
        return dslContext.deleteFrom(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.OWNER_TYPE.eq(ownerType))
                .and(Tables.PROPOSAL_OUTLINE.OWNER_ID.eq(ownerId))
                .returning(Tables.PROPOSAL_OUTLINE.ID,
                        Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID)
                .fetchOptional()
                .map(row -> new DeletedOutline(
                        row.get(Tables.PROPOSAL_OUTLINE.ID),
                        row.get(Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID)));
    }

    /**
     * Create a new proposal outline.
     *
     * @param outline the proposal outline to create
     * @return the created outline with generated ID
     */
    public ProposalOutline create(ProposalOutline outline) {
        // Logged before the insert because the id is only read after it.
        log.debug("Creating new outline for ownerType: {}, ownerId: {}",
                outline.getOwnerType(), outline.getOwnerId());

        // A caller-supplied created date is kept, so imported or replayed rows can carry their own
        // timestamp.
        if (outline.getCreatedDate() == null) {
            // Uses the application clock, unlike the other writes here, which stamp with the
            // database clock through DSL.currentOffsetDateTime.
            outline.setCreatedDate(OffsetDateTime.now());
        }

        // Modified date is not set here. Until the first update touches the row, the staleness
        // queries fall back to this created date.
        proposalOutlineDao.insert(outline);

        // Logs outline.getId() after the insert, which reads whatever id the POJO holds once the
        // DAO returns.
        log.info("Created outline with id: {} for ownerType: {}, ownerId: {}",
                outline.getId(), outline.getOwnerType(), outline.getOwnerId());

        // Returns the same instance that was passed in, not a fresh read from the database.
        return outline;
    }

    /**
     * Acquire {@code SELECT ... FOR UPDATE} on the outline row by primary key.
     * The outline ID is not workspace-checked here.
     *
     * @param outlineId the outline ID
     */
    public void lockById(Integer outlineId) {
        // The fetched row is discarded. The lock lasts until the surrounding transaction ends, so
        // this only has an effect when called inside one.
        dslContext.selectFrom(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .forUpdate()
                .fetchOptionalInto(ProposalOutline.class);
    }

    /**
     * Acquire {@code SELECT ... FOR UPDATE} on the outline row for the given
     * (ownerType, ownerId, workspaceId) tuple. Returns the locked row, or
     * {@link Optional#empty()} if no outline exists yet.
     *
     * @param ownerType   the owner type (e.g., OwnerType.REFERENCE_DOCUMENT)
     * @param ownerId     the owner document/ingestion ID
     * @param workspaceId the workspace ID
     * @return the locked outline if found
     */
    public Optional<ProposalOutline> lockByOwner(String ownerType, Integer ownerId, Integer workspaceId) {
        // Unlike lockById, this lock is scoped to a workspace and returns the locked row for the
        // caller to inspect.
        log.debug("Locking proposal outline row for ownerType: {}, ownerId: {}", ownerType, ownerId);

        // When no row matches, nothing is locked, so two callers can both see empty and both go on
        // to create. fetchOneInto throws if several rows match the tuple.
        ProposalOutline outline = dslContext.selectFrom(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.OWNER_TYPE.eq(ownerType))
                .and(Tables.PROPOSAL_OUTLINE.OWNER_ID.eq(ownerId))
                .and(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .forUpdate()
                .fetchOneInto(ProposalOutline.class);

        // Empty means no outline exists yet for this owner in the workspace.
        return Optional.ofNullable(outline);
    }

    /**
     * Reset a FAILED outline row for retry: clears error fields and the derived
     * jsonb columns (outline_data, organized_content, section_mapping, risks,
     * structure_plan), sets created_by and resets created_date and
     * modified_date, and writes the supplied status. Does not re-check the
     * prior status.
     *
     * @param outlineId   the outline ID
     * @param status      the target status (typically PENDING)
     * @param createdBy   the user recycling the row (typically the retry caller)
     * @param workspaceId the workspace ID
     * @return the refreshed outline, or null if no row exists for outlineId
     */
    public ProposalOutline resetFailedOutlineForRetry(Integer outlineId, String status, String createdBy, Integer workspaceId) {
        // Logs the requested status. The update below may still match no row if the workspace
        // differs.
        log.debug("Resetting FAILED outline id: {} for retry with status: {}", outlineId, status);

        // Workspace-scoped but not status-gated, so a live row would be reset just the same.
        // Attempt id, dictionary choice and next_requirement_ref are not in the SET list and stay
        // as they were.
        dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, status)
                .set(Tables.PROPOSAL_OUTLINE.ERROR_MESSAGE, (String) null)
                // Clear the failure provenance too — a reset must not leave a
                // stale code/stage on a now-in-flight row.
                .set(Tables.PROPOSAL_OUTLINE.ERROR_CODE, (String) null)
                .set(Tables.PROPOSAL_OUTLINE.FAILED_STAGE, (String) null)
                .set(Tables.PROPOSAL_OUTLINE.OUTLINE_DATA, (JSONB) null)
                .set(Tables.PROPOSAL_OUTLINE.SECTION_MAPPING, (JSONB) null)
                .set(Tables.PROPOSAL_OUTLINE.RISKS_AND_AMBIGUITIES, (JSONB) null)
                .set(Tables.PROPOSAL_OUTLINE.ORGANIZED_CONTENT, (JSONB) null)
                .set(Tables.PROPOSAL_OUTLINE.STRUCTURE_PLAN, (JSONB) null)
                .set(Tables.PROPOSAL_OUTLINE.CREATED_BY, createdBy)
                .set(Tables.PROPOSAL_OUTLINE.CREATED_DATE, DSL.currentOffsetDateTime())
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .and(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .execute();

        // Logged whether or not the update matched a row, since the row count is not checked.
        log.info("Reset FAILED outline id: {} to status: {} for retry", outlineId, status);

        // Single SELECT by primary key, so at most one row can match.
        return dslContext.selectFrom(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .fetchOneInto(ProposalOutline.class);
    }

    /**
     * Owner-fenced commit of a finished outline: writes the results and the
     * COMPLETED status in one statement, gated on ownership and a completable
     * status (IN_PROGRESS / GENERATING). Returns 1 on success, 0 if not owned or
     * not completable.
     */
    public int completeIfOwned(Integer outlineId, Integer workspaceId, UUID expectedAttemptRunId,
                                JSONB outlineData, JSONB sectionMapping, JSONB risksAndAmbiguities) {
        // Results and COMPLETED are written in one statement, so a reader never sees COMPLETED
        // without the data. A row at EXTRACTING or owned by another attempt returns 0. Error
        // message, code and stage are left untouched.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.OUTLINE_DATA, outlineData)
                .set(Tables.PROPOSAL_OUTLINE.SECTION_MAPPING, sectionMapping)
                .set(Tables.PROPOSAL_OUTLINE.RISKS_AND_AMBIGUITIES, risksAndAmbiguities)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, ProcessingStatus.COMPLETED.toDbString())
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(ownedBy(outlineId, workspaceId, expectedAttemptRunId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.in(COMPLETABLE_STATUSES))
                .execute();
    }

    /** Unguarded write of the outline data, section mapping, risks and status. */
    public void updateOutlineData(Integer outlineId,
                                  JSONB outlineData,
                                  JSONB sectionMapping,
                                  JSONB risksAndAmbiguities,
                                  String status) {
        // Logs the id only; the JSON payloads are not logged.
        log.debug("Updating outline data for outlineId: {} with section mapping", outlineId);

        // No status or owner predicate, so this can overwrite a row that another attempt now owns
        // or that has already completed.
        dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.OUTLINE_DATA, outlineData)
                .set(Tables.PROPOSAL_OUTLINE.SECTION_MAPPING, sectionMapping)
                .set(Tables.PROPOSAL_OUTLINE.RISKS_AND_AMBIGUITIES, risksAndAmbiguities)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, status)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .execute();

        // Logs success without a row count, so a missing id is not visible here.
        log.info("Updated outline data for outlineId: {} with section mapping", outlineId);
    }

    /**
     * Guarded outline-data write: writes only while the row is at
     * {@code expectedStatus}. Returns rows affected — 0 means the row moved on and
     * the write was skipped, so a stale snapshot can never clobber live state.
     */
    public int updateOutlineData(Integer outlineId,
                                 JSONB outlineData,
                                 JSONB sectionMapping,
                                 JSONB risksAndAmbiguities,
                                 String status,
                                 String expectedStatus) {
        // Matches on expected status only, not on workspace or attempt, so any caller holding the
        // right status can write.
        log.debug("Guarded outline data update for outlineId: {} expecting status: {}",
                outlineId, expectedStatus);

        // Status and data are set together. If a concurrent transition has moved the status, the
        // WHERE fails and both are skipped.
        int updated = dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.OUTLINE_DATA, outlineData)
                .set(Tables.PROPOSAL_OUTLINE.SECTION_MAPPING, sectionMapping)
                .set(Tables.PROPOSAL_OUTLINE.RISKS_AND_AMBIGUITIES, risksAndAmbiguities)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, status)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.eq(expectedStatus))
                .execute();

        // The row count is logged so a skipped write (rows=0) is visible in logs.
        log.info("Guarded outline data update for outlineId: {} (rows={})", outlineId, updated);
        // 1 means written and 0 means the row was not at expectedStatus or no longer exists.
        return updated;
    }

    /**
     * Take a row lock and confirm the outline is still owned by
     * {@code (workspace, expectedAttemptRunId)} in a worker status. Returns true
     * when safe to write.
     */
    public boolean lockAndVerifyOwned(Integer outlineId, Integer workspaceId,
                                      UUID expectedAttemptRunId) {
        // The lock is taken only on a matching row. If ownership or status has changed, nothing is
        // locked and false is returned; run it inside the transaction that will do the write.
        return dslContext.selectOne()
                .from(Tables.PROPOSAL_OUTLINE)
                .where(ownedBy(outlineId, workspaceId, expectedAttemptRunId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.in(WORKER_STATUSES))
                .forUpdate()
                .fetchOptional()
                .isPresent();
    }

    /**
     * Atomically reserve a contiguous block of refs on the outline's ref counter
     * and return the first. Bumps {@code next_requirement_ref} by {@code count} in
     * a single statement, so concurrent callers never collide.
     *
     * <p>Throws {@link OutlineNotFoundException} if the outline is not found in the
     * workspace.</p>
     *
     * @param count number of refs to reserve
     * @return the first ref of the reserved block
     */
    public int allocateRequirementRefs(Integer outlineId, Integer workspaceId, int count) {
        // The counter is bumped in the database and the new value is read back through RETURNING.
        // With the counter at 5 and count 3, the row becomes 8 and 8 comes back.
        Integer next = dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.NEXT_REQUIREMENT_REF,
                        Tables.PROPOSAL_OUTLINE.NEXT_REQUIREMENT_REF.plus(count))
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .and(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .returningResult(Tables.PROPOSAL_OUTLINE.NEXT_REQUIREMENT_REF)
                .fetchOne(Tables.PROPOSAL_OUTLINE.NEXT_REQUIREMENT_REF);
        // A null result is taken to mean no row matched the id and workspace.
        if (next == null) {
            // Thrown instead of returning a sentinel, so callers cannot use an unreserved ref.
            throw new OutlineNotFoundException(
                    "No outline " + outlineId + " in workspace " + workspaceId);
        }
        // Subtracts the block size to give the first reserved ref: 8 minus 3 is 5, so this caller
        // owns 5, 6 and 7. A count of 0 returns the current counter and reserves nothing.
        return next - count;
    }

    /**
     * Atomically reserve the next requirement ref and return it — a block of one.
     *
     * @see #allocateRequirementRefs
     */
    public int allocateRequirementRef(Integer outlineId, Integer workspaceId) {
        // A block of one: with the counter at 5, it becomes 6 and 5 is returned.
        return allocateRequirementRefs(outlineId, workspaceId, 1);
    }

    /**
     * Reseat the owned ref counter to {@code requirementCount + 1} (next free ref).
     * Returns rows affected (0 when no longer owned).
     */
    public int resetRequirementRefsIfOwned(Integer outlineId, Integer workspaceId,
                                            UUID expectedAttemptRunId, int requirementCount) {
        // Sets an absolute value rather than an increment: a count of 12 makes the next ref 13.
        // Only owner-fenced, with no status check, and modified_date is not bumped, so it does not
        // count as a heartbeat.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.NEXT_REQUIREMENT_REF, requirementCount + 1)
                .where(ownedBy(outlineId, workspaceId, expectedAttemptRunId))
                .execute();
    }

    /**
     * Owner-fenced write of the classified organized content. Returns rows
     * affected (0 when no longer owned).
     */
    public int updateOrganizedContentIfOwned(Integer outlineId, Integer workspaceId,
                                              UUID expectedAttemptRunId, JSONB organizedContent) {
        // Bumps modified_date along with the content, so a successful write also acts as a
        // heartbeat for the staleness queries.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.ORGANIZED_CONTENT, organizedContent)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(ownedBy(outlineId, workspaceId, expectedAttemptRunId))
                .execute();
    }

    /**
     * Owner-fenced structure plan write: a caller that no longer owns the row
     * no-ops instead of overwriting the plan. Returns rows affected.
     */
    public int updateStructurePlanIfOwned(Integer outlineId, Integer workspaceId,
                                           UUID expectedAttemptRunId, JSONB structurePlan) {
        // Same fence and heartbeat as the organized-content write, only on the structure plan
        // column.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.STRUCTURE_PLAN, structurePlan)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(ownedBy(outlineId, workspaceId, expectedAttemptRunId))
                .execute();
    }

    /**
     * Persist the classified organized content for an outline.
     */
    public void updateOrganizedContent(Integer outlineId, JSONB organizedContent) {
        // Unfenced counterpart of updateOrganizedContentIfOwned: matches by id alone, with no
        // workspace, status or attempt check.
        dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.ORGANIZED_CONTENT, organizedContent)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .execute();
    }

    /**
     * Write the user's dictionary disposition — the dictionary (nullable) plus
     * whether the user declined dictionary matching ({@code no_dictionary}). Not
     * owner-fenced, so it can be saved without a live attempt.
     */
    public void updateDictionaryChoice(Integer outlineId, Integer workspaceId,
                                        OutlineDictionaryChoice choice) {
        // Both dictionary columns are written together, so an earlier dictionary id is replaced,
        // or cleared when choice holds null. modified_date is not bumped, so saving a choice does
        // not reset staleness.
        dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.DICTIONARY_ID, choice.dictionaryId())
                .set(Tables.PROPOSAL_OUTLINE.NO_DICTIONARY, choice.noDictionary())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .and(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /**
     * Persist the structure plan for an outline.
     */
    public void updateStructurePlan(Integer outlineId, JSONB structurePlan) {
        // Unfenced counterpart of updateStructurePlanIfOwned, keyed by id only.
        dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.STRUCTURE_PLAN, structurePlan)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .execute();
    }

    /**
     * Read the persisted structure plan for an outline, or {@code null} when none has
     * been stored. Companion to {@link #updateStructurePlan}.
     */
    public JSONB findStructurePlan(Integer outlineId) {
        // Returns null both when the row is missing and when the column is null, so callers cannot
        // tell the two apart. Not scoped to a workspace.
        return dslContext.select(Tables.PROPOSAL_OUTLINE.STRUCTURE_PLAN)
                .from(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .fetchOne(Tables.PROPOSAL_OUTLINE.STRUCTURE_PLAN);
    }

    /**
     * The ownership fence used by every owner-fenced outline write: matches a row
     * only while it is still owned by {@code (outline, workspace,
     * expectedAttemptRunId)}. {@code status} remains the caller's own predicate.
     */
    private Condition ownedBy(Integer outlineId, Integer workspaceId, UUID expectedAttemptRunId) {
        // Id, workspace and attempt must all match. Once assignCurrentAttempt or claimForAttempt
        // binds a new attempt id, every fenced write from the old attempt matches no row.
        return Tables.PROPOSAL_OUTLINE.ID.eq(outlineId)
                .and(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID
                        .eq(expectedAttemptRunId));
    }

    /**
     * Owner-fenced status transition: sets {@code newStatus}, the error message and
     * code only while the row is still in its expected status and owned by this
     * attempt. Returns rows affected — a non-owner no-ops (0 rows).
     */
    public int updateStatusIfOwned(Integer outlineId, Integer workspaceId,
                                   UUID expectedAttemptRunId, String expectedStatus, String newStatus,
                                   String errorMessage, String errorCode) {
        // Unlike the five-argument overload, this writes the given message and code instead of
        // nulling them. Failed stage is left as it was.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, newStatus)
                .set(Tables.PROPOSAL_OUTLINE.ERROR_MESSAGE, errorMessage)
                .set(Tables.PROPOSAL_OUTLINE.ERROR_CODE, errorCode)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE,
                        DSL.currentOffsetDateTime())
                .where(ownedBy(outlineId, workspaceId, expectedAttemptRunId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS
                        .eq(expectedStatus))
                .execute();
    }

    /**
     * Fails the outline from the claimed status the caller observed, only while it
     * is still owned and still at that status; no-op (0) if the row already moved
     * on. Clears the error code. Returns rows affected.
     */
    public int failBackFromClaimIfOwned(Integer outlineId, Integer workspaceId, UUID expectedAttemptRunId,
                                         String claimedStatus, String failedStage, String errorMessage) {
        // The gate is exact equality with the status the caller saw. If another step has already
        // moved the row on, for example from CLASSIFYING to EXTRACTING, this fails nothing and
        // returns 0.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, ProcessingStatus.FAILED.toDbString())
                .set(Tables.PROPOSAL_OUTLINE.FAILED_STAGE, failedStage)
                .set(Tables.PROPOSAL_OUTLINE.ERROR_MESSAGE, errorMessage)
                .setNull(Tables.PROPOSAL_OUTLINE.ERROR_CODE)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(ownedBy(outlineId, workspaceId, expectedAttemptRunId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.eq(claimedStatus))
                .execute();
    }

    /** Owner-fenced status transition that clears the error code and failed stage. */
    public int updateStatusIfOwned(Integer outlineId, Integer workspaceId,
                                   UUID expectedAttemptRunId, String expectedStatus, String newStatus) {
        // Clears code and stage so the row does not carry a previous failure into a new status.
        // The error message is left as it was.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, newStatus)
                .setNull(Tables.PROPOSAL_OUTLINE.ERROR_CODE)
                .setNull(Tables.PROPOSAL_OUTLINE.FAILED_STAGE)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(ownedBy(outlineId, workspaceId, expectedAttemptRunId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.eq(expectedStatus))
                .execute();
    }

    /**
     * Owner-fenced heartbeat: bumps {@code modified_date} only while still owned
     * and in one of the given executing statuses. Returns rows affected
     * (0 = no longer owner).
     */
    public int touchModifiedDateIfOwned(Integer outlineId, Integer workspaceId,
                                        UUID expectedAttemptRunId, Collection<String> executingStatuses) {
        // The caller decides which statuses count as executing. jOOQ renders an empty collection
        // as a false condition, so an empty set never matches.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(ownedBy(outlineId, workspaceId, expectedAttemptRunId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.in(executingStatuses))
                .execute();
    }

    /**
     * Owner-fenced delete: removes the row only while still owned and at the
     * expected status. Returns rows affected.
     */
    public int deleteIfOwned(Integer outlineId, Integer workspaceId,
                             UUID expectedAttemptRunId, String expectedStatus) {
        // Needs an exact status match plus ownership, so a row that has moved on survives.
        return dslContext.deleteFrom(Tables.PROPOSAL_OUTLINE)
                .where(ownedBy(outlineId, workspaceId, expectedAttemptRunId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.eq(expectedStatus))
                .execute();
    }

    /**
     * Unconditionally remove the row by id, with no status, owner or workspace
     * gate. Returns rows affected.
     */
    public int deleteById(Integer outlineId) {
        // The only delete by id with no workspace scope. The count is 0 when the id does not
        // exist.
        return dslContext.deleteFrom(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .execute();
    }

    /** Owner-fenced failure: records {@code FAILED} + code + message only
     *  while still owned by this attempt and in a worker status. Returns rows
     *  affected (0 = no longer owner). */
    public int failIfOwned(Integer outlineId, Integer workspaceId, UUID expectedAttemptRunId,
                            String errorCode, String errorMessage) {
        // Accepts any of the worker statuses, not one exact status. FAILED stage is not written,
        // so any earlier stage value remains.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, ProcessingStatus.FAILED.toDbString())
                .set(Tables.PROPOSAL_OUTLINE.ERROR_CODE, errorCode)
                .set(Tables.PROPOSAL_OUTLINE.ERROR_MESSAGE, errorMessage)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(ownedBy(outlineId, workspaceId, expectedAttemptRunId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.in(WORKER_STATUSES))
                .execute();
    }

    /** Owner-fenced row delete scoped to the worker status set. Returns rows
     *  affected. */
    public int deleteByIdIfOwned(Integer outlineId, Integer workspaceId, UUID expectedAttemptRunId) {
        // Bounded to WORKER_STATUSES, so an owned row that has reached COMPLETED, FAILED or an
        // awaiting state is never deleted by this path.
        return dslContext.deleteFrom(Tables.PROPOSAL_OUTLINE)
                .where(ownedBy(outlineId, workspaceId, expectedAttemptRunId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.in(WORKER_STATUSES))
                .execute();
    }

    /** Owner-fenced stage failure: one UPDATE sets FAILED + code + stage +
     *  message, scoped to ownership AND the worker status set. A lost claim
     *  no-ops (0 rows). */
    public int failStageIfOwned(Integer outlineId, Integer workspaceId, UUID expectedAttemptRunId,
                                String errorCode, String failedStage, String errorMessage) {
        // Same fence as failIfOwned, but also records which stage failed.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, ProcessingStatus.FAILED.toDbString())
                .set(Tables.PROPOSAL_OUTLINE.ERROR_CODE, errorCode)
                .set(Tables.PROPOSAL_OUTLINE.FAILED_STAGE, failedStage)
                .set(Tables.PROPOSAL_OUTLINE.ERROR_MESSAGE, errorMessage)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(ownedBy(outlineId, workspaceId, expectedAttemptRunId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.in(WORKER_STATUSES))
                .execute();
    }

    /**
     * Fail a visit to a user gate by id, gated on the visit still being current
     * ({@code currentAttemptRunId} match) and still at the given gate status. A
     * visit that has already moved on no-ops (0 rows).
     *
     * @return rows affected — 1 failed this visit, 0 it had already moved on
     * @throws IllegalArgumentException if {@code gateStatus} is not a user gate status
     */
    public int failGateVisitIfCurrent(Integer outlineId, Integer workspaceId, UUID expectedAttemptRunId,
                                      String gateStatus, String errorCode, String errorMessage) {
        // Validated before any SQL, so a caller passing a worker or terminal status gets an
        // exception rather than a silent 0.
        if (!GATE_STATUSES.contains(gateStatus)) {
            // The message includes the rejected value to make the calling mistake visible.
            throw new IllegalArgumentException("Not a user gate status: " + gateStatus);
        }
        // `= NULL` matches nothing in SQL, so a null attempt id folds to IS NULL
        // and targets only an unassociated gate visit.
        var sameAttempt = expectedAttemptRunId == null
                ? Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID.isNull()
                : Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID.eq(expectedAttemptRunId);
        // Workspace, attempt and exact gate status must all hold. A gate visit already moved to
        // AWAITING_REQ_REVIEW is not failed by a call naming AWAITING_TYPE_REVIEW. Failed stage is
        // nulled because a gate is not a worker stage.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS,
                        ProcessingStatus.FAILED.toDbString())
                .set(Tables.PROPOSAL_OUTLINE.ERROR_CODE, errorCode)
                .setNull(Tables.PROPOSAL_OUTLINE.FAILED_STAGE)
                .set(Tables.PROPOSAL_OUTLINE.ERROR_MESSAGE, errorMessage)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .and(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .and(sameAttempt)
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.eq(gateStatus))
                .execute();
    }

    /** Claim the outline for an attempt: a compare-and-set that advances the status
     *  AND assigns the current attempt id in one UPDATE, guarded on
     *  {@code (workspace, expected status)}, and clears the error code and failed
     *  stage. Returns 1 on claim, 0 if the row was not at {@code expectedStatus}. */
    public int claimForAttempt(Integer outlineId, Integer workspaceId,
                               String expectedStatus, String newStatus, UUID attemptRunId) {
        // Compare-and-set: if two callers both read PENDING and both ask for PENDING to
        // IN_PROGRESS, only the first update finds PENDING, so one gets 1 and the other 0. Only
        // the winner's attempt id ends up on the row.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, newStatus)
                .set(Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID, attemptRunId)
                .setNull(Tables.PROPOSAL_OUTLINE.ERROR_CODE)
                .setNull(Tables.PROPOSAL_OUTLINE.FAILED_STAGE)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .and(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.eq(expectedStatus))
                .execute();
    }

    /** Stamp the attempt id on the row and bump {@code modified_date}, scoped to the
     *  workspace but not to any status or prior attempt. Returns rows affected
     *  (0 if no such outline in the workspace). */
    public int assignCurrentAttempt(Integer outlineId, Integer workspaceId, UUID attemptRunId) {
        // Overwrites any attempt already bound, so a worker still holding the previous id loses
        // every owner-fenced write from then on.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID, attemptRunId)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .and(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /**
     * Fail the row <b>only</b> if it is still unassociated
     * ({@code current_attempt_run_id IS NULL}) and in a continuable status, scoped
     * to {@code workspaceId}. Returns rows affected.
     */
    public int abandonUnassociated(Integer outlineId, Integer workspaceId,
                                    String errorCode, String errorMessage) {
        // The IS NULL check means a row that an attempt has since claimed is left alone. For
        // example AWAITING_TYPE_REVIEW with no attempt becomes FAILED, while COMPLETED or FAILED
        // returns 0.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, ProcessingStatus.FAILED.toDbString())
                .set(Tables.PROPOSAL_OUTLINE.ERROR_CODE, errorCode)
                .set(Tables.PROPOSAL_OUTLINE.ERROR_MESSAGE, errorMessage)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .and(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID.isNull())
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.in(CONTINUABLE_STATUSES))
                .execute();
    }

    /** The database's current timestamp, so comparisons use the DB clock. */
    public OffsetDateTime databaseNow() {
        // Selects the database's current time with no table. modified_date stamps here come from
        // the same clock, so cutoffs built from this value compare like for like.
        return dslContext.select(DSL.currentOffsetDateTime())
                .fetchOne(DSL.currentOffsetDateTime());
    }

    /** The row's currently-bound attempt id, or empty when there is no row or no
     *  attempt is bound. */
    public Optional<UUID> findCurrentAttempt(Integer outlineId, Integer workspaceId) {
        // Empty both when no row matches the id and workspace and when the attempt column is null.
        return dslContext.select(Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID)
                .from(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .and(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID);
    }

    /**
     * Guarded status update like
     * {@link #updateStatusIfCurrent(Integer, String, String)}, but writes the given
     * error message and code instead of clearing the code and failed stage.
     */
    public int updateStatusIfCurrent(Integer outlineId, String expectedStatus,
                                     String newStatus, String errorMessage, String errorCode) {
        // Same log text as the three-argument overload, so the log alone does not show which
        // overload ran.
        log.debug("Guarded status update for outlineId: {} from {} to {}",
                outlineId, expectedStatus, newStatus);
        // Error message and code are both overwritten, so null values clear them. Failed stage is
        // not touched.
        return dslContext.update(Tables.PROPOSAL_OUTLINE)
                .set(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS, newStatus)
                .set(Tables.PROPOSAL_OUTLINE.ERROR_MESSAGE, errorMessage)
                .set(Tables.PROPOSAL_OUTLINE.ERROR_CODE, errorCode)
                .set(Tables.PROPOSAL_OUTLINE.MODIFIED_DATE, DSL.currentOffsetDateTime())
                .where(Tables.PROPOSAL_OUTLINE.ID.eq(outlineId))
                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.eq(expectedStatus))
                .execute();
    }

    /**
     * Stale candidates for one status across all workspaces, with the "older than
     * cutoff" compare done in the DB on
     * {@code COALESCE(modified_date, created_date)}. The full snapshot is returned
     * so the failure can be fenced on it.
     */
    public List<StaleOutlineCandidate> findStaleCandidatesByStatus(String status, OffsetDateTime cutoff) {
        // The same COALESCE that failStaleCandidate compares against, so a candidate read here
        // matches that guard exactly unless the row has changed since.
        Field<OffsetDateTime> effectiveActivity = DSL.coalesce(
                Tables.PROPOSAL_OUTLINE.MODIFIED_DATE,
                Tables.PROPOSAL_OUTLINE.CREATED_DATE);
        // The fifth selected value is the coalesced activity, not raw modified_date. Not scoped to
        // a workspace, so every workspace's stale rows for this status come back.
        return dslContext
                .select(Tables.PROPOSAL_OUTLINE.ID, Tables.PROPOSAL_OUTLINE.WORKSPACE_ID,
                        Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID,
                        Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS,
                        effectiveActivity)
                .from(Tables.PROPOSAL_OUTLINE)
                .where(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.eq(status))
                .and(effectiveActivity.lt(cutoff))
                .fetch(r -> new StaleOutlineCandidate(
                        r.get(Tables.PROPOSAL_OUTLINE.ID),
                        r.get(Tables.PROPOSAL_OUTLINE.WORKSPACE_ID),
                        r.get(Tables.PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID),
                        r.get(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS),
                        r.get(effectiveActivity)));
    }
}
