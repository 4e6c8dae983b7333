/*
 * Implements contract storage and lifecycle for contracts whose details are
 * ContractDetailsSamGovDTO: read, create, update, delete, archive, unarchive, archive-reason
 * edits, document linking and assignee enrichment. Most operations read the workspace and user
 * from contextManagerService; create and update take them as arguments instead. Each write follows
 * the same order: load the contract to check state and keep its name, then write through the
 * repositories, then send a user event and record an activity log entry. Reads attach category
 * links in a separate call per contract after the repository query. Requests for create and update
 * must be SamGovContractRequest, and they are validated before anything is written.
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
import com.calvitra.archivestatus.dto.ArchiveStatus;
import com.calvitra.archivestatus.exception.ArchiveStatusNotFoundException;
import com.calvitra.archivestatus.exception.ArchiveStatusValidationException;
import com.calvitra.archivestatus.service.ArchiveStatusService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.tables.pojos.ContractDocs;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.entity.Context;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.assignee.repository.ContractOwnerRepository;
import com.calvitra.nextgen.domain.ContractRequest;
import com.calvitra.nextgen.domain.ContractSummaryDTO;
import com.calvitra.nextgen.domain.SamGovContractRequest;
import com.calvitra.nextgen.domain.SamGovContractResponse;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.ContractDTO;
import com.calvitra.nextgen.dto.ContractDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.ContractAlreadyArchivedException;
import com.calvitra.nextgen.exception.ContractNotArchivedException;
import com.calvitra.nextgen.exception.EntityArchiveLockedException;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.mapper.ContractMapper;
import com.calvitra.nextgen.repository.ContractDetailSamGovRepository;
import com.calvitra.nextgen.repository.ContractDocsRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.repository.shredding.ContractShreddingReportRepository;
import com.calvitra.nextgen.service.archivelock.ArchiveLockCheckService;
import com.calvitra.notification.entityarchived.EntityArchivedNotifier;
import com.calvitra.settings.service.ContractCategoriesService;
import com.calvitra.visi.everywhere.service.VisiConversationCleanupService;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class ContractDetailsSamGovService extends ContractService {

    private final ContractDetailSamGovRepository contractDetailSamGovRepository;
    private final ContractDocsRepository contractDocsRepository;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final ContextManagerService contextManagerService;
    private final ContractCategoriesService contractCategoriesService;
    private final ArchiveLockCheckService archiveLockCheckService;
    private final ActivityLogService activityLogService;

    @Lazy
    @Autowired
    private ContractOwnerRepository contractOwnerRepository;

    @Lazy
    @Autowired
    private EntityArchivedNotifier entityArchivedNotifier;

    @Lazy
    @Autowired
    private ArchiveStatusService archiveStatusService;
    @Lazy
    @Autowired
    private ContractShreddingReportRepository contractShreddingReportRepository;

    @Lazy
    @Autowired
    private AmendmentRepository amendmentRepository;

    @Lazy
    @Autowired
    private VisiConversationCleanupService visiConversationCleanupService;

    /**
     * A null contractId returns every contract in the workspace; otherwise the repository filters
     * by that contract id. Either way, categories are then loaded with one call per contract using
     * its internal DTO id, so 10 contracts make 10 category calls.
     */
    @Override
    public List<ContractManagement> getContracts(Integer workspaceId, @Nullable String contractId) {
        List<ContractManagement> result = (contractId == null)
                ? contractDetailSamGovRepository.findByWorkspaceId(workspaceId)
                : contractDetailSamGovRepository.findByWorkspaceIdAndContractId(workspaceId, contractId);
        result.stream().forEach(contract ->
                contract.setContractCategories(contractCategoriesService.getContractCategoriesOfContract(contract.getContractDTO().getId()))
        );
        return result;
    }

    @Override
    public ContractManagement getContract(Integer workspaceId, Integer id) {
          // Categories are looked up with the id argument itself, which is the same internal id
          // used for the repository lookup.
          ContractManagement contractManagement = contractDetailSamGovRepository.findByWorkspaceIdAndId(workspaceId, id);
          contractManagement.setContractCategories(
                  contractCategoriesService.getContractCategoriesOfContract(id)
          );
        return contractManagement;
    }

    /**
     * The repository returns a map from document name to bytes. An empty map becomes
     * IllegalArgumentException, and otherwise the map's first entry, in its iteration order, is
     * returned as a name and content pair.
     */
    @Override
    public Pair<String, byte[]> getContractDocument(int contractId, int docId, int workspaceId) {
        Map<String, byte[]> docMap = contractDetailSamGovRepository.findByContractIdAndDocumentId(contractId, docId, workspaceId);

        if (docMap.isEmpty()) {
            throw new IllegalArgumentException("Document not found.");
        }

        Map.Entry<String, byte[]> doc = docMap.entrySet()
                .iterator()
                .next();

        return (Pair<String, byte[]>) new ImmutablePair<>(doc.getKey(), doc.getValue());

    }

        /**
         * A non-null archivedAt marks a contract as archived. Update calls this first, so an
         * archived contract is rejected before request validation runs.
         */
        public void assertContractNotArchived(int contractId, int workspaceId) {
        ContractManagement existing = contractDetailSamGovRepository.findByWorkspaceIdAndId(workspaceId, contractId);
        if (existing != null && existing.getContractDTO().getArchivedAt() != null) {
            throw new EntityIsArchivedException(ArchivedEntityType.CONTRACT, contractId);
        }
    }

    /**
     * rollbackFor is needed because Spring rolls back only on unchecked exceptions by default, and
     * SQLException is checked. Without it, a failure partway through the deletes could leave some
     * of them committed.
     */
    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void deleteContract(Integer contractId) throws SQLException {
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        // Loaded before anything is deleted so that the contract name is still available for the
        // activity log entry at the end.
        ContractManagement existing = contractDetailSamGovRepository.findByWorkspaceIdAndId(workspaceId, contractId);
        // Each linked document is deleted by the document id stored on its contract-docs link row.
        contractDocsRepository.findByContractId(workspaceId, contractId).
                forEach(contractDocs -> nextgenDocumentRepository.deleteNextgenDocument(contractDocs.getNextgenDocumentId()));
        // Shredding reports and amendment reports for the contract are removed before the contract
        // row itself.
        contractShreddingReportRepository.deleteShreddingReportsByContract(workspaceId, contractId);
        amendmentRepository.deleteAllAmendmentReportsByContract(workspaceId, contractId);
        contractDetailSamGovRepository.delete(workspaceId, contractId);
        // Conversation cleanup and the user event come after the repository deletes, so they run
        // only if those deletes did not throw.
        visiConversationCleanupService.deleteForOwner(workspaceId, EntityTypeEnum.CONTRACT, contractId);
        intercomService.sendUserEvent(context.getUsername(), IntercomEvents.DELETE_CONTRACT.toString(), new Date());
        activityLogService.record(ActivityEvent.builder()
                .actor(context.getUsername())
                .workspace(workspaceId)
                .area(Area.CONTRACTS)
                .subArea(SubArea.MANAGEMENT)
                .action(ActionType.DELETE)
                .entity(ActivityEntityType.CONTRACT, contractId)
                .describedAs(ActivityEventDescription.CONTRACTS_MANAGEMENT_DELETE, existing.getContractDTO().getName())
                .build());
    }

    @Override
    @Transactional
    public ContractManagement createContract(String username, Integer workspaceId, ContractRequest newContractRequest) throws SQLException {
        // Only SamGovContractRequest is accepted. Any other request type, including null, fails
        // the pattern match and reaches the IllegalArgumentException at the end.
        if (newContractRequest instanceof SamGovContractRequest contractRequest)   {
            // Validation runs before any DTO is built or inserted, so an invalid name or date
            // range writes nothing.
            validateContractRequest(contractRequest);
            ContractDTO contractDto = new ContractDTO();
            ContractDetailsSamGovDTO contractDetails = new ContractDetailsSamGovDTO();

            // The mappers fill the new contract and details DTOs from the request. createdBy is
            // set separately on the contract DTO after mapping.
            ContractMapper.mapContract(contractDto, workspaceId, contractRequest);
            contractDto.setCreatedBy(username);
            ContractMapper.mapContractDetailsSamGovForCreate(contractDetails, contractRequest, username, workspaceId);
            ContractManagement contract = new ContractManagement();
            contract.setContractDTO(contractDto);
            contract.setContractDetailsDTO(contractDetails);
            // The insert returns the generated id, which is written back onto the DTO. This lets
            // the returned contract, the category links and the log entry all carry the new id.
            int contractId = contractDetailSamGovRepository.insert(contract);
            contractDto.setId(contractId);

            var collectionCategories = ((SamGovContractRequest) newContractRequest).getContractCategories();
            // Category links are written only for a non-null, non-empty list. Null or empty
            // creates no links.
            if (CollectionUtils.isNotEmpty(collectionCategories)) {
                contractCategoriesService.persistContractCategoryLinks(collectionCategories, contractId);
            }
            intercomService.sendUserEvent(username, IntercomEvents.CREATE_CONTRACT.toString(), new Date());
            activityLogService.record(ActivityEvent.builder()
                    .actor(username)
                    .workspace(workspaceId)
                    .area(Area.CONTRACTS)
                    .subArea(SubArea.MANAGEMENT)
                    .action(ActionType.CREATE)
                    .entity(ActivityEntityType.CONTRACT, contractId)
                    .describedAs(ActivityEventDescription.CONTRACTS_MANAGEMENT_CREATE, contractDto.getName())
                    .build());
            return contract;
        }
        throw new IllegalArgumentException("Request must be SamGovContractRequest");
    }

    @Override
    @Transactional
    public void updateContract(String username, Integer workspaceId, ContractRequest request) throws SQLException {
        if (request instanceof SamGovContractRequest contractRequest) {
            // The archive check reads the contract once, and the next lookup reads it again for
            // the update.
            assertContractNotArchived(contractRequest.getId(), workspaceId);
            validateContractRequest(contractRequest);

            ContractManagement existingContractFromDb = contractDetailSamGovRepository.findByWorkspaceIdAndId(workspaceId, contractRequest.getId());
            // If the contract is not found, an IllegalArgumentException is thrown that names only
            // the workspace.
            if (existingContractFromDb == null) {
                throw new IllegalArgumentException("Contract not found for workspaceId: " + workspaceId);
            }
            // The mappers modify the loaded DTOs in place, and update then writes those same
            // objects back. The details cast assumes the stored details are
            // ContractDetailsSamGovDTO.
            ContractMapper.mapContract(existingContractFromDb.getContractDTO(), workspaceId, contractRequest);
            ContractMapper.mapContractDetailsSamGovForUpdate(
                    (ContractDetailsSamGovDTO) existingContractFromDb.getContractDetailsDTO(),
                    contractRequest,
                    workspaceId
            );
            contractDetailSamGovRepository.update(existingContractFromDb);

            var collectionCategories = ((SamGovContractRequest) request).getContractCategories();
            // Unlike create, the category link update always runs here. A null list from the
            // request is passed as an empty list.
            collectionCategories = collectionCategories == null ? List.of() : collectionCategories;

            contractCategoriesService.updateContractCategoryLinks(collectionCategories, existingContractFromDb.getContractDTO().getId());
            intercomService.sendUserEvent(username, IntercomEvents.EDIT_CONTRACT.toString(), new Date());
            activityLogService.record(ActivityEvent.builder()
                    .actor(username)
                    .workspace(workspaceId)
                    .area(Area.CONTRACTS)
                    .subArea(SubArea.MANAGEMENT)
                    .action(ActionType.UPDATE)
                    .entity(ActivityEntityType.CONTRACT, existingContractFromDb.getContractDTO().getId())
                    .describedAs(ActivityEventDescription.CONTRACTS_MANAGEMENT_UPDATE, existingContractFromDb.getContractDTO().getName())
                    .build());
        }else {
            throw new IllegalArgumentException("Request must be SamGovContractRequest");
        }
    }

    /**
     * Checks run in this order: already archived, then item locks, then status resolution. Any
     * failure among them stops the method before the archive write, the event, the log entry and
     * the notification.
     */
    @Override
    public void archiveContract(int contractId, Integer archiveStatusId, String archiveNote) throws ContractAlreadyArchivedException, SQLException, EntityArchiveLockedException, ArchiveStatusNotFoundException, ArchiveStatusValidationException {
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        ContractManagement existing = contractDetailSamGovRepository.findByWorkspaceIdAndId(workspaceId, contractId);
        if (existing.getContractDTO().getArchivedAt() != null) {
            throw new ContractAlreadyArchivedException(contractId);
        }

        // Declared to throw EntityArchiveLockedException; it runs before anything is written, so a
        // throw here leaves the contract unarchived.
        archiveLockCheckService.assertNoLockedItems(EntityTypeEnum.CONTRACT, contractId, workspaceId, username);

        ArchiveStatus status = archiveStatusService.validateAndResolveReason(
                ArchiveStatusEntityType.CONTRACT, workspaceId, archiveStatusId, archiveNote);

        // The stored status id and the logged name come from the resolved ArchiveStatus rather
        // than from archiveStatusId, while the note is stored exactly as passed.
        Integer resolvedStatusId = status.getId();
        String  resolvedNote     = archiveNote;
        String  resolvedStatusName = status.getName();

        contractDetailSamGovRepository.archiveContract(workspaceId, contractId, username, resolvedStatusId, resolvedNote);
        intercomService.sendUserEvent(username, IntercomEvents.ARCHIVED_CONTRACT.toString(), new Date());
        activityLogService.record(ActivityEvent.builder()
                .actor(username).workspace(workspaceId)
                .area(Area.CONTRACTS).subArea(SubArea.OVERVIEW).action(ActionType.ARCHIVE)
                .entity(ActivityEntityType.CONTRACT, contractId)
                .describedAs(ActivityEventDescription.CONTRACTS_OVERVIEW_ARCHIVE_WITH_STATUS,
                        existing.getContractDTO().getName(), resolvedStatusName)
                .metadata(archiveStatusService.buildArchiveActivityMetadata(
                        existing.getContractDTO().getName(), resolvedStatusName, resolvedNote))
                .build());
        // The archived-entity notification is sent last, after the archive write, the user event
        // and the log entry.
        entityArchivedNotifier.notifyEntityArchived(workspaceId, EntityType.CONTRACT, contractId, username);
    }

    @Override
    @Transactional
    public void unarchiveContract(int contractId) throws ContractNotArchivedException, SQLException {
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        // Only a contract that is currently archived may be unarchived; otherwise
        // ContractNotArchivedException is thrown and nothing is written.
        ContractManagement existing = contractDetailSamGovRepository.findByWorkspaceIdAndId(workspaceId, contractId);
        if (existing.getContractDTO().getArchivedAt() == null) {
            throw new ContractNotArchivedException(contractId);
        }

        contractDetailSamGovRepository.unarchiveContract(workspaceId, contractId);
        intercomService.sendUserEvent(username, IntercomEvents.UNARCHIVED_CONTRACT.toString(), new Date());
        activityLogService.record(ActivityEvent.builder()
                .actor(username).workspace(workspaceId)
                .area(Area.CONTRACTS).subArea(SubArea.OVERVIEW).action(ActionType.UNARCHIVE)
                .entity(ActivityEntityType.CONTRACT, contractId)
                .describedAs(ActivityEventDescription.CONTRACTS_OVERVIEW_UNARCHIVE,
                        existing.getContractDTO().getName())
                .build());
    }

    /**
     * Only an archived contract can have its reason edited. The status is resolved through the
     * same validation that archiving uses.
     */
    @Override
    public void editArchiveReason(int contractId, Integer archiveStatusId, String archiveNote)
            throws ArchiveStatusNotFoundException, ArchiveStatusValidationException, ContractNotArchivedException {
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        ContractManagement existing = contractDetailSamGovRepository.findByWorkspaceIdAndId(workspaceId, contractId);
        ContractDTO contractDTO = existing.getContractDTO();
        if (contractDTO.getArchivedAt() == null) {
            throw new ContractNotArchivedException(contractId);
        }
        // The previous status name is taken before the update, so the edit metadata records both
        // the old and the new status names.
        String previousStatusName = contractDTO.getArchiveStatusName();

        ArchiveStatus status = archiveStatusService.validateAndResolveReason(
                ArchiveStatusEntityType.CONTRACT, workspaceId, archiveStatusId, archiveNote);

        // No user event is sent here, unlike archive and unarchive; only the activity log entry
        // follows the reason update.
        contractDetailSamGovRepository.updateArchiveReason(workspaceId, contractId, status.getId(), archiveNote);
        activityLogService.record(ActivityEvent.builder()
                .actor(username).workspace(workspaceId)
                .area(Area.CONTRACTS).subArea(SubArea.OVERVIEW).action(ActionType.UPDATE)
                .entity(ActivityEntityType.CONTRACT, contractId)
                .describedAs(ActivityEventDescription.CONTRACTS_OVERVIEW_ARCHIVE_REASON_EDITED, contractDTO.getName())
                .metadata(archiveStatusService.buildArchiveReasonEditMetadata(
                        contractDTO.getName(), previousStatusName, status.getName(), archiveNote))
                .build());
    }

    @Override
    public List<ContractManagement> getArchivedContracts(Integer workspaceId) {
        // Categories are attached to each archived contract with one call per contract, the same
        // way getContracts does.
        List<ContractManagement> result = contractDetailSamGovRepository.findArchivedByWorkspaceId(workspaceId);
        result.forEach(contract ->
                contract.setContractCategories(
                        contractCategoriesService.getContractCategoriesOfContract(contract.getContractDTO().getId())
                )
        );
        return result;
    }

    @Override
    public ContractSummaryDTO summarizeContracts(Integer workspaceId) {
        return contractDetailSamGovRepository.summarizeByWorkspaceId(workspaceId);
    }

    @Override
    public void enrichWithAssignees(SamGovContractResponse response, int contractId) throws SQLException {
        // Replaces the response's assignees with the owners stored for this one contract id.
        response.setAssignees(contractOwnerRepository.getOwners(contractId));
    }

    @Override
    public void enrichWithAssignees(List<SamGovContractResponse> responses) throws SQLException {
        // All ids are gathered first so that owners for every response are fetched in a single
        // repository call instead of one call per contract.
        var ids = responses.stream().map(SamGovContractResponse::getId).toList();
        var ownersByContract = contractOwnerRepository.getOwnersByEntityIds(ids);

        // A contract with no entry in the owner map gets an empty list rather than null.
        responses.forEach(response ->
                response.setAssignees(ownersByContract.getOrDefault(response.getId(), List.of()))
        );
    }

    @Override
    public void handleLinkToContract(Integer id, Integer workspaceId, NextgenDocument nextgenDocument) {
            // The first contract matching the id within the workspace gets the link. When none
            // match, an error is logged and the method returns without throwing or writing
            // anything.
            contractDetailSamGovRepository.findByWorkspaceIdAndContractId(workspaceId,id)
                    .stream().findFirst()
                    .ifPresentOrElse(
                            contract -> {
                                ContractDocs contractDocs = new ContractDocs();
                                // The link row stores the matched contract's internal DTO id, not
                                // the id argument used for the lookup.
                                contractDocs.setContractId(contract.getContractDTO().getId());
                                contractDocs.setNextgenDocumentId(nextgenDocument.getId());
                                contractDocsRepository.insert(contractDocs);
                            },
                            () -> log.error("No Contract for contract ID: {}", id)
                    );
    }




    // Validation method
    private void validateContractRequest(SamGovContractRequest contractRequest) {
        // A null, empty or whitespace-only name is rejected. For example, "   " fails because
        // isBlank is true.
        if (contractRequest.getContractName() == null || contractRequest.getContractName().isBlank()) {
            throw new IllegalArgumentException("Contract name is required");
        }

        // Parse and validate date range
        String startDateStr = contractRequest.getContractStartDate();
        String endDateStr = contractRequest.getContractEndDate();

        // The date order is checked only when both dates are present and non-blank. If either one
        // is missing or blank, no date check is made at all.
        if (startDateStr != null && !startDateStr.isBlank() && 
            endDateStr != null && !endDateStr.isBlank()) {
            
            // LocalDate.parse expects the ISO yyyy-MM-dd form. Any other text throws
            // DateTimeParseException, an unchecked exception, from here.
            LocalDate startDate = LocalDate.parse(startDateStr);
            LocalDate endDate = LocalDate.parse(endDateStr);

            // isAfter is strict, so an end date equal to the start date is rejected along with any
            // earlier end date. A one-day gap is the smallest range that passes.
            if (!endDate.isAfter(startDate)) {
                throw new IllegalArgumentException("Contract end date must be after start date");
            }
        }
    }


}
