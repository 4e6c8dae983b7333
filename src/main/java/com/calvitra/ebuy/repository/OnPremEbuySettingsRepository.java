/*
 * The installation-wide eBuy settings row of an on-premises install (workspace_id null).
 */
package com.calvitra.ebuy.repository;

import static com.calvitra.documentstore.db.tables.EbuySettings.EBUY_SETTINGS;

import com.calvitra.documentstore.db.tables.daos.EbuySettingsDao;
import com.calvitra.documentstore.db.tables.pojos.EbuySettings;

import java.util.Optional;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
public class OnPremEbuySettingsRepository {

    private final DSLContext dslContext;
    private final EbuySettingsDao dao;

    public OnPremEbuySettingsRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        // The DAO runs on the same jOOQ configuration as the queries, so both use the same
        // connection setup.
        this.dao = new EbuySettingsDao(dslContext.configuration());
    }

    public Optional<EbuySettings> getOptionalEbuySettings() {
        // Selects only the row whose workspace id is null. If several such rows existed, jOOQ's
        // fetchOptionalInto would throw instead of picking one.
        return dslContext.select(EBUY_SETTINGS.asterisk())
                .from(EBUY_SETTINGS)
                .where(EBUY_SETTINGS.WORKSPACE_ID.isNull())
                .fetchOptionalInto(EbuySettings.class);
    }

    public void update(EbuySettings settings) {
        // The jOOQ DAO updates the row by the pojo's primary key, so the pojo should come from
        // getOptionalEbuySettings.
        dao.update(settings);
    }
}
