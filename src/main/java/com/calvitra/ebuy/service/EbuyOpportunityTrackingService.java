/*
 * Tracks an eBuy RFQ of the current workspace as an opportunity: the opportunity (source EBUY)
 * with its eBuy details is created unless it exists, put on the opportunity board and scored
 * against the workspace's eBuy profile.
 */
package com.calvitra.ebuy.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchEbuy;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.ebuy.repository.OpportunityDetailsEbuyRepository;
import com.calvitra.ebuy.repository.OpportunitySearchEbuyRepository;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.kanban.service.OpportunityKanbanService;
import com.calvitra.nextgen.repository.EbuyOrganisationRepository;
import com.calvitra.nextgen.service.EbuyOpportunityBusinessAlignmentService;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class EbuyOpportunityTrackingService {

    private final OpportunitySearchEbuyRepository opportunitySearchEbuyRepository;
    private final OpportunityDetailsEbuyRepository opportunityDetailsEbuyRepository;
    private final OpportunityKanbanService opportunityKanbanService;
    private final EbuyOrganisationRepository ebuyOrganisationRepository;
    private final EbuyOpportunityBusinessAlignmentService ebuyOpportunityBusinessAlignmentService;
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final ActivityLogService activityLogService;

    /** Returns the id of the opportunity tracking the RFQ. */
    @Transactional(rollbackFor = Exception.class)
    public Integer promoteEbuyOpportunityToOpportunity(String requestId) throws OpportunityException, SQLException {
        // The whole method runs in one transaction; rollbackFor = Exception also rolls back on the
        // checked OpportunityException and SQLException, which Spring would otherwise commit.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        // A request id with no stored RFQ row aborts here, before anything is written.
        OpportunitySearchEbuy search = opportunitySearchEbuyRepository.findByRequestId(requestId)
                .orElseThrow(() -> new OpportunityException("eBuy request not found"));
        // The call is idempotent for the opportunity. An opportunity in this workspace whose
        // external id equals the request id is reused, so repeat calls insert no duplicate.
        Optional<OpportunityFullDTO> existing =
                opportunityDetailsEbuyRepository.findEntityByWorkspaceIdAndExternalId(workspaceId, requestId);
        // orElseGet builds the new opportunity only when none exists; this object is still used
        // for the activity title below.
        OpportunityFullDTO opportunity = existing.orElseGet(() -> map(workspaceId, username, search));
        int opportunityId = existing.isPresent() ? existing.get().getOpportunityDTO().getId()
                : opportunityDetailsEbuyRepository.insertOpportunity(opportunity);
        opportunityKanbanService.addOpportunityToKanbanBoardIfAbsent(workspaceId, opportunityId);
        // Alignment is recalculated on every call, including repeats, against the workspace's eBuy
        // organisation profile.
        ebuyOpportunityBusinessAlignmentService.calculateAndStoreBusinessAlignment(opportunityId,
                ebuyOrganisationRepository.findByWorkspace(workspaceId));
        // Sent on every call, whether the opportunity was just created or already existed.
        intercomService.sendUserEvent(username, IntercomEvents.TRACK_OPPORTUNITY.toString(), new Date());
        // The logged title is the existing opportunity's title, or the RFQ title when one was just
        // mapped.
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

    /**
     * Builds a new opportunity that is already tracked by the user, marked best fit, with source
     * EBUY and type US_GOV_CON. The request id is set as the external id, which is what
     * findEntityByWorkspaceIdAndExternalId matches on later calls.
     */
    private static OpportunityFullDTO map(int workspaceId, String username, OpportunitySearchEbuy search) {
        OpportunityDTO opportunityDTO = new OpportunityDTO();
        opportunityDTO.setWorkspaceId(workspaceId);
        opportunityDTO.setTracked(true);
        // Uses the JVM's default time zone.
        opportunityDTO.setTrackedDate(LocalDateTime.now());
        opportunityDTO.setTrackedBy(username);
        opportunityDTO.setBestfit(true);
        opportunityDTO.setTitle(search.getRequestTitle());
        opportunityDTO.setOpportunitySource(String.valueOf(EntitySource.EBUY));
        opportunityDTO.setOpportunityType(EntityTypes.US_GOV_CON.toString());
        OpportunityDetailsEbuyDTO details = new OpportunityDetailsEbuyDTO();
        details.setExternalId(search.getRequestId());
        details.setRequestId(search.getRequestId());
        details.setRequestTitle(search.getRequestTitle());
        details.setContractVehicle(search.getContractVehicle());
        details.setContactName(search.getContactName());
        details.setDepartmentAgency(search.getDepartmentAgency());
        details.setSubTier(search.getSubTier());
        details.setDueDate(local(search.getDueDate()));
        OpportunityFullDTO full = new OpportunityFullDTO();
        full.setOpportunityDTO(opportunityDTO);
        full.setOpportunityDetailsDTO(details);
        return full;
    }

    private static LocalDateTime local(OffsetDateTime value) {
        // Drops the offset and keeps the wall-clock time without converting it:
        // 2024-10-15T14:00-04:00 becomes 2024-10-15T14:00. A null due date stays null.
        return value == null ? null : value.toLocalDateTime();
    }
}
