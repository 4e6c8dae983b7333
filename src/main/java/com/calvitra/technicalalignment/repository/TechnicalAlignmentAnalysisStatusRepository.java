/*
 * Stores and moves the processing-status row kept for each technical alignment analysis, using
 * jOOQ on top of the shared BaseJooqRepository helpers. Most writes are guarded updates: the WHERE
 * clause checks the row's current status, so two workers racing on one analysis cannot both win,
 * and the returned row count (0 or 1) tells the caller whether its transition applied. The
 * repository also records which Quartz job and scheduler instance owns a claimed analysis.
 * Recovery queries join that information against Quartz's own tables to find work whose job has
 * vanished, has stalled, or has run too long.
 */
package com.calvitra.technicalalignment.repository;

import static com.calvitra.documentstore.db.tables.TaAnalyses.TA_ANALYSES;
import static com.calvitra.documentstore.db.tables.TaAnalysisStatus.TA_ANALYSIS_STATUS;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.pojos.TaAnalysisStatus;
import com.calvitra.documentstore.db.tables.records.TaAnalysesRecord;
import com.calvitra.documentstore.db.tables.records.TaAnalysisStatusRecord;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Table;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Most operations are keyed by the analysis id (TA_ANALYSES_ID), not by the status row's own ID;
 * only findById, update and markAsFailed use the row ID, so callers must pass the right kind of
 * id. Each query runs inside handleDatabaseOperation with a context message that names the failing
 * operation and its id.
 */
@Repository
@Slf4j
public class TechnicalAlignmentAnalysisStatusRepository extends BaseJooqRepository<TaAnalysisStatus, Integer> {

    // Processing status constants
    public static final String STATUS_IN_PROGRESS = "IN_PROGRESS";
    /**
     * Statuses are plain strings, and FAILED appears only as a literal in the queries below, so
     * any new status value must be added by hand to every filter that should see it.
     */
    public static final String STATUS_PENDING = "PENDING";

    // Active statuses eligible for processing or recovery (PENDING + IN_PROGRESS)
    private static final List<String> ACTIVE_STATUSES = List.of(STATUS_PENDING, STATUS_IN_PROGRESS);

    // Query parameter names
    public static final String ANALYSIS_ID_PARAM = "analysisId";

    /**
     * The DSLContext goes to the base class, which exposes it as the dslContext field that every
     * query here uses.
     */
    public TechnicalAlignmentAnalysisStatusRepository(DSLContext dslContext) {
        super(dslContext);
    }

    @Override
    protected Table<? extends org.jooq.Record> getTable() {
        return TA_ANALYSIS_STATUS;
    }

    @Override
    protected Class<TaAnalysisStatus> getEntityClass() {
        return TaAnalysisStatus.class;
    }

    /**
     * Copies the analysis link, status, timestamps and error fields only; the row ID and the three
     * Quartz columns are not written, so a freshly created row has no Quartz owner until
     * claimForProcessing or updateStatusWithQuartzInfo sets one.
     */
    @Override
    protected void mapEntityToRecord(TaAnalysisStatus entity, org.jooq.Record entityRecord) {
        // The cast holds because createNewRecord is built from getTable, which returns
        // TA_ANALYSIS_STATUS.
        TaAnalysisStatusRecord statusRecord = (TaAnalysisStatusRecord) entityRecord;
        statusRecord.setTaAnalysesId(entity.getTaAnalysesId());
        statusRecord.setProcessingStatus(entity.getProcessingStatus());
        statusRecord.setStartedAt(entity.getStartedAt());
        statusRecord.setCompletedAt(entity.getCompletedAt());
        statusRecord.setErrorMessage(entity.getErrorMessage());
        statusRecord.setErrorCode(entity.getErrorCode());
    }

