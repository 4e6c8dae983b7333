/*
 * Serves the admin Collections settings and the runtime checks that ask whether Collections is on.
 * Every read starts from storedOrDefault, which takes the stored row or a default that depends on
 * whether configuration owns the retrieval settings. getEffective then overlays configuration
 * values and Visi availability from LlmFeatureGate. save checks mode and Visi, then validates or
 * narrows the request and stores it under the username. It records an activity when the enabled
 * decision flips and returns a freshly read admin view.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.llmconfig.dto.CollectionsSettingsRequest;
import com.calvitra.llmconfig.dto.CollectionsSettingsResponse;
import com.calvitra.llmconfig.dto.CollectionsSettingsTestRequest;
import com.calvitra.llmconfig.exception.CollectionsSettingsConflictException;
import com.calvitra.llmconfig.exception.LlmConfigReadOnlyException;
import com.calvitra.llmconfig.model.EffectiveCollectionsSettings;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.model.StoredCollectionsSettings;
import com.calvitra.llmconfig.repository.CollectionsSettingsRepository;
import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;
import com.calvitra.systemaisettings.service.VisiChatConfigLockService;
import com.calvitra.systemaisettings.utils.RagEndpointRules;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Store-facing operations for the Collections section.
 *
 * <p>The section applies only where the LLM configuration is not read-only.
 * While the retrieval settings are managed by configuration, the connection
 * fields come from configuration and a save writes only the enabled and
 * sharing decisions.</p>
 *
 * <p>Collections can only be changed while Visi is on, and the effective
 * enabled value is the stored decision AND Visi.</p>
 */
@Service
@RequiredArgsConstructor
public class CollectionsSettingsService {

    /** Shown when Collections is enabled without an endpoint. */
    static final String ENDPOINT_REQUIRED_MESSAGE = "Enter the retrieval endpoint.";

    /** Shown when the endpoint is present but not a well-formed URL. */
    static final String ENDPOINT_MALFORMED_MESSAGE =
            "The endpoint must be a full URL starting with http:// or https://.";

    /** Shown when the endpoint exceeds the storage bound. */
    static final String ENDPOINT_TOO_LONG_MESSAGE =
            "The endpoint must be 1024 characters or fewer.";

    /** Shown when the snippet count is not a usable limit. */
    static final String SNIPPET_COUNT_INVALID_MESSAGE = "Enter a whole number of snippets, 1 or more.";

    private final CollectionsSettingsRepository collectionsSettingsRepository;
    private final LlmConfigModeService llmConfigModeService;
    private final LlmFeatureGate llmFeatureGate;
    private final VisiChatConfigLockService configLock;
    private final SystemAiSettingsService systemAiSettingsService;
    private final LlmConfigActivityRecorder activityRecorder;

    /**
     * Used when the row or a test request has no snippet count, and passed to the configuration
     * lock when resolving locked values; the property falls back to 15.
     */
    @Value("${vt.llm.visi-chat.default.rag.snippet-count:15}")
    private int defaultRetrievalSnippetCount;

    /** Whether the Collections settings apply here: false when the LLM
     *  configuration is read-only. */
    public boolean appliesHere() {
        return !llmConfigModeService.isReadOnly();
    }

    /**
     * The effective settings: connection values from configuration while the
     * retrieval settings are locked, otherwise the stored values with the
     * default snippet count when none is stored; enabled only while Visi is on.
     */
    public EffectiveCollectionsSettings getEffective() {
        // Visi availability only masks the enabled flag; endpoint, snippet count and sharing are
        // reported unchanged while Visi is off.
        boolean visiOn = isVisiOn();
        boolean ragLocked = configLock.isRagManagedByConfig();
        StoredCollectionsSettings stored = storedOrDefault(ragLocked);
        // While locked, the stored decisions still apply but endpoint and snippet count always
        // come from configuration; the last argument marks the result as locked.
        if (ragLocked) {
            RagSettings fromConfig = ragSettingsFromConfig();
            return new EffectiveCollectionsSettings(
                    stored.enabled() && visiOn,
                    fromConfig.getEndpoint(),
                    fromConfig.getRetrievalSnippetCount(),
                    stored.sharingEnabled(),
                    true);
        }
        // Example: a stored row (true, e, null, false) with Visi off and the property at 15 gives
        // (false, e, 15, false, false).
        return new EffectiveCollectionsSettings(
                stored.enabled() && visiOn,
                stored.endpoint(),
                snippetCountOrDefault(stored),
                stored.sharingEnabled(),
                false);
    }

