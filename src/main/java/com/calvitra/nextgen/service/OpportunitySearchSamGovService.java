/*
 * SAM.gov opportunity search for the current workspace: lists and counts the latest notices that
 * match a search (with the workspace's business alignment scores and tracked state), reads one
 * notice's most recent version, and tracks a notice as an opportunity of the workspace - placed on
 * the opportunity board, scored against the workspace's SAM.gov profile, optionally with its
 * attachments downloaded and analysed, and recorded in Intercom and the activity log.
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
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchSamGov;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.OpportunitySearchCriteria;
import com.calvitra.nextgen.domain.OpportunitySearchRequest;
import com.calvitra.nextgen.domain.OpportunitySearchSamGovDTO;
import com.calvitra.nextgen.dto.OpportunitySearch;
import com.calvitra.nextgen.dto.SamGovOrganisation;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.kanban.service.OpportunityKanbanService;
import com.calvitra.nextgen.repository.OpportunityDetailsSamGovRepository;
import com.calvitra.nextgen.repository.OpportunitySearchSamGovRepository;
import com.calvitra.nextgen.repository.SamGovOpportunitySearchBusinessAlignmentRepository;
import com.calvitra.nextgen.repository.SamGovOrganisationRepository;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class OpportunitySearchSamGovService {

    /**
     * Message of the OpportunityException that both lookups by solicitation number throw when no
     * version of the notice is found.
     */
    private static final String NOT_FOUND = "Opportunity search not found";

    /**
     * Gives the current request's workspace id and username; every public method here reads it
     * first, so results and writes are limited to that workspace.
     */
    private final ContextManagerService contextManagerService;
    private final OpportunitySearchSamGovRepository opportunitySearchSamGovRepository;
    /**
     * Holds the workspace's alignment score for a notice, looked up by workspace id and notice id,
     * which the detail view attaches as its score.
     */
    private final SamGovOpportunitySearchBusinessAlignmentRepository searchBusinessAlignmentRepository;
    private final OpportunityDetailsSamGovRepository opportunityDetailsSamGovRepository;
    private final SamGovOrganisationRepository samGovOrganisationRepository;
    private final SamGovOpportunityBusinessAlignmentService samGovOpportunityBusinessAlignmentService;
    private final IntercomService intercomService;
    private final ActivityLogService activityLogService;
    private final OpportunityVersionService opportunityVersionService;
    @Autowired
    @Lazy
    private OpportunityKanbanService opportunityKanbanService;
    @Autowired
    @Lazy
    private OpportunitySearchDataService opportunitySearchDataService;

    /** One page of the latest notices matching the search, for the current workspace. */
    public List<OpportunitySearch> getAllOpportunitySearch(OpportunitySearchRequest request) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        List<OpportunitySearch> rows = opportunitySearchSamGovRepository.findLatestOpportunitySearch(
                criteria(request, workspaceId));
        // One existence check serves the whole page, and every row gets the same flag telling
        // whether the workspace has a SAM.gov profile.
        boolean profileDefined = samGovOrganisationRepository.existsForWorkspace(workspaceId);
        rows.forEach(row -> row.setProfileDefined(profileDefined));
        return rows;
    }

    /** How many latest notices match the search (all pages). */
    public Integer countAllOpportunitySearch(OpportunitySearchRequest request) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Built by the same criteria helper as the page query, so the count and the list apply the
        // same filters; only the repository call differs.
        return opportunitySearchSamGovRepository.countLatestOpportunitySearch(criteria(request, workspaceId));
    }

    private static OpportunitySearchCriteria criteria(OpportunitySearchRequest request, int workspaceId) {
        OpportunitySearchCriteria criteria = new OpportunitySearchCriteria();
        criteria.fromRequest(request);
        // The workspace id is set after fromRequest, so the query uses the context's workspace
        // whatever fromRequest copies from the request.
        criteria.setWorkspaceId(workspaceId);
        return criteria;
    }

    /** The most recent version of the notice with this solicitation number; OpportunityException when unknown. */
    public OpportunitySearchSamGovDTO getOpportunitySearchDetails(String solNumber) throws OpportunityException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The notice lookup takes no workspace id; the workspace comes in only through the score
        // and tracked lookups below.
        OpportunitySearchSamGov search = opportunitySearchSamGovRepository.findOpportunitySearchBySolNumberMostRecent(solNumber)
                .orElseThrow(() -> new OpportunityException(NOT_FOUND));
        OpportunitySearchSamGovDTO dto = new OpportunitySearchSamGovDTO();
        // The three date fields are left out of the bulk copy and set after conversion, because
        // the notice holds OffsetDateTime values while local() returns LocalDateTime.
        BeanUtils.copyProperties(search, dto, "postedDate", "responseDeadline", "createdDate");
        dto.setPostedDate(local(search.getPostedDate()));
        dto.setResponseDeadline(local(search.getResponseDeadline()));
        dto.setCreatedDate(local(search.getCreatedDate()));
        // When the workspace has no score for this notice id, the DTO's score is simply left
        // unset.
        searchBusinessAlignmentRepository.findScore(workspaceId, search.getNoticeId()).ifPresent(dto::setScore);
        Optional<OpportunityFullDTO> tracked = opportunityDetailsSamGovRepository.findByExternalIdAndWorkspace(solNumber, workspaceId);
        // Tracked is true only when the workspace has an opportunity with this solicitation number
        // as its external id and that opportunity's tracked flag is TRUE; a null flag counts as
        // false. Archived is true when that row has an archivedAt. A notice never tracked gets
        // false for both.
        dto.setTracked(tracked.map(full -> Boolean.TRUE.equals(full.getOpportunityDTO().getTracked())).orElse(false));
        dto.setArchived(tracked.map(full -> full.getOpportunityDTO().getArchivedAt() != null).orElse(false));
        return dto;
    }

    /**
     * Tracks the notice as an opportunity of the current workspace and returns its id. A notice the
     * workspace already has is reused (and put back on the board if missing there). With
     * downloadAttachments true the notice's attachments are fetched and analysed in the background.
     */
    @Transactional(rollbackFor = Exception.class)
    public int promoteOpportunitySearchToOpportunity(String solNumber, Optional<Boolean> downloadAttachments)
            throws OpportunityException, SQLException {
        // The context is read once, so the workspace id and username used below come from the same
        // request.
        Context ctx = contextManagerService.getContext();
        int workspaceId = ctx.getWorkspaceId();
        String username = ctx.getUsername();
        // An unknown solicitation number throws before anything is written; because the
        // transaction rolls back on any Exception, a checked exception thrown by a later step also
        // undoes the insert.
        OpportunitySearchSamGov search = opportunitySearchSamGovRepository.findOpportunitySearchBySolNumberMostRecent(solNumber)
                .orElseThrow(() -> new OpportunityException(NOT_FOUND));

        // This matches on the solicitation number as external id, which toOpportunity stores in
        // externalId, so a second promote of the same notice finds the row created by the first.
        Optional<OpportunityFullDTO> existing = opportunityDetailsSamGovRepository.findByExternalIdAndWorkspace(solNumber, workspaceId);
        // orElseGet builds a new DTO only when the workspace has no opportunity for the notice. An
        // existing one keeps its id and is not inserted again; a new one gets the id that
        // insertOpportunity returns.
        OpportunityFullDTO opportunity = existing.orElseGet(() -> toOpportunity(workspaceId, username, search));
        int opportunityId = existing.isPresent()
                ? existing.get().getOpportunityDTO().getId()
                : opportunityDetailsSamGovRepository.insertOpportunity(opportunity);

        // A newly built DTO has no id until the insert, so the id is set here before the DTO is
        // passed to recordTracking and used for the title below.
        opportunity.getOpportunityDTO().setId(opportunityId);
        // Runs on both the new and the existing path, each time with the most recent version of
        // the notice.
        opportunityVersionService.recordTracking(opportunity, search);
        // Called on both paths, so an existing opportunity that is missing from the board is
        // placed there, and one already on it is not added twice.
        opportunityKanbanService.addOpportunityToKanbanBoardIfAbsent(workspaceId, opportunityId);
        SamGovOrganisation profile = samGovOrganisationRepository.findByWorkspace(workspaceId);
        // Without a SAM.gov profile for the workspace no score is calculated; with one, the score
        // is calculated again each time the notice is tracked, for existing opportunities too.
        if (profile != null) {
            samGovOpportunityBusinessAlignmentService.calculateAndStoreBusinessAlignment(opportunityId, profile);
        }
        // Attachments are scheduled only for a newly inserted opportunity; for an existing one the
        // flag is ignored, and an empty Optional counts as false.
        if (existing.isEmpty() && downloadAttachments.orElse(false)) {
            opportunitySearchDataService.scheduleAttachmentDownloadSetupJob(opportunityId, search);
        }
        // The Intercom event and the activity entry are sent on both paths, so tracking a notice
        // the workspace already has records another TRACK event.
        intercomService.sendUserEvent(username, IntercomEvents.TRACK_OPPORTUNITY.toString(), new Date());
        activityLogService.record(ActivityEvent.builder()
                .actor(username)
                .workspace(workspaceId)
                .area(Area.BD_CAPTURE)
                .subArea(SubArea.OPPORTUNITY_TRACKING)
                .action(ActionType.TRACK)
                .describedAs(ActivityEventDescription.BD_CAPTURE_OPPORTUNITY_TRACKING_TRACK,
                        opportunity.getOpportunityDTO().getTitle())
                .entity(ActivityEntityType.OPPORTUNITY, opportunityId)
                .build());
        return opportunityId;
    }

    /** A new tracked Best Fit opportunity of the workspace copied from the notice. */
    private static OpportunityFullDTO toOpportunity(int workspaceId, String username, OpportunitySearchSamGov search) {
        OpportunityDTO opportunity = new OpportunityDTO();
        opportunity.setWorkspaceId(workspaceId);
        opportunity.setTitle(search.getTitle());
        opportunity.setDescription(search.getDescription());
        // Source and type are stored as the enum constant names.
        opportunity.setOpportunitySource(EntitySource.SAM_GOV.name());
        opportunity.setOpportunityType(EntityTypes.US_GOV_CON.name());
        opportunity.setTracked(true);
        opportunity.setTrackedBy(username);
        // LocalDateTime.now() reads the server's default time zone.
        opportunity.setTrackedDate(LocalDateTime.now());
        opportunity.setBestfit(true);

        OpportunityDetailsSamGovDTO details = new OpportunityDetailsSamGovDTO();
        // The same three dates are excluded here as in the detail view and converted below; the
        // other matching properties are copied from the notice.
        BeanUtils.copyProperties(search, details, "postedDate", "responseDeadline", "createdDate");
        details.setExternalId(search.getSolNumber());
        details.setPostedDate(local(search.getPostedDate()));
        details.setResponseDeadline(local(search.getResponseDeadline()));
        details.setCreatedDate(local(search.getCreatedDate()));

        OpportunityFullDTO full = new OpportunityFullDTO();
        full.setOpportunityDTO(opportunity);
        full.setOpportunityDetailsDTO(details);
        return full;
    }

    private static LocalDateTime local(OffsetDateTime value) {
        // Returns null for null. toLocalDateTime keeps the clock time at the value's own offset
        // and drops the offset without shifting it, so 10:00+02:00 becomes 10:00.
        return value == null ? null : value.toLocalDateTime();
    }
}