    @Override
    @Transactional
    public TaAnalysisStatus create(TaAnalysisStatus status) throws DataAccessException {
        validateNotNull(status, "status");
        // The analysis link is required up front, before any record is built, because every
        // analysis-keyed method below finds the row through this column.
        validateNotNull(status.getTaAnalysesId(), "status.taAnalysesId");

        return handleDatabaseOperation(
            () -> {
                TaAnalysisStatusRecord record = (TaAnalysisStatusRecord) createNewRecord();
                mapEntityToRecord(status, record);
                // The stored record is turned back into a pojo, so the returned value carries the
                // generated ID that findById and update need.
                return storeRecordAndConvert(record);
            },
            "Error creating technical alignment analysis status"
        );
    }

    @Override
    public Optional<TaAnalysisStatus> findById(Integer id) throws DataAccessException {
        validateId(id, "id");

        return handleDatabaseOperation(
            () -> {
                // fetchOne in jOOQ returns null when no row matches and throws if more than one
                // does; ID is the key, so at most one row comes back.
                TaAnalysisStatusRecord record = dslContext.selectFrom(TA_ANALYSIS_STATUS)
                    .where(TA_ANALYSIS_STATUS.ID.eq(id))
                    .fetchOne();

                // A missing row becomes Optional.empty rather than an exception, so callers decide
                // whether absence is an error.
                return record != null ? Optional.of(record.into(getEntityClass())) : Optional.empty();
            },
            "Error finding analysis status by id: " + id
        );
    }

    /**
     * Find analysis status by analysis ID (TA_ANALYSES_ID).
     */
    public Optional<TaAnalysisStatus> findStatusByAnalysisId(Integer analysisId) throws DataAccessException {
        validateId(analysisId, ANALYSIS_ID_PARAM);

        return handleDatabaseOperation(
            () -> {
                // Unlike the ID lookup, this relies on there being at most one status row per
                // analysis; if the data ever held two, jOOQ's fetchOne would throw instead of
                // picking one.
                TaAnalysisStatusRecord record = dslContext.selectFrom(TA_ANALYSIS_STATUS)
                    .where(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(analysisId))
                    .fetchOne();

                return record != null ? Optional.of(record.into(getEntityClass())) : Optional.empty();
            },
            "Error finding analysis status by analysis id: " + analysisId
        );
    }

    /**
     * Find the most recent status for an owner in a specific workspace.
     *
     * <p>Joins through {@code ta_analyses} since status records
     * are keyed by analysis, not by owner.</p>
     *
     * @param ownerType the owner type
     * @param ownerId the owner identifier
     * @param workspaceId the workspace to scope to
     * @return the latest status for that owner in that workspace, or empty
     */
    public Optional<TaAnalysisStatus> findLatestStatusForOwner(TaOwnerType ownerType, Integer ownerId,
                                                                Integer workspaceId) throws DataAccessException {
        // Selects only the status columns from the join so that the result maps cleanly onto
        // TaAnalysisStatus. CREATED_AT descending picks the newest analysis, and ID descending
        // breaks ties between analyses created at the same instant, which keeps limit(1)
        // deterministic. The owner and workspace arguments are not validated here.
        return handleDatabaseOperation(
            () -> dslContext.select(TA_ANALYSIS_STATUS.fields())
                .from(TA_ANALYSIS_STATUS)
                .join(TA_ANALYSES).on(TA_ANALYSES.ID.eq(TA_ANALYSIS_STATUS.TA_ANALYSES_ID))
                .where(TA_ANALYSES.OWNER_TYPE.eq(ownerType))
                .and(TA_ANALYSES.OWNER_ID.eq(ownerId))
                .and(TA_ANALYSES.WORKSPACE_ID.eq(workspaceId))
                .orderBy(TA_ANALYSES.CREATED_AT.desc(), TA_ANALYSES.ID.desc())
                .limit(1)
                .fetchOptionalInto(getEntityClass()),
            "Error finding the latest analysis status for owner: " + ownerType + "/" + ownerId
        );
    }