    /** The stored sharing decision, or its default when nothing is stored. */
    public boolean isLocalFileSharingEnabled() {
        // Reads the stored row or default directly, so unlike getEffective the result does not
        // depend on Visi being on.
        return storedOrDefault(configLock.isRagManagedByConfig()).sharingEnabled();
    }

    /** Whether Collections is enabled in effect: the stored decision and Visi. */
    public boolean isEffectivelyEnabled() {
        return getEffective().enabled();
    }

    /**
     * Whether Collections is on: where these settings apply, the effective
     * Collections switch; otherwise the RAG flag of the system AI settings.
     */
    public boolean isCollectionsOn() {
        if (appliesHere()) {
            return isEffectivelyEnabled();
        }
        // Here the section does not apply, and a null system settings result counts as off.
        SystemAiSettingsResolvedDto settings = systemAiSettingsService.getSystemAiSettings();
        return settings != null && settings.isRagEnabled();
    }

    /** Admin view: the stored decisions, the effective connection values and
     *  the lock state. */
    public CollectionsSettingsResponse getForAdmin() {
        requireApplies();
        boolean ragLocked = configLock.isRagManagedByConfig();
        StoredCollectionsSettings stored = storedOrDefault(ragLocked);
        EffectiveCollectionsSettings effective = getEffective();
        // While locked the count is the configured one; otherwise it is the raw stored value,
        // possibly null, so an unset count stays distinguishable from the default sent alongside.
        return new CollectionsSettingsResponse(
                stored.enabled(),
                effective.endpoint(),
                ragLocked ? Integer.valueOf(effective.retrievalSnippetCount()) : stored.retrievalSnippetCount(),
                stored.sharingEnabled(),
                effective.enabled(), // stored decision AND Visi
                isVisiOn(),
                ragLocked,
                defaultRetrievalSnippetCount);
    }

    /**
     * Saves the settings; the connection fields only while they are not
     * managed by configuration. Records an activity entry when the enabled
     * decision changes.
     */
    @Transactional(rollbackFor = SQLException.class)
    public CollectionsSettingsResponse save(CollectionsSettingsRequest request, String username) {
        // The mode check comes first, so a read-only deployment always gets
        // LlmConfigReadOnlyException rather than the Visi conflict.
        requireApplies();
        // Collections can only be changed while Visi is on.
        requireVisiOn();

        boolean ragLocked = configLock.isRagManagedByConfig();
        // The baseline is the same default that reads use, so on a first save while locked the
        // default counts as enabled and only a switch to disabled is recorded.
        StoredCollectionsSettings previous = storedOrDefault(ragLocked);
        // Locked: keep the stored connection values; otherwise validate all fields.
        StoredCollectionsSettings next = ragLocked ? decisionsOnly(request) : validated(request);
        // The write and the activity record share one transaction; besides Spring's default
        // rollback on unchecked exceptions, SQLException also rolls it back.
        collectionsSettingsRepository.save(next, username);

        // Only a change of the enabled decision is recorded.
        if (previous.enabled() != next.enabled()) {
            activityRecorder.collectionsSwitched(username, next.enabled());
        }
        // Re-reads the store, so the response shows what was saved together with the current Visi
        // and lock state.
        return getForAdmin();
    }

    /**
     * Tests the given endpoint through the system AI settings test, without
     * saving anything.
     */
    public void test(CollectionsSettingsTestRequest request) {
        requireApplies();
        // Only the read-only check guards the test; it runs regardless of Visi or the
        // configuration lock, and the endpoint passed on is the trimmed one.
        String endpoint = requireWellFormedEndpoint(request.endpoint());
        RagSettings ragSettings = new RagSettings();
        ragSettings.setEndpoint(endpoint);
        // A missing count falls back to the configured default.
        ragSettings.setRetrievalSnippetCount(request.retrievalSnippetCount() != null
                ? request.retrievalSnippetCount()
                : defaultRetrievalSnippetCount);
        // The DTO carries only the RAG part with RAG enabled; no other field of it is set here.
        SystemAiSettingsDto ragOnly = new SystemAiSettingsDto();
        ragOnly.setRagEnabled(true);
        ragOnly.setRagSettings(ragSettings);
        systemAiSettingsService.testAiSettings(ragOnly);
    }

