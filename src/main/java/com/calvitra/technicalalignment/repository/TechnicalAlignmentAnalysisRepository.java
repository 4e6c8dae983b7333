/*
 * Stores and queries technical alignment analyses in TA_ANALYSES, with document links in
 * TA_ANALYSIS_DOCUMENTS and processing state read from TA_ANALYSIS_STATUS. Public methods mostly
 * validate their arguments first, then run their jOOQ query inside handleDatabaseOperation along
 * with an error message built from those arguments. Write methods are transactional; update and
 * updateLastScore treat zero affected rows as a failure, while delete returns the count and leaves
 * that decision to the caller. Status-based queries filter on the literal strings "IN_PROGRESS"
 * and "COMPLETED", so they depend on those exact values in the status table.
 */
package com.calvitra.technicalalignment.repository;

import static com.calvitra.documentstore.db.tables.TaAnalyses.TA_ANALYSES;
import static com.calvitra.documentstore.db.tables.TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS;
import static com.calvitra.documentstore.db.tables.TaAnalysisStatus.TA_ANALYSIS_STATUS;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.documentstore.db.tables.records.TaAnalysesRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.Record;
import org.jooq.Table;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Repository
public class TechnicalAlignmentAnalysisRepository extends BaseJooqRepository<TaAnalyses, Integer> {

  public TechnicalAlignmentAnalysisRepository(DSLContext dslContext) {
    super(dslContext);
  }

  @Override
  protected Table<? extends Record> getTable() {
    return TA_ANALYSES;
  }

  @Override
  protected Class<TaAnalyses> getEntityClass() {
    return TaAnalyses.class;
  }

  @Override
  protected void mapEntityToRecord(TaAnalyses entity, Record entityRecord) {
    // create casts the result of createNewRecord to the same type before calling this, so the cast
    // holds there; any other record type would throw ClassCastException.
    TaAnalysesRecord analysesRecord = (TaAnalysesRecord) entityRecord;
    analysesRecord.setOwnerType(entity.getOwnerType());
    analysesRecord.setOwnerId(entity.getOwnerId());
    analysesRecord.setWorkspaceId(entity.getWorkspaceId());
    analysesRecord.setName(entity.getName());
    analysesRecord.setDescription(entity.getDescription());
    analysesRecord.setCreatedBy(entity.getCreatedBy());
    analysesRecord.setContracts(entity.getContracts());
    // When null the field is left unset, so jOOQ does not mark it changed and an insert omits it,
    // letting any database default apply.
    if (entity.getRequestSource() != null) {
      analysesRecord.setRequestSource(entity.getRequestSource());
    }
    // createdAt always comes from the application clock at mapping time; the entity's own value is
    // ignored, and so is its id, which is never copied.
    analysesRecord.setCreatedAt(OffsetDateTime.now());
  }

  @Override
  @Transactional
  public TaAnalyses create(TaAnalyses analysis) throws DataAccessException {
    // Description, createdBy and contracts may be null; only owner type, owner id, workspace and a
    // non-empty name are required.
    validateNotNull(analysis, "analysis");
    validateNotNull(analysis.getOwnerType(), "analysis.ownerType");
    validateNotNull(analysis.getOwnerId(), "analysis.ownerId");
    validateNotNull(analysis.getWorkspaceId(), "analysis.workspaceId");
    validateNotEmpty(analysis.getName(), "analysis.name");

    return handleDatabaseOperation(() -> {
      TaAnalysesRecord newRecord = (TaAnalysesRecord) createNewRecord();
      mapEntityToRecord(analysis, newRecord);
      return storeRecordAndConvert(newRecord);
    }, "Error creating technical alignment analysis");
  }

  @Override
  public List<TaAnalyses> createBatch(List<TaAnalyses> entities) throws DataAccessException {
    // Not implemented for this repository
    return List.of();
  }

