/*
 * Takes a queued document from upload or download through to analysis, and reports its progress.
 * Local chunked uploads and sharepoint downloads arrive through the FileUploadProcessingListeners
 * callbacks. Each is turned into a File and stored either as a legacy folder document or as a
 * NextgenDocument linked to its entity; its DocumentQueue row then becomes QUEUED with tracking
 * ids. A scheduler later calls runScheduleDocumentAnalysis, which records a processing status and
 * hands the work to WorkerThreadPool along one of three paths: portal download, legacy folder or
 * nextgen. Failures converge on handleFailure, which marks the row FAILED, notifies, releases the
 * SSE flow after the batch's last document, and deletes either the document or the queue row.
 */
package com.calvitra.queue.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.analysis.DocumentAnalysisService;
import com.calvitra.analysis.exception.NlpUnavailableException;
import com.calvitra.analysis.parser.exception.DocumentParseException;
import com.calvitra.analysis.parser.exception.ExcelParseException;
import com.calvitra.collection.service.ConnectorService;
import com.calvitra.collection.service.SharepointContentAccessService;
import com.calvitra.common.ContextManager;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.docupload.FileUploadHelper;
import com.calvitra.docupload.UploadedDocument;
import com.calvitra.folder.FolderRepository;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.OpportunityDocumentFingerprint;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisDocsRepository;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.service.ContractService;
import com.calvitra.nextgen.service.DocxCustomPropertyWriterService;
import com.calvitra.nextgen.service.NextGenDocumentService;
import com.calvitra.nextgen.service.NextGenDocumentTypesService;
import com.calvitra.nextgen.service.OpportunityLinkService;
import com.calvitra.nextgen.service.ProposalService;
import com.calvitra.nextgen.service.documenteditor.VtApiDocumentScanService;
import com.calvitra.nextgen.util.DocumentEditorUtil;
import com.calvitra.nextgen.util.OpportunityUtils;
import com.calvitra.queue.domain.DocumentQueueProcessingInfo;
import com.calvitra.queue.domain.DocumentsStatusResponseDTO;
import com.calvitra.queue.domain.DownloadedFileMetadata;
import com.calvitra.queue.domain.FileUploadEvent;
import com.calvitra.queue.domain.FileUploadEventLocal;
import com.calvitra.queue.domain.FileUploadEventSharepoint;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.queue.domain.ScoringUpdate;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.domain.enums.FileUploadProcessTypeEnum;
import com.calvitra.queue.event.FileUploadProcessingListeners;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.util.QueueUtil;
import com.calvitra.security.VirusScanService;
import com.calvitra.security.exception.VirusScanException;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.styleguide.service.EffectiveStyleGuide;
import com.calvitra.styleguide.service.StyleGuideResolver;
import com.calvitra.systemadmin.repository.BigFileRepository;
import com.calvitra.utils.BackgroundJobRequestAttributes;
import com.calvitra.utils.EncoderUtils;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.visi.service.EntityDocumentRagIndexingService;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentQueueProcessingService implements FileUploadProcessingListeners {

	/**
	 * Used only by the sharepoint path, to turn the workspace, site and stored path into a
	 * download target.
	 */
	@Lazy
	@Autowired
	private SharepointContentAccessService contentAccessService;
	/**
	 * Everything here is looked up by main and document tracking id. isLast decides both the
	 * folder-analysis flag and SSE flow cleanup, completeIfStillProcessing guards the move to
	 * COMPLETE, and resolveQueuedNextgenDocument finds the document to analyse.
	 */
	private final DocumentQueueStatusManager statusManager;
	private final DocumentQueueNotificationService documentQueueNotificationService;
	private final DocumentQueueRepository documentQueueRepository;
	private final DocumentQueueStatusService documentQueueStatusService;
	private final FileUploadHelper fileUploadHelper;
	private final ContextManager contextManager;
	private final UploadFileStorageService uploadFileStorageService;
	private final NextGenDocumentTypesService nextGenDocumentTypesService;
	private final NextgenDocumentRepository nextgenDocumentRepository;
	private final DocumentAnalysisService documentAnalysisService;
	private final ContractService contractService;
	private final OpportunityLinkService opportunityService;
	private final ProposalService proposalService;
	private final MiscAnalysisDocsRepository miscAnalysisDocsRepository;
	private final IntercomService intercomService;
	private final WorkspaceActivityService workspaceActivityService;
	private final ConnectorService connectorService;
	private final ServletContext servletContext;
	private final NextGenDocumentService nextGenDocumentService;
	private final DocumentQueueService documentQueueService;
	private final EnhancedSseService enhancedSseService;
	private final BigFileRepository bigFileRepository;
	private final FolderRepository folderRepository;
	private final DocumentRepository documentRepository;
	private final DocxCustomPropertyWriterService docxCustomPropertyWriter;
	private final VirusScanService virusScanService;
	private final ActivityLogService activityLogService;
	private final StyleGuideResolver styleGuideResolver;

	/**
	 * Called only after a nextgen analysis succeeds, and only once the completion notification has
	 * been sent.
	 */
	@Lazy
	@Autowired
	private EntityDocumentRagIndexingService entityDocumentRagIndexingService;
	/**
	 * Reached only from triggerVtScan, which runs only for VT_EDITOR and ADDIN sources.
	 */
	@Lazy
	@Autowired
	private VtApiDocumentScanService vtApiDocumentScanService;
	/**
	 * Supplies the latest document version for scoring and records scan failures against that
	 * version's id.
	 */
	@Lazy
	@Autowired
	private NextGenDocumentVersionRepository nextGenDocumentVersionRepository;

	/**
	 * Used when content could not be obtained or no analysis could be started. Analysis failures
	 * use ANALYSIS_ERROR_MESSAGE, and docx4j or document parse failures use
	 * INVALID_DOCUMENT_ERROR_MESSAGE.
	 */
	protected static final String UPLOAD_ERROR_MESSAGE = "The document content was not retrieved. Please upload the document again.";
	protected static final String ANALYSIS_ERROR_MESSAGE = "The document analysis failed. Please upload the document again.";
	protected static final String INVALID_DOCUMENT_ERROR_MESSAGE = "The document cannot be processed due to invalid content.";
	/**
	 * Logged by the sharepoint path and by processNextgenDocument, which is also reached from
	 * local nextgen uploads.
	 */
	private static final String EXCEPTION_THROWN_WHILE_INITIALIZING_CONTEXT_UNABLE_TO_PROCESS_SHAREPOINT_DOCUMENT = "Exception thrown while initializing context, unable to process sharepoint document";
	/**
	 * SLF4J format with one placeholder, which takes the flow id; the exception passed after it is
	 * logged with its stack trace.
	 */
	private static final String TIMEOUT_WAITING_FOR_SSE_FLOW_CONNECTION = "Timeout waiting for SSE flow connection for flowId: {}";

	/**
	 * Every new NextgenDocument gets this type name before any analysis has run.
	 */
	private static final String DOCUMENT_TYPE_NAME_UNKNOWN = "UNKNOWN";
	private static final String ASSOCIATED_DOCUMENT_QUEUE_NOT_FOUND = "Associated DocumentQueue not found";
	public static final String ERROR_ASSEMBLING_FILE = "Error assembling file: {}";
	private static final String DOCX_EXTENSION = ".docx";
	/**
	 * Only these four entity types produce a user event and an activity record for nextgen
	 * uploads. Map.of builds an immutable map that rejects null keys, which is why
	 * handleLoggingEvents checks for null before calling containsKey.
	 */
	private static final Map<DocumentEntityType, IntercomEvents> INTERCOM_EVENT_BY_ENTITY_TYPE = Map.of(
			DocumentEntityType.OPPORTUNITY, IntercomEvents.ADD_DOC_OPPORTUNITY,
			DocumentEntityType.PROPOSAL, IntercomEvents.ADD_DOC_PROPOSAL,
			DocumentEntityType.CONTRACT, IntercomEvents.ADD_DOC_CONTRACT,
			DocumentEntityType.MISC_ANALYSIS, IntercomEvents.ADD_DOC_MISC_ANALYSIS
	);
	
	/**
	 * Has the same four keys as INTERCOM_EVENT_BY_ENTITY_TYPE, so once handleLoggingEvents has
	 * passed its containsKey guard, get never returns null here.
	 */
	private static final Map<DocumentEntityType, Area> AREA_BY_ENTITY_TYPE = Map.of(
			DocumentEntityType.OPPORTUNITY, Area.BD_CAPTURE,
			DocumentEntityType.PROPOSAL, Area.PROPOSALS,
			DocumentEntityType.CONTRACT, Area.CONTRACTS,
			DocumentEntityType.MISC_ANALYSIS, Area.MISC_ANALYSIS
	);

	public DocumentsStatusResponseDTO getUserProcessingStatusForTheDocuments(String username) {
		DocumentsStatusResponseDTO result = new DocumentsStatusResponseDTO();
		// Stream.toList returns an unmodifiable list, so callers can't change the DTO's file list.
		result.setFiles(statusManager.getUserProcessingStatus(username).stream().toList());
		return result;
	}

	public void trackDocumentsStatus(String mainKey, String username, List<DocumentQueueProcessingInfo> collection) {
		// The id built here from username and main key must match the one later built in
		// onFileUploadReadToAssemble and onSharepointProcessDocument, or isLast and status updates
		// would not find this batch.
		String mainTrackingId = QueueUtil.asMainTrackingId(username, mainKey);
		statusManager.initializeDocuments(mainTrackingId, username, collection);
	}

	/**
	 * Handles a local upload whose chunks are ready. fetchDocumentQueue runs outside any try, so a
	 * missing row propagates to the caller as IllegalStateException rather than going through
	 * handleFailure.
	 */
	@Override
	public void onFileUploadReadToAssemble(FileUploadEventLocal event) {

		String documentFileName = event.getDocumentFileName();
		String filename = event.extractDocumentFileName();

		DocumentQueue documentQueue = fetchDocumentQueue(documentFileName, event);

		// Legacy events leave the entity type null, so mainKeyOf builds their key from the folder
		// and entity id alone.
		EntityTypeEnum entityType = event.getIsNextgen()
				? EntityTypeEnum.valueOf(documentQueue.getEntityType().getLiteral())
				: null;
		String mainTrackingId = QueueUtil.asMainTrackingId(event.getUsername(), QueueUtil.mainKeyOf(
				documentQueue.getFolderId(), documentQueue.getEntityId(), entityType));
		// valueOf on the stored source string throws IllegalArgumentException when the string
		// names no FileSourceEnum constant.
		String documentTrackingId = QueueUtil.asDocumentTrackingId(event.getUsername(), event.getDocumentFileName(),
				FileSourceEnum.valueOf(documentQueue.getFileSource()));
		NotificationRecipients recipients = buildNotificationRecipients(event.getUsername());

		// Delegate to a method that accepts the DocumentQueue directly
		processOnFileUploadReadToAssembleWithDocument(event, documentQueue, recipients, filename, mainTrackingId, documentTrackingId);
	}

	/**
	 * Handles a sharepoint document whose DocumentQueue row travels on the event. As on the local
	 * path, a row in a library folder carries no entity type.
	 */
	@Override
	public void onSharepointProcessDocument(FileUploadEventSharepoint event) {
		String filename = event.extractDocumentFileName();
		DocumentQueue documentQueue = event.getDocumentQueue();

		EntityTypeEnum entityType = event.getEntityType();
		String mainTrackingId = QueueUtil.asMainTrackingId(event.getUsername(), QueueUtil.mainKeyOf(
				documentQueue.getFolderId(), documentQueue.getEntityId(), entityType));
		// Uses the row's name and a fixed SHAREPOINT source, where the local path uses the event's
		// file name and the row's stored source.
		String documentTrackingId = QueueUtil.asDocumentTrackingId(event.getUsername(), event.getDocumentQueue().getName(), FileSourceEnum.SHAREPOINT);
		NotificationRecipients recipients = buildNotificationRecipients(event.getUsername());

		getSharepointDocumentToProcess(event, documentQueue, recipients, filename, mainTrackingId, documentTrackingId);
	}

	/**
	 * Resolves the persisted DocumentQueue entry for a file-upload event. Nextgen uploads resolve by the
	 * queue id carried on the file upload and the user; legacy uploads resolve by name, user, folder and
	 * workspace.
	 */
	protected DocumentQueue fetchDocumentQueue(String documentFileName, FileUploadEventLocal event) {
		// The nextgen branch reads the queue id from getFileUpload, so nextgen events must carry
		// their file upload.
		Optional<DocumentQueue> documentOptional = event.getIsNextgen()
				? documentQueueRepository.findByIdAndUser(event.getFileUpload().getDocumentQueueId(), event.getUsername())
				: documentQueueRepository.findByNameAndUserAndFolder(
						documentFileName, event.getUsername(), event.getFolderId(), event.getWorkspaceId());

		if (documentOptional.isEmpty()) {
			throw new IllegalStateException(ASSOCIATED_DOCUMENT_QUEUE_NOT_FOUND);
		}

		return documentOptional.get();
	}

	/**
	 * Processes a file upload after the DocumentQueue record has been fetched.
	 */
	protected void processOnFileUploadReadToAssembleWithDocument(FileUploadEventLocal event,
	                                                              DocumentQueue documentQueue,
	                                                              NotificationRecipients recipients,
	                                                              String filename,
	                                                              String mainTrackingId,
	                                                              String documentTrackingId) {
		// Only rows still UPLOADING or REPLACING are assembled. An event for a row in any other
		// status does nothing and sends no notification.
		try {
			if (isStatusUploadingOrReplacing(documentQueue.getProcessingStatus())) {
				// The virus scan runs before anything is persisted, so a rejected file creates no
				// document and no stored content.
				File file = uploadFileStorageService.assembleAndReturnFileFromChunksWithTimeout(event.getChunks(), event.getFileUpload());
				virusScanService.scan(file);
				// processNextgenDocument and bigFileRepository both read the file back from the
				// event, so it has to be set first.
				event.setFile(file);

				if (event.getIsNextgen()) {
					// A false result means processNextgenDocument has already called
					// handleFailure, so returning here keeps the row from also being queued.
					if (!processNextgenDocument(event, recipients, documentQueue, filename, mainTrackingId, documentTrackingId)) {
						return;
					}
				} else {
					// Legacy path: creates the folder document, stores the file's bytes under
					// folder and document id, and records the document id on the row, which
					// processDocQueued then persists and processDocumentUpload later reads.
					Folder folder = folderRepository.getFolder(event.getWorkspaceId(), event.getFolderId());
					VTDocument vtDocument = buildVTDocument(event.getWorkspaceId(), folder, event.getDocumentFileName());

					int docId = documentRepository.createDocument(vtDocument);
					bigFileRepository.save(event.getFolderId(), docId, event.getFile());

					documentQueue.setDocumentId(docId);
				}

				// Persists the row, including the document id set above, and sends the queued
				// notification.
				processDocQueued(documentQueue, mainTrackingId, documentTrackingId, recipients, filename);
			}
		} catch (VirusScanException e) {
			// The scanner's own message reaches the user here, instead of the generic upload
			// error. The code first waits up to 5000 ms for the flow's SSE connection so the
			// failure notification has a listener; a timeout or any other error from the wait is
			// only logged.
			log.warn("Virus scan rejected file: {}", event.getDocumentFileName(), e);

			if (documentQueue.getFlowId() != null) {
				try {
					enhancedSseService.waitForFlowConnection(documentQueue.getFlowId(), 5000).get();
				} catch (Exception waitEx) {
					log.warn(TIMEOUT_WAITING_FOR_SSE_FLOW_CONNECTION, documentQueue.getFlowId(), waitEx);
				}
			}

			handleFailure(documentQueue, recipients, mainTrackingId, documentTrackingId,
					e.getMessage(), Optional.empty(), documentQueue.getFlowId());

		} catch (Exception e) {
			// Covers failures in assembly, legacy storage and processDocQueued;
			// processNextgenDocument handles its own. handleFailure is given no document id, so
			// after marking FAILED it deletes the queue row.
			log.error(ERROR_ASSEMBLING_FILE, event.getDocumentFileName(), e);

			if (documentQueue.getFlowId() != null) {
				try {
					enhancedSseService.waitForFlowConnection(documentQueue.getFlowId(), 5000).get();
				} catch (Exception waitEx) {
					log.warn(TIMEOUT_WAITING_FOR_SSE_FLOW_CONNECTION, documentQueue.getFlowId(), waitEx);
				}
			}

			handleFailure(documentQueue, recipients, mainTrackingId, documentTrackingId,
					UPLOAD_ERROR_MESSAGE, Optional.empty(), documentQueue.getFlowId());
		}
	}

	/**
	 * Order matters. The status record and the tracking ids are written and persisted first,
	 * because runScheduleDocumentAnalysis reads the ids back from the row. Then the method waits
	 * for the SSE flow, and only then sends the queued notification.
	 */
	private void processDocQueued(DocumentQueue documentQueue, String mainTrackingId, String documentTrackingId, NotificationRecipients recipients, String filename) {

		documentQueueStatusService.createQueueStatusForDocument(documentQueue);
		documentQueue.setKeyTrackId(mainTrackingId);
		documentQueue.setDocTrackId(documentTrackingId);
		documentQueue.setProcessingStatus(DocumentQueueProcessingStatusEnum.QUEUED.name());
		documentQueueRepository.updateDocument(documentQueue);

		if (documentQueue.getFlowId() != null) {
			try {
				enhancedSseService.waitForFlowConnection(documentQueue.getFlowId(), 5000).get();
			} catch (Exception e) {
				log.warn(TIMEOUT_WAITING_FOR_SSE_FLOW_CONNECTION, documentQueue.getFlowId(), e);
			}
		}

		// getHash is trimmed here, so the row must have a hash or the notification step throws
		// NullPointerException after the row is already saved as QUEUED.
		documentQueueNotificationService.notifyDocumentQueued(
				recipients,
				new IndexFile(null, documentQueue.getHash().trim(), filename, null),
				documentQueue.getFlowId());
	}

	/**
	 * Downloads the file through the connector with the event's access and refresh tokens, then
	 * writes it to a local file. When the row has a folder it is stored as a legacy folder document,
	 * as on the local path, before processDocQueued.
	 */
	private void getSharepointDocumentToProcess(FileUploadEventSharepoint event, DocumentQueue documentQueue,
									   NotificationRecipients recipients, String filename, String mainTrackingId, String documentTrackingId) {
		try {
			var target = contentAccessService.downloadTarget(event.getWorkspaceId(), event.getSite(),
					documentQueue.getSharepointFilePathFromSite());
			byte[] sharepointDocumentContent = connectorService.getDocument(
					target.filePath(),
					target.site(),
					event.getAccessTokenResponse().getAccessToken(),
					event.getAccessTokenResponse().getRefreshToken()).getDocumentBytes();

			File file = uploadFileStorageService.createFileFromBytes(sharepointDocumentContent, filename, event.getUsername());
			event.setFile(file);

			// Without a folder the document is handled as a nextgen document
			if (event.getFolderId() == null && !processNextgenDocument(event, recipients, documentQueue, filename, mainTrackingId, documentTrackingId)) {
				return;
			}
			if (event.getFolderId() != null) {
				Folder folder = folderRepository.getFolder(event.getWorkspaceId(), event.getFolderId());
				int docId = documentRepository.createDocument(buildVTDocument(event.getWorkspaceId(), folder, event.getDocumentFileName()));
				bigFileRepository.save(event.getFolderId(), docId, file);
				documentQueue.setDocumentId(docId);
			}

			processDocQueued(documentQueue, mainTrackingId, documentTrackingId, recipients, filename);

		} catch (Exception e) {
			log.error(EXCEPTION_THROWN_WHILE_INITIALIZING_CONTEXT_UNABLE_TO_PROCESS_SHAREPOINT_DOCUMENT, e);

			if (documentQueue.getFlowId() != null) {
				try {
					enhancedSseService.waitForFlowConnection(documentQueue.getFlowId(), 5000).get();
				} catch (Exception waitEx) {
					log.warn(TIMEOUT_WAITING_FOR_SSE_FLOW_CONNECTION, documentQueue.getFlowId(), waitEx);
				}
			}

			// The exception's own message is reported, not UPLOAD_ERROR_MESSAGE, and handleFailure
			// gets no document id, so the queue row is deleted.
			handleFailure(documentQueue, recipients, mainTrackingId, documentTrackingId, e.getMessage(), Optional.empty(), documentQueue.getFlowId());
		}

	}

	/**
	 * Creates the NextgenDocument before streaming content, so its id exists and can be written
	 * into DOCX properties; the properties therefore end up in the stored bytes. Returns true on
	 * success. On any exception it calls handleFailure itself, passing the created document's id
	 * when there is one so the partial document is deleted, and returns false so callers stop.
	 */
	protected boolean processNextgenDocument(FileUploadEvent event, NotificationRecipients recipients, DocumentQueue documentQueue,
											 String filename, String mainTrackingId, String documentTrackingId) {
		NextgenDocument nextgenDocument = null;
		try {
			nextgenDocument = nextgenDocumentRepository.createSaveNewNextgenDocument(event.getUsername(), filename, null,
					FileSourceEnum.valueOf(documentQueue.getFileSource()), FileTypeUtils.getDocType(filename));

			// The check ignores case, so both "Plan.docx" and "Plan.DOCX" get their properties
			// written.
			if (filename.toLowerCase().endsWith(DOCX_EXTENSION)) {
				tryInjectDocxProperties(event.getFile(), nextgenDocument.getId(), documentQueue, filename);
			}

			nextgenDocumentRepository.streamDocumentContentFromFile(nextgenDocument.getId(), event.getFile());
			// Registers the document with the UNKNOWN type name before it is linked to its entity.
			nextGenDocumentTypesService.createSaveNewNextgenDocumentTypes(nextgenDocument.getId(), DOCUMENT_TYPE_NAME_UNKNOWN);
			// handleEntityLinks throws for entity types it does not handle, and the catch below
			// turns that into a failure that deletes the new document.
			handleEntityLinks(event, documentQueue, nextgenDocument);
			requireLinkedToEntity(nextgenDocument.getId(), event.getWorkspaceId(), documentQueue);

			// The id is saved on the row only after linking has been verified, so a row never
			// points at an unlinked document.
			documentQueue.setNextgenDocumentId(nextgenDocument.getId());
			documentQueueRepository.updateDocument(documentQueue);

			return true;
		} catch (Exception e) {
			log.error(EXCEPTION_THROWN_WHILE_INITIALIZING_CONTEXT_UNABLE_TO_PROCESS_SHAREPOINT_DOCUMENT, e);

			handleFailure(documentQueue, recipients, mainTrackingId, documentTrackingId, e.getMessage(), Optional.ofNullable(nextgenDocument).map(NextgenDocument::getId), documentQueue.getFlowId());
		}

		return false;
	}

	/**
	 * Records a downloaded document and queues it for analysis. Persists the document and, for
	 * opportunities, links it, but performs no analysis inline — the queue scheduler analyses it
	 * asynchronously.
	 *
	 * <p>A document whose SHA-256 matches one already on the opportunity is skipped rather than imported.
	 */
	public void processNextgenDocumentByDownload(DocumentQueue documentQueue, File file,
	                                             String mainTrackingId, String documentTrackingId,
	                                             FileSourceEnum documentSource,
	                                             DownloadedFileMetadata metadata) {

		String username = documentQueue.getUserId();
		Integer workspaceId = documentQueue.getWorkspaceId();
		// A null metadata becomes DownloadedFileMetadata.EMPTY, so sourceFileName and contentType
		// can be read without null checks.
		DownloadedFileMetadata sourceMetadata = metadata == null ? DownloadedFileMetadata.EMPTY : metadata;

		// Resolve the file name and document type from the queued name and the download's metadata
		FileTypeUtils.ResolvedDocType resolved = FileTypeUtils.resolveDownloadedDocType(
				documentQueue.getName(), sourceMetadata.sourceFileName(),
				sourceMetadata.contentType(), file);
		String filename = resolved.fileName();
		// Computed once and used both to detect duplicates and as the stored hash of the new
		// document.
		String sha256 = sha256Of(file);

		if (documentQueue.getEntityType() == DocumentEntityType.OPPORTUNITY) {
			// Hash existing documents that have no SHA-256 yet so the fingerprint read below can match them
			int hashed = nextgenDocumentRepository.fillMissingSha256(workspaceId, documentQueue.getEntityId(), documentSource);
			if (hashed > 0) {
				log.info("Computed the missing SHA-256 of {} existing {} document(s) on opportunityId={}",
						hashed, documentSource, documentQueue.getEntityId());
			}

			// Fingerprints are scoped to workspace, opportunity and source, so the same file
			// imported from another source is not a duplicate.
			List<OpportunityDocumentFingerprint> existing =
					nextgenDocumentRepository.findOpportunityDocumentFingerprints(
							workspaceId, documentQueue.getEntityId(), documentSource);

			// sha256.equals on a fingerprint without a hash is false, so such documents never
			// count as identical; fillMissingSha256 above is what makes them comparable.
			Optional<OpportunityDocumentFingerprint> identical = existing.stream()
					.filter(document -> sha256.equals(document.sha256()))
					.findFirst();
			if (identical.isPresent()) {
				// Returns before any NextgenDocument is created, so a duplicate leaves only its
				// SKIPPED row.
				skipIdenticalDocument(documentQueue, identical.get(), mainTrackingId, documentTrackingId);
				return;
			}

			// Derive the import name from the names already on the opportunity
			filename = OpportunityUtils.importName(filename,
					existing.stream().map(OpportunityDocumentFingerprint::name).toList());
		}

		// Unlike processNextgenDocument, there is no try, no DOCX property injection and no link
		// verification here; any failure propagates to the caller.
		NextgenDocument nextgen = nextgenDocumentRepository.createSaveNewNextgenDocument(
				username, filename, null, documentSource, resolved.docType(), sha256);
		nextgenDocumentRepository.streamDocumentContentFromFile(nextgen.getId(), file);

		nextGenDocumentTypesService.createSaveNewNextgenDocumentTypes(nextgen.getId(), DOCUMENT_TYPE_NAME_UNKNOWN);

		if (documentQueue.getEntityType() == DocumentEntityType.OPPORTUNITY) {
			// Only opportunities are linked on this path; other entity types are stored without an
			// entity link.
			opportunityService.handleLinkToOpportunity(documentQueue.getEntityId(), workspaceId, nextgen);
		}

		// Leave the entry QUEUED for the scheduler to pick up and analyse asynchronously.
		documentQueueStatusService.createQueueStatusForDocument(documentQueue);
		documentQueue.setKeyTrackId(mainTrackingId);
		documentQueue.setDocTrackId(documentTrackingId);
		documentQueue.setProcessingStatus(DocumentQueueProcessingStatusEnum.QUEUED.name());
		// The new document's id is saved on the row so the scheduled analysis can find it.
		documentQueue.setNextgenDocumentId(nextgen.getId());
		documentQueueRepository.updateDocument(documentQueue);
	}

	/**
	 * The content identity of a downloaded file.
	 */
	private static String sha256Of(File file) {
		try {
			// The IOException is rethrown unchecked, with the file name, so callers need no throws
			// clause.
			return EncoderUtils.sha256Hex(file);
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to compute the SHA-256 of " + file.getName(), e);
		}
	}

	/**
	 * Closes the queue entry as SKIPPED, records the identical document it duplicates and reports it completed.
	 */
	private void skipIdenticalDocument(DocumentQueue documentQueue, OpportunityDocumentFingerprint identical,
	                                   String mainTrackingId, String documentTrackingId) {

		// The row becomes SKIPPED and points at the existing document through
		// setDuplicateOfNextgenDocumentId. The completed notification carries that existing
		// document's id, so the client treats the import as done; no SSE flow cleanup is scheduled
		// here.
		log.info("Skipping {} for opportunityId={}: identical to existing document {} ({})",
				documentQueue.getName(), documentQueue.getEntityId(), identical.id(), identical.name());

		documentQueueStatusService.createSkippedStatusForDocument(documentQueue);
		documentQueue.setKeyTrackId(mainTrackingId);
		documentQueue.setDocTrackId(documentTrackingId);
		documentQueue.setProcessingStatus(DocumentQueueProcessingStatusEnum.SKIPPED.name());
		documentQueue.setDuplicateOfNextgenDocumentId(identical.id());
		documentQueueRepository.updateDocument(documentQueue);

		documentQueueNotificationService.notifyDocumentCompleted(
				buildNotificationRecipients(documentQueue.getUserId()),
				new IndexFile(identical.id().longValue(), documentQueue.getHash(), documentQueue.getName(), null),
				documentQueue.getFlowId());
	}

	/**
	 * Dispatches on the row's entity type. Opportunities, contracts and proposals go through their
	 * services; misc analysis is linked straight through the repository. A null or other type
	 * throws IllegalStateException.
	 */
	private void handleEntityLinks(FileUploadEvent event, DocumentQueue documentQueue, NextgenDocument nextgenDocument) {
		if (DocumentEntityType.OPPORTUNITY.equals(documentQueue.getEntityType())) {
			opportunityService.handleLinkToOpportunity(documentQueue.getEntityId(), event.getWorkspaceId(), nextgenDocument);
		} else if (DocumentEntityType.CONTRACT.equals(documentQueue.getEntityType())) {
			contractService.handleLinkToContract(documentQueue.getEntityId(), event.getWorkspaceId(), nextgenDocument);
		} else if (DocumentEntityType.PROPOSAL.equals(documentQueue.getEntityType())) {
			Integer proposalId = documentQueue.getEntityId();
			proposalService.handleLinkToProposal(proposalId, event.getWorkspaceId(), nextgenDocument);
		} else if (DocumentEntityType.MISC_ANALYSIS.equals(documentQueue.getEntityType())) {
			miscAnalysisDocsRepository.linkDocument(documentQueue.getEntityId(), nextgenDocument.getId());
		} else {
			throw new IllegalStateException("Uploads can't target entity type " + documentQueue.getEntityType());
		}
	}

	/**
	 * Fails when the document cannot be found in the workspace after linking it to its entity.
	 */
	private void requireLinkedToEntity(Integer nextgenDocumentId, Integer workspaceId, DocumentQueue documentQueue) {
		// The lookup is scoped to the workspace, so a null result means the document is not
		// visible there after linking.
		if (nextgenDocumentRepository.findByIdAndWorkspace(nextgenDocumentId, workspaceId) == null) {
			throw new IllegalStateException("Nextgen document %d was not linked to %s %d"
					.formatted(nextgenDocumentId, documentQueue.getEntityType(), documentQueue.getEntityId()));
		}
	}

	private void handleLoggingEvents(FileUploadEvent event, DocumentQueue documentQueue) {
		// A folder id marks a legacy upload. Legacy uploads are always logged, whatever their
		// entity type.
		boolean isLegacyUpload = documentQueue.getFolderId() != null;
		DocumentEntityType entityType = documentQueue.getEntityType();

		// The null check must come before containsKey, because the Map.of map throws
		// NullPointerException on a null key. Re-analyses of an already added document are not
		// logged a second time.
		if (!isLegacyUpload && (entityType == null
				|| !INTERCOM_EVENT_BY_ENTITY_TYPE.containsKey(entityType)
				|| isReanalysisOfAddedDocument(documentQueue))) {
			return;
		}

		// For example, a first nextgen PROPOSAL upload sends ADD_DOC_PROPOSAL, while any legacy
		// upload sends ADDDDCSET.
		intercomService.sendUserEvent(event.getUsername(),
				isLegacyUpload ? IntercomEvents.ADDDDCSET.toString()
						: INTERCOM_EVENT_BY_ENTITY_TYPE.get(entityType).toString(), new Date());

		Area area = isLegacyUpload ? Area.VT_DOCS_LEGACY : AREA_BY_ENTITY_TYPE.get(entityType);
		var eventDescription = isLegacyUpload
				? ActivityEventDescription.VT_DOCS_LEGACY_UPLOAD_CREATE
				: ActivityEventDescription.UPLOAD_CREATE;

		// The description fills the queue row's name into the template's format string, and the
		// same name goes into the metadata.
		var builder = ActivityEvent.builder()
				.actor(event.getUsername())
				.workspace(event.getWorkspaceId())
				.area(area)
				.subArea(SubArea.UPLOAD)
				.action(ActionType.CREATE)
				.description(String.format(eventDescription.description(), documentQueue.getName()))
				.metadata(Map.of("name", documentQueue.getName()));

		if (isLegacyUpload) {
			// Legacy records carry no entity type, only the row's entity id.
			builder.entity(null, documentQueue.getEntityId());
		} else {
			// The owner type is found by constant name, so ActivityEntityType needs a constant
			// named like each mapped DocumentEntityType, such as PROPOSAL.
			builder.entity(ActivityEntityType.DOCUMENT, documentQueue.getNextgenDocumentId())
					.owner(ActivityEntityType.valueOf(entityType.name()), documentQueue.getEntityId());
		}

		activityLogService.record(builder.build());
	}

	/**
	 * An earlier queue entry for the same NextgenDocument means this entry re-analyses a document that was
	 * already added.
	 */
	private boolean isReanalysisOfAddedDocument(DocumentQueue documentQueue) {
		// A row with no nextgen document id short-circuits to false, without querying the
		// repository.
		return documentQueue.getNextgenDocumentId() != null
				&& documentQueueRepository.hasEarlierEntryForNextgenDocument(
						documentQueue.getNextgenDocumentId(), documentQueue.getId());
	}

	/**
	 * The same user is both initiator and collection owner, so every notification goes to that one
	 * user.
	 */
	public NotificationRecipients buildNotificationRecipients(String username) {
		return NotificationRecipients.builder()
				.initiatorUserId(username)
				.collectionOwnerUserId(username)
				.build();
	}

	public boolean isStatusUploadingOrReplacing(String statusValue) {
		// valueOf throws IllegalArgumentException for an unknown status string and
		// NullPointerException for null. For example, "QUEUED" returns false and "REPLACING"
		// returns true.
		DocumentQueueProcessingStatusEnum status = DocumentQueueProcessingStatusEnum.valueOf(statusValue);
		return status.equals(DocumentQueueProcessingStatusEnum.UPLOADING)
				|| status.equals(DocumentQueueProcessingStatusEnum.REPLACING);
	}

	public void processDocumentUpload(FileUploadEvent event, String filename,
	                                  NotificationRecipients recipients, DocumentQueue documentQueue) {

		// Checked before the analysis starts: only the batch's last document asks for the folder
		// analysis to run.
		boolean lastDocument = statusManager.isLast(documentQueue.getKeyTrackId(), documentQueue.getDocTrackId());

		UploadedDocument uploadedDoc = new UploadedDocument();
		uploadedDoc.setUploadedFile(event.getFile());
		uploadedDoc.setWorkspaceId(event.getWorkspaceId());
		uploadedDoc.setUsername(event.getUsername());
		// The document id comes from the row, where the legacy path stored the id from
		// documentRepository.createDocument.
		uploadedDoc.setDocId(documentQueue.getDocumentId());
		uploadedDoc.setFolderId(event.getFolderId());
		uploadedDoc.setDocRef(filename);
		uploadedDoc.setRunFolderAnalysis(lastDocument);

		// The job is created on the calling thread, and its initial message is stored before the
		// work moves to the pool.
		runDocumentAnalysisInTask(event, uploadedDoc, recipients, documentQueue,
				AsyncJobHelper.createJob(event.getAsyncJobStore(), event.getUsername(), event.getWorkspaceId(),
						AsyncJob.JobType.FILE_UPLOAD, "Upload Complete. Queued for analysis."),
				documentQueue.getKeyTrackId(), documentQueue.getDocTrackId());
	}

	void runDocumentAnalysisInTask(FileUploadEvent event, UploadedDocument uploadedDoc, NotificationRecipients recipients, DocumentQueue documentQueue, AsyncJob asyncJob, String mainTrackingId, String trackingId) {
		// Any exception inside the task is handled by runDocumentAnalysis, because nothing on the
		// submitting thread waits for it.
		WorkerThreadPool.runTask(() -> runDocumentAnalysis(event, uploadedDoc, recipients, documentQueue, asyncJob, mainTrackingId, trackingId));
	}

	/**
	 * Legacy analysis. It initialises the context on the thread that runs it, catches Error as
	 * well as Exception so the row is still failed, and fails the row without deleting anything.
	 * The logging, notification and cleanup steps run outside the try, so a failure there does not
	 * turn a completed row into FAILED.
	 */
	public void runDocumentAnalysis(FileUploadEvent event, UploadedDocument uploadedDoc, NotificationRecipients recipients, DocumentQueue documentQueue, AsyncJob asyncJob, String mainTrackingId, String trackingId) {
		try {
			contextManager.initializeContext(uploadedDoc.getUsername(), uploadedDoc.getWorkspaceId());
			fileUploadHelper.processDocument(asyncJob, uploadedDoc, event.getAsyncJobStore());

			// processDocument reports the outcome only through the job's status; anything other
			// than COMPLETE counts as failure.
			if (!AsyncJob.JobStatus.COMPLETE.equals(asyncJob.getStatus())) {
				failFolderUpload(documentQueue, recipients, mainTrackingId, trackingId);
				return;
			}

			if (!completeUnlessFailedAsStuck(documentQueue, mainTrackingId, trackingId)) {
				return;
			}
		} catch (Exception | Error e) {
			log.error(ANALYSIS_ERROR_MESSAGE, e);

			failFolderUpload(documentQueue, recipients, mainTrackingId, trackingId);
			return;
		}

		handleLoggingEvents(event, documentQueue);

		documentQueueNotificationService.notifyDocumentCompleted(
				recipients,
				new IndexFile(Long.valueOf(uploadedDoc.getDocId()), documentQueue.getHash(), documentQueue.getName(), null),
				documentQueue.getFlowId());

		scheduleFlowCleanupIfLast(mainTrackingId, trackingId, documentQueue.getFlowId());
	}

	// Marks a legacy folder upload failed with the analysis error
	private void failFolderUpload(DocumentQueue documentQueue, NotificationRecipients recipients, String mainTrackingId, String trackingId) {
		// Unlike handleFailure, nothing is deleted here: the queue row and the stored legacy
		// document stay.
		markFailedAndNotify(documentQueue, recipients, mainTrackingId, trackingId, ANALYSIS_ERROR_MESSAGE, documentQueue.getFlowId());
	}

	// When the entry is no longer processing it was already failed as stuck; it is left failed
	// rather than overwritten with COMPLETE
	private boolean completeUnlessFailedAsStuck(DocumentQueue documentQueue, String mainTrackingId, String trackingId) {
		// Returns false when the row left processing before this point, for example after being
		// failed as stuck.
		if (statusManager.completeIfStillProcessing(documentQueue, mainTrackingId, trackingId)) {
			return true;
		}

		log.warn("DocumentQueue[{}] finished analysing after it was failed as stuck; leaving it failed", documentQueue.getId());
		// Cleanup still runs in that case, so the batch's SSE flow is released even though no
		// completion is sent.
		scheduleFlowCleanupIfLast(mainTrackingId, trackingId, documentQueue.getFlowId());
		return false;
	}

	// Cleans up the SSE flow once the last document of the batch is done
	private void scheduleFlowCleanupIfLast(String mainTrackingId, String trackingId, String flowId) {
		// Only the batch's last document triggers cleanup, so earlier documents keep the flow open
		// for the rest of the batch.
		if (statusManager.isLast(mainTrackingId, trackingId)) {
			enhancedSseService.scheduleFlowCleanup(flowId);
		}
	}

	/**
	 * Entry point for a scheduled row. A processing status is recorded first, even if context
	 * setup then fails. Rows are routed in this order: portal imports to the download path, rows
	 * with a folder to the legacy path, and all others to the nextgen path. Only the last two are
	 * analysed on the worker thread through the methods here.
	 */
	public void runScheduleDocumentAnalysis(DocumentQueue documentQueue) {
		log.debug("Running runScheduleDocumentAnalysis for DocumentQueue[{}], source: {}", 
				documentQueue.getId(), documentQueue.getFileSource());

		documentQueueStatusService.createProcessingStatusForDocument(documentQueue);

		NotificationRecipients recipients = buildNotificationRecipients(documentQueue.getUserId());
		// Reads the shared job store from a servlet context attribute; the cast yields null if the
		// attribute is absent.
		AsyncJobStore asyncJobStore = (AsyncJobStore) servletContext.getAttribute("asyncJobStore");

		// Fall back to empty tracking ids when none are set
		String mainTrackingId = documentQueue.getKeyTrackId() != null ? documentQueue.getKeyTrackId() : "";
		// The worker paths below read the tracking ids from the row again, so these empty
		// fallbacks only reach the failures handled in this method.
		String docTrackId = documentQueue.getDocTrackId() != null ? documentQueue.getDocTrackId() : "";

		try {
			// Only the user is passed here; the worker paths initialise the context again with the
			// workspace as well.
			contextManager.initializeContext(documentQueue.getUserId());
		} catch (Exception e) {
			log.error("Failed to initialize context for DocumentQueue[{}]: {}",
					documentQueue.getId(), e.getMessage(), e);

			handleFailure(documentQueue, recipients, mainTrackingId, docTrackId, UPLOAD_ERROR_MESSAGE, Optional.empty(), documentQueue.getFlowId());
			return;
		}

		// Portal-imported documents are analysed through the download path; checked before the folder check
		if (FileSourceEnum.isPortalImport(documentQueue.getFileSource())) {
			log.debug("DocumentQueue picking up portal-imported document[{}] to analyze..", documentQueue.getId());

			// Portal imports are always analysed as OPPORTUNITY, even when the row carries a
			// folder id.
			WorkerThreadPool.runTask(() -> runDocumentAnalysisNextgenForDownload(
					documentQueue.getUserId(),
					documentQueue.getWorkspaceId(),
					recipients,
					documentQueue,
					EntityTypeEnum.OPPORTUNITY));

			return;
		}

		if (documentQueue.getFolderId() != null) {
			// Legacy folder document processing
			try {
				// Rebuilds a QUEUE-type event from the row. processDocumentUpload reads the user,
				// workspace, folder and job store from it.
				FileUploadEventLocal event = new FileUploadEventLocal(
						documentQueue.getUserId(),
						documentQueue.getWorkspaceId(),
						documentQueue.getFolderId(),
						FileUploadProcessTypeEnum.QUEUE,
						documentQueue.getName(),
						asyncJobStore,
						null,
						null,
						true,
						null,
						null,
						null,
						null
				);

				processDocumentUpload(event, documentQueue.getName(), recipients, documentQueue);

			} catch (Exception e) {
				// Catches only the synchronous part, which is job creation and task submission;
				// failures during analysis are handled inside the task.
				log.error(ERROR_ASSEMBLING_FILE, documentQueue.getName(), e);
				handleFailure(documentQueue, recipients, mainTrackingId, docTrackId, UPLOAD_ERROR_MESSAGE, Optional.empty(), documentQueue.getFlowId());
			}
		} else {
			Optional<NextgenDocument> nextgenDocumentOpt = statusManager.resolveQueuedNextgenDocument(documentQueue);

			// With no document to analyse, handleFailure gets no id, so the queue row is deleted
			// after being marked FAILED.
			if (nextgenDocumentOpt.isEmpty()) {
				log.error("No NextgenDocument found for DocumentQueue[{}], name: {}, entityType: {}, entityId: {}",
						documentQueue.getId(), documentQueue.getName(),
						documentQueue.getEntityType(), documentQueue.getEntityId());
				
				handleFailure(documentQueue, recipients, mainTrackingId, docTrackId, UPLOAD_ERROR_MESSAGE, Optional.empty(), documentQueue.getFlowId());
				return;
			}

			NextgenDocument nextgenDocument = nextgenDocumentOpt.get();
			// Pass a placeholder (-1) for folderId since this is for analysis only, not storage
			FileUploadEvent event = new FileUploadEventLocal(
					documentQueue.getUserId(),
					documentQueue.getWorkspaceId(),
					-1,
					FileUploadProcessTypeEnum.QUEUE,
					documentQueue.getName(),
					asyncJobStore,
					null,
					null,
					true,
					documentQueue.getEntityId(),
					QueueUtil.asEntityTypeEnum(documentQueue.getEntityType()),
					documentQueue.getEntityType(),
					documentQueue.getEntityId()
			);

			// add-in and MCP uploads are attributed to their surface rather than the default HTTP-request source
			ActivitySourceType activitySourceType = determineQueueActivitySourceType(documentQueue);
			// The activity source is computed before the task is submitted, so the
			// ActivityRequestSource.current() fallback is read on the scheduling thread, not on
			// the worker.
			WorkerThreadPool.runTask(() -> runDocumentAnalysisNextgen(
					event, nextgenDocument, recipients, documentQueue,
					documentQueue.getKeyTrackId(), documentQueue.getDocTrackId(), activitySourceType));
		}
	}

	/**
	 * Nextgen analysis on a worker thread. It resolves the style guide, runs the analysis job,
	 * completes the row, and then logs, scores, notifies, indexes and cleans up in that order.
	 * Failures before completion are split by upload source and exception type into cases that
	 * keep or delete the document.
	 */
	void runDocumentAnalysisNextgen(FileUploadEvent event, NextgenDocument uploadedDoc,
			NotificationRecipients recipients, DocumentQueue documentQueue,
			String mainTrackingId, String trackingId, ActivitySourceType activitySourceType) {

		// Declared outside the try so the catch can still pass the guide to the scan; it stays
		// null if the failure happens before the guide is resolved.
		EffectiveStyleGuide guide = null;
		try {
			contextManager.initializeContext(event.getUsername(), event.getWorkspaceId());

			Optional<EffectiveStyleGuide> resolvedGuide = resolveGuideOrFailScan(
					uploadedDoc, documentQueue, recipients, mainTrackingId, trackingId, event.getWorkspaceId());
			// Empty means the scan and the row have already been failed for a VT source, so
			// nothing is left to do.
			if (resolvedGuide.isEmpty()) {
				return;
			}
			guide = resolvedGuide.get();

			AsyncJob asyncJob = AsyncJobHelper.createJob(
					event.getAsyncJobStore(),
					event.getUsername(),
					event.getWorkspaceId(),
					AsyncJob.JobType.FILE_UPLOAD,
					"Upload Complete. Queued for analysis.");
			// The source is set on the job before the job is handed to determineFrom and to the
			// analysis.
			asyncJob.setActivitySourceType(activitySourceType);

			BackgroundJobRequestAttributes.determineFrom(asyncJob);

			documentAnalysisService.analyseNextgenFile(asyncJob, uploadedDoc, event.getUsername(), event.getWorkspaceId(), guide);

			if (!AsyncJob.JobStatus.COMPLETE.equals(asyncJob.getStatus())) {
				// An incomplete job deletes the new document, even for VT sources; only thrown
				// failures are treated by source.
				handleFailure(documentQueue, recipients, mainTrackingId, trackingId, ANALYSIS_ERROR_MESSAGE, Optional.of(uploadedDoc.getId()), documentQueue.getFlowId());
				return;
			}

			if (!completeUnlessFailedAsStuck(documentQueue, mainTrackingId, trackingId)) {
				return;
			}

		} catch (Exception | Error e) {
			String errorMessage = fromAnalysisErrorDetermineAndLogErrorMessage(e);

			// With NLP down, VT sources and re-analyses keep their document and still get scored;
			// all other sources fall through and lose it.
			if (keepsDocumentWhenNlpIsUnavailable(e, documentQueue)) {
				failAnalysisKeepingDocument(uploadedDoc, documentQueue, recipients, mainTrackingId, trackingId, guide);
				return;
			}

			// Whether the document is deleted depends on the upload source and the kind of failure
			handleFailure(documentQueue, recipients, mainTrackingId, trackingId, errorMessage,
					documentToDeleteAfter(e, uploadedDoc, documentQueue), documentQueue.getFlowId());
			// For example, an ADDIN upload failing with ExcelParseException keeps its document
			// while the queue row is deleted, and an MCP upload failing the same way loses its
			// document.
			return;
		}

		handleLoggingEvents(event, documentQueue);

		// Scoring runs before the completion notification, so a scoring update reaches the client
		// ahead of the completed event.
		processVtScan(uploadedDoc, documentQueue, recipients, documentQueue.getFlowId(), guide);

		documentQueueNotificationService.notifyDocumentCompleted(
				recipients,
				new IndexFile(Long.valueOf(uploadedDoc.getId().intValue()), documentQueue.getHash(),
						documentQueue.getName(), null),
				documentQueue.getFlowId());

		// Index after the completion notification
		entityDocumentRagIndexingService.indexIfSupported(event, documentQueue, uploadedDoc);

		// Runs last, so the flow stays open until both notification and indexing are done.
		scheduleFlowCleanupIfLast(mainTrackingId, trackingId, documentQueue.getFlowId());
	}

	private boolean keepsDocumentWhenNlpIsUnavailable(Throwable failure, DocumentQueue documentQueue) {
		// Both conditions must hold. For example, a first MCP upload with NLP down is not kept and
		// goes through documentToDeleteAfter, which deletes it.
		return failure instanceof NlpUnavailableException
				&& keepsDocumentOnFailure(documentQueue);
	}

	private Optional<Integer> documentToDeleteAfter(Throwable failure, NextgenDocument uploadedDoc,
			DocumentQueue documentQueue) {
		// An empty result makes handleFailure delete the queue row instead of the document.
		if (keepsDocumentOnFailure(documentQueue) && isFailureThatKeepsDocument(failure)) {
			return Optional.empty();
		}
		return Optional.of(uploadedDoc.getId());
	}

	private boolean isFailureThatKeepsDocument(Throwable failure) {
		// Error covers JVM failures such as OutOfMemoryError, which the analysis catch blocks also
		// catch.
		return failure instanceof Error
				|| failure instanceof ExcelParseException;
	}

	// VT editor/add-in uploads and re-analyses of an already added document keep their document on failure
	private boolean keepsDocumentOnFailure(DocumentQueue documentQueue) {
		// isVtScanSource is checked first, so re-analysis, which may query the repository, is only
		// checked for other sources.
		return isVtScanSource(documentQueue) || isReanalysisOfAddedDocument(documentQueue);
	}

	private void failAnalysisKeepingDocument(NextgenDocument uploadedDoc, DocumentQueue documentQueue,
			NotificationRecipients recipients, String mainTrackingId, String trackingId, EffectiveStyleGuide guide) {

		// NLP being down never stops the style scan
		processVtScan(uploadedDoc, documentQueue, recipients, documentQueue.getFlowId(), guide);

		try {
			handleFailure(documentQueue, recipients, mainTrackingId, trackingId, ANALYSIS_ERROR_MESSAGE,
					Optional.empty(), documentQueue.getFlowId());
		} catch (Exception queueFailure) {
			log.error("Could not mark queue entry {} failed for documentId={}", documentQueue.getId(),
					uploadedDoc.getId(), queueFailure);
		}
	}

	private void processVtScan(NextgenDocument uploadedDoc, DocumentQueue documentQueue,
			NotificationRecipients recipients, String flowId, EffectiveStyleGuide guide) {
		// For other sources nothing happens and no scoring update is sent.
		if (!isVtScanSource(documentQueue)) {
			return;
		}
		try {
			Optional<NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag> latestVersion = nextGenDocumentVersionRepository.getLatestDocumentVersion(uploadedDoc.getId());
			// A document with no version gets no scoring update at all.
			if (latestVersion.isEmpty()) {
				return;
			}

			// triggerVtScan handles its own scan failures and returns false. This outer catch
			// covers the version lookup and the notification itself.
			boolean scored = triggerVtScan(uploadedDoc, documentQueue, latestVersion.get(), guide);
			documentQueueNotificationService.notifyDocumentScoringUpdated(recipients,
					new ScoringUpdate(uploadedDoc.getId().intValue(), latestVersion.get().version().getId(), scored, null), flowId);
		} catch (Exception e) {
			// The upload is not failed. The client gets an unscored update carrying the exception
			// message.
			log.warn("Scoring failed unexpectedly for documentId={}; upload proceeds without scoring", uploadedDoc.getId(), e);
			documentQueueNotificationService.notifyDocumentScoringUpdated(recipients,
					new ScoringUpdate(uploadedDoc.getId().intValue(), -1, false, e.getMessage()), flowId);
		}
	}

	private boolean isVtScanSource(DocumentQueue documentQueue) {
		// The stored source string is compared with the enum constant names, so a null source
		// counts as neither editor nor add-in.
		return FileSourceEnum.VT_EDITOR.name().equals(documentQueue.getFileSource())
				|| FileSourceEnum.ADDIN.name().equals(documentQueue.getFileSource());
	}

	/**
	 * Resolves the style guide for the document's entity. For VT editor and add-in uploads a resolution
	 * failure marks the scan and the queue entry failed, keeps the document and returns empty; for other
	 * sources the failure is rethrown.
	 */
	private Optional<EffectiveStyleGuide> resolveGuideOrFailScan(NextgenDocument uploadedDoc,
			DocumentQueue documentQueue, NotificationRecipients recipients,
			String mainTrackingId, String trackingId, int workspaceId) throws Exception {
		// For other sources the exception is rethrown into the caller's catch, where it is turned
		// into an error message and passed to handleFailure.
		try {
			return Optional.of(styleGuideResolver.forDocumentEntity(
					documentQueue.getEntityType(), documentQueue.getEntityId(), workspaceId));
		} catch (Exception e) {
			if (!isVtScanSource(documentQueue)) {
				throw e;
			}

			log.warn("Style guide could not be resolved for documentId={}; marking the scan failed", uploadedDoc.getId(), e);
			failScanKeepingDocument(uploadedDoc, documentQueue, recipients, mainTrackingId, trackingId, e);
			return Optional.empty();
		}
	}

	// Record the failure, then mark the queue entry failed without discarding the document
	private void failScanKeepingDocument(NextgenDocument uploadedDoc, DocumentQueue documentQueue,
			NotificationRecipients recipients, String mainTrackingId, String trackingId, Exception cause) {
		// Each step has its own try, so failing to mark the version does not stop the queue row
		// being failed.
		try {
			markLatestVersionScanFailed(uploadedDoc, recipients, documentQueue.getFlowId(), cause);
		} catch (Exception markFailure) {
			log.error("Could not mark the scan failed for documentId={}", uploadedDoc.getId(), markFailure);
		}

		try {
			handleFailure(documentQueue, recipients, mainTrackingId, trackingId, ANALYSIS_ERROR_MESSAGE,
					Optional.empty(), documentQueue.getFlowId());
		} catch (Exception queueFailure) {
			log.error("Could not mark queue entry {} failed for documentId={}", documentQueue.getId(),
					uploadedDoc.getId(), queueFailure);
		}
	}

	private void markLatestVersionScanFailed(NextgenDocument uploadedDoc, NotificationRecipients recipients,
			String flowId, Exception cause) {
		// A document with no version is left untouched and sends no update.
		nextGenDocumentVersionRepository.getLatestDocumentVersion(uploadedDoc.getId()).ifPresent(latest -> {
			int versionId = latest.version().getId();
			// For example, an IllegalStateException with message "x" gives "IllegalStateException:
			// x"; a null message gives "IllegalStateException: null".
			String reason = cause.getClass().getSimpleName() + ": " + cause.getMessage();
			nextGenDocumentVersionRepository.updateVtScanFailed(versionId, reason);
			documentQueueNotificationService.notifyDocumentScoringUpdated(recipients,
					new ScoringUpdate(uploadedDoc.getId().intValue(), versionId, false, reason), flowId);
		});
	}

	/**
	 * Returns true only after the blocking scan call has returned. On any failure the version is
	 * marked scan-failed with the same "SimpleName: message" reason used by
	 * markLatestVersionScanFailed, and the method returns false.
	 */
	private boolean triggerVtScan(NextgenDocument uploadedDoc, DocumentQueue documentQueue,
			NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag latestVersion, EffectiveStyleGuide guide) {
		int versionId = latestVersion.version().getId();
		try {
			// The latest version's HTML content is converted to DOCX for scanning
			byte[] docxBytes = DocumentEditorUtil.convertHtmlToDocxBytes(latestVersion.version().getContent());

			// The scan file name adds the extension to the document name, so "Plan" is sent as
			// "Plan.docx".
			vtApiDocumentScanService.triggerScanBlocking(versionId, docxBytes,
					uploadedDoc.getName() + DOCX_EXTENSION, documentQueue.getWorkspaceId(),
					documentQueue.getUserId(), guide);
			return true;
		} catch (Exception e) {
			// A scoring failure does not fail the upload; the version is marked scan-failed
			log.warn("Scoring failed for documentId={}, versionId={}; upload proceeds without scoring", uploadedDoc.getId(), versionId, e);
			nextGenDocumentVersionRepository.updateVtScanFailed(versionId, e.getClass().getSimpleName() + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Analysis for portal downloads. The event has no folder and an empty chunk list, and the
	 * tracking ids come straight from the row. Unlike runDocumentAnalysisNextgen, it does no
	 * activity logging and no scoring, and every failure goes through handleFailure.
	 */
	public void runDocumentAnalysisNextgenForDownload(String username, Integer workspaceId, NotificationRecipients recipients, DocumentQueue documentQueue, EntityTypeEnum entityType) {
		NextgenDocument nextgenDocument = null;
		FileUploadEventLocal event = new FileUploadEventLocal(
				username,
				workspaceId,
				null,
				FileUploadProcessTypeEnum.QUEUE,
				documentQueue.getName(),
				(AsyncJobStore) servletContext.getAttribute("asyncJobStore"),
				null,
				List.of(),
				true,
				documentQueue.getEntityId(),
				entityType,
				documentQueue.getEntityType(),
				documentQueue.getEntityId()
		);

		try {
			contextManager.initializeContext(username, workspaceId);
			// The guide is resolved before the document; if resolution fails, nextgenDocument is
			// still null and the failure deletes the queue row.
			EffectiveStyleGuide guide = styleGuideResolver.forDocumentEntity(
					documentQueue.getEntityType(), documentQueue.getEntityId(), workspaceId);

			// A missing document throws NoSuchElementException, which the catch also handles by
			// deleting the queue row.
			nextgenDocument = statusManager.resolveQueuedNextgenDocument(documentQueue).orElseThrow();

			AsyncJob asyncJob = AsyncJobHelper.createJob(
					event.getAsyncJobStore(),
					username,
					workspaceId,
					AsyncJob.JobType.FILE_UPLOAD,
					"Upload Complete. Queued for analysis.");

			documentAnalysisService.analyseNextgenFile(asyncJob, nextgenDocument, event.getUsername(),
					event.getWorkspaceId(), guide);

			if (!AsyncJob.JobStatus.COMPLETE.equals(asyncJob.getStatus())) {
				handleFailure(documentQueue, recipients, documentQueue.getKeyTrackId(), documentQueue.getDocTrackId(), ANALYSIS_ERROR_MESSAGE, Optional.of(nextgenDocument.getId()), documentQueue.getFlowId());
				return;
			}

			if (!completeUnlessFailedAsStuck(documentQueue, documentQueue.getKeyTrackId(), documentQueue.getDocTrackId())) {
				return;
			}
		} catch (Exception | Error e) {
			String errorMessage = fromAnalysisErrorDetermineAndLogErrorMessage(e);
			// ofNullable deletes the document only if it was resolved before the failure.
			handleFailure(documentQueue, recipients, documentQueue.getKeyTrackId(), documentQueue.getDocTrackId(), errorMessage, Optional.ofNullable(nextgenDocument).map(NextgenDocument::getId), documentQueue.getFlowId());
			return;
		}

		documentQueueNotificationService.notifyDocumentCompleted(
				recipients,
				new IndexFile(Long.valueOf(nextgenDocument.getId().intValue()), documentQueue.getHash(),
						documentQueue.getName(), null),
				documentQueue.getFlowId());

		// Indexing follows the completion notification, as on the nextgen path.
		entityDocumentRagIndexingService.indexIfSupported(event, documentQueue, nextgenDocument);

		scheduleFlowCleanupIfLast(documentQueue.getKeyTrackId(), documentQueue.getDocTrackId(), documentQueue.getFlowId());
	}

	/**
	 * Always marks FAILED and notifies first, then deletes exactly one thing. With a document id,
	 * for example Optional.of(7), document 7 is deleted and the row stays FAILED. With an empty
	 * Optional, the queue row itself is deleted.
	 */
	private void handleFailure(DocumentQueue documentQueue, NotificationRecipients recipients,
	                           String mainTrackingId, String trackingId,
	                           String errorMessage, Optional<Integer> nextgenDocumentId, String flowId) {

		markFailedAndNotify(documentQueue, recipients, mainTrackingId, trackingId, errorMessage, flowId);

		nextgenDocumentId.ifPresentOrElse(id -> nextGenDocumentService
						.deleteNextgenDocumentAfterFailedAnalysis(documentQueue.getWorkspaceId(), id),
				() -> documentQueueService.deleteDocumentQueue(documentQueue.getId()));
	}

	private void markFailedAndNotify(DocumentQueue documentQueue, NotificationRecipients recipients, String mainTrackingId, String trackingId, String errorMessage, String flowId) {
		statusManager.updateStatus(documentQueue, DocumentQueueProcessingStatusEnum.FAILED, errorMessage, mainTrackingId, trackingId);
		// The notification carries the queue row's id and the error message, not a document id.
		documentQueueNotificationService.notifyDocumentFailed(
				recipients,
				new IndexFile(documentQueue.getId(), documentQueue.getHash(), documentQueue.getName(), errorMessage),
				flowId);
		// Runs for every failure, so a batch whose last document fails still has its SSE flow
		// released.
		scheduleFlowCleanupIfLast(mainTrackingId, trackingId, flowId);
	}

	private String fromAnalysisErrorDetermineAndLogErrorMessage(Throwable e) {
		String errorMessage = ANALYSIS_ERROR_MESSAGE;

		// Parse failures are reported as invalid document content
		if (e instanceof Docx4JException || e instanceof DocumentParseException) {
			errorMessage = INVALID_DOCUMENT_ERROR_MESSAGE;
		}

		// The chosen message doubles as the log text, with the exception's stack trace attached.
		log.error(errorMessage, e);

		return errorMessage;
	}

	/**
	 * Best-effort injection of VT custom document properties into DOCX files.
	 * Failures are logged as warnings and do not affect the main upload flow.
	 */
	private void tryInjectDocxProperties(File file, Integer nextgenDocumentId, DocumentQueue documentQueue, String filename) {
		try {
			// Writes into the file on disk before processNextgenDocument streams it to storage, so
			// the stored copy carries the properties.
			docxCustomPropertyWriter.writeProperties(file, buildVtProperties(nextgenDocumentId, documentQueue, filename));
		} catch (Exception e) {
			// Only the message is logged, without a stack trace, and the upload continues with the
			// file as it is.
			log.warn("Failed to inject VT custom properties into {}: {}", filename, e.getMessage());
		}
	}

	private Map<String, String> buildVtProperties(Integer nextgenDocumentId, DocumentQueue documentQueue, String filename) {
		// LinkedHashMap keeps the properties in insertion order. For example, document 42 with no
		// entity id gives four entries, with no vt-metadata-entityId. The entity type and
		// workspace id must be non-null, or this throws before any property is written.
		Map<String, String> props = new LinkedHashMap<>();
		props.put("vt-metadata-documentId", nextgenDocumentId.toString());
		props.put("vt-metadata-entityType", documentQueue.getEntityType().getLiteral());

		if (documentQueue.getEntityId() != null) {
			props.put("vt-metadata-entityId", documentQueue.getEntityId().toString());
		}

		props.put("vt-metadata-documentName", filename);
		props.put("vt-metadata-workspaceId", documentQueue.getWorkspaceId().toString());
		return props;
	}

	/**
	 * The folder id and dictionary id come from the Folder that folderRepository returned, so that
	 * folder must be non-null.
	 */
	private static VTDocument buildVTDocument(int workspaceId, Folder folder, String document) {
		VTDocument doc = new VTDocument();
		doc.setName(document);
		doc.setFolderId(folder.getId());
		doc.setDictionaryId(folder.getDictionaryId());
        doc.setWorkspaceId(workspaceId);
		return doc;
	}

	/**
	 * MCP and add-in uploads are tagged explicitly; everything else falls back to the current request source.
	 */
	ActivitySourceType determineQueueActivitySourceType(DocumentQueue documentQueue) {
		// Matched against the stored source string. For example, "MCP" gives MCP, "ADDIN" gives
		// ADD_IN, and "SHAREPOINT" falls back to the current request source.
		if (FileSourceEnum.MCP.name().equals(documentQueue.getFileSource())) {
			return ActivitySourceType.MCP;
		}
		if (FileSourceEnum.ADDIN.name().equals(documentQueue.getFileSource())) {
			return ActivitySourceType.ADD_IN;
		}
		return ActivityRequestSource.current();
	}
}