    private boolean isVisiOn() {
        return llmFeatureGate.isAvailable(LlmFeature.VISI_CHAT);
    }

    private int snippetCountOrDefault(StoredCollectionsSettings stored) {
        return stored.retrievalSnippetCount() != null
                ? stored.retrievalSnippetCount()
                : defaultRetrievalSnippetCount;
    }

    private void requireApplies() {
        if (!appliesHere()) {
            throw new LlmConfigReadOnlyException();
        }
    }

    private void requireVisiOn() {
        if (!isVisiOn()) {
            throw new CollectionsSettingsConflictException(
                    "Collections and Document Analysis can only be changed while Visi is switched on.");
        }
    }

    // The stored row, or the locked or not-configured default.
    private StoredCollectionsSettings storedOrDefault(boolean ragLocked) {
        // A missing row is not written here; the default exists only in memory for this call.
        return collectionsSettingsRepository.find().orElseGet(() ->
                ragLocked ? lockedDefault() : StoredCollectionsSettings.NOT_CONFIGURED);
    }

    // Default while locked: enabled, with sharing taken from configuration.
    private StoredCollectionsSettings lockedDefault() {
        // No endpoint or count is set in this default, because while locked getEffective and
        // getForAdmin take those from configuration.
        return new StoredCollectionsSettings(true, null, null,
                ragSettingsFromConfig().isSharingEnabled());
    }

    // The retrieval settings resolved from configuration.
    private RagSettings ragSettingsFromConfig() {
        return configLock.buildResolved(defaultRetrievalSnippetCount, true).getRagSettings();
    }

    // Locked save: the stored connection values, the decisions from the request.
    private StoredCollectionsSettings decisionsOnly(CollectionsSettingsRequest request) {
        // Reads the row again through findOrDefault, so the request's endpoint and count are
        // ignored entirely while locked.
        StoredCollectionsSettings stored = collectionsSettingsRepository.findOrDefault();
        return new StoredCollectionsSettings(request.enabled(), stored.endpoint(),
                stored.retrievalSnippetCount(), request.sharingEnabled());
    }

    // Self-managed save: an endpoint is required when enabled, and a given
    // snippet count must be positive.
    private StoredCollectionsSettings validated(CollectionsSettingsRequest request) {
        // A blank endpoint is stored as null. An endpoint may be saved while disabled, but it must
        // still be well formed. Example: enabled=false with endpoint "  " saves no endpoint, while
        // enabled=true with it throws ENDPOINT_REQUIRED_MESSAGE.
        String endpoint = isBlank(request.endpoint()) ? null : request.endpoint().trim();
        if (endpoint != null) {
            requireWellFormedEndpoint(endpoint);
        } else if (request.enabled()) {
            throw new IllegalArgumentException(ENDPOINT_REQUIRED_MESSAGE);
        }
        // A null count stays null so reads fall back to the default; zero or less is rejected.
        Integer snippetCount = request.retrievalSnippetCount();
        if (snippetCount != null && snippetCount <= 0) {
            throw new IllegalArgumentException(SNIPPET_COUNT_INVALID_MESSAGE);
        }
        return new StoredCollectionsSettings(request.enabled(), endpoint, snippetCount,
                request.sharingEnabled());
    }

    // Shared by save and test; returns the trimmed endpoint.
    private static String requireWellFormedEndpoint(String endpoint) {
        // Checks run blank, then length, then format, so an overlong value reports the length
        // message even when it is also malformed.
        if (isBlank(endpoint)) {
            throw new IllegalArgumentException(ENDPOINT_REQUIRED_MESSAGE);
        }
        String trimmed = endpoint.trim();
        if (!RagEndpointRules.fitsStorage(trimmed)) {
            throw new IllegalArgumentException(ENDPOINT_TOO_LONG_MESSAGE);
        }
        if (!RagEndpointRules.isWellFormed(trimmed)) {
            throw new IllegalArgumentException(ENDPOINT_MALFORMED_MESSAGE);
        }
        return trimmed;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
