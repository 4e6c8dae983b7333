/*
 * Resolves and saves the instance-wide on-premise AI provider settings, which cover the gen-AI
 * connection and RAG, by combining three sources: the stored provider row, the app-config values
 * for whichever parts configLock reports as config-owned, and, outside gov mode, a separate
 * collections settings row. Every read goes through getSystemAiSettings, which resolves row and
 * config and then layers either the collections decisions or the gov file-sharing guard on top;
 * the convenience getters and the per-feature lookup build on it. Saves overwrite config-owned
 * fields with config values, fill RAG defaults and persist the row, then sync the Visi-chat toggle
 * and the collections row. UI changes to config-owned parts fail with CONFLICT.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.condition.OnPremiseModeCondition;
import com.calvitra.llmconfig.model.StoredCollectionsSettings;
import com.calvitra.llmconfig.repository.CollectionsSettingsRepository;
import com.calvitra.systemaisettings.config.VisiChatDefaultProperties;
import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.factory.SettingsDeserializationFactory;
import com.calvitra.systemaisettings.model.AiFeature;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.repository.SystemAiSettingsRepository;
import com.calvitra.systemaisettings.usage.ConnectionTestMeters;
import com.calvitra.utils.SystemUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@Conditional(OnPremiseModeCondition.class)
@RequiredArgsConstructor
@Slf4j
public class OnPremiseSystemAiSettingsService extends SystemAiSettingsServiceBase implements SystemAiSettingsService {

    /**
     * Returned when the gen-AI settings are managed by application configuration
     * and a UI mutation is rejected.
     */
    static final String GEN_AI_MANAGED_BY_CONFIG_MESSAGE = "Generative AI settings are managed by application configuration and cannot be modified from the UI.";

    /**
     * Returned when the RAG settings are managed by application configuration
     * and a UI mutation is rejected.
     */
    static final String RAG_MANAGED_BY_CONFIG_MESSAGE = "RAG settings are managed by application configuration and cannot be modified from the UI.";

    /**
     * Returned when gov mode asks to save its RAG decisions but the instance has no
     * stored system provider to record them on.
     */
    static final String NO_STORED_PROVIDER_MESSAGE = "Visi has no provider configured on this instance, so its settings cannot be saved.";

    private final SystemAiSettingsRepository repository;
    private final ContextManagerService contextManagerService;
    /**
     * Queried on every read and save rather than cached here, so each decision uses its current
     * answer about which parts are config-owned.
     */
    private final VisiChatConfigLockService configLock;
    private final AiFeatureToggleService aiFeatureToggleService;
    private final VisiChatDefaultProperties visiChatDefaultProperties;
    private final CollectionsSettingsRepository collectionsSettingsRepository;
    private final ConnectionTestMeters connectionTestMeters;

    @Lazy
    @Autowired
    private GovLocalFileSharing govLocalFileSharing;

    /**
     * Fallback snippet count for when neither the request, the collections row nor config supplies
     * one; 15 when the property is absent. It is also copied onto resolved dtos as
     * defaultRetrievalSnippetCount.
     */
    @Value("${vt.llm.visi-chat.default.rag.snippet-count:15}")
    private Integer defaultRetrievalSnippetCount;

    /**
     * Read once when the bean is created; every choice between gov and non-gov behaviour below
     * uses this captured value.
     */
    private boolean govMode = SystemUtils.isGovMode();

    /**
     * Reads the Visi-chat toggle once and passes that value through every step, so gating is
     * consistent within one call. Returns null when resolution yields nothing, for example when
     * nothing is config-owned and there is no enabled stored row; the effective-enabled checks
     * treat null as off.
     */
    @Override
    public SystemAiSettingsResolvedDto getSystemAiSettings() {
        boolean visiChatEnabled = aiFeatureToggleService.isVisiChatEnabled();
        SystemAiSettingsResolvedDto resolved = resolveFromRowAndConfig(visiChatEnabled);

        if (resolved == null) {
            return null;
        }

        if (!keepsCollectionsInOwnTable()) {
            // Gov mode: file sharing follows the local file-sharing guard.
            applyGovLocalFileSharing(resolved);
            return resolved;
        }

        // With config-owned RAG, only the stored on/off and sharing decisions are layered and the
        // config endpoint is kept; otherwise the whole RAG block is replaced from the collections
        // row.
        if (configLock.isRagManagedByConfig()) {
            applyStoredCollectionDecisions(resolved, visiChatEnabled);
        } else {
            // The collections master switch is stored in its own table and layered on top of the
            // resolved settings.
            applyStoredCollections(resolved, visiChatEnabled);
        }

        return resolved;
    }

    /**
     * Three cases. When nothing is locked, the stored row is used alone, gated by Visi-chat. When
     * both parts are locked outside gov mode, config is used alone and the repository is never
     * read. Any other mix loads the row and overlays the locked sections. Example: gen-AI locked,
     * RAG unlocked, and a stored row with ragEnabled true while Visi-chat is on gives the config
     * framework with stored RAG on.
     */
    private SystemAiSettingsResolvedDto resolveFromRowAndConfig(boolean visiChatEnabled) {
        boolean genAiLocked = configLock.isGenAiManagedByConfig();
        boolean ragLocked = configLock.isRagManagedByConfig();

        if (!genAiLocked && !ragLocked) {
            SystemAiSettingsResolvedDto result =
                    repository.findEnabledResolved().orElse(null);
            if (result != null) {
                // Stored flags only count while the toggle is on: a stored enabled true with the
                // toggle off resolves to false.
                result.setEnabled(result.isEnabled() && visiChatEnabled);
                result.setRagEnabled(result.isRagEnabled() && visiChatEnabled);
                result.setDefaultRetrievalSnippetCount(defaultRetrievalSnippetCount);
            }
            return result;
        }

        SystemAiSettingsResolvedDto fromConfig =
                configLock.buildResolved(defaultRetrievalSnippetCount, visiChatEnabled);

        // Gov mode always reaches the merge, so the stored RAG status still counts even when both
        // parts are config-owned.
        if (genAiLocked && ragLocked && !govMode) {
            return fromConfig;
        }

        SystemAiSettingsResolvedDto fromDb =
                repository.findEnabledResolved().orElse(null);

        return mergeLockedSections(fromConfig, fromDb, genAiLocked, ragLocked, visiChatEnabled);
    }

    /**
     * A feature's own enabled stored provider replaces the instance gen-AI connection, but the RAG
     * state and RAG settings always come from the instance resolution. With config-owned gen-AI,
     * features never get their own provider. When the feature has no row, the instance settings
     * are returned.
     */
    @Override
    public SystemAiSettingsResolvedDto getSystemAiSettings(AiFeature feature) {
        SystemAiSettingsResolvedDto instance = getSystemAiSettings();

        if (feature == null || configLock.isGenAiManagedByConfig()) {
            return instance;
        }

        SystemAiSettingsResolvedDto own =
                repository.findEnabledResolved(feature.getKey()).orElse(null);

        if (own == null) {
            return instance;
        }

        own.setDefaultRetrievalSnippetCount(defaultRetrievalSnippetCount);
        // The instance result may be null when no instance settings resolve; RAG is then off for
        // the feature too.
        own.setRagEnabled(instance != null && instance.isRagEnabled());
        own.setRagSettings(instance == null ? null : instance.getRagSettings());
        return own;
    }

    @Override
    public boolean isVisiChatEffectivelyEnabled() {
        // Each call performs a full resolution, including repository reads and the toggle lookup.
        SystemAiSettingsResolvedDto settings = getSystemAiSettings();
        return settings != null && settings.isEnabled();
    }

    @Override
    public boolean isRagEffectivelyEnabled() {
        SystemAiSettingsResolvedDto settings = getSystemAiSettings();
        return settings != null && settings.isRagEnabled();
    }

    @Override
    public SystemAiSettingsResolvedDto getLLMSettings(AiFramework framework) {
        // Hands the requested framework and the resolved framework's name, or null when nothing
        // resolves, to validateLLMFramework; the resolved settings are returned unchanged.
        SystemAiSettingsResolvedDto settings = getSystemAiSettings();
        validateLLMFramework(framework, settings == null ? null : settings.getFramework().name());
        return settings;
    }

    @Override
    public void testAiSettings(SystemAiSettingsDto aiSettings) {
        // Each part is tested only when its own flag is set in the submitted dto, so with gen-AI
        // disabled and RAG enabled only RAG is tested.
        if (aiSettings.isEnabled()) {
            // Connection test metered for the signed-in admin.
            testSystemAiSettings(aiSettings, connectionTestMeters.forSignedInAdmin(null));
        }
        if (aiSettings.isRagEnabled()) {
            testSystemRagSettings(aiSettings.getRagSettings());
        }
    }

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public long saveSystemAiSettings(SystemAiSettingsDto aiSettings) {
        // Three save paths. Gov mode with UI-owned gen-AI records only the RAG decisions on the
        // stored row. Gov mode with config-owned gen-AI writes a full row whose config-owned
        // fields come from config and whose RAG connection falls back to the stored one. Outside
        // gov mode, config-owned RAG is rejected; then gen-AI is either overridden from config or
        // the submitted settings are run through deserialize for their framework before anything
        // is stored.
        if (govMode && !configLock.isGenAiManagedByConfig()) {
            // Gov mode: only the admin's decisions are recorded on the stored provider row.
            return saveGovDecisionsOnStoredRow(aiSettings);
        }
        if (govMode) {
            // Order matters: config values go on first, so the stored RAG connection only fills an
            // endpoint that is still missing afterwards.
            applyConfigConnectionDefaults(aiSettings);
            keepStoredRagConnection(aiSettings);
        } else {
            rejectIfRagManagedByConfig();
            if (configLock.isGenAiManagedByConfig()) {
                applyConfigConnectionDefaults(aiSettings);
            } else {
                SettingsDeserializationFactory.deserialize(aiSettings.getFramework(), aiSettings.getSettings());
            }
        }
        // Runs after any config override, so a config snippet count is kept and only a missing or
        // non-positive one becomes the default.
        applyRagDefaults(aiSettings);
        String updatedBy = contextManagerService.getContext().getUsername();
        // updatedBy is the signed-in username from the request context; the returned id is what
        // the caller receives.
        long id = repository.saveOrUpdate(aiSettings, updatedBy);
        // Runs only after the row is written. Enabling Visi outside gov mode turns the Visi-chat
        // toggle back on, while disabling leaves the toggle alone.
        restoreVisiChatSwitchOnEnable(aiSettings, updatedBy);

        // Comes after applyRagDefaults, so an enabled RAG carries a positive snippet count into
        // the collections row.
        if (keepsCollectionsInOwnTable()) {
            collectionsSettingsRepository.save(mergeCollections(aiSettings), updatedBy);
        }
        return id;
    }

    /**
     * Gov save: records the admin's RAG decisions on the existing system provider row,
     * keeping the stored RAG connection where the submitted one carries none.
     * Fails with CONFLICT when no provider is stored.
     */
    private long saveGovDecisionsOnStoredRow(SystemAiSettingsDto aiSettings) {
        SystemAiSettingsDto stored = repository.findLatestEnabledGlobal()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.CONFLICT, NO_STORED_PROVIDER_MESSAGE));
        // Only the config-owned parts are overridden here; saveDecisions later receives just the
        // row id, the RAG status, the RAG settings and the user, and no gen-AI fields.
        applyConfigConnectionDefaults(aiSettings);
        RagSettings ragSettings = withStoredConnection(aiSettings.getRagSettings(), stored.getRagSettings());
        aiSettings.setRagSettings(ragSettings);
        applyRagDefaults(aiSettings);

        String updatedBy = contextManagerService.getContext().getUsername();
        // Targets the existing stored row's id, so the stored gen-AI connection is not rewritten;
        // a disabled Visi is expressed only through the toggle below.
        repository.saveDecisions(stored.getId(), aiSettings.isRagEnabled(), aiSettings.getRagSettings(), updatedBy);
        // Switching Visi off here also turns off the Visi-chat feature toggle; switching it
        // back on does not re-enable the toggle.
        if (!aiSettings.isEnabled()) {
            aiFeatureToggleService.setVisiChatEnabled(false, updatedBy);
        }
        return stored.getId();
    }

    /**
     * Keeps the latest stored RAG connection on a gov-mode save with config-owned gen-AI.
     */
    private void keepStoredRagConnection(SystemAiSettingsDto aiSettings) {
        // When no stored row is found, the submitted RAG settings are saved as given.
        repository.findLatest(null)
                .ifPresent(stored -> aiSettings.setRagSettings(
                        withStoredConnection(aiSettings.getRagSettings(), stored.getRagSettings())));
    }

    /**
     * Merges the submitted RAG settings with the stored ones.
     *
     * <p>Without submitted settings the stored ones are used. An unrecorded sharing choice
     * takes the stored recorded one. When no endpoint was submitted, the stored endpoint is
     * kept, and so is the stored snippet count unless a positive one was submitted.</p>
     */
    private static RagSettings withStoredConnection(RagSettings submitted, RagSettings stored) {
        // Mutates and returns the submitted object. Example: submitted endpoint null, count 0 and
        // sharing unrecorded, with stored endpoint E, count 20 and sharing recorded as true, gives
        // endpoint E, count 20 and sharing true. A submitted endpoint keeps the submitted count
        // even when it is zero.
        if (submitted == null) {
            return stored;
        }
        if (stored != null && !submitted.isSharingChoiceRecorded() && stored.isSharingChoiceRecorded()) {
            submitted.setSharingEnabled(stored.isSharingEnabled());
        }
        if (submitted.getEndpoint() == null && stored != null) {
            submitted.setEndpoint(stored.getEndpoint());
            if (submitted.getRetrievalSnippetCount() <= 0) {
                submitted.setRetrievalSnippetCount(stored.getRetrievalSnippetCount());
            }
        }
        return submitted;
    }

    private void restoreVisiChatSwitchOnEnable(SystemAiSettingsDto aiSettings, String updatedBy) {
        // Gov mode never re-enables the toggle from a save, and this check is skipped when the
        // toggle is already on.
        if (!govMode && aiSettings.isEnabled() && !aiFeatureToggleService.isVisiChatEnabled()) {
            aiFeatureToggleService.setVisiChatEnabled(true, updatedBy);
        }
    }

    @Override
    protected List<String> deploymentRagEndpoints() {
        // With config-owned RAG, the config endpoint is reported to the base class as the single
        // deployment endpoint; otherwise the list is empty.
        return configLock.isRagManagedByConfig()
                ? List.of(visiChatDefaultProperties.getRag().getEndpoint())
                : List.of();
    }

    @Override
    protected boolean mayReceiveRagKey(String endpoint) {
        // Only config-owned RAG restricts which endpoints may receive the key.
        return !configLock.isRagManagedByConfig() || super.mayReceiveRagKey(endpoint);
    }

    /**
     * Gov mode neither reads nor writes the local collections settings table.
     */
    private boolean keepsCollectionsInOwnTable() {
        return !govMode;
    }

    /**
     * Layers the persisted collections settings onto the resolved settings; RAG is enabled
     * only when the stored switch and Visi-chat are both on.
     */
    private void applyStoredCollections(SystemAiSettingsResolvedDto resolved, boolean visiChatEnabled) {
        // findOrDefault always yields a row, so any RAG block resolved from the stored row is
        // always replaced. A null stored snippet count falls back to the property default, for
        // example null becomes 15 when the property is unset.
        StoredCollectionsSettings stored = collectionsSettingsRepository.findOrDefault();
        RagSettings ragSettings = new RagSettings();
        ragSettings.setEndpoint(stored.endpoint());
        ragSettings.setRetrievalSnippetCount(
                stored.retrievalSnippetCount() != null ? stored.retrievalSnippetCount() : defaultRetrievalSnippetCount);
        ragSettings.setSharingEnabled(stored.sharingEnabled());
        resolved.setRagSettings(ragSettings);
        resolved.setRagEnabled(stored.enabled() && visiChatEnabled);
    }

    /**
     * Gov mode: local file sharing is shown as allowed only when the
     * {@link GovLocalFileSharing} guard allows it. Mutates the given settings in place.
     */
    private void applyGovLocalFileSharing(SystemAiSettingsResolvedDto resolved) {
        // Without RAG settings nothing is created, so sharing stays absent rather than being
        // forced.
        if (resolved.getRagSettings() != null) {
            resolved.getRagSettings().setSharingEnabled(govLocalFileSharing.isAllowed());
        }
    }

    /**
     * RAG managed by app config: only the RAG status and the admin's sharing
     * decision come from the collections row — the endpoint and the index stay
     * config-owned. Without a decision row RAG defaults to on.
     */
    private void applyStoredCollectionDecisions(SystemAiSettingsResolvedDto resolved,
                                                boolean visiChatEnabled) {
        // find, unlike findOrDefault, shows whether a row exists. With no row, RAG is on (still
        // gated by Visi-chat) and the config sharing value is left untouched.
        Optional<StoredCollectionsSettings> stored = collectionsSettingsRepository.find();
        boolean decidedOn = stored.map(StoredCollectionsSettings::enabled).orElse(true);
        resolved.setRagEnabled(decidedOn && visiChatEnabled);
        if (resolved.getRagSettings() != null && stored.isPresent()) {
            resolved.getRagSettings().setSharingEnabled(stored.get().sharingEnabled());
        }
    }

    /**
     * Builds the collections row to store from the submitted settings. Without submitted
     * RAG settings only the master switch of the stored row changes; a non-positive
     * snippet count is stored as unset.
     */
    private StoredCollectionsSettings mergeCollections(SystemAiSettingsDto aiSettings) {
        // Example: a submission with RAG disabled, count 0 and endpoint null stores disabled, a
        // null endpoint, a null count and the submitted sharing flag; on a later read,
        // applyStoredCollections turns the null count into the default.
        StoredCollectionsSettings stored = collectionsSettingsRepository.findOrDefault();
        RagSettings submitted = aiSettings.getRagSettings();
        if (submitted == null) {
            return stored.withEnabled(aiSettings.isRagEnabled());
        }
        return new StoredCollectionsSettings(
                aiSettings.isRagEnabled(),
                submitted.getEndpoint(),
                submitted.getRetrievalSnippetCount() > 0 ? submitted.getRetrievalSnippetCount() : null,
                submitted.isSharingEnabled()
        );
    }

    /**
     * Overrides the connection-defining fields on the submitted dto with the app-config
     * values for whichever part is config-owned, so client-submitted values for those parts
     * are never persisted.
     */
    private void applyConfigConnectionDefaults(SystemAiSettingsDto aiSettings) {
        if (configLock.isGenAiManagedByConfig()) {
            // The config name is trimmed and upper-cased before valueOf, so " openai " maps to
            // OPENAI; an unknown name throws IllegalArgumentException.
            aiSettings.setFramework(
                    AiFramework.valueOf(visiChatDefaultProperties.getFramework().trim().toUpperCase()));
            aiSettings.setStreaming(visiChatDefaultProperties.isStreamingEnabled());
            // A disabled submission stores empty settings instead of the config endpoint and
            // model.
            aiSettings.setSettings(aiSettings.isEnabled()
                    ? SettingsDeserializationFactory.buildSettings(
                        visiChatDefaultProperties.getEndpoint(), visiChatDefaultProperties.getModel())
                    : SettingsDeserializationFactory.buildEmpty());
        }
        // The RAG override needs a submitted RAG block and never creates one; applyRagDefaults may
        // later add a block holding only a snippet count.
        if (configLock.isRagManagedByConfig() && aiSettings.getRagSettings() != null) {
            VisiChatDefaultProperties.Rag rag = visiChatDefaultProperties.getRag();
            aiSettings.getRagSettings().setEndpoint(rag.getEndpoint());
            aiSettings.getRagSettings().setRetrievalSnippetCount(
                    rag.getSnippetCount() != null ? rag.getSnippetCount() : defaultRetrievalSnippetCount);
        }
    }

    /**
     * Without a feature this is the instance save; otherwise the feature's own provider is
     * saved, rejected when gen-AI is config-owned.
     */
    @Override
    @Transactional(rollbackFor = SQLException.class)
    public long saveSystemAiSettings(SystemAiSettingsDto aiSettings, AiFeature feature) {
        if (feature == null) {
            // Delegating keeps every instance-save rule, including the gov handling, for the
            // null-feature case.
            return saveSystemAiSettings(aiSettings);
        }
        // Feature saves skip the RAG and collections handling of the instance save; only gen-AI
        // ownership is checked. The feature key scopes the stored row to that feature.
        rejectIfGenAiManagedByConfig();
        SettingsDeserializationFactory.deserialize(aiSettings.getFramework(), aiSettings.getSettings());
        String updatedBy = contextManagerService.getContext().getUsername();
        return repository.saveOrUpdate(aiSettings, updatedBy, null, feature.getKey());
    }

    @Override
    public void removeFeatureProvider(AiFeature feature, Long id) {
        // Ownership is checked before the null-id check, so a null id still fails with CONFLICT
        // when gen-AI is config-owned.
        rejectIfGenAiManagedByConfig();
        if (id == null) {
            return;
        }
        repository.removeSettings(id, null, feature.getKey());
    }

    /**
     * The feature's own stored provider; none when no feature is given or gen-AI is
     * config-owned.
     */
    @Override
    public Optional<SystemAiSettingsResolvedDto> getFeatureProvider(AiFeature feature) {
        if (feature == null || configLock.isGenAiManagedByConfig()) {
            return Optional.empty();
        }
        return repository.findEnabledResolved(feature.getKey());
    }

    @Override
    public void disableSystemAiSettings(Long id) {
        // Either config-owned part rejects before the null check, so a null id is a quiet no-op
        // only when both parts are UI-owned.
        rejectIfManagedByConfig();
        if (id == null) {
            return;
        }
        repository.removeSettings(id, null, null);
    }

    private void rejectIfGenAiManagedByConfig() {
        if (configLock.isGenAiManagedByConfig()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, GEN_AI_MANAGED_BY_CONFIG_MESSAGE);
        }
    }

    /** Rejects when EITHER part is app-config-owned. */
    private void rejectIfManagedByConfig() {
        rejectIfGenAiManagedByConfig();
        rejectIfRagManagedByConfig();
    }

    /** Rejects only when the RAG part is config-owned. */
    private void rejectIfRagManagedByConfig() {
        if (configLock.isRagManagedByConfig()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, RAG_MANAGED_BY_CONFIG_MESSAGE);
        }
    }

    /**
     * Overlays the config-built settings onto the repository-resolved ones for the
     * config-owned sections.
     * <ul>
     *   <li>gen-AI locked: framework, settings and streaming come from config; enabled
     *       follows the Visi-chat switch.</li>
     *   <li>RAG locked: RAG settings come from config; ragEnabled follows the Visi-chat
     *       switch (in gov mode, also the stored RAG status).</li>
     * </ul>
     * Whatever isn't locked is taken from the repository, gated by the Visi-chat switch.
     */
    private SystemAiSettingsResolvedDto mergeLockedSections(SystemAiSettingsResolvedDto fromConfig,
                                                            SystemAiSettingsResolvedDto fromDb,
                                                            boolean genAiLocked, boolean ragLocked,
                                                            boolean visiChatEnabled) {
        // With no enabled stored row the config-built dto is returned untouched; the
        // visiChatEnabled passed to buildResolved is then its only gating.
        if (fromDb == null) {
            return fromConfig;
        }
        // fromDb is mutated in place and returned. Example: with gen-AI locked and Visi-chat off,
        // enabled is false whatever the stored flag says.
        if (genAiLocked) {
            fromDb.setFramework(fromConfig.getFramework());
            fromDb.setEnabled(visiChatEnabled);
            fromDb.setSettings(fromConfig.getSettings());
            fromDb.setStreaming(fromConfig.isStreaming());
            fromDb.setGenAiManagedByConfig(true);
        } else {
            fromDb.setEnabled(fromDb.isEnabled() && visiChatEnabled);
        }
        if (ragLocked) {
            // Captured before the RAG block is replaced. Example: gov mode, stored ragEnabled
            // false and Visi-chat on gives RAG off, while outside gov mode the same inputs give
            // RAG on; in gov mode with null config RAG settings, only Visi-chat decides.
            boolean storedRagEnabled = fromDb.isRagEnabled();
            fromDb.setRagSettings(fromConfig.getRagSettings());
            // Gov mode keeps the stored RAG status as well; otherwise only the Visi-chat
            // switch decides.
            if (govMode && fromDb.getRagSettings() != null) {
                fromDb.setRagEnabled(storedRagEnabled && visiChatEnabled);
            } else {
                fromDb.setRagEnabled(visiChatEnabled);
            }
            fromDb.setRagManagedByConfig(true);
        } else {
            // The Visi-chat master switch gates RAG too.
            fromDb.setRagEnabled(fromDb.isRagEnabled() && visiChatEnabled);
        }
        // Set on every merge that has a stored row, so the caller always sees the property
        // default.
        fromDb.setDefaultRetrievalSnippetCount(defaultRetrievalSnippetCount);
        return fromDb;
    }

    private void applyRagDefaults(SystemAiSettingsDto aiSettings) {
        // Only enabled RAG gets defaults. Example: enabled with no block creates one that holds
        // just the default count; enabled with count -1 becomes 15 under the default property;
        // disabled RAG keeps whatever was submitted, including a zero count.
        if (!aiSettings.isRagEnabled()) {
            return;
        }
        if (aiSettings.getRagSettings() == null) {
            RagSettings ragSettings = new RagSettings();
            ragSettings.setRetrievalSnippetCount(defaultRetrievalSnippetCount);
            aiSettings.setRagSettings(ragSettings);
        } else if (aiSettings.getRagSettings().getRetrievalSnippetCount() <= 0) {
            aiSettings.getRagSettings().setRetrievalSnippetCount(defaultRetrievalSnippetCount);
        }
    }

}
