/*
 * Lists, retypes, deletes and streams workspace documents that belong to opportunities, proposals,
 * contracts and misc analyses. Listing calls the repositories, then tags each DTO in memory with
 * its origin type and id, and attaches linked outline items to proposal and misc-analysis lists.
 * Changes and downloads first call getDocument to confirm the document is in the workspace.
 * Activity events find the owning entity by probing the link repositories in a fixed order.
 * Downloads copy content to a temporary file, may stamp properties into DOCX copies, hand the file
 * to TermListManager and always delete it afterwards.
 */
package com.calvitra.nextgen.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.DocumentType;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.DocumentDeleteCheckResponse;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.DocumentException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.DocumentStreamingException;
import com.calvitra.nextgen.mapper.EntityMapper;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisDocsRepository;
import com.calvitra.nextgen.repository.ContractDocsRepository;
import com.calvitra.nextgen.repository.DocumentTypeRepository;
import com.calvitra.nextgen.repository.NextGenDocumentTypesRepository;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.OpportunityDocsRepository;
import com.calvitra.nextgen.repository.ProposalDocsRepository;
import com.calvitra.nextgen.repository.ProposalDocumentRepository;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.service.ProposalOutlineService;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.report.TermListManager;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.visi.everywhere.service.VisiConversationCleanupService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state of its own beyond its collaborators. The final fields come in through the
 * constructor that RequiredArgsConstructor generates, while the conversation cleanup service is
 * injected separately by field.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class NextGenDocumentService {

    /**
     * Prefix for temporary download files; the document id is appended, so document 42 gets a temp
     * file whose name starts with NextgenDocument-42.
     */
    public static final String NEXTGEN_DOCUMENT_PREFIX = "NextgenDocument-";

    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final ProposalDocumentRepository proposalDocumentRepository;
    private final NextGenDocumentTypesRepository nextGenDocumentTypesRepository;
    private final DocumentTypeRepository documentTypeRepository;
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final ProposalRepository proposalRepository;
    private final DocxCustomPropertyWriterService docxCustomPropertyWriter;
    private final DocumentQueueRepository documentQueueRepository;
    private final ProposalOutlineService proposalOutlineService;
    private final OpportunityDocsRepository opportunityDocsRepository;
    private final ProposalDocsRepository proposalDocsRepository;
    private final ContractDocsRepository contractDocsRepository;
    private final MiscAnalysisDocsRepository miscAnalysisDocsRepository;
    private final ActivityLogService activityLogService;
    private final NextGenDocumentVersionRepository nextGenDocumentVersionRepository;
    private final NextGenDocumentTypesService nextGenDocumentTypesService;

    /**
     * Not final, so it stays out of the generated constructor; with Lazy, Spring injects a proxy
     * and resolves the real bean only on the first call.
     */
    @Lazy
    @Autowired
    private VisiConversationCleanupService visiConversationCleanupService;

    /**
     * Paging, search and sorting are passed straight to the repository; unlike the other fetches,
     * no origin or origin id is set on the results.
     */
    public List<NextgenDocument> fetchWorkspaceDocuments(Integer workspaceId, String search, int pageNumber, int pageSize, String sortColumn, String sortOrder, EntityTypeEnum entityType, Integer entityId) {
        return nextgenDocumentRepository.findWorkspaceDocumentsPageable(workspaceId, search, pageNumber, pageSize, sortColumn, sortOrder, entityType, entityId);
    }

    /**
     * Runs four queries, tags each result with its origin, and joins them in a fixed order:
     * opportunity, proposal, contract, misc analysis. Nothing is sorted or deduplicated, and
     * origin ids are left unset.
     */
    public List<NextgenDocument> fetchAllWorkspaceDocuments(Integer workspaceId) {
        var opportunities = nextgenDocumentRepository.findAllOpportunityDocumentsByWorkspace(workspaceId);
        setOrigin(opportunities, EntityTypeEnum.OPPORTUNITY);
        var proposals = proposalDocumentRepository.findAllProposalDocumentsByWorkspace(workspaceId);
        setOrigin(proposals, EntityTypeEnum.PROPOSAL);
        var contracts = nextgenDocumentRepository.findAllContractDocumentsByWorkspace(workspaceId);
        setOrigin(contracts, EntityTypeEnum.CONTRACT);
        var miscAnalyses = nextgenDocumentRepository.findAllMiscAnalysisDocumentsByWorkspace(workspaceId);
        setOrigin(miscAnalyses, EntityTypeEnum.MISC_ANALYSIS);
        var all = new ArrayList<>(opportunities);
        all.addAll(proposals);
        all.addAll(contracts);
        all.addAll(miscAnalyses);
        return all;
    }

    /**
     * Returns documents for the given entity.
     * For PROPOSAL entity type, originFilter controls which subset to return:
     * - originFilter == null  → all documents found under this proposal scenario
     * - originFilter == OPPORTUNITY → only opportunity-linked documents
     * - originFilter == PROPOSAL    → only proposal-linked documents
     */
    public List<NextgenDocument> fetchNextgenDocuments(Integer workspaceId, EntityTypeEnum entityType,
                                                       Integer entityId, EntityTypeEnum originFilter) {
        // Null limit and orderBy mean no limiting or ordering is requested.
        return fetchNextgenDocuments(workspaceId, entityType, entityId, originFilter, null, null);
    }

    /**
     * Returns documents for the given entity with optional limit and order-by.
     */
    public List<NextgenDocument> fetchNextgenDocuments(Integer workspaceId, EntityTypeEnum entityType,
                                                       Integer entityId, EntityTypeEnum originFilter,
                                                       Integer limit, String orderBy) {
        // The branches differ in which arguments they use. Contract ignores originFilter, limit
        // and orderBy. Misc analysis passes limit and orderBy to its query and ignores
        // originFilter. Opportunity and proposal delegate to helpers that decide by originFilter.
        if (EntityTypeEnum.OPPORTUNITY.equals(entityType)) {
            return fetchOpportunityDocuments(workspaceId, entityId, originFilter, limit, orderBy);
        }
        if (EntityTypeEnum.CONTRACT.equals(entityType)) {
            var contractDocuments = nextgenDocumentRepository.findContractDocumentByWorkspaceAndContractId(workspaceId, entityId);
            setOrigin(contractDocuments, EntityTypeEnum.CONTRACT);
            setOriginId(contractDocuments, entityId);
            return contractDocuments;
        }
        if (EntityTypeEnum.MISC_ANALYSIS.equals(entityType)) {
            var miscAnalysisDocuments = nextgenDocumentRepository.findMiscAnalysisDocumentsByWorkspaceAndMiscAnalysisId(
                    workspaceId, entityId, limit, orderBy);
            setOrigin(miscAnalysisDocuments, EntityTypeEnum.MISC_ANALYSIS);
            setOriginId(miscAnalysisDocuments, entityId);
            appendLinkedItems(miscAnalysisDocuments, OutlineOwnerType.MISC_ANALYSIS, entityId, workspaceId);
            return miscAnalysisDocuments;
        }
        // PROPOSAL and any other entity type
        return fetchProposalDocuments(workspaceId, entityId, originFilter, limit, orderBy);
    }

    /**
     * Returns the document only if {@code documentId} belongs to the supplied
     * {@code (entityType, entityId)}. Unlike {@link #fetchNextgenDocuments}, this never returns
     * unrelated workspace-wide docs.
     *
     * <p>Supports {@code MISC_ANALYSIS}, {@code OPPORTUNITY}, and {@code PROPOSAL}; other types
     * return empty.
     */
    public Optional<NextgenDocument> fetchDocumentForTarget(Integer workspaceId, EntityTypeEnum entityType,
                                                            Integer entityId, Integer documentId) {
        // Only the three listed types have a link lookup, so CONTRACT and any other type yield
        // empty. A null entityType makes the switch throw NullPointerException.
        Optional<Integer> owningEntityId = switch (entityType) {
            case MISC_ANALYSIS -> miscAnalysisDocsRepository.findMiscAnalysisIdByDocumentId(workspaceId, documentId);
            case OPPORTUNITY -> opportunityDocsRepository.findOpportunityIdByDocumentId(workspaceId, documentId);
            case PROPOSAL -> proposalDocsRepository.findProposalIdByDocumentId(workspaceId, documentId);
            default -> Optional.empty();
        };
        // Empty when the document has no link of that type or is linked to a different entity.
        // Example: document 7 linked to misc analysis 3, requested with entityId 5, filters to
        // empty and returns empty. Integer.equals compares values, and a null entityId never
        // matches.
        if (owningEntityId.filter(id -> id.equals(entityId)).isEmpty()) {
            return Optional.empty();
        }
        // The document row is still read with the workspace as scope, even after the link check.
        return nextgenDocumentRepository.findDocumentInWorkspace(workspaceId, documentId);
    }

    /**
     * opportunityId is a primitive int, so the Integer entityId from the public overload must be
     * non-null or unboxing throws.
     */
    private List<NextgenDocument> fetchOpportunityDocuments(Integer workspaceId, int opportunityId,
                                                             EntityTypeEnum originFilter,
                                                             Integer limit, String orderBy) {
        // Only this branch passes limit and orderBy to the database query.
        if (EntityTypeEnum.OPPORTUNITY.equals(originFilter)) {
            return fetchOpportunityOnlyDocs(workspaceId, opportunityId, limit, orderBy);
        }
        if (EntityTypeEnum.PROPOSAL.equals(originFilter)) {
            // Caller wants only the docs belonging to this opportunity's proposals
            return fetchProposalDocsForOpportunity(workspaceId, opportunityId);
        }
        // Any other originFilter → return opportunity docs + proposal docs, sorted by name
        var combined = new ArrayList<NextgenDocument>();
        // The combined path fetches both parts without limit and ignores orderBy. It always sorts
        // by lower-cased name and applies the limit after merging. Example: limit 2, opportunity
        // docs "b" and "D", proposal doc "a" become a, b, D, and the result keeps a and b.
        combined.addAll(fetchOpportunityOnlyDocs(workspaceId, opportunityId));
        combined.addAll(fetchProposalDocsForOpportunity(workspaceId, opportunityId));
        combined.sort(Comparator.comparing(d -> d.getName().toLowerCase()));
        return applyLimit(combined, limit);
    }

    private List<NextgenDocument> fetchProposalDocuments(Integer workspaceId, int proposalId,
                                                          EntityTypeEnum originFilter,
                                                          Integer limit, String orderBy) {
        // The parent opportunity is looked up first on every path, including the PROPOSAL filter,
        // which does not use it. The result is stored as an int.
        int opportunityId = proposalRepository.getOpportunityIdForProposal(proposalId);
        // Proposal-only results get limit and orderBy in the query, origin PROPOSAL, this
        // proposal's id as origin id, and linked outline items.
        if (EntityTypeEnum.PROPOSAL.equals(originFilter)) {
            var proposalDocuments = proposalDocumentRepository.findProposalDocumentsByWorkspaceAndProposalId(
                    workspaceId, proposalId, limit, orderBy);
            setOrigin(proposalDocuments, EntityTypeEnum.PROPOSAL);
            setOriginId(proposalDocuments, proposalId);
            appendLinkedItems(proposalDocuments, OutlineOwnerType.PROPOSAL, proposalId, workspaceId);
            return proposalDocuments;
        }
        if (EntityTypeEnum.OPPORTUNITY.equals(originFilter)) {
            return fetchOpportunityOnlyDocs(workspaceId, opportunityId, limit, orderBy);
        }
        // Any other originFilter → return all docs for this proposal's opportunity
        var combined = new ArrayList<NextgenDocument>();
        // Opportunity docs are fetched without a limit. The proposal query covers every proposal
        // of the opportunity, also without a limit. Every proposal doc keeps the origin id of its
        // own proposal, and its linked items are looked up against that proposal.
        var opportunityResults = fetchOpportunityOnlyDocs(workspaceId, opportunityId);
        var proposalDocuments = fetchProposalDocsForOpportunity(workspaceId, opportunityId);
        proposalDocuments.forEach(doc -> appendLinkedItems(
                List.of(doc), OutlineOwnerType.PROPOSAL, doc.getOriginId(), workspaceId));
        combined.addAll(opportunityResults);
        combined.addAll(proposalDocuments);
        // Sorting by lower-cased name replaces any orderBy ordering, and applyLimit trims the
        // merged list.
        combined.sort(Comparator.comparing(d -> d.getName().toLowerCase()));
        return applyLimit(combined, limit);
    }

    /**
     * Overload with no limit or ordering, used when results are merged and sorted afterwards.
     */
    private List<NextgenDocument> fetchOpportunityOnlyDocs(Integer workspaceId, int opportunityId) {
        return fetchOpportunityOnlyDocs(workspaceId, opportunityId, null, null);
    }

    private List<NextgenDocument> fetchOpportunityOnlyDocs(Integer workspaceId, int opportunityId,
                                                            Integer limit, String orderBy) {
        var docs = nextgenDocumentRepository.findOpportunityDocumentByWorkspaceAndEntityTypeAndEntityId(
                workspaceId, opportunityId, limit, orderBy);
        setOrigin(docs, EntityTypeEnum.OPPORTUNITY);
        setOriginId(docs, opportunityId);
        return docs;
    }

    /**
     * A null or negative limit returns the same list unchanged. Otherwise the first limit elements
     * are copied into a new ArrayList, so the result does not depend on the source list. Example:
     * five documents with limit 3 keep the first three, and limit 0 gives an empty list.
     */
    private List<NextgenDocument> applyLimit(List<NextgenDocument> documents, Integer limit) {
        if (limit != null && limit >= 0 && documents.size() > limit) {
            return new ArrayList<>(documents.subList(0, limit));
        }
        return documents;
    }

    /**
     * Origin is set to PROPOSAL, but origin id is left as the repository returned it.
     */
    private List<NextgenDocument> fetchProposalDocsForOpportunity(Integer workspaceId, int opportunityId) {
        var docs = proposalDocumentRepository.findProposalDocumentsWithOriginByWorkspaceAndOpportunityId(
                workspaceId, opportunityId);
        setOrigin(docs, EntityTypeEnum.PROPOSAL);
        return docs;
    }

    /**
     * Makes one outline-service call per document. A failure for one document is logged and
     * replaced with an empty list, so a single failing lookup does not fail the whole listing.
     */
    private void appendLinkedItems(List<NextgenDocument> docs, OutlineOwnerType ownerType,
                                   int ownerId, int workspaceId) {
        docs.forEach(doc -> {
            try {
                doc.setLinkedOutlineItems(proposalOutlineService.getLinkedItems(
                        ownerType, ownerId, doc.getId(), workspaceId));
            } catch (Exception e) {
                log.warn("Failed to fetch linked outline items for documentId={}, ownerId={}: {}",
                        doc.getId(), ownerId, e.getMessage());
                // Downstream code sees an immutable empty list rather than null when the lookup
                // failed.
                doc.setLinkedOutlineItems(java.util.List.of());
            }
        });
    }

    /**
     * Both id and type are checked for null before any database access. The workspace check comes
     * next and throws DocumentNotFoundException for foreign or missing ids. Only then is the type
     * updated, a user event sent and, if an owner resolves, an activity entry recorded.
     */
    public void patchNextgenDocument(int workspaceId, NextgenDocument nextgenDocument) throws DocumentNotFoundException {
        Integer id = nextgenDocument.getId();
        if (id == null) {
            throw new IllegalArgumentException("id is required");
        }
        String newType = nextgenDocument.getType();
        if (newType == null) {
            throw new IllegalArgumentException("type is required");
        }

        // The returned row is discarded; the call is made only for its not-found exception.
        getDocument(id, workspaceId);
        // The type is looked up by name and passed unchanged to the update.
        DocumentType documentType = documentTypeRepository.fetchByName(newType);
        nextGenDocumentTypesRepository.updateDocument(id, documentType);

        // Username and workspace for the event and the log come from the request context, not from
        // the workspaceId parameter.
        Context ctx = contextManagerService.getContext();
        intercomService.sendUserEvent(
                ctx.getUsername(),
                IntercomEvents.TAG_DOCUMENT.toString(),
                new Date()
        );

        // Without an owning entity no activity entry is written, and nothing is logged about the
        // skip.
        resolveOwningEntity(ctx.getWorkspaceId(), id)
                .ifPresent(owner -> activityLogService.record(ActivityEvent.builder()
                        .actor(ctx.getUsername())
                        .workspace(ctx.getWorkspaceId())
                        .area(areaForEntityType(owner.entityType()))
                        .subArea(documentSubAreaFor(owner, id))
                        .action(ActionType.UPDATE)
                        .description(ActivityEventDescription.DOCUMENT_EDITING_UPDATE_TAG.description())
                        .entity(ActivityEntityType.DOCUMENT, id)
                        .owner(owner.entityType(), owner.entityId())
                        .build()));
    }

    /**
     * Probes link tables in the order opportunity, proposal, contract, misc analysis. The first
     * match wins, so this makes up to four queries. It returns empty when the document is linked
     * to none of them.
     */
    private Optional<OwningEntity> resolveOwningEntity(int workspaceId, int documentId) {
        Optional<Integer> opportunityId = opportunityDocsRepository.findOpportunityIdByDocumentId(workspaceId, documentId);
        if (opportunityId.isPresent()) {
            return Optional.of(new OwningEntity(ActivityEntityType.OPPORTUNITY, opportunityId.get()));
        }
        Optional<Integer> proposalId = proposalDocsRepository.findProposalIdByDocumentId(workspaceId, documentId);
        if (proposalId.isPresent()) {
            return Optional.of(new OwningEntity(ActivityEntityType.PROPOSAL, proposalId.get()));
        }
        Optional<Integer> contractId = contractDocsRepository.findContractIdByDocumentId(workspaceId, documentId);
        if (contractId.isPresent()) {
            return Optional.of(new OwningEntity(ActivityEntityType.CONTRACT, contractId.get()));
        }
        return miscAnalysisDocsRepository.findMiscAnalysisIdByDocumentId(workspaceId, documentId)
                .map(id -> new OwningEntity(ActivityEntityType.MISC_ANALYSIS, id));
    }

    /**
     * Read-only pre-check. It verifies workspace membership, then reports whether shredding
     * reports exist, so a caller can warn before deleting.
     */
    public DocumentDeleteCheckResponse checkDocumentDelete(int workspaceId, Integer id) throws DocumentNotFoundException {
        getDocument(id, workspaceId);
        return DocumentDeleteCheckResponse.builder()
                .hasShredding(nextgenDocumentRepository.hasShreddingReports(id))
                .build();
    }

    /**
     * Misc-analysis documents get a section-specific sub area from the types service; every other
     * owner maps to DOCUMENT_EDITING.
     */
    private SubArea documentSubAreaFor(OwningEntity owner, int documentId) {
        return owner.entityType() == ActivityEntityType.MISC_ANALYSIS
                ? nextGenDocumentTypesService.miscDocumentSection(documentId)
                : SubArea.DOCUMENT_EDITING;
    }

    /**
     * resolveOwningEntity only produces these four types, so the default branch is not reached
     * from this class. If it were, the exception would escape from the ifPresent callback.
     */
    private static Area areaForEntityType(ActivityEntityType entityType) {
        return switch (entityType) {
            case OPPORTUNITY -> Area.BD_CAPTURE;
            case PROPOSAL -> Area.PROPOSALS;
            case CONTRACT -> Area.CONTRACTS;
            case MISC_ANALYSIS -> Area.MISC_ANALYSIS;
            default -> throw new IllegalStateException(
                    "Unsupported entity type for document activity logging: " + entityType);
        };
    }

    /**
     * Workspace-checked, user-initiated delete. rollbackFor adds the checked SQLException to
     * Spring's default rollback on runtime exceptions.
     */
    @Transactional(rollbackFor = SQLException.class)
    public void deleteNextgenDocument(int workspaceId, Integer id) throws DocumentNotFoundException {
        getDocument(id, workspaceId);
        deleteNextgenDocument(id, true);
    }

    @Transactional(rollbackFor = SQLException.class)
    public void deleteNextgenDocumentAfterFailedAnalysis(Integer workspaceId, Integer id) {
        if (workspaceId != null) {
            visiConversationCleanupService.deleteForReportsCascadingFromNextgenDocument(workspaceId, id);
            visiConversationCleanupService.deleteForAcronymReportsCascadingFromNextgenDocument(workspaceId, id);
        }
        deleteNextgenDocument(id, false);
    }

    @Transactional(rollbackFor = SQLException.class)
    public void deleteNextgenDocument(Integer id, boolean userInitiated) {
        if (userInitiated) {
            Context ctx = contextManagerService.getContext();

            // Clean up Visi conversations tied to reports of this document before deleting it
            visiConversationCleanupService.deleteForReportsCascadingFromNextgenDocument(
                    ctx.getWorkspaceId(), id);
            visiConversationCleanupService.deleteForAcronymReportsCascadingFromNextgenDocument(
                    ctx.getWorkspaceId(), id);

            com.calvitra.documentstore.db.tables.pojos.NextgenDocument nextgenDocument = null;
            try {
                // The checked SQLException is wrapped in a RuntimeException, which the transaction
                // treats as a rollback trigger.
                nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(id);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // A missing row gives a null name, and the event is then recorded without a
            // description.
            String documentName = (nextgenDocument == null) ? null : nextgenDocument.getName();
            resolveOwningEntity(ctx.getWorkspaceId(), id)
                    .ifPresentOrElse(owner -> {
                        ActivityEvent.Builder eventBuilder = ActivityEvent.builder()
                                .actor(ctx.getUsername())
                                .workspace(ctx.getWorkspaceId())
                                .area(areaForEntityType(owner.entityType()))
                                .subArea(documentSubAreaFor(owner, id))
                                .action(ActionType.DELETE)
                                .entity(ActivityEntityType.DOCUMENT, id)
                                .owner(owner.entityType(), owner.entityId());
                        if (documentName != null) {
                            eventBuilder.describedAs(ActivityEventDescription.DOCUMENT_EDITING_DELETE, documentName);
                        }
                        activityLogService.record(eventBuilder.build());
                    }, () -> log.warn("Could not resolve owning entity for document {} - skipping activity log", id));
        }

        int deletedRows;

        // Runs on both delete paths; the affected row count is only logged, so a count of zero
        // does not raise an error.
        deletedRows = nextgenDocumentRepository.deleteNextgenDocument(id);
        log.info("Deleted {} row from NEXTGEN_DOCUMENT for id {}", deletedRows, id);
    }

    /**
     * The workspace comes from the context and is unboxed with intValue, so it must be non-null.
     * NotExcel selects a separate query; any other type filters by that type.
     */
    public List<NextgenDocument> getDocuments(int nextgenEntityId, FileTypeUtils.DocType fileType) {
        var documents = fileType != FileTypeUtils.DocType.NotExcel
                ? nextgenDocumentRepository.getDocumentsByEntityAndType(contextManagerService.getContext().getWorkspaceId().intValue(), nextgenEntityId, fileType)
                : nextgenDocumentRepository.getDocumentsByEntityAndNotExcel(contextManagerService.getContext().getWorkspaceId().intValue(), nextgenEntityId);

        // Builds a slim DTO with only id, name, source and a file type derived from the name;
        // toList returns an unmodifiable list.
        return documents.stream()
                .map(doc -> NextgenDocument.builder()
                        .id(doc.getId())
                        .name(doc.getName())
                        .fileType(FileTypeUtils.getDocType(doc.getName()))
                        .source(doc.getSource())
                        .build())
                .toList();
    }

    public void downloadNextgenDocument(Integer workspaceId,
                                        int id,
                                        HttpServletRequest request,
                                        HttpServletResponse response) throws DocumentException {
        // Check if the content exists for the given document ID
        if (!nextgenDocumentRepository.hasContent(id)) {
            // The content check is not scoped to the workspace; the workspace check comes next
            // through getDocument.
            throw new DocumentNotFoundException("Document not found with id: " + id + " in workspace: " + workspaceId);
        }
        try {
            // Fetch the document from the repository
            com.calvitra.documentstore.db.tables.pojos.NextgenDocument dbDocument = getDocument(id, workspaceId);
            NextgenDocument document = EntityMapper.nextgenDocumentToNextgenDocumentDTO(dbDocument);
            // Downloads are allowed only for LOCAL or portal-import sources; the inline stream
            // path skips this check.
            validateFileSource(id, document);
            streamDocument(document.getName(), true, id, request, response);
        } catch (IOException e) {
            // Only IOException is converted here; the DocumentException subtypes from the checks
            // propagate unchanged.
            throw new DocumentStreamingException("Error while streaming document with id " + id);
        }
    }

    public void streamNextgenDocument(Integer workspaceId,
                                      int id,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws DocumentException {
        try {
            // Fetch the document from the repository
            com.calvitra.documentstore.db.tables.pojos.NextgenDocument document = getDocument(id, workspaceId);
            // Streams inline: no content pre-check and no source check, and isDownload false means
            // no property stamping.
            streamDocument(document.getName(), false, id, request, response);
        } catch (IOException e) {
            throw new DocumentStreamingException("Error while streaming document with id " + id);
        }
    }

    private void validateFileSource(int id, NextgenDocument document) throws DocumentException {
        String source = document.getSource();
        // A source passes when it equals LOCAL's name or isPortalImport accepts it; anything else
        // is rejected.
        if (!FileSourceEnum.LOCAL.name().equals(source) && !FileSourceEnum.isPortalImport(source)) {
            throw new DocumentException("Document with id " + id + " has an unsupported source type for download");
        }
    }

    private void streamDocument(String documentName,
                                boolean isDownload,
                                int id,
                                HttpServletRequest request,
                                HttpServletResponse response) throws IOException {
        Path tmpFilePath = Files.createTempFile(NEXTGEN_DOCUMENT_PREFIX + id, "");
        // The finally block deletes the temporary file even when copying, stamping or streaming
        // throws.
        try {
            nextgenDocumentRepository.streamDocumentContentToFile(id, tmpFilePath.toFile());
            // Only downloads whose name ends in .docx, in any case, are stamped, and only the
            // temporary copy is changed.
            if (isDownload && documentName.toLowerCase().endsWith(".docx")) {
                stampVtProperties(id, tmpFilePath.toFile(), documentName);
            }
            // A new TermListManager is built from the current request for every stream.
            TermListManager manager = new TermListManager(request);
            manager.streamDocument(documentName, tmpFilePath.toFile(), isDownload, request, response);
        } finally {
            // Clean up the temporary file
            Files.deleteIfExists(tmpFilePath);
        }
    }

    /**
     * Retrieves a document by its ID within the specified workspace.
     *
     * @param id          the ID of the document
     * @param workspaceId the ID of the workspace
     * @return the document
     * @throws DocumentNotFoundException if the document is not found
     */
    private com.calvitra.documentstore.db.tables.pojos.NextgenDocument getDocument(int id, int workspaceId) throws DocumentNotFoundException {
        // Null covers both a missing id and a document in another workspace, so both give the same
        // exception.
        com.calvitra.documentstore.db.tables.pojos.NextgenDocument document = nextgenDocumentRepository.findByIdAndWorkspace(id, workspaceId);
        if (document == null) {
            throw new DocumentNotFoundException("Document not found with id: " + id + " in workspace: " + workspaceId);
        }
        return document;
    }

    /**
     * Changes the DTOs in place; the list itself is not modified.
     */
    private void setOrigin(List<NextgenDocument> docs, EntityTypeEnum origin) {
        docs.forEach(doc -> doc.setOrigin(origin));
    }

    /**
     * A null originId clears the field on every document.
     */
    private void setOriginId(List<NextgenDocument> docs, Integer originId) {
        docs.forEach(doc -> doc.setOriginId(originId));
    }

    /**
     * Stamps VT metadata onto the temporary copy of a DOCX file before streaming.
     * Does NOT modify the stored document. Skips with a warning when the document
     * has no queue entry or when writing the properties fails.
     */
    private void stampVtProperties(int nextgenDocumentId, File docxFile, String documentName) {
        // Any exception, checked or runtime, is logged and swallowed, so the download continues
        // with an unstamped file.
        try {
            Optional<DocumentQueue> queueEntry =
                    documentQueueRepository.findByNextgenDocumentId(nextgenDocumentId);
            if (queueEntry.isEmpty()) {
                log.warn("No DocumentQueue entry for nextgen document id {}, skipping property injection",
                        nextgenDocumentId);
                return;
            }
            DocumentQueue dq = queueEntry.get();
            // LinkedHashMap keeps insertion order, so properties are written in the order they are
            // put.
            Map<String, String> props = new LinkedHashMap<>();
            props.put("vt-metadata-documentId", String.valueOf(nextgenDocumentId));
            props.put("vt-metadata-entityType", dq.getEntityType().getLiteral());
            // The entityId property is omitted entirely when the queue entry has none.
            if (dq.getEntityId() != null) {
                props.put("vt-metadata-entityId", dq.getEntityId().toString());
            }
            props.put("vt-metadata-documentName", documentName);
            props.put("vt-metadata-workspaceId", dq.getWorkspaceId().toString());
            // The version id is added only when a latest version exists.
            nextGenDocumentVersionRepository.getLatestDocumentVersion(nextgenDocumentId)
                    .ifPresent(vwf -> props.put("vt-metadata-versionId",
                            String.valueOf(vwf.version().getId())));
            docxCustomPropertyWriter.writeProperties(docxFile, props);
        } catch (Exception e) {
            log.warn("Failed to inject VT custom properties for document id {}: {}", nextgenDocumentId, e.getMessage());
        }
    }

    /**
     * Pairs the owner type with its id, as returned by resolveOwningEntity and used for the area,
     * sub area and owner of activity events.
     */
    private record OwningEntity(ActivityEntityType entityType, Integer entityId) {}

}
