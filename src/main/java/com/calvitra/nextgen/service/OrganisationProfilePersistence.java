/*
 * Saves a business profile for the context's workspace and user: a workspace without a profile
 * gets a new row, otherwise its row is replaced. Tells the caller which of the two happened.
 */
package com.calvitra.nextgen.service;

import com.calvitra.entity.Context;
import com.calvitra.nextgen.dto.BaseOrganisationProfile;
import com.calvitra.nextgen.repository.OrganisationProfileRepository;

final class OrganisationProfilePersistence {

    private OrganisationProfilePersistence() {
    }

    /** @return true when the profile was created rather than updated */
    static <T extends BaseOrganisationProfile> boolean persist(T profile, OrganisationProfileRepository<T> repository,
                                                              Context ctx) {
        profile.setWorkspaceId(ctx.getWorkspaceId());
        profile.setUpdatedBy(ctx.getUsername());
        boolean isNew = !repository.existsForWorkspace(ctx.getWorkspaceId());
        if (isNew) {
            repository.insert(profile);
        } else {
            repository.update(profile);
        }
        return isNew;
    }
}
