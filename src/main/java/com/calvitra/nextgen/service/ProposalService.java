/*
 * Manages proposals raised from opportunities in the current workspace: starting one, reading it
 * with its opportunity and type-specific details, linking documents, deleting it with its reports
 * and documents, archiving, unarchiving, renaming and editing the archive reason. Most public
 * methods follow one path: read the workspace id and username from the context service, load the
 * proposal or opportunity scoped to that workspace, check its state, write through the
 * repositories, then send an Intercom event and record an activity-log entry. Type-specific detail
 * rows sit behind a repository that the factory picks from the proposal type and opportunity
 * source, so both creating and reading need those two values. Archived state is read from
 * archivedAt throughout: non-null means archived.
 */
package com.calvitra.nextgen.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.archivestatus.ArchiveStatusEntityType;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.enums.EntityType;
import com.calvitra.documentstore.db.tables.pojos.KanbanColumns;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.Proposal;
import com.calvitra.documentstore.db.tables.pojos.ProposalKanbanPosition;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.assignee.repository.ProposalOwnerRepository;
import com.calvitra.nextgen.domain.BaseProposalResponse;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.ProposalDeleteCheckResponse;
import com.calvitra.nextgen.domain.UpdateProposalRequest;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.LockedItem;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.DuplicateOpportunityTitleException;
import com.calvitra.nextgen.exception.EntityArchiveLockedException;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.exception.ProposalAlreadyArchivedException;
import com.calvitra.nextgen.exception.ProposalAlreadyExistsException;
import com.calvitra.nextgen.exception.ProposalNotArchivedException;
import com.calvitra.nextgen.exception.ProposalNotFoundException;
import com.calvitra.nextgen.exception.ProposalTitleNotEditableException;
import com.calvitra.nextgen.factory.NextGenProposalRepositoryFactory;
import com.calvitra.nextgen.kanban.repository.ProposalKanbanRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.ProposalDetailsRepository;
import com.calvitra.nextgen.repository.ProposalDocsRepository;
import com.calvitra.nextgen.repository.ProposalDocumentRepository;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.nextgen.repository.amendment.ProposalAmendmentRepository;
import com.calvitra.nextgen.repository.shredding.ProposalShreddingReportRepository;
import com.calvitra.nextgen.service.archivelock.ArchiveLockCheckService;
import com.calvitra.notification.proposalstarted.ProposalStartedNotifier;
import com.calvitra.queue.domain.enums.FileSourceEnum;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
@Slf4j
public class ProposalService {

    private final ProposalRepository proposalRepository;
    private final ProposalAmendmentRepository proposalAmendmentRepository;
    private final ProposalDocsRepository proposalDocsRepository;
    /**
     * Supplies both the initial status name, taken from the first column, and the kanban placement
     * of new proposals.
     */
    private final ProposalKanbanRepository kanbanRepository;
    private final ProposalShreddingReportRepository proposalShreddingReportRepository;
    private final OpportunityRepository opportunityRepository;
    /**
     * Source of the current workspace id and username; most methods scope every query by that
     * workspace.
     */
    private final ContextManagerService contextManagerService;
    private final ProposalDocumentRepository proposalDocumentRepository;
    private final IntercomService intercomService;
    private final ActivityLogService activityLogService;
    /**
     * Maps a proposal type and an opportunity source to the repository holding type-specific
     * details; used both when starting and when reading a proposal.
     */
    private final NextGenProposalRepositoryFactory proposalRepositoryFactory;
    /**
     * Checked on archive for the proposal alone, and by assertNoLockedItemsAcrossCascade for the
     * proposal and its opportunity together.
     */
    private final ArchiveLockCheckService archiveLockCheckService;

    @Lazy
    @Autowired
    private ProposalOwnerRepository proposalOwnerRepository;

    /**
     * Called only at the end of startProposal, after all writes.
     */
    @Lazy
    @Autowired
    private ProposalStartedNotifier proposalStartedNotifier;

    /**
     * Called only after a proposal has been archived.
     */
    @Lazy
    @Autowired
    private com.calvitra.notification.entityarchived.EntityArchivedNotifier entityArchivedNotifier;

    /**
     * Validates archive reasons, finds the fallback status through findSystemOther and builds
     * activity metadata for archive events.
     */
    @Lazy
    @Autowired
    private com.calvitra.archivestatus.service.ArchiveStatusService archiveStatusService;

    /**
     * Rewrites startedBy on archived list items.
     */
    @Lazy
    @Autowired
    private com.calvitra.user.service.ActorEnricher actorEnricher;