  @Override
  public Optional<TaAnalyses> findById(Integer id) throws DataAccessException {
    validateId(id, "id");

    return handleDatabaseOperation(() -> {
      TaAnalysesRecord fetched = dslContext
          .selectFrom(TA_ANALYSES)
          .where(TA_ANALYSES.ID.eq(id))
          .fetchOne();
      // A missing row gives Optional.empty rather than an exception.
      return fetched != null ? Optional.of(fetched.into(getEntityClass())) : Optional.empty();
    }, "Error finding analysis by id: " + id);
  }

  public Optional<TaAnalyses> findByOwner(TaOwnerType ownerType, Integer ownerId) throws DataAccessException {
    validateNotNull(ownerType, "ownerType");
    validateId(ownerId, "ownerId");

    return handleDatabaseOperation(() -> {
      // One owner can have several analyses; ordering by id descending with limit 1 picks the
      // highest, e.g. ids 7 and 12 give 12, regardless of workspace or status.
      TaAnalysesRecord fetched = dslContext
          .selectFrom(TA_ANALYSES)
          .where(TA_ANALYSES.OWNER_TYPE.eq(ownerType)
              .and(TA_ANALYSES.OWNER_ID.eq(ownerId)))
          .orderBy(TA_ANALYSES.ID.desc())
          .limit(1)
          .fetchOne();
      return fetched != null ? Optional.of(fetched.into(getEntityClass())) : Optional.empty();
    }, "Error finding analysis by owner type: " + ownerType + " and owner id: " + ownerId);
  }

  @Override
  @Transactional
  public TaAnalyses update(TaAnalyses analysis) throws DataAccessException {
    validateNotNull(analysis, "analysis");
    validateId(analysis.getId(), "analysis.id");
    validateNotNull(analysis.getOwnerType(), "analysis.ownerType");
    validateNotNull(analysis.getOwnerId(), "analysis.ownerId");
    validateNotNull(analysis.getWorkspaceId(), "analysis.workspaceId");
    validateNotEmpty(analysis.getName(), "analysis.name");

    return handleDatabaseOperation(() -> {
      // Only name and description are written; owner and workspace are validated but this
      // statement never changes them or contracts.
      var updateStatement = dslContext.update(TA_ANALYSES)
          .set(TA_ANALYSES.NAME, analysis.getName())
          .set(TA_ANALYSES.DESCRIPTION, analysis.getDescription())
          .where(TA_ANALYSES.ID.eq(analysis.getId()));

      int updated = updateStatement.execute();
      // Thrown inside the lambda, so handleDatabaseOperation sees a missing id as the operation's
      // own failure.
      if (updated == 0) {
        throw new DataAccessResourceFailureException("No analysis found with id: " + analysis.getId());
      }

      // Re-reads the row so the caller gets the stored state, including columns this update did
      // not set, rather than the object it passed in.
      return findById(analysis.getId())
          .orElseThrow(() -> new DataAccessResourceFailureException("Updated analysis not found with id: " + analysis.getId()));
    }, "Error updating analysis: " + analysis.getId());
  }

  /**
   * Updates the last_score JSON field for an analysis with workspace validation.
   * This ensures data integrity by verifying the analysis belongs to the claimed workspace.
   *
   * @param analysisId The analysis ID
   * @param workspaceId The workspace ID (for validation)
   * @param lastScore The score JSON to store
   */
  @Transactional
  public void updateLastScore(Integer analysisId, Integer workspaceId, JSONB lastScore) throws DataAccessException {
    validateId(analysisId, "analysisId");
    validateId(workspaceId, "workspaceId");
    validateNotNull(lastScore, "lastScore");

    handleDatabaseOperation(() -> {
      // Because of the workspace condition, a wrong workspace and a missing analysis look the
      // same: both update zero rows and both end in the same exception.
      int updated = dslContext.update(TA_ANALYSES)
          .set(TA_ANALYSES.LAST_SCORE, lastScore)
          .where(TA_ANALYSES.ID.eq(analysisId))
          .and(TA_ANALYSES.WORKSPACE_ID.eq(workspaceId))
          .execute();

      if (updated == 0) {
        log.error("Failed to update score for analysis {}: analysis not found or workspace mismatch", analysisId);
        throw new DataAccessResourceFailureException(
            "Failed to update score for analysis " + analysisId + ": analysis not found or workspace mismatch"
        );
      }

      log.debug("Successfully updated last_score for analysis {} in workspace {}", analysisId, workspaceId);
      // The lambda has to return a value, so null stands for no result.
      return null;
    }, "Error updating last score for analysis: " + analysisId);
  }

