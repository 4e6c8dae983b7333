/*
 * Stores the collections settings as a single table row with a fixed id and maps it to
 * StoredCollectionsSettings. Reads return an empty Optional, or NOT_CONFIGURED through
 * findOrDefault, until some row exists. Writes come in two forms that share the same conflict key:
 * save overwrites the row every time, and insertIfAbsent writes only when the row is missing. Both
 * record the acting user in UPDATED_BY.
 */
package com.calvitra.llmconfig.repository;

import com.calvitra.documentstore.db.tables.records.CollectionsSettingsRecord;
import com.calvitra.llmconfig.model.StoredCollectionsSettings;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

import static com.calvitra.documentstore.db.tables.CollectionsSettings.COLLECTIONS_SETTINGS;

@Repository
@RequiredArgsConstructor
public class CollectionsSettingsRepository {

    /**
     * Every read and write keys on this id, which keeps the table to at most one row that these
     * methods touch.
     */
    private static final short SINGLETON_ID = 1;

    private final DSLContext dslContext;

    public Optional<StoredCollectionsSettings> find() {
        return dslContext.selectFrom(COLLECTIONS_SETTINGS)
                .where(COLLECTIONS_SETTINGS.ID.eq(SINGLETON_ID))
                .fetchOptional()
                .map(CollectionsSettingsRepository::toModel);
    }

    /**
     * Callers get a non-null value, so an unconfigured system reads as NOT_CONFIGURED and does not
     * need an Optional check.
     */
    public StoredCollectionsSettings findOrDefault() {
        return find().orElse(StoredCollectionsSettings.NOT_CONFIGURED);
    }

    /** Unconditional upsert of the singleton row. */
    public void save(StoredCollectionsSettings settings, String updatedBy) {
        // Captured once so the insert branch and the conflict-update branch write the same
        // timestamp.
        OffsetDateTime now = OffsetDateTime.now();
        // The ON CONFLICT on ID turns a second save into an update of every column, so the last
        // writer wins and there is no revision check.
        dslContext.insertInto(COLLECTIONS_SETTINGS)
                .set(COLLECTIONS_SETTINGS.ID, SINGLETON_ID)
                .set(COLLECTIONS_SETTINGS.ENABLED, settings.enabled())
                .set(COLLECTIONS_SETTINGS.ENDPOINT, settings.endpoint())
                .set(COLLECTIONS_SETTINGS.RETRIEVAL_SNIPPET_COUNT, settings.retrievalSnippetCount())
                .set(COLLECTIONS_SETTINGS.SHARING_ENABLED, settings.sharingEnabled())
                .set(COLLECTIONS_SETTINGS.UPDATED_AT, now)
                .set(COLLECTIONS_SETTINGS.UPDATED_BY, updatedBy)
                .onConflict(COLLECTIONS_SETTINGS.ID)
                .doUpdate()
                .set(COLLECTIONS_SETTINGS.ENABLED, settings.enabled())
                .set(COLLECTIONS_SETTINGS.ENDPOINT, settings.endpoint())
                .set(COLLECTIONS_SETTINGS.RETRIEVAL_SNIPPET_COUNT, settings.retrievalSnippetCount())
                .set(COLLECTIONS_SETTINGS.SHARING_ENABLED, settings.sharingEnabled())
                .set(COLLECTIONS_SETTINGS.UPDATED_AT, now)
                .set(COLLECTIONS_SETTINGS.UPDATED_BY, updatedBy)
                .execute();
    }

    /**
     * Write the singleton row only if none exists. Returns whether a row was inserted.
     */
    public boolean insertIfAbsent(StoredCollectionsSettings settings, String updatedBy) {
        // execute() returns the affected row count, which is 1 when the row was created and 0 when
        // the conflict was skipped. An existing row is therefore never overwritten. UPDATED_AT is
        // not set by this statement.
        return dslContext.insertInto(COLLECTIONS_SETTINGS)
                .set(COLLECTIONS_SETTINGS.ID, SINGLETON_ID)
                .set(COLLECTIONS_SETTINGS.ENABLED, settings.enabled())
                .set(COLLECTIONS_SETTINGS.ENDPOINT, settings.endpoint())
                .set(COLLECTIONS_SETTINGS.RETRIEVAL_SNIPPET_COUNT, settings.retrievalSnippetCount())
                .set(COLLECTIONS_SETTINGS.SHARING_ENABLED, settings.sharingEnabled())
                .set(COLLECTIONS_SETTINGS.UPDATED_BY, updatedBy)
                .onConflict(COLLECTIONS_SETTINGS.ID)
                .doNothing()
                .execute() == 1;
    }

    /**
     * Boolean.TRUE.equals turns NULL flags into false. Endpoint and snippet count pass through
     * unchanged and may be null.
     */
    private static StoredCollectionsSettings toModel(CollectionsSettingsRecord row) {
        return new StoredCollectionsSettings(
                Boolean.TRUE.equals(row.getEnabled()),
                row.getEndpoint(),
                row.getRetrievalSnippetCount(),
                Boolean.TRUE.equals(row.getSharingEnabled()));
    }
}