    /**
     * Turns a resolved estimate into a monetary amount for the workspace.
     */
    @Lazy
    @Autowired
    private com.calvitra.currency.CurrencyService currencyService;

    /**
     * Removes conversations owned by a proposal during deleteProposal.
     */
    @org.springframework.context.annotation.Lazy
    @org.springframework.beans.factory.annotation.Autowired
    private com.calvitra.visi.everywhere.service.VisiConversationCleanupService visiConversationCleanupService;

    /**
     * Rolls back on any exception, checked or not, so if a later step inside this call throws, the
     * inserted proposal row is undone along with the rest.
     */
    @Transactional(rollbackFor = Exception.class)
    public int startProposal(final int opportunityId) throws SQLException, ProposalAlreadyExistsException, OpportunityNotFoundException {
        final int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The opportunity is loaded here only to learn its type; the overload reloads it and also
        // runs the archived check. valueOf throws IllegalArgumentException if the stored type
        // string matches no EntityTypes constant.
        final OpportunityDTO opportunityDTO = opportunityRepository.findByIdIncludingArchived(workspaceId, opportunityId);
        if (opportunityDTO == null) {
            throw new OpportunityNotFoundException("Opportunity ID=" + opportunityId + " not found for workspace ID=" + workspaceId);
        }
        final EntityTypes entityType = EntityTypes.valueOf(opportunityDTO.getOpportunityType());

        return startProposal(opportunityId, entityType);
    }

    /**
     * Has no transaction annotation of its own; when reached from the public overload it runs
     * inside that transaction. The order matters: both checks run before anything is written, the
     * insert supplies the id that the details row and kanban placement need, and events go out
     * only after every write has succeeded.
     */
    protected int startProposal(final int opportunityId, final EntityTypes entityType) throws ProposalAlreadyExistsException, OpportunityNotFoundException {
        final int workspaceId = contextManagerService.getContext().getWorkspaceId();
        final String workspaceUsername = contextManagerService.getContext().getUsername();

        // Shared pre-conditions
        validateProposalDoesNotExist(workspaceId, opportunityId);
        // Returns the loaded opportunity, whose id, title, description and source feed the steps
        // below.
        final OpportunityDTO opportunityDTO = validateOpportunityIsNotArchived(workspaceId, opportunityId);

        final Proposal proposal = buildProposal(workspaceId, opportunityDTO, workspaceUsername, entityType);
        // The insert returns the generated proposal id used by every later step.
        final int proposalId = proposalRepository.startProposal(proposal);

        // The opportunity's source string must match an EntitySource constant; otherwise valueOf
        // throws and the transaction rolls back.
        final EntitySource entitySource = EntitySource.valueOf(opportunityDTO.getOpportunitySource());
        final ProposalDetailsRepository proposalDetailsRepository = proposalRepositoryFactory.getNextGenEntityRepository(entityType, entitySource);
        proposalDetailsRepository.createProposalDetails(workspaceId, opportunityId, proposalId);
        // Placement is skipped with a warning when the workspace has no kanban columns; the
        // proposal is still created.
        addProposalToKanbanBoard(workspaceId, proposalId);

        intercomService.sendUserEvent(workspaceUsername, IntercomEvents.OPPORTUNITY_TO_PROPOSAL.toString(), new Date());
        activityLogService.record(ActivityEvent.builder()
                .actor(workspaceUsername)
                .workspace(workspaceId)
                .area(Area.BD_CAPTURE)
                .subArea(SubArea.OVERVIEW)
                .action(ActionType.CREATE)
                .describedAs(ActivityEventDescription.BD_CAPTURE_CREATE_PROPOSAL, proposal.getTitle())
                .entity(ActivityEntityType.PROPOSAL, proposalId)
                .build());
        // The lazy notifier is resolved here on first use.
        proposalStartedNotifier.notifyProposalStarted(workspaceId, proposalId, workspaceUsername);

        return proposalId;
    }

    /**
     * Validates that a proposal doesn't already exist for the given opportunity.
     */
    private void validateProposalDoesNotExist(final int workspaceId, final int opportunityId) throws ProposalAlreadyExistsException {
        // Keyed by workspace plus opportunity, so this check allows at most one proposal per
        // opportunity in a workspace.
        if (proposalRepository.proposalExists(workspaceId, opportunityId)) {
            throw new ProposalAlreadyExistsException("A proposal with the same opportunity ID and workspace ID already exists");
        }
    }

