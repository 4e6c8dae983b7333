/*
 * Stores and queries document processing-queue rows in the document_queue table through jOOQ,
 * together with their status history in document_queue_status. Rows are created with a processing
 * status and flow id and are tied to a folder, a workspace entity, or an opportunity import run;
 * lookups then find them by name, owner, source, run or nextgen document id. Many queries treat a
 * document's newest document_queue_status row (highest status_timestamp) as its current state.
 * claimNextDocument, markCompletedIfStillProcessing and failStuckProcessingJobs move the
 * processing_status column itself from QUEUED to PROCESSING and then to COMPLETED or FAILED. Batch
 * views consult the Quartz trigger tables to decide whether an import run is still live.
 */
package com.calvitra.queue.repository;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.documentstore.db.tables.DocumentQueue;
import com.calvitra.documentstore.db.tables.DocumentQueueStatus;
import com.calvitra.documentstore.db.tables.FileUpload;
import com.calvitra.documentstore.db.tables.daos.DocumentQueueDao;
import com.calvitra.documentstore.db.tables.records.DocumentQueueRecord;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.queue.domain.DocumentQueueResponseDto;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.enums.DocumentQueueOverallProcessingStatusEnum;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
public class DocumentQueueRepository {

  /**
   * Placeholder written to both doc_track_id and key_track_id on every row this repository
   * creates, before any tracking ids are known.
   */
  public static final String UNKNOWN = "UNKNOWN";

  // Portal sources (SAM.gov / PIEE) from which opportunity documents are imported.
  private static final List<String> PORTAL_IMPORT_SOURCES = List.of(
      FileSourceEnum.SAM_GOV.name(), FileSourceEnum.PIEE.name());

  /**
   * Column alias of the per-user ROW_NUMBER in claimNextDocument; the outer query reads the value
   * back under this name.
   */
  private static final String USER_JOB_RANK = "user_job_rank";
  /**
   * Alias of the second document_queue reference in claimNextDocument's workspace check, joined by
   * hand into "active.workspace_id" and "active.processing_status".
   */
  private static final String ACTIVE_ALIAS = "active";
  private static final String RANKED_ALIAS = "ranked";
  private static final String WORKSPACE_ID = "workspace_id";
  private static final String PROCESSING_STATUS = "processing_status";
  /**
   * Row limit shared by the latest-run lookup and the claim query, so each returns at most one
   * candidate.
   */
  private static final int LIMIT = 1;

  // Aliases used by failStuckProcessingJobs to self-join document_queue_status
  public static final String DQ_ALIAS = "dq";
  public static final String DQS_ALIAS = "dqs";
  public static final String DQS_NEWER_ALIAS = "newer";
  
  private final DSLContext dslContext;
  
  /**
   * Generated DAO used for insert, update and delete of whole rows; it is built from the same jOOQ
   * configuration as dslContext.
   */
  private final DocumentQueueDao dao;

  /**
   * Spring injects through this constructor, which derives the DAO from the DSL context instead of
   * taking it as a bean.
   */
  @Autowired
  public DocumentQueueRepository(DSLContext dslContext) {
    this.dslContext = dslContext;
    dao = new DocumentQueueDao(this.dslContext.configuration());
  }

  /**
   * nameFilter is a SQL LIKE pattern, so the caller supplies any % or _ wildcards. Soft-deleted
   * rows are included, and DISTINCT collapses repeated names into one entry.
   */
  public List<String> findNamesLikeInFolder(String nameFilter, Integer folderId) {
    return dslContext.selectDistinct(DocumentQueue.DOCUMENT_QUEUE.NAME)
                     .from(DocumentQueue.DOCUMENT_QUEUE)
                     .where(DocumentQueue.DOCUMENT_QUEUE.NAME.like(nameFilter))
                     .and(DocumentQueue.DOCUMENT_QUEUE.FOLDER_ID.eq(folderId))
                     .fetch(DocumentQueue.DOCUMENT_QUEUE.NAME);
  }

  /**
   * Same LIKE-based name lookup as the folder variant, but scoped to a workspace entity. It also
   * returns names of soft-deleted rows.
   */
  public List<String> findNamesLikeInEntity(String nameFilter, Integer workspaceId, Integer entityId) {
    return dslContext.selectDistinct(DocumentQueue.DOCUMENT_QUEUE.NAME)
                     .from(DocumentQueue.DOCUMENT_QUEUE)
                     .where(DocumentQueue.DOCUMENT_QUEUE.NAME.like(nameFilter))
                     .and(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                     .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_ID.eq(entityId))
                     .fetch(DocumentQueue.DOCUMENT_QUEUE.NAME);
  }

  /**
   * Loads every row with the given id into pojos and keeps the first. The primary key allows at
   * most one, so the Optional is empty only when the id is absent.
   */
  public Optional<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> findById(Long id) {
    return Optional.ofNullable(dslContext.selectFrom(DocumentQueue.DOCUMENT_QUEUE)
                                          .where(DocumentQueue.DOCUMENT_QUEUE.ID.eq(id))
                                          .fetch()
                                          .into(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class)
                                          .stream().findFirst().orElse(null));
  }

