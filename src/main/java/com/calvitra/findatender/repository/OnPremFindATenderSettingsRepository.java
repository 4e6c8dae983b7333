/*
 * The installation-wide Find a Tender settings row of an on-premises install (workspace_id null).
 */
package com.calvitra.findatender.repository;

import static com.calvitra.documentstore.db.tables.FindATenderSettings.FIND_A_TENDER_SETTINGS;

import com.calvitra.documentstore.db.tables.daos.FindATenderSettingsDao;
import com.calvitra.documentstore.db.tables.pojos.FindATenderSettings;

import java.util.Optional;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Reads the row whose workspace_id is null with a jOOQ query and writes it back through the
 * generated DAO; both use the injected DSLContext's configuration.
 */
@Repository
public class OnPremFindATenderSettingsRepository {

    private final DSLContext dslContext;
    private final FindATenderSettingsDao dao;

    public OnPremFindATenderSettingsRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        this.dao = new FindATenderSettingsDao(dslContext.configuration());
    }

    public Optional<FindATenderSettings> getOptionalFindATenderSettings() {
        // fetchOptionalInto gives empty when no such row exists and throws jOOQ's
        // TooManyRowsException when more than one does.
        return dslContext.select(FIND_A_TENDER_SETTINGS.asterisk())
                .from(FIND_A_TENDER_SETTINGS)
                .where(FIND_A_TENDER_SETTINGS.WORKSPACE_ID.isNull())
                .fetchOptionalInto(FindATenderSettings.class);
    }

    /**
     * The DAO updates by the pojo's primary key, so the settings passed in should come from
     * getOptionalFindATenderSettings.
     */
    public void update(FindATenderSettings settings) {
        dao.update(settings);
    }
}