    /**
     * Validates that the opportunity exists and is NOT archived (for starting proposals).
     */
    private OpportunityDTO validateOpportunityIsNotArchived(final int workspaceId, final int opportunityId) throws OpportunityNotFoundException {
        // Reads archived rows too, so an archived opportunity is reported as archived rather than
        // as not found.
        final OpportunityDTO opportunityDTO = opportunityRepository.findByIdIncludingArchived(workspaceId, opportunityId);
        if (opportunityDTO == null) {
            throw new OpportunityNotFoundException("Opportunity ID=" + opportunityId + " not found for workspace ID=" + workspaceId);
        }
        if (opportunityDTO.getArchivedAt() != null) {
            throw new EntityIsArchivedException(ArchivedEntityType.OPPORTUNITY, opportunityId);
        }
        return opportunityDTO;
    }

    /**
     * Appends the proposal to the end of the first column in the order the repository returns the
     * columns.
     */
    private void addProposalToKanbanBoard(final int workspaceId, final int proposalId) {
        final List<KanbanColumns> columns = kanbanRepository.getKanbanColumnsByWorkspaceId(workspaceId);
        if (columns.isEmpty()) {
            log.warn("No kanban columns found for workspace ID={}. Proposal ID={} will not be added to a kanban board.", workspaceId, proposalId);
            return;
        }

        final int firstColumnId = columns.get(0).getId();
        // Example: if the highest position in that column is 4, the new proposal gets position 5,
        // and movedAt records the time of placement.
        final int highestPosition = kanbanRepository.getHighestPositionInColumn(firstColumnId);

        final ProposalKanbanPosition proposalKanbanPosition = new ProposalKanbanPosition();
        proposalKanbanPosition.setProposalId(proposalId);
        proposalKanbanPosition.setColumnId(firstColumnId);
        proposalKanbanPosition.setPosition(highestPosition + 1);
        proposalKanbanPosition.setMovedAt(LocalDateTime.now());
        kanbanRepository.addProposalToColumn(proposalKanbanPosition);
        log.info("Added proposal ID={} to kanban column ID={} at position={}", proposalId, firstColumnId, highestPosition + 1);
    }

    /**
     * Builds an unsaved row; its id is assigned later by the insert in startProposal.
     */
    private Proposal buildProposal(final int workspaceId, final OpportunityDTO opportunity, final String username, final EntityTypes type) {
        final Proposal proposal = new Proposal();
        proposal.setWorkspaceId(workspaceId);
        proposal.setOpportunityId(opportunity.getId());
        proposal.setStartedBy(username);
        // The start time is taken here, before the insert, not from the database.
        proposal.setStartedDate(OffsetDateTime.now());

        // The initial status is the name of the workspace's first kanban column
        final String initialStatus = kanbanRepository.getFirstColumnName(workspaceId);
        proposal.setStatus(initialStatus);

        // The database enum must have a constant with the same name as the EntityTypes value,
        // otherwise valueOf throws IllegalArgumentException.
        proposal.setProposalType(EntityType.valueOf(type.toString()));
        // Title and description are copied from the opportunity once, at start; updateDetails
        // later copies title changes the other way.
        proposal.setTitle(opportunity.getTitle());
        proposal.setDescription(opportunity.getDescription());

        return proposal;
    }

    /**
     * Builds the full view from three lookups in order: the proposal, its opportunity, then the
     * type-specific details from the repository the factory picks by proposal type and opportunity
     * source.
     */
    public ProposalFullDTO getProposal(final int proposalId) throws SQLException, ProposalNotFoundException {
        final int workspaceId = contextManagerService.getContext().getWorkspaceId();

        final ProposalFullDTO proposalFullDTO = proposalRepository.getProposal(workspaceId, proposalId);
        if (proposalFullDTO == null) {
            throw new ProposalNotFoundException("Proposal not found: " + proposalId);
        }

        // A proposal whose opportunity is missing surfaces as SQLException, not as
        // ProposalNotFoundException.
        final OpportunityDTO opportunityDTO = opportunityRepository.getOpportunity(workspaceId, proposalFullDTO.getProposalDTO().getOpportunityId())
                .orElseThrow(() -> new SQLException("Tracked opportunity not found"));

        // Must be set before the factory lookup below, which reads the opportunity source back
        // from this DTO.
        proposalFullDTO.setOpportunityDTO(opportunityDTO);

        final ProposalDetailsRepository proposalDetailsRepository = proposalRepositoryFactory.getNextGenEntityRepository(
                EntityTypes.valueOf(proposalFullDTO.getProposalDTO().getProposalType()),
                EntitySource.valueOf(proposalFullDTO.getOpportunityDTO().getOpportunitySource()));

        proposalFullDTO.setProposalDetailsDTO(proposalDetailsRepository.getProposalDetails(workspaceId, proposalId));

        return proposalFullDTO;
    }

