/*
 * Runs on every application start as a Spring ApplicationRunner and moves Collections settings out
 * of the latest enabled global legacy AI settings row. The legacy row is first converted to a
 * StoredCollectionsSettings. The runner then either inserts it when the Collections store is
 * empty, or, when a row exists, only supplies an endpoint that row lacks. Every write is
 * attributed to "system:upgrade". Each write depends on data still being missing, so repeated
 * starts leave a filled store unchanged.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.llmconfig.model.StoredCollectionsSettings;
import com.calvitra.llmconfig.repository.CollectionsSettingsRepository;
import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.repository.SystemAiSettingsRepository;
import com.calvitra.systemaisettings.service.VisiChatConfigLockService;
import com.calvitra.systemaisettings.utils.RagEndpointRules;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * At startup, copies the Collections settings from the legacy AI settings
 * row into the Collections store when the store has none, and otherwise
 * fills a missing endpoint from the legacy row.
 *
 * <p>Skipped on read-only deployments and while the retrieval settings are
 * managed by configuration. Failures are logged and retried at the next
 * startup.</p>
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class CollectionsSettingsBackfillRunner implements ApplicationRunner {

    private final LlmConfigModeService llmConfigModeService;
    private final CollectionsSettingsRepository collectionsSettingsRepository;
    private final SystemAiSettingsRepository systemAiSettingsRepository;
    private final VisiChatConfigLockService configLock;

    @Override
    public void run(ApplicationArguments args) {
        // Read-only deployments have no local Collections settings to fill.
        if (llmConfigModeService.isReadOnly()) {
            return;
        }
        // Retrieval settings come from configuration; the store is not filled.
        if (configLock.isRagManagedByConfig()) {
            return;
        }
        // Only RuntimeException is caught, so an Error still propagates; after a caught failure
        // the store keeps whatever it held before.
        try {
            backfill();
        } catch (RuntimeException ex) {
            // Never fail startup; the next startup retries.
            log.error("Copying the Collections settings from the legacy AI settings failed; "
                    + "it will be retried at the next startup. Collections keeps its current "
                    + "settings until it succeeds.", ex);
        }
    }

    /**
     * The legacy row is converted before the store is read; with no enabled global legacy row both
     * branches see an empty Optional and nothing is written.
     */
    private void backfill() {
        Optional<StoredCollectionsSettings> legacy = systemAiSettingsRepository.findLatestEnabledGlobal()
                .map(CollectionsSettingsBackfillRunner::fromLegacyRow);

        Optional<StoredCollectionsSettings> existing = collectionsSettingsRepository.find();
        if (existing.isEmpty()) {
            // Insert only if no row exists yet, and log only when this
            // instance inserted it.
            legacy.filter(settings -> collectionsSettingsRepository.insertIfAbsent(
                            settings, "system:upgrade"))
                    .ifPresent(settings -> log.info(
                            "Copied Collections settings from the legacy AI settings row: enabled={}, "
                                    + "endpointSet={}",
                            settings.enabled(), settings.endpoint() != null));
            // The empty-store branch ends here even when nothing was inserted, so the fill step
            // below never runs against a missing row.
            return;
        }

        // An existing row only gets its missing endpoint filled from the
        // legacy row.
        legacy.ifPresent(source -> fillMissingConnection(existing.get(), source));
    }

    /**
     * Fills only when the existing row has no endpoint and the legacy row has one. The existing
     * enabled and sharing decisions always win, and its snippet count is kept unless null.
     * Example: existing (false, null, null, true) with legacy (true, e, 10, false) saves (false,
     * e, 10, true).
     */
    private void fillMissingConnection(StoredCollectionsSettings existing, StoredCollectionsSettings legacy) {
        if (existing.endpoint() != null || legacy.endpoint() == null) {
            return;
        }
        Integer snippetCount = existing.retrievalSnippetCount() != null
                ? existing.retrievalSnippetCount()
                : legacy.retrievalSnippetCount();
        collectionsSettingsRepository.save(
                new StoredCollectionsSettings(existing.enabled(), legacy.endpoint(),
                        snippetCount, existing.sharingEnabled()),
                "system:upgrade");
        log.info("Filled the missing Collections endpoint from the legacy AI settings row");
    }

    /**
     * The legacy enabled flag is carried over in both branches, even when the legacy row has no
     * retrieval settings at all.
     */
    private static StoredCollectionsSettings fromLegacyRow(SystemAiSettingsDto row) {
        RagSettings rag = row.getRagSettings();
        // No legacy retrieval settings: only the enabled flag carries over.
        if (rag == null) {
            return StoredCollectionsSettings.NOT_CONFIGURED.withEnabled(row.isRagEnabled());
        }
        // A non-positive count is stored as unset, so the default applies.
        Integer snippetCount = rag.getRetrievalSnippetCount() > 0
                ? rag.getRetrievalSnippetCount()
                : null;
        // Example: a legacy row with RAG enabled, endpoint " e " and count 0 becomes (true, "e",
        // null, sharing flag of the legacy settings).
        return new StoredCollectionsSettings(row.isRagEnabled(),
                storableEndpoint(rag.getEndpoint()), snippetCount, rag.isSharingEnabled());
    }

    /**
     * The trimmed endpoint, or {@code null} when it is blank or does not fit
     * the storage bound.
     */
    private static String storableEndpoint(String endpoint) {
        // A blank endpoint counts as unset, so an endpoint of only spaces never reaches the store.
        if (endpoint == null || endpoint.isBlank()) {
            return null;
        }
        // The length check runs on the untrimmed value, so surrounding spaces count toward the
        // bound; the 1024 in the log is a literal, not read from RagEndpointRules.
        if (!RagEndpointRules.fitsStorage(endpoint)) {
            log.warn("The legacy Collections endpoint is longer than {} characters and was not copied",
                    1024);
            return null;
        }
        return endpoint.trim();
    }
}
