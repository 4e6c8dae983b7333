/*
 * Workspace-scoped variant of the settings repository. Settings are looked up by the row's
 * WORKSPACE_ID, and the no-argument lookup always returns empty, so callers of this bean must pass
 * a workspace id.
 */
package com.calvitra.samgov.repository;

import static com.calvitra.documentstore.db.tables.SamGovSettings.SAM_GOV_SETTINGS;

import com.calvitra.documentstore.db.tables.pojos.SamGovSettings;

import java.util.Optional;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CloudSamGovSettingsRepository extends SamGovSettingsRepository {
    @Autowired
    public CloudSamGovSettingsRepository(DSLContext dslContext) {
        super(dslContext);
    }

    @Override
    public Optional<SamGovSettings> getOptionalSamGovSettings(int workspaceId) {
        // Selects all columns of the row matching the workspace; jOOQ's fetchOptionalInto throws
        // if more than one row matches.
        return dslContext.select(SAM_GOV_SETTINGS.asterisk())
            .from(SAM_GOV_SETTINGS)
            .where(SAM_GOV_SETTINGS.WORKSPACE_ID.eq(workspaceId))
            .fetchOptionalInto(SamGovSettings.class);
    }

    @Override
    public Optional<SamGovSettings> getOptionalSamGovSettings() {
        // No global row is read in this variant.
        return Optional.empty();
    }
}