    /**
     * Uses the workspace passed in, not the one in the context. Only the first matching proposal
     * is linked; when none matches, no link is made and only an error is logged, so the caller
     * sees no exception.
     */
    public void handleLinkToProposal(final Integer proposalId, final Integer workspaceId, final NextgenDocument nextgenDocument) {
        proposalRepository.findByProposalIdAndWorkspace(proposalId, workspaceId).stream()
                .findFirst()
                .ifPresentOrElse(
                        proposal -> proposalDocsRepository.createProposalDocumentLink(proposal.getId(), nextgenDocument.getId()),
                        () -> log.error("No proposal found for proposalId: {} and workspaceId: {}", proposalId, workspaceId)
                );
    }

    /**
     * Removes dependent rows before the proposal row, all in one transaction, so a failure
     * part-way through rolls back every removal.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteProposal(final int proposalId) throws SQLException {
        final Context context = contextManagerService.getContext();
        final int workspaceId = context.getWorkspaceId();

        // The title is read before deletion because the row is gone afterwards; for a missing
        // proposal it stays null and the activity event is recorded without a description.
        final ProposalDTO proposal = proposalRepository.findByIdIncludingArchived(workspaceId, proposalId);
        final String proposalTitle = proposal == null ? null : proposal.getTitle();

        // Amendment reports, shredding reports, documents and conversations all go before the
        // proposal row itself.
        deleteAmendments(workspaceId, proposalId);
        deleteShredding(workspaceId, proposalId);
        deleteDocuments(workspaceId, proposalId);
        visiConversationCleanupService.deleteForOwner(workspaceId,
                EntityTypeEnum.PROPOSAL, proposalId);

        // False when no row matched, for example an unknown id; the cleanups above have still run,
        // and the Intercom event and activity record below are still sent.
        final boolean deleted = proposalRepository.deleteProposal(workspaceId, proposalId);

        if (deleted) {
            log.info("Deleted proposal with ID={} for workspaceId={}", proposalId, workspaceId);
        } else {
            log.warn("No proposal deleted for ID={} and workspaceId={}", proposalId, workspaceId);
        }

        intercomService.sendUserEvent(context.getUsername(), IntercomEvents.DELETE_PROPOSAL.toString(), new Date());

        final ActivityEvent.Builder eventBuilder = ActivityEvent.builder()
                .actor(context.getUsername())
                .workspace(workspaceId)
                .area(Area.PROPOSALS)
                .subArea(SubArea.OVERVIEW)
                .action(ActionType.DELETE)
                .entity(ActivityEntityType.PROPOSAL, proposalId);
        if (proposalTitle != null) {
            eventBuilder.describedAs(ActivityEventDescription.PROPOSALS_OVERVIEW_DELETE, proposalTitle);
        }
        activityLogService.record(eventBuilder.build());

        return deleted;
    }

    /**
     * Find all amendment reports linked to the proposal, delete them.
     */
    private void deleteAmendments(final int workspaceId, final int proposalId) {
        // Ids are fetched first so the delete is skipped entirely when there are none and the
        // count can be logged.
        final List<Integer> amendmentReportIds = proposalAmendmentRepository.fetchAmendmentReportIdsByProposal(workspaceId, proposalId);
        if (!amendmentReportIds.isEmpty()) {
            log.info("Deleting {} amendment report(s) linked to proposalId={} (workspaceId={})",
                    amendmentReportIds.size(), proposalId, workspaceId);
            proposalAmendmentRepository.deleteAmendmentReportsByIds(workspaceId, amendmentReportIds);
        }
    }

    /**
     * Find all shredding reports linked to the proposal, delete them.
     */
    private void deleteShredding(final int workspaceId, final int proposalId) {
        // Same fetch-then-delete pattern as deleteAmendments, skipped when the list is empty.
        final List<Integer> shreddingReportIds = proposalShreddingReportRepository.fetchShreddingReportIdsByProposal(workspaceId, proposalId);
        if (!shreddingReportIds.isEmpty()) {
            log.info("Deleting {} shredding report(s) linked to proposalId={} (workspaceId={})",
                    shreddingReportIds.size(), proposalId, workspaceId);
            proposalShreddingReportRepository.deleteShreddingReportsByIds(workspaceId, shreddingReportIds);
        }
    }

    /**
     * Find all nextgen documents linked to proposal only and delete them.
     */
    private void deleteDocuments(final int workspaceId, final int proposalId) {
        // Ids come from proposalDocsRepository but the delete goes through
        // proposalDocumentRepository; both calls are scoped by workspace.
        final List<Integer> nextgenDocIds = proposalDocsRepository.fetchProposalOnlyDocumentIds(workspaceId, proposalId);
        if (!nextgenDocIds.isEmpty()) {
            log.info("Deleting {} nextgen document(s) linked to proposalId={} (workspaceId={})",
                    nextgenDocIds.size(), proposalId, workspaceId);
            proposalDocumentRepository.deleteNextgenDocumentsByIdsAndWorkspace(workspaceId, nextgenDocIds);
        }
    }