    /**
     * Find IDs of failed analyses for an owner in a specific workspace.
     */
    public List<Integer> findFailedAnalysisIdsForOwner(TaOwnerType ownerType, Integer ownerId,
                                                       Integer workspaceId) throws DataAccessException {
        // Returns an empty list when the owner has no failed analyses; analyses that have no
        // status row are dropped by the inner join.
        return handleDatabaseOperation(
            () -> dslContext.select(TA_ANALYSES.ID)
                .from(TA_ANALYSES)
                .join(TA_ANALYSIS_STATUS).on(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(TA_ANALYSES.ID))
                .where(TA_ANALYSES.OWNER_TYPE.eq(ownerType))
                .and(TA_ANALYSES.OWNER_ID.eq(ownerId))
                .and(TA_ANALYSES.WORKSPACE_ID.eq(workspaceId))
                .and(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq("FAILED"))
                .fetch(TA_ANALYSES.ID),
            "Error finding the failed analyses for owner: " + ownerType + "/" + ownerId
        );
    }

    /**
     * Find the currently in-progress analysis for an owner in a workspace.
     * Joins through ta_analysis_status and filters by owner type/id and workspace.
     *
     * @param ownerType the owner type
     * @param ownerId   the owner's ID
     * @param workspaceId the workspace to scope to
     * @return the analysis in progress for this owner in this workspace, or empty
     */
    public Optional<com.calvitra.documentstore.db.tables.pojos.TaAnalyses> findAnalysisInProgressForOwner(
            TaOwnerType ownerType, Integer ownerId, Integer workspaceId) throws DataAccessException {
        return handleDatabaseOperation(
            () -> {
                // Selects all columns of both tables and maps them into a TaAnalysesRecord, so
                // only the analysis fields are kept. fetchOneInto throws if two analyses for the
                // same owner and workspace are IN_PROGRESS at once, so this relies on at most one
                // running per owner.
                TaAnalysesRecord analysesRecord = dslContext
                    .select()
                    .from(TA_ANALYSES)
                    .join(TA_ANALYSIS_STATUS).on(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(TA_ANALYSES.ID))
                    .where(TA_ANALYSES.WORKSPACE_ID.eq(workspaceId))
                    .and(TA_ANALYSES.OWNER_TYPE.eq(ownerType).and(TA_ANALYSES.OWNER_ID.eq(ownerId)))
                    .and(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq(STATUS_IN_PROGRESS))
                    .fetchOneInto(TaAnalysesRecord.class);

                // The record is converted into the plain TaAnalyses pojo so that callers never
                // hold a jOOQ record bound to the context.
                return analysesRecord != null
                    ? Optional.of(analysesRecord.into(com.calvitra.documentstore.db.tables.pojos.TaAnalyses.class))
                    : Optional.empty();
            },
            "Error finding analysis in progress for owner type: " + ownerType + " and owner id: " + ownerId
        );

    }

    @Override
    @Transactional
    public TaAnalysisStatus update(TaAnalysisStatus status) throws DataAccessException {
        validateNotNull(status, "status");
        validateId(status.getId(), "status.id");

        return handleDatabaseOperation(
            () -> {
                // Writes status, started and completed times, and error message only; error code
                // and the Quartz columns keep their stored values whatever the passed entity
                // holds.
                int updatedRows = dslContext.update(TA_ANALYSIS_STATUS)
                    .set(TA_ANALYSIS_STATUS.PROCESSING_STATUS, status.getProcessingStatus())
                    .set(TA_ANALYSIS_STATUS.STARTED_AT, status.getStartedAt())
                    .set(TA_ANALYSIS_STATUS.COMPLETED_AT, status.getCompletedAt())
                    .set(TA_ANALYSIS_STATUS.ERROR_MESSAGE, status.getErrorMessage())
                    .where(TA_ANALYSIS_STATUS.ID.eq(status.getId()))
                    .execute();

                // Zero rows means no row has this ID; the update is reported as a failure rather
                // than silently returning the input.
                if (updatedRows == 0) {
                    throw new DataAccessResourceFailureException("No analysis status found with id: " + status.getId());
                }

                // Re-reads the row inside the same transaction, so the returned entity shows every
                // column as stored, including those this update left alone.
                return findById(status.getId()).orElseThrow(() ->
                    new DataAccessResourceFailureException("Updated analysis status not found with id: " + status.getId())
                );
            },
            "Error updating analysis status: " + status.getId()
        );
    }

