/*
 * Base for settings persistence: subclasses supply the two lookups, one global and one per
 * workspace, while inserts and updates go straight to a generated DAO built from the same jOOQ
 * configuration.
 */
package com.calvitra.samgov.repository;

import com.calvitra.documentstore.db.tables.daos.SamGovSettingsDao;
import com.calvitra.documentstore.db.tables.pojos.SamGovSettings;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;

@RequiredArgsConstructor
public abstract class SamGovSettingsRepository {
    protected final DSLContext dslContext;
    protected final SamGovSettingsDao dao;

    @Autowired
    protected SamGovSettingsRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        this.dao = new SamGovSettingsDao(this.dslContext.configuration());
    }

    /**
     * The two subclasses each implement one of these lookups and return empty from the other, so
     * the right overload depends on which bean is wired.
     */
    public abstract Optional<SamGovSettings> getOptionalSamGovSettings();

    public abstract Optional<SamGovSettings> getOptionalSamGovSettings(int workspaceId);

    /**
     * Persists the pojo as given; its settings JSONB and workspace id must already be populated.
     */
    public void insert(SamGovSettings samGovSettings) {
        dao.insert(samGovSettings);
    }

    public void update(SamGovSettings samGovSettings) {
        dao.update(samGovSettings);
    }
}
