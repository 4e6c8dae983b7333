/*
 * Stores and reads one public hostname setting, kept in a single row of PUBLIC_HOSTNAME_SETTINGS
 * whose id is always 1. find returns the setting only once a hostname is present. save overwrites
 * it unconditionally. fillIfEmpty writes only while no hostname is stored, so a hostname written
 * by either method is never replaced by a later fillIfEmpty. Each write records the source, the
 * acting user and one timestamp.
 */
package com.calvitra.common.repository;

import static com.calvitra.documentstore.db.tables.PublicHostnameSettings.PUBLIC_HOSTNAME_SETTINGS;

import com.calvitra.documentstore.db.tables.records.PublicHostnameSettingsRecord;
import com.calvitra.service.PublicHostnameSource;
import com.calvitra.service.StoredPublicHostname;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class PublicHostnameSettingsRepository {

    /**
     * Every read and upsert targets this id, so this class keeps the table to at most one row. The
     * ON CONFLICT clauses depend on ID being unique.
     */
    private static final short SINGLETON_ID = 1;

    private final DSLContext dslContext;

    public Optional<StoredPublicHostname> find() {
        // A row whose hostname is null counts as absent, which is the same state that fillIfEmpty
        // treats as empty.
        return dslContext.selectFrom(PUBLIC_HOSTNAME_SETTINGS)
                .where(PUBLIC_HOSTNAME_SETTINGS.ID.eq(SINGLETON_ID))
                .and(PUBLIC_HOSTNAME_SETTINGS.HOSTNAME.isNotNull())
                .fetchOptional()
                .map(PublicHostnameSettingsRepository::toModel);
    }

    public void save(String hostname, PublicHostnameSource source, String updatedBy) {
        // Read once so that the insert branch and the update branch write the same timestamp.
        OffsetDateTime now = OffsetDateTime.now();

        // Upsert: inserts row 1 when it is missing, otherwise overwrites all four columns, so the
        // last call wins whatever source was stored before.
        dslContext.insertInto(PUBLIC_HOSTNAME_SETTINGS)
                .set(PUBLIC_HOSTNAME_SETTINGS.ID, SINGLETON_ID)
                .set(PUBLIC_HOSTNAME_SETTINGS.HOSTNAME, hostname)
                .set(PUBLIC_HOSTNAME_SETTINGS.SOURCE, source.name())
                .set(PUBLIC_HOSTNAME_SETTINGS.UPDATED_AT, now)
                .set(PUBLIC_HOSTNAME_SETTINGS.UPDATED_BY, updatedBy)
                .onConflict(PUBLIC_HOSTNAME_SETTINGS.ID)
                .doUpdate()
                .set(PUBLIC_HOSTNAME_SETTINGS.HOSTNAME, hostname)
                .set(PUBLIC_HOSTNAME_SETTINGS.SOURCE, source.name())
                .set(PUBLIC_HOSTNAME_SETTINGS.UPDATED_AT, now)
                .set(PUBLIC_HOSTNAME_SETTINGS.UPDATED_BY, updatedBy)
                .execute();
    }

    public boolean fillIfEmpty(String hostname, PublicHostnameSource source, String updatedBy) {
        OffsetDateTime now = OffsetDateTime.now();

        // The update branch applies only where the stored hostname is null. execute returns the
        // affected row count, so the result is true when the row was created or a null hostname
        // was filled in. It is false when a hostname already existed and nothing changed.
        return dslContext.insertInto(PUBLIC_HOSTNAME_SETTINGS)
                .set(PUBLIC_HOSTNAME_SETTINGS.ID, SINGLETON_ID)
                .set(PUBLIC_HOSTNAME_SETTINGS.HOSTNAME, hostname)
                .set(PUBLIC_HOSTNAME_SETTINGS.SOURCE, source.name())
                .set(PUBLIC_HOSTNAME_SETTINGS.UPDATED_AT, now)
                .set(PUBLIC_HOSTNAME_SETTINGS.UPDATED_BY, updatedBy)
                .onConflict(PUBLIC_HOSTNAME_SETTINGS.ID)
                .doUpdate()
                .set(PUBLIC_HOSTNAME_SETTINGS.HOSTNAME, hostname)
                .set(PUBLIC_HOSTNAME_SETTINGS.SOURCE, source.name())
                .set(PUBLIC_HOSTNAME_SETTINGS.UPDATED_AT, now)
                .set(PUBLIC_HOSTNAME_SETTINGS.UPDATED_BY, updatedBy)
                .where(PUBLIC_HOSTNAME_SETTINGS.HOSTNAME.isNull())
                .execute() == 1;
    }

    /**
     * Enum.valueOf throws if the stored source text does not name a PublicHostnameSource constant,
     * so a bad value in that column makes find fail rather than return empty.
     */
    private static StoredPublicHostname toModel(PublicHostnameSettingsRecord row) {
        return new StoredPublicHostname(
                row.getHostname(),
                PublicHostnameSource.valueOf(row.getSource()),
                row.getUpdatedAt(),
                row.getUpdatedBy()
        );
    }
}