    /**
     * Read-only preview of what deleteProposal would remove: document counts by source, plus
     * shredding and amendment report counts. Documents are looked up by the proposal's opportunity
     * id, while reports are looked up by proposal id through the same fetch methods deleteProposal
     * uses.
     */
    public ProposalDeleteCheckResponse checkProposalDelete(int id) {
        final int workspaceId = contextManagerService.getContext().getWorkspaceId();

        ProposalFullDTO proposal = proposalRepository.getFullProposal(workspaceId, id);
        List<com.calvitra.nextgen.dto.NextgenDocument> docs = getDocs(workspaceId, proposal.getOpportunityDTO().getId());

        // A document whose source is neither LOCAL nor VT_EDITOR is counted in neither total.
        long localDocs = countDocsBySource(docs, FileSourceEnum.LOCAL.name());
        long editorDocs = countDocsBySource(docs, FileSourceEnum.VT_EDITOR.name());

        int shredCount = getShredCount(workspaceId, id);
        int amendmentReportCount = getAmendmentReportCount(workspaceId, id);

        // The stream counts are longs and are narrowed to int here.
        return ProposalDeleteCheckResponse.builder()
                .localDocumentCount((int) localDocs)
                .userCreatedDocs((int) editorDocs)
                .shredCount(shredCount)
                .amendmentReportCount(amendmentReportCount)
                .build();
    }

    private List<com.calvitra.nextgen.dto.NextgenDocument> getDocs(int workspaceId, int opportunityId) {
        return proposalDocumentRepository.findProposalDocumentsByWorkspaceAndOpportunityId(
                workspaceId, opportunityId);
    }

    private int getAmendmentReportCount(int workspaceId, int id) {
        final List<Integer> compareReports = proposalAmendmentRepository.fetchAmendmentReportIdsByProposal(workspaceId, id);
        return compareReports.size();
    }

    private int getShredCount(int workspaceId, int id) {
        final List<Integer> shredReports = proposalShreddingReportRepository.fetchShreddingReportIdsByProposal(workspaceId, id);
        return shredReports.size();
    }

    /**
     * Calls equals on the given source, so a document whose source is null is simply not counted.
     * For sources LOCAL, LOCAL, VT_EDITOR and a LOCAL argument the result is 2.
     */
    private long countDocsBySource(List<com.calvitra.nextgen.dto.NextgenDocument> docs, String source) {
        return docs.stream()
                .filter(doc -> source.equals(doc.getSource()))
                .count();
    }

    // ---- Archive lifecycle methods ----

