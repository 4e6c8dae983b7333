package com.calvitra.nextgen.service;

import com.calvitra.nextgen.dto.BaseOrganisationProfile;
import com.calvitra.nextgen.dto.ProfileSaveStatus;
import com.calvitra.nextgen.exception.ProfileSaveInProgressException;
import com.calvitra.nextgen.exception.ProfileSaveUnavailableException;

import java.sql.SQLException;

/**
 * Base interface for organisation profile services.
 * Defines the common contract for managing organisation profiles.
 *
 * @param <T> the concrete profile type
 */
public interface BaseOrganisationProfileService<T extends BaseOrganisationProfile> {

    /**
     * Retrieves the organisation profile.
     *
     * @return the found profile of type T
     * @throws SQLException if there is a database error.
     */
    T getProfile() throws SQLException;

    /**
     * Sets organisation profile values based on the provided organisation profile.
     *
     * @param profile contains fields of the organisation profile
     * @return ProfileSaveStatus, representing status of the save operation
     * @throws ProfileSaveInProgressException if a save operation is already in progress
     * @throws ProfileSaveUnavailableException if saving is unavailable
     */
    ProfileSaveStatus saveProfile(T profile) throws ProfileSaveInProgressException, ProfileSaveUnavailableException;

    /**
     * Retrieves status information for a profile save operation.
     *
     * @return ProfileSaveStatus containing save status information
     */
    ProfileSaveStatus getSaveStatus();

    /**
     * Checks if the profile with the given ID exists.
     *
     * @param id the profile ID to check
     * @return true if the profile exists, false otherwise
     * @throws SQLException if there is a database error
     */
    boolean profileExists(int id) throws SQLException;

    /**
     * Validates the organisation profile before saving.
     * Default implementation does nothing - specific validation can be added as needed.
     *
     * @param profile the profile to validate
     */
    default void validate(T profile) {
    }
}