    @Override
    public List<TaAnalysisStatus> createBatch(List<TaAnalysisStatus> entities) throws DataAccessException {
        // This is thrown as UnsupportedOperationException, not DataAccessException, so callers
        // catching only data-access errors will not catch it.
        throw new UnsupportedOperationException("Batch create is not supported for TaAnalysisStatus");
    }

    /**
     * Deletes the analysis status record linked to a specific analysis.
     * Finds the status by {@code TA_ANALYSES_ID} and deletes it.
     *
     * @param analysisId the ID of the analysis whose status should be removed
     * @return the number of status records deleted
     */
    @Transactional
    public int deleteByAnalysisId(Integer analysisId) throws DataAccessException {
        validateId(analysisId, ANALYSIS_ID_PARAM);

        return handleDatabaseOperation(
            () -> {
                // Deletes by analysis link, so every status row for that analysis goes; 0 is
                // returned, not an error, when none exists.
                int deleted = dslContext.deleteFrom(TA_ANALYSIS_STATUS)
                    .where(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(analysisId))
                    .execute();

                log.debug("Deleted {} analysis status record(s) for analysisId={}", deleted, analysisId);
                return deleted;
            },
            "Error deleting analysis status for analysis: " + analysisId
        );
    }

    /**
     * Update status together with Quartz job information.
     *
     * @param analysisId The analysis ID
     * @param status New status
     * @param quartzJobName The Quartz job name
     * @param quartzJobGroup The Quartz job group
     * @param quartzInstanceName The Quartz instance name
     * @return Number of rows updated
     */
    @Transactional
    public int updateStatusWithQuartzInfo(Integer analysisId, String status,
                                          String quartzJobName, String quartzJobGroup,
                                          String quartzInstanceName) throws DataAccessException {
        validateId(analysisId, ANALYSIS_ID_PARAM);

        return handleDatabaseOperation(
            () -> {
                // Unlike claimForProcessing, this update has no status guard: it overwrites the
                // status and Quartz owner whatever state the row is in, and it returns 0 only when
                // the analysis has no status row.
                int updated = dslContext.update(TA_ANALYSIS_STATUS)
                    .set(TA_ANALYSIS_STATUS.PROCESSING_STATUS, status)
                    .set(TA_ANALYSIS_STATUS.QUARTZ_JOB_NAME, quartzJobName)
                    .set(TA_ANALYSIS_STATUS.QUARTZ_JOB_GROUP, quartzJobGroup)
                    .set(TA_ANALYSIS_STATUS.QUARTZ_INSTANCE_NAME, quartzInstanceName)
                    .where(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(analysisId))
                    .execute();

                log.debug("Updated status with Quartz info for analysisId={}, status={}, job={}/{}, instance={}",
                    analysisId, status, quartzJobGroup, quartzJobName, quartzInstanceName);
                return updated;
            },
            "Error updating analysis status with Quartz info for analysis: " + analysisId
        );
    }