    @Transactional(rollbackFor = SQLException.class)
    public ProposalDTO archiveProposal(final int proposalId) throws ProposalNotFoundException, ProposalAlreadyArchivedException, EntityArchiveLockedException {
        // Records no caller-chosen reason, so the internal method falls back to the status from
        // findSystemOther. The archive-status exceptions declared by the shared method are
        // rethrown here unchecked, as IllegalStateException.
        try {
            return archiveProposalInternal(proposalId, null, null, false);
        } catch (final com.calvitra.archivestatus.exception.ArchiveStatusNotFoundException
                | com.calvitra.archivestatus.exception.ArchiveStatusValidationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Transactional(rollbackFor = SQLException.class)
    public ProposalDTO archiveProposal(final int proposalId, final Integer archiveStatusId, final String archiveNote)
            throws ProposalNotFoundException, ProposalAlreadyArchivedException, EntityArchiveLockedException,
                   com.calvitra.archivestatus.exception.ArchiveStatusNotFoundException,
                   com.calvitra.archivestatus.exception.ArchiveStatusValidationException {
        // captureReason true sends the given status id and note through validation by the
        // archive-status service.
        return archiveProposalInternal(proposalId, archiveStatusId, archiveNote, true);
    }

    /**
     * Shared by both archive overloads. Steps run in order: load the proposal (archived rows
     * included), reject it if already archived, reject it if any item is locked, resolve the
     * status, write, then notify. Nothing is written when any check throws.
     */
    private ProposalDTO archiveProposalInternal(final int proposalId, final Integer archiveStatusId,
                                                final String archiveNote, final boolean captureReason)
            throws ProposalNotFoundException, ProposalAlreadyArchivedException, EntityArchiveLockedException,
                   com.calvitra.archivestatus.exception.ArchiveStatusNotFoundException,
                   com.calvitra.archivestatus.exception.ArchiveStatusValidationException {
        final Context ctx = contextManagerService.getContext();
        final int workspaceId = ctx.getWorkspaceId();
        final String username = ctx.getUsername();

        ProposalDTO proposal = findAndValidateProposal(proposalId);

        if (proposal.getArchivedAt() != null) {
            throw new ProposalAlreadyArchivedException(proposalId);
        }

        // The lock check runs as the context user in the context workspace.
        archiveLockCheckService.assertNoLockedItems(EntityTypeEnum.PROPOSAL, proposalId, workspaceId, username);

        Integer resolvedStatusId = null;
        String resolvedNote = null;
        String resolvedStatusName = null;
        // With a captured reason, the status comes from validating the caller's id and note, and
        // the note is stored.
        if (captureReason) {
            com.calvitra.archivestatus.dto.ArchiveStatus status = archiveStatusService.validateAndResolveReason(
                    ArchiveStatusEntityType.PROPOSAL, workspaceId, archiveStatusId, archiveNote);
            resolvedStatusId = status.getId();
            resolvedNote = archiveNote;
            resolvedStatusName = status.getName();
        } else {
            // Without one, the note stays null and the status is the one findSystemOther returns;
            // if it returns none, both id and name stay null.
            java.util.Optional<com.calvitra.archivestatus.dto.ArchiveStatus> systemOther =
                    archiveStatusService.findSystemOther(ArchiveStatusEntityType.PROPOSAL, workspaceId);
            resolvedStatusId = systemOther.map(com.calvitra.archivestatus.dto.ArchiveStatus::getId).orElse(null);
            resolvedStatusName = systemOther.map(com.calvitra.archivestatus.dto.ArchiveStatus::getName).orElse(null);
        }

        proposalRepository.archiveProposal(workspaceId, proposalId, username, resolvedStatusId, resolvedNote);

        intercomService.sendUserEvent(username, IntercomEvents.ARCHIVED_PROPOSAL.toString(), new java.util.Date());
        // Example: the no-argument archive in a workspace where findSystemOther finds nothing
        // leaves the name null, so the plain archive description is used; any resolved status
        // selects the with-status description.
        ActivityEventDescription archiveDescription = resolvedStatusName != null
                ? ActivityEventDescription.PROPOSALS_OVERVIEW_ARCHIVE_WITH_STATUS
                : ActivityEventDescription.PROPOSALS_OVERVIEW_ARCHIVE;
        activityLogService.record(ActivityEvent.builder()
                .actor(username).workspace(workspaceId).area(Area.PROPOSALS).subArea(SubArea.OVERVIEW)
                .action(ActionType.ARCHIVE).describedAs(archiveDescription, proposal.getTitle(), resolvedStatusName)
                .entity(ActivityEntityType.PROPOSAL, proposalId)
                .metadata(archiveStatusService.buildArchiveActivityMetadata(proposal.getTitle(), resolvedStatusName, resolvedNote))
                .build());
        entityArchivedNotifier.notifyEntityArchived(workspaceId,
                com.calvitra.entityassignment.EntityType.PROPOSAL, proposalId, username);
        // The DTO was loaded before the archive write and is not passed to it, so it reflects the
        // state before archiving.
        return proposal;
    }

    public Integer getOpportunityIdForProposal(final int proposalId) {
        // Looks up by proposal id alone, with no workspace filter; a null result is treated by
        // assertNoLockedItemsAcrossCascade as having no linked opportunity.
        return proposalRepository.getOpportunityIdForProposal(proposalId);
    }

    /**
     * Counterpart of archiving without lock checks or status handling; only a proposal whose
     * archivedAt is set may be unarchived.
     */
    @Transactional(rollbackFor = SQLException.class)
    public ProposalDTO unarchiveProposal(final int proposalId) throws ProposalNotFoundException, ProposalNotArchivedException {
        final Context ctx = contextManagerService.getContext();
        final int workspaceId = ctx.getWorkspaceId();
        final String username = ctx.getUsername();

        ProposalDTO proposal = findAndValidateProposal(proposalId);

        if (proposal.getArchivedAt() == null) {
            throw new ProposalNotArchivedException(proposalId);
        }

        proposalRepository.unarchiveProposal(workspaceId, proposalId);

        intercomService.sendUserEvent(username, IntercomEvents.UNARCHIVED_PROPOSAL.toString(), new java.util.Date());
        activityLogService.record(ActivityEvent.builder()
                .actor(username).workspace(workspaceId).area(Area.PROPOSALS).subArea(SubArea.OVERVIEW)
                .action(ActionType.UNARCHIVE).describedAs(ActivityEventDescription.PROPOSALS_OVERVIEW_UNARCHIVE, proposal.getTitle())
                .entity(ActivityEntityType.PROPOSAL, proposalId)
                .build());
        // As with archiving, the returned DTO holds the values loaded before the write.
        return proposal;
    }

    /**
     * Renames a proposal and keeps its linked opportunity's title in step, all inside one
     * transaction.
     */
    @Transactional(rollbackFor = SQLException.class)
    public ProposalDTO updateDetails(final int proposalId, final UpdateProposalRequest request) throws ProposalNotFoundException {
        final Context ctx = contextManagerService.getContext();
        final int workspaceId = ctx.getWorkspaceId();

        ProposalDTO proposal = findAndValidateProposal(proposalId);

        // Title is only editable for SIMPLE, non-archived proposals. The new title
        // is mirrored onto the linked Opportunity.
        if (!EntityTypes.SIMPLE.toString().equals(proposal.getProposalType())) {
            throw new ProposalTitleNotEditableException(proposalId);
        }
        // Checked after the type, so an archived proposal that is not SIMPLE is reported as not
        // editable rather than as archived.
        if (proposal.getArchivedAt() != null) {
            throw new EntityIsArchivedException(ArchivedEntityType.PROPOSAL, proposalId);
        }

        // Trimmed before both saving and mirroring; for example "  Bid A " becomes "Bid A".
        proposal.setTitle(request.getTitle().trim());
        proposalRepository.updateProposal(workspaceId, proposal);

        // A proposal with no opportunity id, or whose opportunity is not found, is renamed on its
        // own.
        if (proposal.getOpportunityId() != null) {
            opportunityRepository.getOpportunity(workspaceId, proposal.getOpportunityId()).ifPresent(opportunity -> {
                final String newTitle = proposal.getTitle();
                // Converts the stored source string to the database enum that the title lookup
                // expects.
                final com.calvitra.documentstore.db.enums.EntitySource dbSource =
                        com.calvitra.documentstore.db.enums.EntitySource.valueOf(opportunity.getOpportunitySource());
                // Compares against other opportunities in the same workspace with the same source,
                // excluding this one. The exception is unchecked, since it leaves a lambda, so
                // Spring's default rollback also undoes the proposal update made above.
                if (opportunityRepository.findOpportunityByWorkspaceIdAndTitleAndSourceAndIdNot(
                        workspaceId, newTitle, dbSource, opportunity.getId()).isPresent()) {
                    throw new DuplicateOpportunityTitleException(newTitle);
                }
                opportunity.setTitle(newTitle);
                opportunityRepository.updateOpportunity(opportunity);
            });
        }

        activityLogService.record(ActivityEvent.builder()
                .actor(ctx.getUsername()).workspace(workspaceId).area(Area.PROPOSALS).subArea(SubArea.OVERVIEW)
                .action(ActionType.UPDATE).describedAs(ActivityEventDescription.PROPOSALS_OVERVIEW_UPDATE, proposal.getTitle())
                .entity(ActivityEntityType.PROPOSAL, proposalId)
                .build());
        return proposal;
    }

    /**
     * Replaces the status and note of a proposal that is already archived and records both old and
     * new status names in the activity metadata.
     */
    public void editArchiveReason(final int proposalId, final Integer archiveStatusId, final String archiveNote)
            throws ProposalNotFoundException, ProposalNotArchivedException,
                   com.calvitra.archivestatus.exception.ArchiveStatusNotFoundException,
                   com.calvitra.archivestatus.exception.ArchiveStatusValidationException {
        final Context ctx = contextManagerService.getContext();
        final int workspaceId = ctx.getWorkspaceId();
        final String username = ctx.getUsername();

        ProposalDTO proposal = findAndValidateProposal(proposalId);
        if (proposal.getArchivedAt() == null) {
            throw new ProposalNotArchivedException(proposalId);
        }

        // Read before the update so the metadata can show the status being replaced.
        String previousStatusName = proposal.getArchiveStatusName();
        com.calvitra.archivestatus.dto.ArchiveStatus status = archiveStatusService.validateAndResolveReason(
                ArchiveStatusEntityType.PROPOSAL, workspaceId, archiveStatusId, archiveNote);
        // The status id comes from the validated status, not straight from the argument.
        proposalRepository.updateArchiveReason(workspaceId, proposalId, status.getId(), archiveNote);

        activityLogService.record(ActivityEvent.builder()
                .actor(username).workspace(workspaceId).area(Area.PROPOSALS).subArea(SubArea.OVERVIEW)
                .action(ActionType.UPDATE)
                .describedAs(ActivityEventDescription.PROPOSALS_OVERVIEW_ARCHIVE_REASON_EDITED, proposal.getTitle())
                .entity(ActivityEntityType.PROPOSAL, proposalId)
                .metadata(archiveStatusService.buildArchiveReasonEditMetadata(
                        proposal.getTitle(), previousStatusName, status.getName(), archiveNote))
                .build());
    }

    public void assertProposalNotArchived(final int proposalId) {
        // Convenience form that takes the workspace from the context.
        assertProposalNotArchived(contextManagerService.getContext().getWorkspaceId(), proposalId);
    }

    public void assertProposalNotArchived(final int workspaceId, final int proposalId) {
        // Passes silently when the proposal does not exist; only an existing archived proposal
        // throws, so callers that need existence must check it separately.
        ProposalDTO proposal = proposalRepository.findByIdIncludingArchived(workspaceId, proposalId);
        if (proposal != null && proposal.getArchivedAt() != null) {
            throw new EntityIsArchivedException(ArchivedEntityType.PROPOSAL, proposalId);
        }
    }

    /**
     * Includes archived rows, leaving each caller to decide whether an archived proposal is
     * allowed.
     */
    private ProposalDTO findAndValidateProposal(final int proposalId) throws ProposalNotFoundException {
        final Context ctx = contextManagerService.getContext();
        final int workspaceId = ctx.getWorkspaceId();
        ProposalDTO proposal = proposalRepository.findByIdIncludingArchived(workspaceId, proposalId);
        if (proposal == null) {
            throw new ProposalNotFoundException("Proposal " + proposalId + " not found");
        }
        return proposal;
    }

    /**
     * List archived proposals for the current workspace, newest first, with the
     * starter enriched and the estimated value converted.
     */
    public java.util.List<com.calvitra.nextgen.dto.ProposalListItem> getArchivedProposals() {
        final int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Sort column and direction are passed to the repository as strings, newest started first.
        final List<com.calvitra.nextgen.dto.ProposalListItem> items =
                proposalRepository.getProposalsForListViewArchived(workspaceId, "startedDate", "DESC");
        // The enricher is given a getter/setter pair and rewrites each item's startedBy in place.
        actorEnricher.enrich(items, java.util.List.of(
                com.calvitra.user.service.ActorField.of(
                        com.calvitra.nextgen.dto.ProposalListItem::getStartedBy,
                        com.calvitra.nextgen.dto.ProposalListItem::setStartedBy)));
        // Items are changed in place and the same list is returned.
        items.forEach(i -> i.setEstimatedValueConverted(convertedEstimate(i, workspaceId)));
        return items;
    }

    /** Converts the row's resolved estimate to a monetary amount for the workspace; null when there is none. */
    private com.calvitra.currency.dto.MonetaryAmount convertedEstimate(
            final com.calvitra.nextgen.dto.ProposalListItem i, final int workspaceId) {
        final com.calvitra.nextgen.domain.ResolvedEstimate res = i.getResolvedEstimate();
        if (res == null || res.amount() == null) return null;
        return currencyService.toMonetaryAmount(res.amount(), res.currencyCode(), workspaceId);
    }

    public void enrichWithAssignees(final BaseProposalResponse response, final int proposalId) throws SQLException {
        // Owners are fetched by proposal id alone through the lazily resolved owner repository.
        response.setAssignees(proposalOwnerRepository.getOwners(proposalId));
    }

    /**
     * Collects the locked items on the proposal and on its linked opportunity, so
     * all of them surface together.
     *
     * @throws EntityArchiveLockedException if any locks apply
     */
    public void assertNoLockedItemsAcrossCascade(final int proposalId, final com.calvitra.entity.Context ctx) throws EntityArchiveLockedException {
        // Copied into a new list so the opportunity's locks can be appended to it.
        List<LockedItem> all = new ArrayList<>(
                archiveLockCheckService.findLockedItems(EntityTypeEnum.PROPOSAL, proposalId, ctx.getWorkspaceId(), ctx.getUsername()));
        Integer opportunityId = getOpportunityIdForProposal(proposalId);
        // When the proposal has no linked opportunity, only the proposal's own locks are checked.
        if (opportunityId != null) {
            all.addAll(archiveLockCheckService.findLockedItems(EntityTypeEnum.OPPORTUNITY, opportunityId, ctx.getWorkspaceId(), ctx.getUsername()));
        }
        // Throws once with every lock found, rather than stopping at the first entity that is
        // locked.
        if (!all.isEmpty()) {
            throw new EntityArchiveLockedException(all);
        }
    }
}