  /**
   * Checks if an entity (analysis) is locked.
   * An entity is considered locked if an analysis for the owner within the
   * specified workspace has a status in IN_PROGRESS.
   * 
   * @param ownerType The owner type of the analysis
   * @param ownerId The owner ID of the analysis
   * @param workspaceId The workspace ID
   * @return true if the entity is locked, false otherwise
   * @throws DataAccessException if there is a database access error
   */
  public boolean isEntityLocked(TaOwnerType ownerType, Integer ownerId,
      Integer workspaceId) throws DataAccessException {
    validateNotNull(ownerType, "ownerType");
    validateId(ownerId, "ownerId");

    // Counts matching status rows, not distinct analyses, so any positive count means at least one
    // IN_PROGRESS status exists for the owner in that workspace.
    return handleDatabaseOperation(() -> {
      var result = dslContext
          .selectCount()
          .from(TA_ANALYSES)
          .join(TA_ANALYSIS_STATUS)
            .on(TA_ANALYSES.ID.eq(TA_ANALYSIS_STATUS.taAnalyses().ID))
          .where(TA_ANALYSES.OWNER_TYPE.eq(ownerType)
              .and(TA_ANALYSES.OWNER_ID.eq(ownerId))
              .and(TA_ANALYSES.WORKSPACE_ID.eq(workspaceId))
              .and(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq("IN_PROGRESS")))
          .fetchOne();
      
      // A null result and a count of zero both read as not locked.
      return result != null && result.value1() > 0;
    }, "Error checking if entity is locked for owner type: " + ownerType + " and owner id: " + ownerId);
  }
  
  /**
   * Deletes an analysis record by ID and workspace ID.
   * The workspace ID check restricts the delete to the given workspace.
   * 
   * @param analysisId The analysis ID to delete
   * @param workspaceId The workspace ID the analysis must belong to
   * @return The number of deleted records
   * @throws DataAccessException if there is a database access error
   */
  @Transactional
  public int deleteByIdAndWorkspaceId(Integer analysisId, Integer workspaceId) throws DataAccessException {
    validateId(analysisId, "analysisId");
    validateId(workspaceId, "workspaceId");
    
    return handleDatabaseOperation(() -> {
      // Returns 0, not an exception, when the id is absent or belongs to another workspace.
      int deleted = dslContext
          .deleteFrom(TA_ANALYSES)
          .where(TA_ANALYSES.ID.eq(analysisId)
              .and(TA_ANALYSES.WORKSPACE_ID.eq(workspaceId)))
          .execute();
      
      log.debug("Deleted {} analysis record(s) for analysisId={}, workspaceId={}", deleted, analysisId, workspaceId);
      return deleted;
    }, "Error deleting analysis: " + analysisId);
  }

  /**
   * Links NextGen documents to an analysis via ta_analysis_documents join table.
   * Links that already exist are left untouched.
   */
  @Transactional
  public void linkDocumentsToAnalysis(Integer analysisId, List<Integer> documentIds) throws DataAccessException {
    validateId(analysisId, "analysisId");
    validateNotNull(documentIds, "documentIds");
    // An empty list returns before any database work, since an insert needs at least one values
    // row.
    if (documentIds.isEmpty()) {
      return;
    }

    handleDatabaseOperation(() -> {
      // Builds one multi-row INSERT with a values row per id, e.g. analysis 5 and ids [4, 9]
      // insert (5, 4) and (5, 9) in a single statement.
      var insertStep = dslContext.insertInto(TA_ANALYSIS_DOCUMENTS,
          TA_ANALYSIS_DOCUMENTS.TA_ANALYSIS_ID,
          TA_ANALYSIS_DOCUMENTS.NEXTGEN_DOCUMENT_ID);
      for (Integer docId : documentIds) {
        insertStep = insertStep.values(analysisId, docId);
      }
      insertStep.onConflictDoNothing().execute();
      // The logged number is the count of ids passed in, not of rows inserted, so links skipped on
      // conflict are still counted.
      log.debug("Linked {} documents to analysis {}", documentIds.size(), analysisId);
      return null;
    }, "Error linking documents to analysis: " + analysisId);
  }

