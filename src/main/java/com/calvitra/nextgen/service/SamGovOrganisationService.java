/*
 * Validates a SAM.gov organisation profile, records which of its fields carry data, and hands the
 * save to saveRunner, which is keyed by profile type and workspace and also answers status polls.
 * The deferred work in persistAndRescore writes the profile and then recomputes the workspace's
 * opportunity scores and its search scores. It then sends an Intercom event and an activity-log
 * entry, each chosen by whether the save created or updated the profile. The workspace id comes
 * from contextManagerService on each call, except in the deferred work, which uses the Context
 * captured when the save was requested.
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
import com.calvitra.nextgen.domain.enums.OrganisationProfileType;
import com.calvitra.nextgen.domain.enums.SamGovOrganisationProperty;
import com.calvitra.nextgen.dto.ProfileSaveStatus;
import com.calvitra.nextgen.dto.SamGovOrganisation;
import com.calvitra.nextgen.exception.OrganisationValidationException;
import com.calvitra.nextgen.exception.ProfileSaveInProgressException;
import com.calvitra.nextgen.exception.ProfileSaveUnavailableException;
import com.calvitra.nextgen.repository.SamGovOrganisationRepository;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * <p>Service for managing SAM.gov organisation profiles.</p>
 *
 * <p>This service implements the base organisation profile service functionality to handle
 * SAM.gov-specific attributes such as NAICS codes, departments, and contract types.</p>
 *
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SamGovOrganisationService implements BaseOrganisationProfileService<SamGovOrganisation> {

    private final SamGovOrganisationRepository organisationRepository;
    private final SamGovOpportunityBusinessAlignmentService businessAlignmentService;
    private final SamGovOpportunitySearchBusinessAlignmentService opportunitySearchBusinessAlignmentService;
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final ActivityLogService activityLogService;
    /**
     * Receives the save task and is later asked for its status using the same SAM_GOV type and
     * workspace id, so both calls must resolve the workspace the same way.
     */
    private final OrganisationProfileSaveRunner saveRunner;

    /**
     * Initiates a SAM.gov organisation profile save for the current workspace.
     * Validates and computes the enabled fields synchronously, then hands the
     * persist + re-score work to the save runner. Poll {@link #getSaveStatus()} for progress.
     * @throws OrganisationValidationException if validation fails
     */
    @Override
    public ProfileSaveStatus saveProfile(SamGovOrganisation profile)
            throws ProfileSaveInProgressException, ProfileSaveUnavailableException {

        // Validation runs before anything is computed or handed off, so a profile with no usable
        // field throws here and never reaches the save runner.
        validate(profile);
        // The enabled fields are set on the profile before the lambda captures it, so the deferred
        // persist and scoring see the same list.
        profile.setEnabledFields(determineEnabledFields(profile));

        // The Context is read once here and passed into the lambda, so persistAndRescore uses this
        // caller's workspace and username rather than reading the context again later.
        Context ctx = contextManagerService.getContext();
        return saveRunner.start(OrganisationProfileType.SAM_GOV, ctx.getWorkspaceId(),
                progress -> persistAndRescore(profile, ctx, progress));
    }

    /**
     * Returns the current SAM.gov save status for the current workspace.
     */
    @Override
    public ProfileSaveStatus getSaveStatus() {
        return saveRunner.status(OrganisationProfileType.SAM_GOV, contextManagerService.getContext().getWorkspaceId());
    }

    /**
     * Persists the profile, recalculates business alignment scores (reporting search-recalculation
     * progress to the save runner) and logs the intercom/activity events.
     */
    private void persistAndRescore(SamGovOrganisation profile, Context ctx, ScoringProgress progress) throws SQLException {
        // The same workspace id is passed to both scoring services so they rescore the workspace
        // whose profile was just written.
        Integer workspaceId = ctx.getWorkspaceId();
                
        // Update or create the organisation profile
        boolean isNew = OrganisationProfilePersistence.persist(profile, organisationRepository, ctx);

        // UPDATE BUSINESS ALIGNMENT SCORE
        businessAlignmentService.update(profile, workspaceId);

        // RECALCULATE SEARCH BUSINESS ALIGNMENT SCORE (progress-reported)
        opportunitySearchBusinessAlignmentService.recalculateBusinessAlignmentScores(profile, workspaceId, progress);

        // isNew comes from the persist step, so persisting must run first. A true value selects
        // ADD_BUSINESS_ALIGNMENT_SAM_GOV, ActionType.CREATE and the CREATE description; false
        // selects the UPDATE variants of all three.
        IntercomEvents intercomEvent = isNew 
                ? IntercomEvents.ADD_BUSINESS_ALIGNMENT_SAM_GOV
                : IntercomEvents.UPDATE_BUSINESS_ALIGNMENT_SAM_GOV;
        // The Intercom and activity-log calls come after both scoring steps, so an exception from
        // persisting or scoring propagates out of this method before any event is sent.
        intercomService.sendUserEvent(ctx.getUsername(), intercomEvent.toString(), new Date());

        activityLogService.record(ActivityEvent.builder()
            .actor(ctx.getUsername())
            .workspace(ctx.getWorkspaceId())
            .area(Area.BD_CAPTURE)
            .subArea(SubArea.BUSINESS_ALIGNMENT)
            .action(isNew ? ActionType.CREATE : ActionType.UPDATE)
            .description((isNew ?
                    ActivityEventDescription.BD_CAPTURE_BUSINESS_ALIGNMENT_CREATE_SAM_GOV :
                    ActivityEventDescription.BD_CAPTURE_BUSINESS_ALIGNMENT_UPDATE_SAM_GOV).description())
            .build());
    }

    /**
     * Retrieves the SAM.gov organisation profile for the current workspace.
     *
     * @return the organisation profile, or null if not found
     * @throws SQLException if a database error occurs
     */
    @Override
    public SamGovOrganisation getProfile() throws SQLException {
        // The workspace is taken from the current context, unlike profileExists, which checks
        // whatever workspace id the caller passes.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return organisationRepository.findByWorkspace(workspaceId);
    }

    /**
     * Checks if an organisation profile exists for the specified workspace.
     *
     * @param workspaceId the ID of the workspace
     * @return true if a profile exists, false otherwise
     */
    @Override
    public boolean profileExists(int workspaceId) {
        // This is the only method here that takes the workspace id as an argument, so it can check
        // a workspace other than the current one.
        return organisationRepository.existsForWorkspace(workspaceId);
    }

    /**
     * Validates the SAM.gov organisation profile.
     *
     * <p>Performs the following validations:</p>
     * <ul>
     *   <li>Organisation must not be null</li>
     *   <li>At least one field in organisation must be provided</li>
     * </ul>
     *
     * @param profile the SAM.gov organisation to be saved
     * @throws OrganisationValidationException if any validation fails
     * @throws NullPointerException if organisation is null
     */
    @Override
    public void validate(SamGovOrganisation profile) {
        // Null is rejected with NullPointerException before any getter is read, separately from
        // the OrganisationValidationException thrown for empty content.
        Objects.requireNonNull(profile, "organisation must not be null");

        // specific validation logic for SAM.gov here
        boolean hasAtLeastOneField = isNotNullOrEmpty(profile.getDepartmentAgencies())
                || isNotNullOrEmpty(profile.getNaicsCodes())
                || isNotNullOrEmpty(profile.getClassificationCodes())
                || isNotNullOrEmpty(profile.getContractTypes())
                || isNotNullOrEmpty(profile.getSetAsides())
                || isNotNullOrEmpty(profile.getSubTiers())
                || isNotNullOrEmpty(profile.getOffices())
                || isNotNullOrEmpty(profile.getPlaceOfPerformance())
                || isNotNullOrEmpty(profile.getOfficeLocation());

        // Each getter goes to whichever isNotNullOrEmpty overload matches its type. If every list
        // is null or empty and every string is null or whitespace, no field counts and the save is
        // refused.
        if(!hasAtLeastOneField) {
            throw new OrganisationValidationException("At least one field in organisation must be provided");
        }
    }

    /**
     * Determines which SAM.gov fields are enabled (have data) in the organisation profile.
     *
     * @param profile the SAM.gov organisation to check
     * @return list of the database column names of the enabled fields
     */
    private List<String> determineEnabledFields(SamGovOrganisation profile) {
        // Only a property whose getValue returns null is left out. A non-null but empty value
        // still adds its column name, unlike the stricter check in validate.
        return Arrays.stream(SamGovOrganisationProperty.values())
                .filter(prop -> prop.getValue(profile) != null)
                .map(SamGovOrganisationProperty::getDbColumnName)
                .collect(Collectors.toList());
    }

    /**
     * Checks if a list is not null and contains at least one element.
     *
     * @param list the list to check
     * @return true if list is not null and not empty, false otherwise
     */
    private boolean isNotNullOrEmpty(List<String> list) {
        // Both null and an empty list return false, so either one counts as absent for validate.
        return list != null && !list.isEmpty();
    }

    /**
     * Checks if a string is not null and not empty/whitespace only.
     *
     * @param str the string to check
     * @return true if string is not null and has non-whitespace content, false otherwise
     */
    private boolean isNotNullOrEmpty(String str) {
        // The string is trimmed before the check, so "   " becomes "" and returns false, the same
        // as null.
        return str != null && !str.trim().isEmpty();
    }

}
