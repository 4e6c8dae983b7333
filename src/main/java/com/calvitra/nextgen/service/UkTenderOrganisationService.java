/*
 * Checks a UK tender organisation profile, works out which of its fields are enabled, and then
 * hands the save to the shared save runner under the UK_TENDER profile type and the caller's
 * workspace. The runner runs persistAndRescore, which stores the profile and then recalculates
 * business alignment scores for opportunities and for saved searches. It then sends one Intercom
 * event and writes one activity log entry, choosing the "add/create" or "update" form from the
 * persistence result. getSaveStatus asks the same runner with the same type and workspace key, so
 * it reports on the save that saveProfile started.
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
import com.calvitra.nextgen.domain.enums.UkTenderOrganisationProperty;
import com.calvitra.nextgen.dto.ProfileSaveStatus;
import com.calvitra.nextgen.dto.UkTenderOrganisation;
import com.calvitra.nextgen.exception.OrganisationValidationException;
import com.calvitra.nextgen.exception.ProfileSaveInProgressException;
import com.calvitra.nextgen.exception.ProfileSaveUnavailableException;
import com.calvitra.nextgen.repository.UkTenderOrganisationRepository;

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
 * Service layer for managing UkTenderOrganisation.
 *
 * <p>This service is responsible for managing organisation profile information used in
 * business alignment and opportunity matching.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UkTenderOrganisationService implements BaseOrganisationProfileService<UkTenderOrganisation> {

    private final UkTenderOrganisationRepository organisationRepository;
    private final UkTenderOpportunityBusinessAlignmentService ukTenderOpportunityBusinessAlignmentService;
    private final UkTenderOpportunitySearchBusinessAlignmentService ukTenderOpportunitySearchBusinessAlignmentService;
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final ActivityLogService activityLogService;
    /**
     * Save progress is held by the runner and keyed by profile type and workspace id, which is how
     * saveProfile and getSaveStatus find the same job.
     */
    private final OrganisationProfileSaveRunner saveRunner;

    @Override
    public ProfileSaveStatus saveProfile(UkTenderOrganisation profile)
            throws ProfileSaveInProgressException, ProfileSaveUnavailableException {
        // Validation runs before the runner is started, so a profile with no usable field never
        // gets a save job.
        validate(profile);
        // The enabled columns are set on the profile before the job starts, so the persisted
        // profile carries them.
        profile.setEnabledFields(determineEnabledFields(profile));
        // The context is read once here and captured by the task, so the save, the events and the
        // log entry all use this request's workspace and username.
        final Context ctx = contextManagerService.getContext();
        return saveRunner.start(OrganisationProfileType.UK_TENDER, ctx.getWorkspaceId(),
                progress -> persistAndRescore(profile, ctx));
    }

    @Override
    public ProfileSaveStatus getSaveStatus() {
        return saveRunner.status(OrganisationProfileType.UK_TENDER, contextManagerService.getContext().getWorkspaceId());
    }

    private void persistAndRescore(UkTenderOrganisation profile, Context ctx) throws SQLException {
        final Integer workspaceId = ctx.getWorkspaceId();
        // The boolean returned by persist is the only thing that decides between the add/update
        // Intercom event and the CREATE/UPDATE activity action below.
        final boolean isNew = OrganisationProfilePersistence.persist(profile, organisationRepository, ctx);
        // Both rescoring calls run only after persist returns, so they work from the profile as
        // just saved; an SQLException from any step ends the task before the event and log entry
        // are sent.
        ukTenderOpportunityBusinessAlignmentService.update(profile, workspaceId);
        ukTenderOpportunitySearchBusinessAlignmentService.recalculateBusinessAlignmentScores(profile, workspaceId);
        final IntercomEvents intercomEvent = isNew
                ? IntercomEvents.ADD_BUSINESS_ALIGNMENT_UK_TENDER
                : IntercomEvents.UPDATE_BUSINESS_ALIGNMENT_UK_TENDER;
        // The event is stamped with the time the task reaches this line, not the time saveProfile
        // was called.
        intercomService.sendUserEvent(ctx.getUsername(), intercomEvent.toString(), new Date());
        activityLogService.record(ActivityEvent.builder()
                .actor(ctx.getUsername()).workspace(ctx.getWorkspaceId())
                .area(Area.BD_CAPTURE).subArea(SubArea.BUSINESS_ALIGNMENT)
                .action(isNew ? ActionType.CREATE : ActionType.UPDATE)
                .description((isNew
                        ? ActivityEventDescription.BD_CAPTURE_BUSINESS_ALIGNMENT_CREATE_UK_TENDER
                        : ActivityEventDescription.BD_CAPTURE_BUSINESS_ALIGNMENT_UPDATE_UK_TENDER).description())
                .build());
    }

    /**
     * Retrieves the organisation profile for the current workspace.
     *
     * @return the organisation profile
     * @throws SQLException if a database error occurs
     */
    @Override
    public UkTenderOrganisation getProfile() throws SQLException {
        final int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return organisationRepository.findByWorkspace(workspaceId);
    }

    /**
     * Checks whether an organisation profile exists for the specified workspace.
     *
     * @param workspaceId the workspace ID to check
     * @return true if a profile exists, false otherwise
     */
    @Override
    public boolean profileExists(final int workspaceId) {
        return organisationRepository.existsForWorkspace(workspaceId);
    }

    /**
     * Validates an organisation for save operations.
     *
     * <p>Ensures organisation is not null and has at least one property value set.</p>
     *
     * @param profile the organisation to validate
     * @throws NullPointerException if organisation is null
     * @throws OrganisationValidationException if validation fails
     */
    @Override
    public void validate(final UkTenderOrganisation profile) {
        Objects.requireNonNull(profile, "organisation must not be null");

        // List fields count only when non-null and non-empty, while the two estimated values count
        // when merely non-null; for example, a profile whose only set field is an empty cpvCodes
        // list is rejected, but one with only estimatedValueMin = 0 passes.
        final boolean hasAtLeastOneField =
                isNotNullOrEmpty(profile.getContractingAuthorities()) ||
                        isNotNullOrEmpty(profile.getCpvCodes()) ||
                        isNotNullOrEmpty(profile.getNoticeTypes()) ||
                        isNotNullOrEmpty(profile.getSuitabilities()) ||
                        isNotNullOrEmpty(profile.getDeliveryRegions()) ||
                        isNotNullOrEmpty(profile.getLocalities()) ||
                        isNotNullOrEmpty(profile.getCountries()) ||
                        isNotNullOrEmpty(profile.getBuyerTypes()) ||
                        isNotNullOrEmpty(profile.getProcedureTypes()) ||
                        profile.getEstimatedValueMin() != null ||
                        profile.getEstimatedValueMax() != null;

        if (!hasAtLeastOneField) {
            throw new OrganisationValidationException(
                    "At least one field in organisation must be provided");
        }
    }

    /**
     * Determines which fields are enabled based on non-null values in the organisation.
     *
     * <p>Iterates through the organisation properties except the maximum estimated value,
     * keeps those whose values are non-null and returns their database column names. A maximum
     * estimated value without a minimum enables the minimum estimated value column.</p>
     *
     * @param profile the organisation to check
     * @return a list of enabled field names (database column names)
     */
    private List<String> determineEnabledFields(final UkTenderOrganisation profile) {
        // Unlike validate, this filter keeps any non-null value, so an empty list still enables
        // its column; the maximum estimated value is always left out of the result.
        final List<String> fields = Arrays.stream(UkTenderOrganisationProperty.values())
                .filter(p -> p != UkTenderOrganisationProperty.ESTIMATED_VALUE_MAX)
                .filter(p -> p.getValue(profile) != null)
                .map(UkTenderOrganisationProperty::getDbColumnName)
                .collect(Collectors.toList());

        // Example: with only estimatedValueMax set, the stream yields no estimated-value column
        // and this adds the minimum's column; with both set, the minimum's column already came
        // from the stream and nothing is added, so it never appears twice.
        if (profile.getEstimatedValueMin() == null && profile.getEstimatedValueMax() != null) {
            fields.add(UkTenderOrganisationProperty.ESTIMATED_VALUE_MIN.getDbColumnName());
        }

        return fields;
    }

    /**
     * Checks if a list is not null and not empty.
     *
     * @param list the list to check
     * @return true if list is not null and has elements, false otherwise
     */
    private boolean isNotNullOrEmpty(final List<String> list) {
        return list != null && !list.isEmpty();
    }

}