    /**
     * Find analyses that are IN_PROGRESS with a Quartz job name but have no
     * corresponding fired Quartz trigger.
     *
     * @return List of orphaned analysis status records
     */
    public List<TaAnalysisStatus> findOrphanedAnalyses() throws DataAccessException {
        return handleDatabaseOperation(
            () -> {
                // Quartz's JDBC job store keeps a row in qrtz_fired_triggers only while a
                // trigger's job is executing. An IN_PROGRESS row whose job name and group have no
                // such entry is therefore no longer being run by any scheduler. A null
                // quartz_job_group never equals anything, so such rows always count as orphaned
                // here. Rows with a null job name are excluded because they were never linked to a
                // job.
                String sql = """
                    SELECT tas.*
                    FROM ta_analysis_status tas
                    WHERE tas.processing_status = 'IN_PROGRESS'
                      AND tas.quartz_job_name IS NOT NULL
                      AND NOT EXISTS (
                        SELECT 1 FROM quartz.qrtz_fired_triggers ft
                        WHERE ft.job_name = tas.quartz_job_name
                          AND ft.job_group = tas.quartz_job_group
                      )
                    """;

                // Raw SQL bypasses the generated table classes, so the tas.* column names must
                // keep matching the TaAnalysisStatus fields for fetchInto to fill them.
                return dslContext.resultQuery(sql).fetchInto(TaAnalysisStatus.class);
            },
            "Error finding orphaned analyses"
        );
    }

    /**
     * Atomically claim an analysis for processing by setting its status to
     * IN_PROGRESS and linking it to the Quartz job. Returns 0 if the analysis
     * is not in an eligible status.
     *
     * <p>When {@code recovering} is {@code false}, only analyses in
     * {@code PENDING} status are eligible. When {@code true}, both
     * {@code PENDING} and {@code IN_PROGRESS} are accepted.</p>
     *
     * @param analysisId The analysis ID to claim
     * @param quartzJobName The Quartz job name
     * @param quartzJobGroup The Quartz job group
     * @param quartzInstanceName The Quartz scheduler instance name
     * @param recovering If true, accept both PENDING and IN_PROGRESS statuses
     * @return 1 if claimed, 0 if not in a claimable status
     */
    @Transactional
    public int claimForProcessing(Integer analysisId, String quartzJobName,
                                  String quartzJobGroup, String quartzInstanceName,
                                  boolean recovering) throws DataAccessException {
        validateId(analysisId, ANALYSIS_ID_PARAM);

        // Normal runs may claim only PENDING rows. A recovering run may also re-take IN_PROGRESS
        // rows left by a dead worker. For example, a row in IN_PROGRESS gives 0 when recovering is
        // false and 1 when it is true.
        List<String> claimable = recovering ? ACTIVE_STATUSES : List.of(STATUS_PENDING);
        // The status check sits in the same UPDATE as the write, so the read and the claim are one
        // atomic step. If two workers race, the first moves the row to IN_PROGRESS; the second,
        // when not recovering, then matches nothing and gets 0.
        return handleDatabaseOperation(
            () -> dslContext.update(TA_ANALYSIS_STATUS)
                .set(TA_ANALYSIS_STATUS.PROCESSING_STATUS, STATUS_IN_PROGRESS)
                .set(TA_ANALYSIS_STATUS.QUARTZ_JOB_NAME, quartzJobName)
                .set(TA_ANALYSIS_STATUS.QUARTZ_JOB_GROUP, quartzJobGroup)
                .set(TA_ANALYSIS_STATUS.QUARTZ_INSTANCE_NAME, quartzInstanceName)
                .where(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(analysisId))
                .and(TA_ANALYSIS_STATUS.PROCESSING_STATUS.in(claimable))
                .execute(),
            "Error claiming analysis for processing: " + analysisId
        );
    }

    /**
     * Find all analysis IDs that are in an active (non-terminal) state.
     */
    public List<Integer> findActiveAnalysisIds() throws DataAccessException {
        // Returns analysis ids, not status row ids, for every PENDING or IN_PROGRESS row across
        // all owners and workspaces.
        return handleDatabaseOperation(
            () -> dslContext
                .select(TA_ANALYSIS_STATUS.TA_ANALYSES_ID)
                .from(TA_ANALYSIS_STATUS)
                .where(TA_ANALYSIS_STATUS.PROCESSING_STATUS.in(ACTIVE_STATUSES))
                .fetchInto(Integer.class),
            "Error finding active analyses"
        );
    }

