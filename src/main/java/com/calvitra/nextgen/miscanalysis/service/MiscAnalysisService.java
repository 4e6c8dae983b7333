/*
 * Manages misc analysis records scoped to the workspace in the current request context: create,
 * read, list, update, delete, archive, unarchive, and linking documents. Most writes follow the
 * same order: read workspace and user from the context, check name, existence or archive state,
 * call the repository, record an activity log entry, then write an application log line. Reads
 * turn repository DTOs into responses and attach assignees from the owner repository. Single reads
 * query the document count and owners separately; lists take counts from the list DTO and load
 * owners in one batch. The field-injected `@Lazy` dependencies are resolved as proxies, so their
 * beans are looked up on first use.
 */
package com.calvitra.nextgen.miscanalysis.service;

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
import com.calvitra.documentstore.db.tables.pojos.MiscAnalysis;
import com.calvitra.entity.Context;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.assignee.repository.MiscAnalysisOwnerRepository;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.EntityArchiveLockedException;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.miscanalysis.domain.CreateMiscAnalysisRequest;
import com.calvitra.nextgen.miscanalysis.domain.MiscAnalysisResponse;
import com.calvitra.nextgen.miscanalysis.domain.MiscAnalysisSummaryDTO;
import com.calvitra.nextgen.miscanalysis.dto.MiscAnalysisDTO;
import com.calvitra.nextgen.miscanalysis.dto.MiscAnalysisListDTO;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisArchiveException;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisDuplicateNameException;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisNotFoundException;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisDocsRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisRepository;
import com.calvitra.nextgen.service.archivelock.ArchiveLockCheckService;
import com.calvitra.notification.entityarchived.EntityArchivedNotifier;
import com.calvitra.security.InputValidation;
import com.calvitra.utils.CommonUtils;
import com.calvitra.visi.everywhere.service.VisiConversationCleanupService;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class MiscAnalysisService {

    /**
     * Key under which the entity name goes into every activity log entry's metadata. Extra
     * metadata is added after it with `putAll`, so an extra entry with this same key replaces the
     * name.
     */
    private static final String METADATA_NAME_KEY = "name";

    private final MiscAnalysisRepository miscAnalysisRepository;
    private final MiscAnalysisDocsRepository miscAnalysisDocsRepository;
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final ActivityLogService activityLogService;
    private final ArchiveLockCheckService archiveLockCheckService;

    /**
     * Not final, so it is left out of the generated constructor and filled by field injection as a
     * lazy proxy.
     */
    @Lazy @Autowired private MiscAnalysisOwnerRepository miscAnalysisOwnerRepository;
    @Lazy @Autowired private EntityArchivedNotifier entityArchivedNotifier;
    @Lazy @Autowired private ArchiveStatusService archiveStatusService;
    @Lazy @Autowired private VisiConversationCleanupService visiConversationCleanupService;

    /**
     * Checks name characters first, then name uniqueness within the workspace, then inserts,
     * records a CREATE activity and reloads. A taken name throws
     * `MiscAnalysisDuplicateNameException` before anything is written.
     */
    public MiscAnalysisResponse create(CreateMiscAnalysisRequest request) throws SQLException {
        // Validate Misc Analysis name
        validateMiscAnalysisName(request.getName());

        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        // Check for duplicate name
        if (miscAnalysisRepository.existsByName(workspaceId, request.getName())) {
            throw new MiscAnalysisDuplicateNameException(request.getName());
        }

        // `LocalDateTime.now()` is called once per date, so created and updated dates come from
        // two separate clock reads and may differ slightly.
        MiscAnalysis miscAnalysis = new MiscAnalysis();
        miscAnalysis.setWorkspaceId(workspaceId);
        miscAnalysis.setName(request.getName());
        miscAnalysis.setDescription(request.getDescription());
        miscAnalysis.setCreatedBy(username);
        miscAnalysis.setCreatedDate(LocalDateTime.now());
        miscAnalysis.setUpdatedDate(LocalDateTime.now());
        miscAnalysis.setDeleted(false);

        // The repository returns the generated id, which is used for the activity entry, the log
        // line and the reload.
        Integer id = miscAnalysisRepository.create(miscAnalysis);

        recordMiscAnalysisActivity(ActionType.CREATE, ActivityEventDescription.MISC_ANALYSIS_OVERVIEW_CREATE, id, request.getName(), workspaceId, username);

        log.info("Created Misc Analysis with id: {} in workspace: {} by user: {}", id, workspaceId, username);

        // Reloading through `getById` gives the caller the document count and assignees, which the
        // local entity object does not carry.
        return getById(id);
    }

    /**
     * The lookup is scoped by the context's workspace, so an id belonging to another workspace
     * gives `MiscAnalysisNotFoundException`, just as a missing id does. Document count and
     * assignees are then filled by two more queries.
     */
    public MiscAnalysisResponse getById(Integer id) throws SQLException {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();

        MiscAnalysisDTO dto = miscAnalysisRepository.findById(workspaceId, id)
                .orElseThrow(() -> new MiscAnalysisNotFoundException(workspaceId, id));

        MiscAnalysisResponse response = MiscAnalysisResponse.fromDTO(dto);
        response.setDocumentCount(miscAnalysisDocsRepository.countDocuments(id));
        enrichWithAssignees(response, id);

        return response;
    }

    /**
     * Unlimited listing for an explicit workspace; it passes a null limit to the five-argument
     * overload.
     */
    public List<MiscAnalysisResponse> list(String sortColumn, String sortOrder, String searchQuery,
                                          Integer workspaceId) throws SQLException {
        return list(sortColumn, sortOrder, searchQuery, workspaceId, null);
    }

    /**
     * The workspace comes from the caller, not the context. Each row is mapped with
     * `mapListDTOToResponse`, then all rows get their assignees through one batch owner query.
     */
    public List<MiscAnalysisResponse> list(String sortColumn, String sortOrder, String searchQuery,
                                          Integer workspaceId, Integer limit) throws SQLException {
        List<MiscAnalysisListDTO> dtos;

        dtos = miscAnalysisRepository.findAllByWorkspaceId(workspaceId, sortColumn, sortOrder, searchQuery, limit);

        List<MiscAnalysisResponse> responses = dtos.stream()
                .map(this::mapListDTOToResponse)
                .collect(Collectors.toList());
        enrichWithAssignees(responses);
        return responses;
    }

    /**
     * Same listing, but the workspace comes from the current context.
     */
    public List<MiscAnalysisResponse> list(String sortColumn, String sortOrder, String searchQuery) throws SQLException {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        return list(sortColumn, sortOrder, searchQuery, workspaceId);
    }

    /**
     * Returns `baseName` unchanged when no stored names match. Otherwise it appends one more than
     * the highest suffix that `CommonUtils` extracts. For example, if the highest extracted suffix
     * is 2, the result is `baseName + " (3)"`; if every match yields 0, the result is `baseName +
     * " (1)"`.
     */
    public String getNextAvailableName(Integer workspaceId, String baseName) {
        List<String> names = miscAnalysisRepository.getMatchingNames(workspaceId, baseName);

        if (names.isEmpty()) {
            return baseName;
        }

        // `orElse(0)` is not reached here because the list is known to be non-empty.
        int maxSuffix = names.stream()
                .mapToInt(name -> CommonUtils.determineAndExtractGeneratedSuffix(baseName, name))
                .max()
                .orElse(0);

        return baseName + " (" + (maxSuffix + 1) + ")";
    }

    /**
     * Checks run in this order: name characters, existence in the workspace, then uniqueness
     * against all other analyses. The uniqueness check excludes this id, so saving an unchanged
     * name does not count as a duplicate.
     */
    public MiscAnalysisResponse update(Integer id, CreateMiscAnalysisRequest request) throws SQLException {
        // Validate Misc Analysis name
        validateMiscAnalysisName(request.getName());

        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        if (!miscAnalysisRepository.exists(workspaceId, id)) {
            throw new MiscAnalysisNotFoundException(workspaceId, id);
        }

        // Check for duplicate name (excluding current analysis)
        if (miscAnalysisRepository.existsByNameExcludingId(workspaceId, request.getName(), id)) {
            throw new MiscAnalysisDuplicateNameException(request.getName());
        }

        // A false result from the update is also reported as not found, even though the existence
        // check above passed.
        boolean updated = miscAnalysisRepository.update(workspaceId, id, request.getName(), request.getDescription());
        if (!updated) {
            throw new MiscAnalysisNotFoundException(workspaceId, id);
        }

        recordMiscAnalysisActivity(ActionType.UPDATE, ActivityEventDescription.MISC_ANALYSIS_OVERVIEW_UPDATE, id, request.getName(), workspaceId, username);

        log.info("Updated Misc Analysis with id: {} in workspace: {} by user: {}", id, workspaceId, username);

        return getById(id);
    }

    /**
     * Removes an analysis with no archive-state check, so archived analyses can be deleted too.
     */
    public void delete(Integer id) {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        // Fetch before delete so the activity log has the name
        MiscAnalysisDTO dto = miscAnalysisRepository.findById(workspaceId, id)
                .orElseThrow(() -> new MiscAnalysisNotFoundException(workspaceId, id));

        // A false result means no row was deleted; this is raised as not found, and no cleanup or
        // activity entry follows.
        boolean deleted = miscAnalysisRepository.delete(workspaceId, id);
        if (!deleted) {
            throw new MiscAnalysisNotFoundException(workspaceId, id);
        }

        // Drop the Visi conversations owned by this analysis
        visiConversationCleanupService.deleteForOwner(workspaceId, EntityTypeEnum.MISC_ANALYSIS, id);

        recordMiscAnalysisActivity(ActionType.DELETE, ActivityEventDescription.MISC_ANALYSIS_OVERVIEW_DELETE, id, dto.getName(), workspaceId, username);

        log.info("Deleted Misc Analysis with id: {} in workspace: {} by user: {}", id, workspaceId, username);
    }

    /**
     * Archiving requires the analysis to exist and not already be archived. The lock check must
     * pass, and the status id and note must validate for the `MISC_ANALYSIS` entity type. Only
     * then is the row written, followed by the Intercom event, the activity entry and the archive
     * notification. Any failed check throws before the row is changed.
     */
    public void archive(Integer id, Integer archiveStatusId, String archiveNote)
            throws SQLException, EntityArchiveLockedException, ArchiveStatusNotFoundException, ArchiveStatusValidationException {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        MiscAnalysisDTO dto = miscAnalysisRepository.findById(workspaceId, id)
                .orElseThrow(() -> new MiscAnalysisNotFoundException(workspaceId, id));

        // If the entity is already archived, we should not allow archiving it again
        if (dto.getArchivedAt() != null) {
            throw new MiscAnalysisArchiveException("Misc Analysis " + id + " is already archived");
        }

        // Make sure none of the attached items are locked
        archiveLockCheckService.assertNoLockedItems(EntityTypeEnum.MISC_ANALYSIS, id, workspaceId, username);

        ArchiveStatus status = archiveStatusService.validateAndResolveReason(
                ArchiveStatusEntityType.MISC_ANALYSIS, workspaceId, archiveStatusId, archiveNote);
        // The stored status id and the displayed status name come from the resolved
        // `ArchiveStatus`; the note is stored exactly as the caller passed it.
        Integer resolvedStatusId = status.getId();
        String resolvedNote = archiveNote;
        String resolvedStatusName = status.getName();

        miscAnalysisRepository.archiveMiscAnalysis(workspaceId, id, username, resolvedStatusId, resolvedNote);

        // Intercom: user event - Archived Misc Analysis
        intercomService.sendUserEvent(username, IntercomEvents.ARCHIVED_MISC_ANALYSIS.toString(), new Date());

        // The description is formatted with two arguments, the analysis name then the status name.
        // The metadata holds the name plus whatever `buildArchiveMetadata` returns for the status
        // name and note.
        recordMiscAnalysisActivity(ActionType.ARCHIVE, ActivityEventDescription.MISC_ANALYSIS_OVERVIEW_ARCHIVE_WITH_STATUS, id, dto.getName(), workspaceId, username,
                archiveStatusService.buildArchiveMetadata(resolvedStatusName, resolvedNote), dto.getName(), resolvedStatusName);

        // Notification goes out last, after the archive is stored and logged.
        entityArchivedNotifier.notifyEntityArchived(workspaceId, EntityType.MISC_ANALYSIS, id, username);

        log.info("Archived Misc Analysis with id: {} in workspace: {} by user: {}", id, workspaceId, username);
    }

    /**
     * Reverses `archive` for an analysis that is currently archived. It does no lock check and
     * needs no status, and it sends no archive notification.
     */
    public void unarchive(Integer id) throws SQLException {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        MiscAnalysisDTO dto = miscAnalysisRepository.findById(workspaceId, id)
                .orElseThrow(() -> new MiscAnalysisNotFoundException(workspaceId, id));

        // If the entity is not archived, we should not allow unarchiving it
        if (dto.getArchivedAt() == null) {
            throw new MiscAnalysisArchiveException("Misc Analysis " + id + " is not archived");
        }

        miscAnalysisRepository.unarchiveMiscAnalysis(workspaceId, id);

        // Intercom: user event - Unarchived Misc Analysis
        intercomService.sendUserEvent(username, IntercomEvents.UNARCHIVED_MISC_ANALYSIS.toString(), new Date());

        recordMiscAnalysisActivity(ActionType.UNARCHIVE, ActivityEventDescription.MISC_ANALYSIS_OVERVIEW_UNARCHIVE, id, dto.getName(), workspaceId, username);

        log.info("Unarchived Misc Analysis with id: {} in workspace: {}", id, workspaceId);
    }

    /**
     * Replaces the status and note of an analysis that is already archived, without unarchiving
     * it.
     */
    public void editArchiveReason(Integer id, Integer archiveStatusId, String archiveNote)
            throws ArchiveStatusNotFoundException, ArchiveStatusValidationException {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        MiscAnalysisDTO dto = miscAnalysisRepository.findById(workspaceId, id)
                .orElseThrow(() -> new MiscAnalysisNotFoundException(workspaceId, id));

        if (dto.getArchivedAt() == null) {
            throw new MiscAnalysisArchiveException("Misc Analysis " + id + " is not archived");
        }

        // Captured before the update, because after `updateArchiveReason` the stored status name
        // would be the new one and the edit metadata needs both.
        String previousStatusName = dto.getArchiveStatusName();

        // Throws the archive status exceptions on a bad id or note before anything is written.
        ArchiveStatus status = archiveStatusService.validateAndResolveReason(
                ArchiveStatusEntityType.MISC_ANALYSIS, workspaceId, archiveStatusId, archiveNote);
        miscAnalysisRepository.updateArchiveReason(workspaceId, id, status.getId(), archiveNote);

        // Recorded as an UPDATE action. Its metadata comes from `buildArchiveReasonEditMetadata`
        // with the name, the old and new status names and the note.
        recordMiscAnalysisActivity(ActionType.UPDATE, ActivityEventDescription.MISC_ANALYSIS_OVERVIEW_ARCHIVE_REASON_EDITED, id, dto.getName(), workspaceId, username,
                archiveStatusService.buildArchiveReasonEditMetadata(dto.getName(), previousStatusName, status.getName(), archiveNote));

        log.info("Edited archive reason for Misc Analysis with id: {} in workspace: {} by user: {}", id, workspaceId, username);
    }

    /**
     * Archived-only listing for the context workspace, with no limit. Mapping and batch assignee
     * loading are the same as in `list`.
     */
    public List<MiscAnalysisResponse> listArchived(String sortColumn, String sortOrder, String searchQuery)
            throws SQLException {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();

        List<MiscAnalysisListDTO> dtos = miscAnalysisRepository.findAllByWorkspaceIdArchived(workspaceId, sortColumn, sortOrder, searchQuery);
        List<MiscAnalysisResponse> responses = dtos.stream()
                .map(this::mapListDTOToResponse)
                .collect(Collectors.toList());
        enrichWithAssignees(responses);
        return responses;
    }

    /**
     * Overload for events with no extra metadata; it passes an empty map so only the name is
     * stored.
     */
    private void recordMiscAnalysisActivity(ActionType action,
                                            ActivityEventDescription description,
                                            Integer id,
                                            String name,
                                            Integer workspaceId,
                                            String username) {
        recordMiscAnalysisActivity(action, description, id, name, workspaceId, username, Map.of());
    }

    /**
     * Overload for descriptions whose only format placeholder is the name.
     */
    private void recordMiscAnalysisActivity(ActionType action,
                                            ActivityEventDescription description,
                                            Integer id,
                                            String name,
                                            Integer workspaceId,
                                            String username,
                                            Map<String, String> extraMetadata) {
        // the name is the only format argument of the description
        recordMiscAnalysisActivity(action, description, id, name, workspaceId, username, extraMetadata, name);
    }

    /**
     * Builds and records one activity event in the `MISC_ANALYSIS` area and `OVERVIEW` sub-area.
     * `formatArgs` fill the description template with `String.format`. If the template has more
     * placeholders than arguments, the format call throws, and nothing is recorded.
     */
    private void recordMiscAnalysisActivity(ActionType action,
                                            ActivityEventDescription description,
                                            Integer id,
                                            String name,
                                            Integer workspaceId,
                                            String username,
                                            Map<String, String> extraMetadata,
                                            Object... formatArgs) {
        // for metadata, name comes first then extra metadata.
        Map<String, String> metadata = new HashMap<>();
        // A `HashMap` accepts a null value, so a null name is stored as-is rather than failing.
        metadata.put(METADATA_NAME_KEY, name);
        // Put after the name, so a key in `extraMetadata` equal to `METADATA_NAME_KEY` overwrites
        // the name.
        metadata.putAll(extraMetadata);

        activityLogService.record(ActivityEvent.builder()
                // who did the action
                .actor(username)
                // where the action happened
                .workspace(workspaceId)
                // the area and subArea of the event
                .area(Area.MISC_ANALYSIS).subArea(SubArea.OVERVIEW)
                // the kind of action
                .action(action)
                // human readable description the user can see in activity logs
                .description(String.format(description.description(), formatArgs))
                // tie the record to the specific item by id/type
                .entity(ActivityEntityType.MISC_ANALYSIS, id)
                // extra facts such as the name
                .metadata(metadata)
                .build());
    }

    /**
     * Shared precondition for link and unlink. The analysis must exist in the context workspace,
     * or `MiscAnalysisNotFoundException` is thrown. It must also not be archived, or
     * `EntityIsArchivedException` is thrown.
     */
    private void validateMiscAnalysisForDocumentOperation(Integer miscAnalysisId) {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();

        // validate misc analysis exists and fetch it
        Optional<MiscAnalysisDTO> miscAnalysisDTO = miscAnalysisRepository.findById(workspaceId, miscAnalysisId);
        if (miscAnalysisDTO.isEmpty()) {
            throw new MiscAnalysisNotFoundException(workspaceId, miscAnalysisId);
        }

        // check if the misc analysis is archived
        if (miscAnalysisDTO.get().getArchivedAt() != null) {
            // The id passed to the exception is taken from the fetched DTO rather than the
            // argument.
            throw new EntityIsArchivedException(ArchivedEntityType.MISC_ANALYSIS, miscAnalysisDTO.get().getId());
        }
    }

    /**
     * Idempotent: when the link already exists, nothing is written and nothing is logged, and the
     * call returns normally.
     */
    public void linkDocument(Integer miscAnalysisId, Integer documentId) {
        validateMiscAnalysisForDocumentOperation(miscAnalysisId);

        // check if the link already exists
        if (!miscAnalysisDocsRepository.documentLinkExists(miscAnalysisId, documentId)) {
            miscAnalysisDocsRepository.linkDocument(miscAnalysisId, documentId);

            Context context = contextManagerService.getContext();
            Integer workspaceId = context.getWorkspaceId();
            log.info("Linked document {} to Misc Analysis {} in workspace {}",
                    documentId, miscAnalysisId, workspaceId);
        }
    }

    /**
     * Validates Misc Analysis name for security.
     *
     * @param name Misc Analysis name to validate
     * @throws IllegalArgumentException if name is invalid
     */
    private void validateMiscAnalysisName(String name) {
        if (!InputValidation.isValidName(name)) {
            throw new IllegalArgumentException("Misc Analysis name contains invalid characters");
        }
    }

    /**
     * Runs in a Spring transaction. Removing a link that does not exist returns normally; it only
     * skips the log line.
     */
    @Transactional
    public void unlinkDocument(Integer miscAnalysisId, Integer documentId) {
        validateMiscAnalysisForDocumentOperation(miscAnalysisId);

        // remove the link between the misc analysis and the document
        boolean unlinked = miscAnalysisDocsRepository.unlinkDocument(miscAnalysisId, documentId);
        // `unlinkDocument` reports whether a link was removed; only a real removal is logged.
        if (unlinked) {
            Context context = contextManagerService.getContext();
            Integer workspaceId = context.getWorkspaceId();
            log.info("Unlinked document {} from Misc Analysis {} in workspace {}",
                    documentId, miscAnalysisId, workspaceId);
        }
    }

    /**
     * Only existence is checked here, not archive state, so document ids of archived analyses can
     * still be read.
     */
    public List<Integer> getDocumentIds(Integer miscAnalysisId) {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();

        // Verify the Misc Analysis exists in the workspace
        if (!miscAnalysisRepository.exists(workspaceId, miscAnalysisId)) {
            throw new MiscAnalysisNotFoundException(workspaceId, miscAnalysisId);
        }

        // Fetch all linked document IDs
        return miscAnalysisDocsRepository.findDocumentIdsByAnalysisId(workspaceId, miscAnalysisId);
    }

    /**
     * Returns the repository's workspace-level summary for the context workspace, with no further
     * processing.
     */
    public MiscAnalysisSummaryDTO summarize() {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        return miscAnalysisRepository.summarizeByWorkspaceId(workspaceId);
    }

    /**
     * Copies every list DTO field, including the per-type report counts and archive fields, into a
     * response. Assignees are not set here; the list methods add them afterwards.
     */
    private MiscAnalysisResponse mapListDTOToResponse(MiscAnalysisListDTO dto) {
        return MiscAnalysisResponse.builder()
                .id(dto.getId())
                .workspaceId(dto.getWorkspaceId())
                .name(dto.getName())
                .description(dto.getDescription())
                .createdBy(dto.getCreatedBy())
                .createdDate(dto.getCreatedDate())
                .updatedDate(dto.getUpdatedDate())
                .documentCount(dto.getDocumentCount())
                .shreddingReportCount(dto.getShreddingReportCount())
                .matrixShredCount(dto.getMatrixShredCount())
                .amendmentReportCount(dto.getAmendmentReportCount())
                .writingAndEditingCount(dto.getWritingAndEditingCount())
                .proposalWritingCount(dto.getProposalWritingCount())
                .acronymReportCount(dto.getAcronymReportCount())
                .hasTechnicalAlignment(dto.getHasTechnicalAlignment())
                .hasProposalOutline(dto.getHasProposalOutline())
                .lastActivityDate(dto.getLastActivityDate())
                .archivedAt(dto.getArchivedAt())
                .archivedBy(dto.getArchivedBy())
                .archiveStatusId(dto.getArchiveStatusId())
                .archiveStatusName(dto.getArchiveStatusName())
                .archiveNote(dto.getArchiveNote())
                .build();
    }

    /**
     * Single-entity variant: one owner query for one id, used by `getById`.
     */
    private void enrichWithAssignees(MiscAnalysisResponse response, int entityId) throws SQLException {
        response.setAssignees(miscAnalysisOwnerRepository.getOwners(entityId));
    }

    /**
     * Loads owners for all responses with one query keyed by entity id. Responses with no entry in
     * the returned map get an empty list rather than null. An empty response list passes an empty
     * id list to the repository.
     */
    private void enrichWithAssignees(List<MiscAnalysisResponse> responses) throws SQLException {
        List<Integer> ids = responses.stream().map(MiscAnalysisResponse::getId).toList();
        Map<Integer, List<AssigneeDTO>> ownersByEntity = miscAnalysisOwnerRepository.getOwnersByEntityIds(ids);
        responses.forEach(r -> r.setAssignees(ownersByEntity.getOrDefault(r.getId(), List.of())));
    }
}