  /**
   * Retrieves document IDs linked to an analysis via ta_analysis_documents join table.
   */
  public List<Integer> getDocumentIdsForAnalysis(Integer analysisId) throws DataAccessException {
    validateId(analysisId, "analysisId");

    // Returns an empty list, not null, when the analysis has no links; no ORDER BY is applied, so
    // order is whatever the database returns.
    return handleDatabaseOperation(() ->
        dslContext.select(TA_ANALYSIS_DOCUMENTS.NEXTGEN_DOCUMENT_ID)
            .from(TA_ANALYSIS_DOCUMENTS)
            .where(TA_ANALYSIS_DOCUMENTS.TA_ANALYSIS_ID.eq(analysisId))
            .fetch(TA_ANALYSIS_DOCUMENTS.NEXTGEN_DOCUMENT_ID),
        "Error retrieving document IDs for analysis: " + analysisId);
  }

  /**
   * Removes all document links for an analysis from the ta_analysis_documents join table.
   */
  @Transactional
  public void unlinkAllDocumentsFromAnalysis(Integer analysisId) throws DataAccessException {
    validateId(analysisId, "analysisId");

    handleDatabaseOperation(() -> {
      // Deleting zero rows is not an error, so this succeeds for an analysis that has no links.
      int deleted = dslContext.deleteFrom(TA_ANALYSIS_DOCUMENTS)
          .where(TA_ANALYSIS_DOCUMENTS.TA_ANALYSIS_ID.eq(analysisId))
          .execute();
      log.debug("Unlinked {} documents from analysis {}", deleted, analysisId);
      return null;
    }, "Error unlinking documents from analysis: " + analysisId);
  }

  /**
   * Finds the most recently completed analysis for the given owner.
   * Returns empty if no completed analysis exists.
   */
  public Optional<TaAnalyses> getLatestAnalysisForOwner(TaOwnerType ownerType, Integer ownerId, Integer workspaceId) {
    return handleDatabaseOperation(() -> {
      // Selects an explicit column list, so TA_ANALYSES columns not listed, such as request
      // source, stay null on the returned object.
      TaAnalysesRecord analysesRecord = dslContext
              .select(TA_ANALYSES.ID, TA_ANALYSES.OWNER_TYPE, TA_ANALYSES.OWNER_ID, TA_ANALYSES.CONTRACTS,
                      TA_ANALYSES.NAME, TA_ANALYSES.WORKSPACE_ID,
                      TA_ANALYSES.CREATED_AT, TA_ANALYSES.CREATED_BY, TA_ANALYSES.DESCRIPTION, TA_ANALYSES.LAST_SCORE)
              .from(TA_ANALYSES)
              .join(TA_ANALYSIS_STATUS)
              .on(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(TA_ANALYSES.ID))
              .where(TA_ANALYSES.OWNER_TYPE.eq(ownerType)
                      .and(TA_ANALYSES.OWNER_ID.eq(ownerId))
                      .and(TA_ANALYSES.WORKSPACE_ID.eq(workspaceId))
                      .and(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq("COMPLETED")))
              .orderBy(TA_ANALYSIS_STATUS.COMPLETED_AT.desc(), TA_ANALYSES.ID.desc())
              .limit(1)
              .fetchOneInto(TaAnalysesRecord.class);
      return analysesRecord != null ? Optional.of(analysesRecord.into(TaAnalyses.class)) : Optional.empty();
    }, "Error finding the latest analysis for owner: " + ownerType + "/" + ownerId);
  }
}