    /**
     * Atomically update analysis status only if it is in an active state (non-terminal).
     * Prevents race conditions where an analysis completes between a read and write.
     *
     * @param analysisId The analysis ID
     * @param newStatus New status to set
     * @param errorMessage Error message (can be null)
     * @return 1 if updated, 0 if not in an active state
     */
    @Transactional
    public int updateStatusIfActive(Integer analysisId, String newStatus,
                                    String errorMessage) throws DataAccessException {
        validateId(analysisId, ANALYSIS_ID_PARAM);

        // completed_at is stamped from the application's clock on every applied update, whatever
        // newStatus is. A row already COMPLETED or FAILED is left unchanged, and the call returns
        // 0.
        return handleDatabaseOperation(
            () -> dslContext.update(TA_ANALYSIS_STATUS)
                .set(TA_ANALYSIS_STATUS.PROCESSING_STATUS, newStatus)
                .set(TA_ANALYSIS_STATUS.ERROR_MESSAGE, errorMessage)
                .set(TA_ANALYSIS_STATUS.COMPLETED_AT, OffsetDateTime.now())
                .where(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(analysisId))
                .and(TA_ANALYSIS_STATUS.PROCESSING_STATUS.in(ACTIVE_STATUSES))
                .execute(),
            "Error updating active analysis status for analysis: " + analysisId
        );
    }

    /**
     * Find PENDING analyses that have no matching Quartz JobDetail and whose
     * {@code started_at} is older than the supplied grace period.
     *
     * @param grace minimum age since {@code started_at} before a missing JobDetail
     *              is treated as abandoned
     * @return PENDING records with no matching {@code qrtz_job_details}, older than grace
     * @throws DataAccessException if database error occurs
     */
    public List<TaAnalysisStatus> findAbandonedPendingAnalyses(Duration grace) throws DataAccessException {
        // Unlike findTimedOutAnalyses, the age check here uses the database's now(), not the JVM
        // clock. grace.toSeconds() drops any sub-second part, so a grace of 1500 ms counts as 1
        // second. Rows with a null started_at never pass the comparison. For analysis 42, the job
        // looked up is 'ta-analysis-42' in group 'technical-alignment', so this only works while
        // the scheduling side keeps to that naming.
        return handleDatabaseOperation(
            () -> dslContext.resultQuery("""
                SELECT tas.*
                FROM ta_analysis_status tas
                WHERE tas.processing_status = 'PENDING'
                  AND tas.started_at < now() - (? * INTERVAL '1 second')
                  AND NOT EXISTS (
                    SELECT 1 FROM quartz.qrtz_job_details jd
                    WHERE jd.job_name = 'ta-analysis-' || tas.ta_analyses_id
                      AND jd.job_group = 'technical-alignment'
                  )
                """, grace.toSeconds()).fetchInto(TaAnalysisStatus.class),
            "Error finding abandoned pending analyses"
        );
    }

    /**
     * Find all analyses currently marked IN_PROGRESS, regardless of Quartz state.
     *
     * <p>Unlike {@link #findOrphanedAnalyses()}, this does NOT check the Quartz
     * tables; it returns IDs of rows where the DB status is still IN_PROGRESS,
     * whether or not a matching fired-trigger is present in Quartz. Callers that need
     * to distinguish that case should cross-check against the Quartz tables
     * themselves.</p>
     */
    public List<Integer> findInProgressAnalysisIds() throws DataAccessException {
        // Returns analysis ids; an empty list means no row is IN_PROGRESS.
        return handleDatabaseOperation(
            () -> dslContext.select(TA_ANALYSIS_STATUS.TA_ANALYSES_ID)
                .from(TA_ANALYSIS_STATUS)
                .where(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq(STATUS_IN_PROGRESS))
                .fetchInto(Integer.class),
            "Error finding in-progress analyses"
        );
    }