  /**
   * A nextgen document can have several queue entries, so the newest by creation_date wins. LIMIT
   * 1 keeps fetchOneInto from throwing on multiple rows.
   */
  public Optional<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> findByNextgenDocumentId(Integer nextgenDocumentId) {
    return Optional.ofNullable(dslContext.selectFrom(DocumentQueue.DOCUMENT_QUEUE)
                                          .where(DocumentQueue.DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId))
                                          .orderBy(DocumentQueue.DOCUMENT_QUEUE.CREATION_DATE.desc())
                                          .limit(1)
                                          .fetchOneInto(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class));
  }

  /**
   * True when another entry for the same nextgen document has a lower id than queueId. For
   * example, with entries 10 and 14 for document 7, id 14 gives true and id 10 gives false. Lower
   * id stands in for earlier creation.
   */
  public boolean hasEarlierEntryForNextgenDocument(Integer nextgenDocumentId, Long queueId) {
    return dslContext.fetchExists(dslContext.selectOne()
        .from(DocumentQueue.DOCUMENT_QUEUE)
        .where(DocumentQueue.DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId))
        .and(DocumentQueue.DOCUMENT_QUEUE.ID.lt(queueId)));
  }

  /**
   * Returns the flow id of the user's newest entry that is still QUEUED, PROCESSING or
   * AWAITING_SSE. The Optional is also empty when that entry exists but its flow_id column is
   * null.
   */
  public Optional<String> findActiveFlowIdByNextgenDocumentId(Integer nextgenDocumentId, String username) {
    List<String> activeStatuses = List.of(
        DocumentQueueProcessingStatusEnum.QUEUED.name(),
        DocumentQueueProcessingStatusEnum.PROCESSING.name(),
        DocumentQueueProcessingStatusEnum.AWAITING_SSE.name()
    );
    return Optional.ofNullable(dslContext.select(DocumentQueue.DOCUMENT_QUEUE.FLOW_ID)
        .from(DocumentQueue.DOCUMENT_QUEUE)
        .where(DocumentQueue.DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId))
        .and(DocumentQueue.DOCUMENT_QUEUE.PROCESSING_STATUS.in(activeStatuses))
        .and(DocumentQueue.DOCUMENT_QUEUE.USER_ID.eq(username))
        .orderBy(DocumentQueue.DOCUMENT_QUEUE.CREATION_DATE.desc())
        .limit(1)
        .fetchOneInto(String.class));
  }

  /**
   * Scopes the id lookup to its owner, so another user's id gives an empty Optional rather than
   * the row.
   */
  public Optional<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> findByIdAndUser(Long id, String username) {
    return Optional.ofNullable(dslContext.selectFrom(DocumentQueue.DOCUMENT_QUEUE)
                                         .where(DocumentQueue.DOCUMENT_QUEUE.ID.eq(id)
                                                                               .and(DocumentQueue.DOCUMENT_QUEUE.USER_ID.eq(username)))
                                          .fetch()
                                          .into(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class)
                                          .stream().findFirst().orElse(null));
  }

  /**
   * Looks only among rows that are not soft-deleted. There is no ORDER BY, so if several rows
   * share the name in that folder, any one of them may be returned.
   */
  public Optional<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> findByNameAndUserAndFolder(String name, String username, Integer folderId, Integer workspaceId) {
    return Optional.ofNullable(dslContext.selectFrom(DocumentQueue.DOCUMENT_QUEUE)
         .where(DocumentQueue.DOCUMENT_QUEUE.NAME.eq(name)
              .and(DocumentQueue.DOCUMENT_QUEUE.USER_ID.eq(username))
              .and(DocumentQueue.DOCUMENT_QUEUE.DELETED_AT.isNull())
              .and(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
              .and(DocumentQueue.DOCUMENT_QUEUE.FOLDER_ID.eq(folderId)))
         .fetch()
         .into(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class)
         .stream().findFirst().orElse(null));
  }

  /**
   * Matches only rows filed directly under the workspace, with no folder, entity id or entity
   * type. fileSourceEnum must be non-null because its name() is compared with the stored string.
   */
  public Optional<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> findByNameAndUserAndFileSourceEnumAndWorkspace(String name, String username, FileSourceEnum fileSourceEnum, Integer workspaceId) {
    return Optional.ofNullable(dslContext.selectFrom(DocumentQueue.DOCUMENT_QUEUE)
         .where(DocumentQueue.DOCUMENT_QUEUE.NAME.eq(name)
              .and(DocumentQueue.DOCUMENT_QUEUE.USER_ID.eq(username))
              .and(DocumentQueue.DOCUMENT_QUEUE.FILE_SOURCE.eq(fileSourceEnum.name()))
              .and(DocumentQueue.DOCUMENT_QUEUE.DELETED_AT.isNull())
              .and(DocumentQueue.DOCUMENT_QUEUE.FOLDER_ID.isNull())
              .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_ID.isNull())
              .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_TYPE.isNull())
              .and(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId)))
         .fetch()
         .into(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class)
         .stream().findFirst().orElse(null));
  }

  /**
   * Entity-scoped counterpart of the workspace lookup: the folder must be null, and entity id and
   * type must both match.
   */
  public Optional<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> findByNameAndUserAndFileSourceEnumAndWorkspaceAsNextGen(String name, String username, FileSourceEnum fileSourceEnum,
    Integer workspaceId, Integer entityId, DocumentEntityType documentEntityType) {
    return Optional.ofNullable(dslContext.selectFrom(DocumentQueue.DOCUMENT_QUEUE)
      .where(DocumentQueue.DOCUMENT_QUEUE.NAME.eq(name)
        .and(DocumentQueue.DOCUMENT_QUEUE.USER_ID.eq(username))
        .and(DocumentQueue.DOCUMENT_QUEUE.FILE_SOURCE.eq(fileSourceEnum.name()))
        .and(DocumentQueue.DOCUMENT_QUEUE.DELETED_AT.isNull())
        .and(DocumentQueue.DOCUMENT_QUEUE.FOLDER_ID.isNull())
        .and(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
        .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_ID.eq(entityId))
        .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_TYPE.eq(documentEntityType)))
      .fetch()
      .into(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class)
      .stream().findFirst().orElse(null));
  }

  /**
   * Unlike the folder lookup above, this one also requires the same file source. Which row wins
   * among several matches is unspecified.
   */
  public Optional<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> findByNameAndUserAndFileSourceEnumAndFolder(String name, String username, FileSourceEnum fileSourceEnum, Integer folderId) {
    return Optional.ofNullable(dslContext.selectFrom(DocumentQueue.DOCUMENT_QUEUE)
         .where(DocumentQueue.DOCUMENT_QUEUE.NAME.eq(name)
          .and(DocumentQueue.DOCUMENT_QUEUE.USER_ID.eq(username))
          .and(DocumentQueue.DOCUMENT_QUEUE.FILE_SOURCE.eq(fileSourceEnum.name()))
          .and(DocumentQueue.DOCUMENT_QUEUE.DELETED_AT.isNull())
          .and(DocumentQueue.DOCUMENT_QUEUE.FOLDER_ID.eq(folderId)))
         .fetch()
         .into(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class)
          .stream().findFirst().orElse(null));
  }

  /**
   * An inner join to the newest status row keeps only documents with at least one status row. The
   * overall status expands to its granular states for the IN list. For example, passing FAILED
   * selects the user's documents whose latest status is one of FAILED's granular states.
   */
  public List<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> findDocumentByUserAndOverallStatus(String username, DocumentQueueOverallProcessingStatusEnum statusEnum) {
    return dslContext
        .select(DocumentQueue.DOCUMENT_QUEUE.fields())
        .from(DocumentQueue.DOCUMENT_QUEUE)
        .join(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS)
        .on(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID.eq(DocumentQueue.DOCUMENT_QUEUE.ID))
        .and(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP.eq(
            dslContext.select(DSL.max(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP))
                      .from(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS)
                      .where(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID.eq(DocumentQueue.DOCUMENT_QUEUE.ID))))
        .where(DocumentQueue.DOCUMENT_QUEUE.USER_ID.eq(username))
        .and(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS.in(statusEnum.granularStatesAsSqlList()))
        .fetchInto(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class);
  }

  /**
   * Returns every queue row for the stored document id, including soft-deleted ones;
   * deleteByDocumenId uses it.
   */
  public List<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> findByByDocumenId(Integer documentId) {
    return dslContext
        .select(DocumentQueue.DOCUMENT_QUEUE.fields())
        .from(DocumentQueue.DOCUMENT_QUEUE)
        .where(DocumentQueue.DOCUMENT_QUEUE.DOCUMENT_ID.eq(documentId))
        .fetchInto(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class);
  }

  /**
   * An exact match on flow, processing_status column and workspace; the status history table is
   * not consulted here.
   */
  public List<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> findByFlowIdAndProcessingStatus(String flowId, DocumentQueueProcessingStatusEnum status, Integer workspaceId) {
    return dslContext
        .select()
        .from(DocumentQueue.DOCUMENT_QUEUE)
        .where(DocumentQueue.DOCUMENT_QUEUE.FLOW_ID.eq(flowId))
        .and(DocumentQueue.DOCUMENT_QUEUE.PROCESSING_STATUS.eq(status.name()))
        .and(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
        .fetchInto(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class);
  }

  /**
   * Creates a row attached to a workspace entity instead of a folder. entityType is converted by
   * constant name, so valueOf throws IllegalArgumentException if DocumentEntityType has no
   * constant of the same name.
   */
  public com.calvitra.documentstore.db.tables.pojos.DocumentQueue createSaveNewNextGenDocument(FileUploadDTO fileUpload, String username, 
    int workspaceId, Integer entityId, EntityTypeEnum entityType, DocumentQueueProcessingStatusEnum status, String flowId) {
    com.calvitra.documentstore.db.tables.pojos.DocumentQueue documentQueue = setupDocumentQueue(fileUpload, username, workspaceId, status, flowId);
    documentQueue.setEntityId(entityId);
    documentQueue.setEntityType(DocumentEntityType.valueOf(entityType.name()));
    documentQueue.setProcessingStatus(status.name());
    dao.insert(documentQueue);
    return documentQueue;
  }

  /**
   * Same as the overload above but also records the nextgen document id, which later lookups such
   * as findByNextgenDocumentId and findActiveFlowIdByNextgenDocumentId search on.
   */
  public com.calvitra.documentstore.db.tables.pojos.DocumentQueue createSaveNewNextGenDocument(FileUploadDTO fileUpload, String username, 
    Integer nextgenDocumentId, int workspaceId, Integer entityId, EntityTypeEnum entityType, DocumentQueueProcessingStatusEnum status, String flowId) {
    com.calvitra.documentstore.db.tables.pojos.DocumentQueue documentQueue = setupDocumentQueue(fileUpload, username, workspaceId, status, flowId);
    documentQueue.setEntityId(entityId);
    documentQueue.setNextgenDocumentId(nextgenDocumentId);
    documentQueue.setEntityType(DocumentEntityType.valueOf(entityType.name()));
    documentQueue.setProcessingStatus(status.name());
    dao.insert(documentQueue);
    return documentQueue;
  }

  /**
   * Folder-scoped creation; entity id and entity type stay null, so entity-scoped lookups never
   * match these rows.
   */
  public com.calvitra.documentstore.db.tables.pojos.DocumentQueue createSaveNewDocument(FileUploadDTO fileUpload, String username, 
    int folderId, Integer workspaceId, DocumentQueueProcessingStatusEnum status, String flowId) {
    com.calvitra.documentstore.db.tables.pojos.DocumentQueue documentQueue = setupDocumentQueue(fileUpload, username, workspaceId, status, flowId);
    documentQueue.setFolderId(folderId);
    dao.insert(documentQueue);
    return documentQueue;
  }

  /**
   * Builds the unsaved pojo shared by the create methods: name, hash, source, SharePoint location,
   * owner, workspace, status and flow id. Callers add the folder or entity and insert it. The file
   * source enum must be non-null.
   */
  private com.calvitra.documentstore.db.tables.pojos.DocumentQueue setupDocumentQueue(FileUploadDTO fileUpload, String username, 
    Integer workspaceId, DocumentQueueProcessingStatusEnum status, String flowId) {
    com.calvitra.documentstore.db.tables.pojos.DocumentQueue documentQueue = new com.calvitra.documentstore.db.tables.pojos.DocumentQueue();
    documentQueue.setName(fileUpload.getFileName());
    documentQueue.setHash(fileUpload.getHash());
    documentQueue.setFileSource(fileUpload.getFileSourceEnum().name());
    documentQueue.setSharepointFilePathFromSite(fileUpload.getSharepointFilePathFromSite());
    documentQueue.setSharepointSitePath(fileUpload.getSharepointSitePath());
    documentQueue.setSharepointHost(fileUpload.getSharepointHost());
    documentQueue.setUserId(username);
    documentQueue.setWorkspaceId(workspaceId);
    documentQueue.setProcessingStatus(status.name());
    // Track ids start as the UNKNOWN placeholder; nothing in this class replaces them.
    documentQueue.setDocTrackId(UNKNOWN);
    documentQueue.setKeyTrackId(UNKNOWN);
    documentQueue.setFlowId(flowId);
    return documentQueue;
  }

  /**
   * Creates an entry for a file fetched during an opportunity import. The entity is fixed to
   * OPPORTUNITY and the run id is stored so the whole batch can be found later through
   * findLatestBatchForOpportunityOfType or findByRunAndOpportunityAndStatus. SharePoint fields are
   * left null.
   */
  public com.calvitra.documentstore.db.tables.pojos.DocumentQueue createSaveNewFromDownloadedOpportunityDocument(
      String fileName, String hash, String username, int workspaceId, int opportunityId,
      UUID runId, FileSourceEnum documentSource, DocumentQueueProcessingStatusEnum status, String flowId) {
    com.calvitra.documentstore.db.tables.pojos.DocumentQueue documentQueue = new com.calvitra.documentstore.db.tables.pojos.DocumentQueue();
    documentQueue.setName(fileName);
    documentQueue.setHash(hash);
    documentQueue.setFileSource(documentSource.name());
    documentQueue.setUserId(username);
    documentQueue.setWorkspaceId(workspaceId);
    documentQueue.setEntityId(opportunityId);
    documentQueue.setEntityType(DocumentEntityType.OPPORTUNITY);
    documentQueue.setRunId(runId);
    documentQueue.setProcessingStatus(status.name());
    documentQueue.setKeyTrackId(UNKNOWN);
    documentQueue.setDocTrackId(UNKNOWN);
    documentQueue.setFlowId(flowId);
    dao.insert(documentQueue);
    return documentQueue;
  }

  /**
   * Writes every column of the pojo back by primary key, so fields left null on it are stored as
   * null.
   */
  public void updateDocument(com.calvitra.documentstore.db.tables.pojos.DocumentQueue documentQueue) {
    dao.update(documentQueue);
  }

  /**
   * Removes the user's entries whose latest status maps to overall FAILED, but through deleteMatch
   * only those uploaded locally.
   */
  public void deleteFailedLocalUploads(String username) {
    deleteMatch(findDocumentByUserAndOverallStatus(username, DocumentQueueOverallProcessingStatusEnum.FAILED));
  }

  public void deleteByDocumenId(Integer documentId) {
    deleteMatch(findByByDocumenId(documentId));
  }

  /**
   * Hard-deletes only rows whose file_source is LOCAL; rows from other sources in the list are
   * kept untouched.
   */
  private void deleteMatch(List<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> records) {
    records.forEach(documentQueue -> {
      if (documentQueue.getFileSource().equals(FileSourceEnum.LOCAL.name())) {
        dao.delete(documentQueue);
      }
    });
  }

  public void deleteById(Long id) {
    dao.deleteById(id);
  }

  /**
   * Returns the rows of the newest import run for the entity, each paired with its latest status,
   * and only while that run still has a Quartz trigger. An empty list means there is no run, the
   * newest row carries no run id, or the run is no longer scheduled or firing.
   */
  public List<DocumentQueueResponseDto> findLatestBatchForOpportunityOfType(int workspaceId, Integer entityId, DocumentEntityType entityType) {
    // Find the most recent run_id for any document matching this workspace, entity, and type
    UUID runId = dslContext
        .select(DocumentQueue.DOCUMENT_QUEUE.RUN_ID)
        .from(DocumentQueue.DOCUMENT_QUEUE)
        .where(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
        .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_ID.eq(entityId))
        .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_TYPE.eq(entityType))
        .orderBy(DocumentQueue.DOCUMENT_QUEUE.CREATION_DATE.desc())
        .limit(LIMIT)
        .fetchOneInto(UUID.class);

    if (runId == null) {
      // no prior runs, so no batch to return
      return List.of();
    }

    // A finished run's batch is hidden even though its rows remain, so callers see only in-flight
    // imports.
    if (!isRunIdActive(runId)) {
      return List.of();
    }

    // A left join on the newest status row keeps documents that have no status row yet; their
    // status, timestamp and error columns come back null. Soft-deleted rows are dropped from the
    // batch.
    return dslContext
        .select(DocumentQueue.DOCUMENT_QUEUE.fields())
        .select(
            DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS,
            DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP,
            DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.ERROR_DESCRIPTION
        )
        .from(DocumentQueue.DOCUMENT_QUEUE)
        .leftJoin(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS)
        .on(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID.eq(DocumentQueue.DOCUMENT_QUEUE.ID))
        .and(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP.eq(
            dslContext.select(DSL.max(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP))
                      .from(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS)
                      .where(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID.eq(DocumentQueue.DOCUMENT_QUEUE.ID))))
        .where(DocumentQueue.DOCUMENT_QUEUE.RUN_ID.eq(runId))
        .and(DocumentQueue.DOCUMENT_QUEUE.DELETED_AT.isNull())
        .fetch(documentQueueRecord -> {
          // Splits the joined record back into the document_queue columns and maps them to the
          // table pojo that is embedded in the DTO.
          var dq = documentQueueRecord.into(DocumentQueue.DOCUMENT_QUEUE)
              .into(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class);
          String status = documentQueueRecord.get(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS);
          var ts = documentQueueRecord.get(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP);

          DocumentQueueResponseDto dto = new DocumentQueueResponseDto();
          dto.setId(dq.getId());
          dto.setName(dq.getName());
          dto.setCreationDate(dq.getCreationDate());
          dto.setDocument(dq);
          dto.setEmail(dq.getUserId());
          dto.setLastUpdateDate(ts);
          // The DTO status stays unset for documents with no status row. A stored status that is
          // not a DocumentQueueProcessingStatusEnum constant makes valueOf throw.
          if (status != null) {
            dto.setStatus(DocumentQueueOverallProcessingStatusEnum.from(DocumentQueueProcessingStatusEnum.valueOf(status)));
          }
          return dto;
        });
  }

  /**
   * True when the user has, for this workspace entity, a live entry whose latest status is not
   * terminal and was written within the last two hours. For example, DOWNLOADING 30 minutes ago
   * counts, while COMPLETED or PROCESSING three hours ago does not.
   */
  public boolean hasRecentIncompleteEntries(String username, int workspaceId, Integer entityId) {
    // The window is computed from the JVM clock and compared with stored status timestamps, so
    // both must be in the same time zone.
    var twoHoursAgo = LocalDateTime.now().minusHours(2);
    // Although the join is a left join, the NOT IN and timestamp conditions are never true for
    // null status columns, so entries with no status row are not counted.
    Integer count = dslContext
        .selectCount()
        .from(DocumentQueue.DOCUMENT_QUEUE)
        .leftJoin(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS)
        .on(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID.eq(DocumentQueue.DOCUMENT_QUEUE.ID))
        .and(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP.eq(
            dslContext.select(DSL.max(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP))
                .from(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS)
                .where(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID.eq(DocumentQueue.DOCUMENT_QUEUE.ID))))
        .where(DocumentQueue.DOCUMENT_QUEUE.USER_ID.eq(username))
        .and(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
        .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_ID.eq(entityId))
        .and(DocumentQueue.DOCUMENT_QUEUE.DELETED_AT.isNull())
        .and(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS.notIn("COMPLETED", "FAILED", "SKIPPED", "UNAVAILABLE"))
        .and(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP.greaterThan(twoHoursAgo))
        .fetchOneInto(Integer.class);
    // COUNT always returns one row; the null check only guards the unboxing.
    return count != null && count > 0;
  }

  /**
   * Lists the user's active uploads in a workspace, newest first. The processing_status column
   * must not be COMPLETED or FAILED, a flow id must exist, the source must not be a portal import,
   * and the latest status must be under two hours old. A null file_source also drops the row,
   * since NOT IN against null is not true.
   */
  public List<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> findInProgressDocumentsByUser(String username, int workspaceId) {
    var twoHoursAgo = LocalDateTime.now().minusHours(2);
    return dslContext
        .select(DocumentQueue.DOCUMENT_QUEUE.fields())
        .from(DocumentQueue.DOCUMENT_QUEUE)
        .leftJoin(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS)
        .on(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID.eq(DocumentQueue.DOCUMENT_QUEUE.ID))
        .and(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP.eq(
            dslContext.select(DSL.max(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP))
                      .from(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS)
                      .where(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID.eq(DocumentQueue.DOCUMENT_QUEUE.ID))))
        .where(DocumentQueue.DOCUMENT_QUEUE.USER_ID.eq(username))
        .and(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
        .and(DocumentQueue.DOCUMENT_QUEUE.DELETED_AT.isNull())
        .and(DocumentQueue.DOCUMENT_QUEUE.PROCESSING_STATUS.notIn("COMPLETED", "FAILED"))
        .and(DocumentQueue.DOCUMENT_QUEUE.FLOW_ID.isNotNull())
        .and(DocumentQueue.DOCUMENT_QUEUE.FILE_SOURCE.notIn(PORTAL_IMPORT_SOURCES))
        .and(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP.greaterThan(twoHoursAgo))
        .orderBy(DocumentQueue.DOCUMENT_QUEUE.CREATION_DATE.desc())
        .fetchInto(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class);
  }

  /**
   * Finds the newest entry of that file within a given opportunity import run; it is used to look
   * up one file of a run by its name.
   */
  public Optional<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> findByNameRunAndOpportunity(String filename, Integer workspaceId, UUID runId, Integer opportunityId) {
    return Optional.ofNullable(
        dslContext.selectFrom(DocumentQueue.DOCUMENT_QUEUE)
                 .where(DocumentQueue.DOCUMENT_QUEUE.NAME.eq(filename))
                 .and(DocumentQueue.DOCUMENT_QUEUE.RUN_ID.eq(runId))
                 .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_ID.eq(opportunityId))
                 .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_TYPE.eq(DocumentEntityType.OPPORTUNITY))
                 .and(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                 .orderBy(DocumentQueue.DOCUMENT_QUEUE.CREATION_DATE.desc())
                 .limit(1)
                 .fetchOneInto(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class));
  }

  // Normalizes a file name for matching: lower case, runs of non-alphanumerics collapsed to a space, trimmed
  private static Field<String> fileNameMatchKey(Field<String> name) {
    // Worked example: "Attachment-1 (Final).pdf" becomes "attachment-1 (final).pdf", then
    // "attachment 1 final pdf", which equals the key of "ATTACHMENT 1 FINAL.PDF". Both sides of
    // the comparison are normalized in SQL, so no index on name is used.
    return DSL.field("btrim(regexp_replace(lower({0}), '[^[:alnum:]]+', ' ', 'g'))",
        String.class, name);
  }

  /**
   * Names of UNAVAILABLE documents from the latest portal import for this opportunity
   * for which no COMPLETED document with the same normalized name exists.
   */
  public List<String> findUnretrievedOpportunityDocumentNames(final int workspaceId,
                                                              final int opportunityId) {
    // Two aliases of the same table: one picks the latest portal run, the other searches for
    // completed copies of each file.
    DocumentQueue latestImport = DocumentQueue.DOCUMENT_QUEUE.as("latest_import");
    DocumentQueue retrieved = DocumentQueue.DOCUMENT_QUEUE.as("retrieved");
    // The scalar subquery takes the run id of the newest non-deleted portal-sourced row for the
    // opportunity, with ties on creation_date broken by the higher id. If no such row exists it
    // yields null and the query returns nothing. A completed copy may come from any run or source,
    // as long as its normalized name matches.
    return dslContext.selectDistinct(DocumentQueue.DOCUMENT_QUEUE.NAME)
        .from(DocumentQueue.DOCUMENT_QUEUE)
        .where(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
        .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_TYPE.eq(DocumentEntityType.OPPORTUNITY))
        .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_ID.eq(opportunityId))
        .and(DocumentQueue.DOCUMENT_QUEUE.PROCESSING_STATUS
            .eq(DocumentQueueProcessingStatusEnum.UNAVAILABLE.name()))
        .and(DocumentQueue.DOCUMENT_QUEUE.DELETED_AT.isNull())
        .and(DocumentQueue.DOCUMENT_QUEUE.RUN_ID.eq(DSL.field(DSL.select(latestImport.RUN_ID)
            .from(latestImport)
            .where(latestImport.WORKSPACE_ID.eq(workspaceId))
            .and(latestImport.ENTITY_TYPE.eq(DocumentEntityType.OPPORTUNITY))
            .and(latestImport.ENTITY_ID.eq(opportunityId))
            .and(latestImport.FILE_SOURCE.in(PORTAL_IMPORT_SOURCES))
            .and(latestImport.RUN_ID.isNotNull())
            .and(latestImport.DELETED_AT.isNull())
            .orderBy(latestImport.CREATION_DATE.desc(), latestImport.ID.desc())
            .limit(1))))
        .andNotExists(DSL.selectOne()
            .from(retrieved)
            .where(retrieved.WORKSPACE_ID.eq(workspaceId))
            .and(retrieved.ENTITY_TYPE.eq(DocumentEntityType.OPPORTUNITY))
            .and(retrieved.ENTITY_ID.eq(opportunityId))
            .and(fileNameMatchKey(retrieved.NAME)
                .eq(fileNameMatchKey(DocumentQueue.DOCUMENT_QUEUE.NAME)))
            .and(retrieved.PROCESSING_STATUS
                .eq(DocumentQueueProcessingStatusEnum.COMPLETED.name()))
            .and(retrieved.DELETED_AT.isNull()))
        .orderBy(DocumentQueue.DOCUMENT_QUEUE.NAME)
        .fetch(DocumentQueue.DOCUMENT_QUEUE.NAME);
  }

  /**
   * Returns every row of one opportunity import run in the given processing_status column value,
   * scoped to the workspace.
   */
  public List<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> findByRunAndOpportunityAndStatus(UUID runId, Integer opportunityId, Integer workspaceId, DocumentQueueProcessingStatusEnum status) {
    return dslContext
        .selectFrom(DocumentQueue.DOCUMENT_QUEUE)
        .where(DocumentQueue.DOCUMENT_QUEUE.RUN_ID.eq(runId))
        .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_ID.eq(opportunityId))
        .and(DocumentQueue.DOCUMENT_QUEUE.ENTITY_TYPE.eq(DocumentEntityType.OPPORTUNITY))
        .and(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
        .and(DocumentQueue.DOCUMENT_QUEUE.PROCESSING_STATUS.eq(status.name()))
        .fetchInto(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class);
  }

  /**
   * Look for an active Quartz trigger associated with the runId (stored in job_name),
   * such as any fired trigger or scheduled trigger.
   */
  public boolean isRunIdActive(UUID runId) {
    // check fired triggers with matching runId present in job_name
    boolean running = dslContext.fetchExists(
          DSL.selectOne()
                   .from(DSL.table("quartz.qrtz_fired_triggers"))
                   .where(DSL.field("job_name").like("%" + runId.toString() + "%"))
    );
    // A trigger that is firing now settles it; otherwise a pending trigger must have a future fire
    // time. next_fire_time is epoch milliseconds, hence the comparison with
    // System.currentTimeMillis(). The UUID text holds only hex digits and hyphens, so it adds no
    // LIKE wildcards to the pattern.
    if (running) return true;

    // check scheduled/triggers table for an upcoming trigger with this JOB_NAME whose NEXT_FIRE_TIME is in future
    return dslContext.fetchExists(
          DSL.selectOne().from(DSL.table("quartz.qrtz_triggers"))
                   .where(DSL.field("job_name").like("%" + runId.toString() + "%"))
                   .and(DSL.field("next_fire_time").gt(System.currentTimeMillis()))
     );
  }

  /**
   * Claims the next eligible QUEUED document job for processing.
   *
   * Eligibility and ordering:
   * - Workspace FIFO: no other PROCESSING document exists for the same workspace
   * - User round-robin: candidates are ordered by their per-user ROW_NUMBER rank first
   * An item with NULL uploaded_by_instance is eligible for any instance.
   * Uses SELECT FOR UPDATE SKIP LOCKED to prevent concurrent claiming.
   */
  @Transactional
  public Optional<Long> claimNextDocument(String instanceId) {
    // Numbers each user's queued items by age, with name as the tie-break. Ordering by this rank
    // first interleaves users. For example, user A with three items and user B with one are taken
    // as A1, B1, A2, A3.
    var userJobRank = DSL.rowNumber().over(
            DSL.partitionBy(DocumentQueue.DOCUMENT_QUEUE.USER_ID)
                    .orderBy(DocumentQueue.DOCUMENT_QUEUE.CREATION_DATE.asc(),
                            DocumentQueue.DOCUMENT_QUEUE.NAME.asc()))
            .as(USER_JOB_RANK);

    Field<Integer> documentRecencyRank = DSL.rowNumber().over(
            DSL.partitionBy(DocumentQueue.DOCUMENT_QUEUE.NAME, DocumentQueue.DOCUMENT_QUEUE.HASH,
                    DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID)
                    .orderBy(DocumentQueue.DOCUMENT_QUEUE.CREATION_DATE.desc()))
            .as("document_recency_rank");


    // Candidates are QUEUED rows whose upload was made by this instance or has no uploading
    // instance recorded. The left join keeps rows with no file_upload row, and those count as
    // unassigned.
    var ranked = dslContext
            .select(DocumentQueue.DOCUMENT_QUEUE.ID,
                    DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID,
                    DocumentQueue.DOCUMENT_QUEUE.CREATION_DATE,
                    DocumentQueue.DOCUMENT_QUEUE.NAME,
                    userJobRank, documentRecencyRank)
            .from(DocumentQueue.DOCUMENT_QUEUE)
            .leftJoin(FileUpload.FILE_UPLOAD)
            .on(FileUpload.FILE_UPLOAD.DOCUMENT_QUEUE_ID.eq(DocumentQueue.DOCUMENT_QUEUE.ID))
            .where(DocumentQueue.DOCUMENT_QUEUE.PROCESSING_STATUS.eq(DocumentQueueProcessingStatusEnum.QUEUED.name()))
            .and(FileUpload.FILE_UPLOAD.UPLOADED_BY_INSTANCE.isNull()
                    .or(FileUpload.FILE_UPLOAD.UPLOADED_BY_INSTANCE.eq(instanceId)))
            .asTable(RANKED_ALIAS);

    // Drops candidates whose workspace already has a PROCESSING row, so a workspace is worked on
    // by one job at a time. Among the rest it picks the lowest rank, then the oldest, then the
    // first name.
    var candidateId = dslContext
            .select(ranked.field(DocumentQueue.DOCUMENT_QUEUE.ID))
            .from(ranked)
            .whereNotExists(DSL.selectOne()
                    .from(DocumentQueue.DOCUMENT_QUEUE.as(ACTIVE_ALIAS))
                    .where(DSL.field(ACTIVE_ALIAS + "." + WORKSPACE_ID, Integer.class)
                            .eq(ranked.field(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID)))
                    .and(DSL.field(ACTIVE_ALIAS + "." + PROCESSING_STATUS, String.class)
                            .eq(DocumentQueueProcessingStatusEnum.PROCESSING.name())))
            .orderBy(ranked.field(USER_JOB_RANK, Integer.class).asc(),
                    ranked.field(DocumentQueue.DOCUMENT_QUEUE.CREATION_DATE).asc(),
                    ranked.field(DocumentQueue.DOCUMENT_QUEUE.NAME).asc())
            .limit(LIMIT)
            .fetchOptionalInto(Long.class);

    // Nothing eligible: either the queue is empty or every queued workspace is busy.
    if (candidateId.isEmpty()) return Optional.empty();

    Long id = candidateId.get();

    // The candidate was chosen without locks, so it is re-read under FOR UPDATE SKIP LOCKED with
    // the QUEUED check repeated. If another instance holds or has already claimed the row, this
    // yields nothing instead of blocking.
    var lockedRow = dslContext
            .select(DocumentQueue.DOCUMENT_QUEUE.ID, DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID)
            .from(DocumentQueue.DOCUMENT_QUEUE)
            .where(DocumentQueue.DOCUMENT_QUEUE.ID.eq(id))
            .and(DocumentQueue.DOCUMENT_QUEUE.PROCESSING_STATUS.eq(DocumentQueueProcessingStatusEnum.QUEUED.name()))
            .forUpdate().skipLocked()
            .fetchOptional();
    boolean locked = lockedRow.isPresent();

    // Another worker won the row; this call claims nothing, and a later call can pick the next
    // candidate.
    if (!locked) return Optional.empty();

    // Claims in one workspace are serialized by a transaction-scoped advisory lock on its id (the
    // two-key form, apart from the workspace lock of @AdvisoryLock); once held, the PROCESSING
    // check is repeated so a claim committed meanwhile is seen.
    Integer workspaceId = lockedRow.get().get(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID);
    if (workspaceId != null) {
      dslContext.execute("select pg_advisory_xact_lock(hashtext('document_queue_claim'), ?)", workspaceId);
      boolean busy = dslContext.fetchExists(DSL.selectOne()
              .from(DocumentQueue.DOCUMENT_QUEUE)
              .where(DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
              .and(DocumentQueue.DOCUMENT_QUEUE.PROCESSING_STATUS.eq(DocumentQueueProcessingStatusEnum.PROCESSING.name())));
      if (busy) return Optional.empty();
    }

    // The row lock is held until the surrounding transaction commits, which makes the
    // select-then-update atomic against other claimers. This needs the call to go through Spring's
    // proxy so that @Transactional applies.
    return dslContext
            .update(DocumentQueue.DOCUMENT_QUEUE)
            .set(DocumentQueue.DOCUMENT_QUEUE.PROCESSING_STATUS, DocumentQueueProcessingStatusEnum.PROCESSING.name())
            .where(DocumentQueue.DOCUMENT_QUEUE.ID.eq(id))
            .returning(DocumentQueue.DOCUMENT_QUEUE.ID)
            .fetchOptional()
            .map(DocumentQueueRecord::getId);

  }

  /**
   * Marks a document job as COMPLETED only if it is still in PROCESSING state.
   */
  public boolean markCompletedIfStillProcessing(long documentQueueId) {
    // A conditional update acting as compare-and-set: a job already moved to FAILED by
    // failStuckProcessingJobs is not turned back into COMPLETED. It returns false when the row is
    // missing or is no longer PROCESSING.
    return dslContext.update(DocumentQueue.DOCUMENT_QUEUE)
            .set(DocumentQueue.DOCUMENT_QUEUE.PROCESSING_STATUS, DocumentQueueProcessingStatusEnum.COMPLETED.name())
            .where(DocumentQueue.DOCUMENT_QUEUE.ID.eq(documentQueueId))
            .and(DocumentQueue.DOCUMENT_QUEUE.PROCESSING_STATUS.eq(DocumentQueueProcessingStatusEnum.PROCESSING.name()))
            .execute() == 1;

  }

  /**
   * Marks document jobs as FAILED when their latest document_queue_status status indicates
   * in-progress work (PROCESSING or DOWNLOADING) but the timestamp of that status is older
   * than the configured timeoutMinutes threshold.
   *
   * Returns a list of DocumentQueue objects that were marked FAILED by this call.
   */
  public List<com.calvitra.documentstore.db.tables.pojos.DocumentQueue> failStuckProcessingJobs(int timeoutMinutes) {
    // For example, with timeoutMinutes 30 at 10:45 the cutoff is 10:15. A job whose last status is
    // PROCESSING from 10:00 is failed, while one updated at 10:20 is kept.
    var cutoff = LocalDateTime.now().minusMinutes(timeoutMinutes);

    DocumentQueue dq = DocumentQueue.DOCUMENT_QUEUE.as(DQ_ALIAS);
    DocumentQueueStatus dqs = DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.as(DQS_ALIAS);
    DocumentQueueStatus newer = DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.as(DQS_NEWER_ALIAS);

    // A single UPDATE ... RETURNING, so detection and marking happen atomically per row. Both the
    // queue column and the newest status row must show PROCESSING or DOWNLOADING. Any later status
    // row of any kind, including a terminal one, spares the job. The returned pojos reflect the
    // new FAILED value.
    return dslContext
            .update(dq)
            .set(dq.PROCESSING_STATUS, DocumentQueueProcessingStatusEnum.FAILED.name())
            .where(dq.PROCESSING_STATUS.in(
                    DocumentQueueProcessingStatusEnum.PROCESSING.name(),
                    DocumentQueueProcessingStatusEnum.DOWNLOADING.name()
            ))
            // there exists a document_queue_status row older than the cutoff for this document with one of the in-progress statuses
            .andExists(dslContext.selectOne()
                    .from(dqs)
                    .where(dqs.DOCUMENT_QUEUE_ID.eq(dq.ID))
                    .and(dqs.STATUS.in(
                            DocumentQueueProcessingStatusEnum.PROCESSING.name(),
                            DocumentQueueProcessingStatusEnum.DOWNLOADING.name()
                    ))
                    .and(dqs.STATUS_TIMESTAMP.lt(cutoff))

                    // ensure there is no newer status entry for the same document
                    .andNotExists(dslContext.selectOne()
                            .from(newer)
                            .where(newer.DOCUMENT_QUEUE_ID.eq(dq.ID))
                            .and(newer.STATUS_TIMESTAMP.gt(dqs.STATUS_TIMESTAMP))
                    )
            )
            .returning()
            .fetch()
            .into(com.calvitra.documentstore.db.tables.pojos.DocumentQueue.class);
  }
}
