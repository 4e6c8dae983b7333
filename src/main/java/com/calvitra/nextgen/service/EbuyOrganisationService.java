/*
 * Saves a workspace's eBuy organisation profile and rescores opportunities against it. saveProfile
 * validates the profile and records which fields are set. It then hands persistAndRescore to a
 * shared save runner keyed by profile type and workspace, and returns the runner's status, which
 * getSaveStatus reads back later. That work persists the profile, rescores stored opportunities
 * and then search results, and only after both succeed sends an Intercom event and an activity-log
 * entry marked as create or update.
 */
package com.calvitra.nextgen.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EbuyOrganisationProperty;
import com.calvitra.nextgen.domain.enums.OrganisationProfileType;
import com.calvitra.nextgen.dto.EbuyOrganisation;
import com.calvitra.nextgen.dto.ProfileSaveStatus;
import com.calvitra.nextgen.exception.OrganisationValidationException;
import com.calvitra.nextgen.exception.ProfileSaveInProgressException;
import com.calvitra.nextgen.exception.ProfileSaveUnavailableException;
import com.calvitra.nextgen.repository.EbuyOrganisationRepository;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class EbuyOrganisationService implements BaseOrganisationProfileService<EbuyOrganisation> {

    private final EbuyOrganisationRepository organisationRepository;
    private final EbuyOpportunityBusinessAlignmentService ebuyOpportunityBusinessAlignmentService;
    private final EbuyOpportunitySearchBusinessAlignmentService ebuyOpportunitySearchBusinessAlignmentService;
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final ActivityLogService activityLogService;
    private final OrganisationProfileSaveRunner saveRunner;

    @Override
    public ProfileSaveStatus saveProfile(EbuyOrganisation profile) throws ProfileSaveInProgressException, ProfileSaveUnavailableException {
        // Validation runs before the runner is started, so an invalid profile never begins a save.
        validate(profile);
        // Enabled fields are set on the profile before it is persisted and before scoring reads
        // them.
        profile.setEnabledFields(determineEnabledFields(profile));
        // The context is read here, on the calling thread, and captured by the lambda, so the save
        // uses this caller's workspace and username.
        Context ctx = contextManagerService.getContext();
        return saveRunner.start(OrganisationProfileType.EBUY, ctx.getWorkspaceId(), progress -> persistAndRescore(profile, ctx));
    }

    @Override
    public ProfileSaveStatus getSaveStatus() {
        // The status is looked up by the same type and workspace key that saveProfile starts with.
        return saveRunner.status(OrganisationProfileType.EBUY, contextManagerService.getContext().getWorkspaceId());
    }

    private void persistAndRescore(EbuyOrganisation profile, Context ctx) throws SQLException {
        Integer workspaceId = ctx.getWorkspaceId();

        // The returned flag tells whether the profile was newly created. It later picks both the
        // Intercom event and the activity action.
        boolean isNew = OrganisationProfilePersistence.persist(profile, organisationRepository, ctx);

        // Opportunity scores are rebuilt before search scores. An SQLException in either one stops
        // the method, so no event or activity entry is recorded.
        ebuyOpportunityBusinessAlignmentService.update(profile, workspaceId);
        ebuyOpportunitySearchBusinessAlignmentService.recalculateBusinessAlignmentScores(profile, workspaceId);

        // A new profile sends the ADD event, and an existing one sends UPDATE.
        IntercomEvents intercomEvent = isNew ? IntercomEvents.ADD_BUSINESS_ALIGNMENT_EBUY : IntercomEvents.UPDATE_BUSINESS_ALIGNMENT_EBUY;
        intercomService.sendUserEvent(ctx.getUsername(), intercomEvent.toString(), new Date());

        activityLogService.record(ActivityEvent.builder()
                .actor(ctx.getUsername())
                .workspace(ctx.getWorkspaceId())
                .area(Area.BD_CAPTURE)
                .subArea(SubArea.BUSINESS_ALIGNMENT)
                .action(isNew ? ActionType.CREATE : ActionType.UPDATE)
                .description((isNew ? ActivityEventDescription.BD_CAPTURE_BUSINESS_ALIGNMENT_CREATE_EBUY : ActivityEventDescription.BD_CAPTURE_BUSINESS_ALIGNMENT_UPDATE_EBUY).description())
                .build());
    }

    @Override
    public EbuyOrganisation getProfile() throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The lookup is scoped to the current context's workspace, not to a caller-supplied id.
        return organisationRepository.findByWorkspace(workspaceId);
    }

    @Override
    public boolean profileExists(int workspaceId) {
        return organisationRepository.existsForWorkspace(workspaceId);
    }

    @Override
    public void validate(EbuyOrganisation profile) {
        // A null profile fails with a NullPointerException rather than
        // OrganisationValidationException.
        Objects.requireNonNull(profile, "organisation must not be null");

        // At least one list must be non-null and non-empty. For example, a profile with only an
        // empty agencies list is rejected.
        boolean hasAtLeastOneField = isNotNullOrEmpty(profile.getAgencies()) ||
                isNotNullOrEmpty(profile.getContractVehicles()) ||
                isNotNullOrEmpty(profile.getContractTypes()) ||
                isNotNullOrEmpty(profile.getNaicsCodes()) ||
                isNotNullOrEmpty(profile.getCategories()) ||
                isNotNullOrEmpty(profile.getSubAgencies()) ||
                isNotNullOrEmpty(profile.getDeliveries());

        if (!hasAtLeastOneField) {
            throw new OrganisationValidationException("At least one field in organisation must be provided");
        }
    }

    private List<String> determineEnabledFields(EbuyOrganisation profile) {
        // Any property whose value is non-null counts as enabled, including an empty list, so this
        // set can be wider than the check in validate. Values are kept in enum declaration order
        // as database column names.
        return Arrays.stream(EbuyOrganisationProperty.values())
                .filter(prop -> prop.getValue(profile) != null)
                .map(EbuyOrganisationProperty::getDbColumnName)
                .collect(Collectors.toList());
    }

    private boolean isNotNullOrEmpty(List<String> list) {
        return list != null && !list.isEmpty();
    }

}