    /**
     * Atomically update analysis status from a known expected status to a new
     * status. The UPDATE's WHERE clause requires the current row to match
     * {@code expectedStatus}; if another caller has already moved the row,
     * this method returns 0 and leaves the row untouched.
     *
     * @param analysisId the analysis to update
     * @param expectedStatus the state the row must currently be in for this update to apply
     * @param newStatus the status to write if the WHERE clause matches
     * @param errorMessage optional error message (nullable)
     * @return 1 if the update applied, 0 if the row was already in a different state
     * @throws DataAccessException if a database error occurs
     */
    @Transactional
    public int updateStatusIfCurrent(Integer analysisId, String expectedStatus,
                                      String newStatus, String errorMessage)
            throws DataAccessException {
        // Passing null as errorCode writes NULL into error_code, so this overload also clears any
        // code left by an earlier failure. The call to the other overload stays on this object and
        // so does not pass through the Spring proxy again, but it still runs inside the
        // transaction already started for this method.
        return updateStatusIfCurrent(analysisId, expectedStatus, newStatus, errorMessage, null);
    }

    /**
     * Atomically update analysis status with an optional error code only when
     * the row currently holds {@code expectedStatus}. Returns 0 if another
     * caller already advanced the row.
     *
     * @param analysisId the analysis to update
     * @param expectedStatus the state the row must currently be in
     * @param newStatus the new status to write
     * @param errorMessage optional error message (nullable)
     * @param errorCode   optional structured error discriminator
     * @return 1 if the update applied, 0 if the row was not in {@code expectedStatus}
     * @throws DataAccessException if a database error occurs
     */
    @Transactional
    public int updateStatusIfCurrent(Integer analysisId, String expectedStatus,
                                      String newStatus, String errorMessage,
                                      String errorCode)
            throws DataAccessException {
        validateId(analysisId, ANALYSIS_ID_PARAM);

        return handleDatabaseOperation(
            () -> {
                // Compare-and-set on status. For example, with expectedStatus IN_PROGRESS and
                // newStatus COMPLETED, a row that another worker has already marked FAILED matches
                // nothing, so 0 is returned and the FAILED row is kept. All four columns are
                // written together when the update applies, including a null message or code.
                int updated = dslContext.update(TA_ANALYSIS_STATUS)
                    .set(TA_ANALYSIS_STATUS.PROCESSING_STATUS, newStatus)
                    .set(TA_ANALYSIS_STATUS.ERROR_MESSAGE, errorMessage)
                    .set(TA_ANALYSIS_STATUS.ERROR_CODE, errorCode)
                    .set(TA_ANALYSIS_STATUS.COMPLETED_AT, OffsetDateTime.now())
                    .where(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(analysisId))
                    .and(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq(expectedStatus))
                    .execute();

                // Logs the row count, so a 0 here shows a lost race rather than an error.
                log.debug("Guarded status update for analysisId={}: {} -> {}, rows={}",
                    analysisId, expectedStatus, newStatus, updated);
                return updated;
            },
            "Error updating analysis status from " + expectedStatus + " for analysis: " + analysisId
        );
    }

    /**
     * Find analyses that have been active (PENDING or IN_PROGRESS) for too long.
     */
    public List<TaAnalysisStatus> findTimedOutAnalyses(int timeoutHours) throws DataAccessException {
        return handleDatabaseOperation(
            () -> {
                // The cutoff is taken from the JVM clock at call time. With timeoutHours 2 at
                // 12:00, rows started before 10:00 match; a value of 0 matches every active row
                // started before now. Rows with a null started_at are never returned.
                OffsetDateTime timeout = OffsetDateTime.now().minusHours(timeoutHours);
                return dslContext
                    .selectFrom(TA_ANALYSIS_STATUS)
                    .where(TA_ANALYSIS_STATUS.PROCESSING_STATUS.in(ACTIVE_STATUSES))
                    .and(TA_ANALYSIS_STATUS.STARTED_AT.lt(timeout))
                    .fetchInto(TaAnalysisStatus.class);
            },
            "Error finding timed out analyses"
        );
    }

