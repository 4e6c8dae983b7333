/*
 * Global-settings variant of the settings repository. The single row whose WORKSPACE_ID is null
 * holds the settings, and the per-workspace lookup always returns empty, so callers of this bean
 * use the no-argument form.
 */
package com.calvitra.samgov.repository;

import static com.calvitra.documentstore.db.tables.SamGovSettings.SAM_GOV_SETTINGS;

import com.calvitra.documentstore.db.tables.pojos.SamGovSettings;

import java.util.Optional;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OnPremSamGovSettingsRepository extends SamGovSettingsRepository {
    @Autowired
    public OnPremSamGovSettingsRepository(DSLContext dslContext) {
        super(dslContext);
    }

    @Override
    public Optional<SamGovSettings> getOptionalSamGovSettings() {
        // Null workspace marks the global row; jOOQ's fetchOptionalInto throws if several such
        // rows exist.
        return dslContext.select(SAM_GOV_SETTINGS.asterisk())
                .from(SAM_GOV_SETTINGS)
                .where(SAM_GOV_SETTINGS.WORKSPACE_ID.isNull())
                .fetchOptionalInto(SamGovSettings.class);
    }

    @Override
    public Optional<SamGovSettings> getOptionalSamGovSettings(int workspaceId) {
        // Workspace ids are ignored in this variant.
        return Optional.empty();
    }
}