    /**
     * Find IN_PROGRESS analyses that lack quartz_instance_name.
     */
    public List<TaAnalysisStatus> findPreMigrationInProgressAnalyses() throws DataAccessException {
        // A null instance name is the only signal this query uses: these IN_PROGRESS rows have no
        // recorded scheduler instance, so ownership-based recovery cannot check them.
        return handleDatabaseOperation(
            () -> dslContext
                .selectFrom(TA_ANALYSIS_STATUS)
                .where(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq(STATUS_IN_PROGRESS))
                .and(TA_ANALYSIS_STATUS.QUARTZ_INSTANCE_NAME.isNull())
                .fetchInto(TaAnalysisStatus.class),
            "Error finding pre-migration IN_PROGRESS analyses"
        );
    }

    /**
     * Mark an analysis status as failed with an error message.
     *
     * <p>Only transitions from an active status (PENDING or IN_PROGRESS).
     * Rows in any other status are untouched.</p>
     *
     * @param statusId the status record ID
     * @param errorMessage the error description
     * @return 1 if updated, 0 if not in an active state
     * @throws DataAccessException if database error occurs
     */
    @Transactional
    public int markAsFailed(Integer statusId, String errorMessage) throws DataAccessException {
        // Takes the status row's own ID, unlike the analysis-keyed updates around it.
        validateId(statusId, "statusId");

        return handleDatabaseOperation(
            () -> {
                // The active-status guard stops an analysis that has already finished from being
                // turned to FAILED; error_code is left unchanged.
                int updated = dslContext.update(TA_ANALYSIS_STATUS)
                    .set(TA_ANALYSIS_STATUS.PROCESSING_STATUS, "FAILED")
                    .set(TA_ANALYSIS_STATUS.ERROR_MESSAGE, errorMessage)
                    .set(TA_ANALYSIS_STATUS.COMPLETED_AT, OffsetDateTime.now())
                    .where(TA_ANALYSIS_STATUS.ID.eq(statusId))
                    .and(TA_ANALYSIS_STATUS.PROCESSING_STATUS.in(ACTIVE_STATUSES))
                    .execute();

                // This line is logged even when the guard matched nothing and 0 rows changed, so
                // read it together with the return value.
                log.debug("Marked status {} as FAILED: {}", statusId, errorMessage);
                return updated;
            },
            "Error marking analysis status as failed: " + statusId
        );
    }

    /**
     * Clear Quartz tracking info.
     *
     * <p>Nulls out {@code quartz_job_name}, {@code quartz_job_group}, and
     * {@code quartz_instance_name}.</p>
     *
     * @param analysisId the analysis to clear
     * @return number of rows updated
     * @throws DataAccessException if database error occurs
     */
    @Transactional
    public int clearQuartzTrackingInfo(Integer analysisId) throws DataAccessException {
        validateId(analysisId, ANALYSIS_ID_PARAM);

        return handleDatabaseOperation(
            () -> {
                // Clears only the ownership link: status, timestamps and error fields are
                // untouched, and no status is checked. Once cleared, the row no longer shows up in
                // findOrphanedAnalyses and is picked up by findPreMigrationInProgressAnalyses if
                // it is still IN_PROGRESS.
                int updated = dslContext.update(TA_ANALYSIS_STATUS)
                    .setNull(TA_ANALYSIS_STATUS.QUARTZ_JOB_NAME)
                    .setNull(TA_ANALYSIS_STATUS.QUARTZ_JOB_GROUP)
                    .setNull(TA_ANALYSIS_STATUS.QUARTZ_INSTANCE_NAME)
                    .where(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(analysisId))
                    .execute();

                log.debug("Cleared Quartz tracking info for analysisId={}", analysisId);
                return updated;
            },
            "Error clearing Quartz tracking info for analysis: " + analysisId
        );
    }
}
