/*
 * Serves the /genAiSettings REST endpoints for the instance-wide AI provider, the Visi Chat and
 * analysis toggles, and the Visi Everywhere feature and its provider. The legacy fetch, test, save
 * and disable calls go to the base class, which shares this controller's settings service. Most
 * writes first pass a routing-mode guard that throws 409 CONFLICT. The save and Visi Chat toggle
 * endpoints read a toggle before and after the write and log an activity only when its value
 * changed. Every Visi Everywhere endpoint starts with a feature-flag check, masks the stored
 * credential when reading it, and merges the stored key back in when saving.
 */
package com.calvitra.systemaisettings.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmConfigActivityRecorder;
import com.calvitra.llmconfig.service.LlmConfigModeService;
import com.calvitra.llmhealth.LlmHealthService;
import com.calvitra.systemaisettings.dto.AiFeatureStateDto;
import com.calvitra.systemaisettings.dto.AiFeatureToggleRequest;
import com.calvitra.systemaisettings.dto.AnalysisLlmInfoDto;
import com.calvitra.systemaisettings.dto.SaveAiSettingsResponse;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.dto.VisiEverywhereFeatureDto;
import com.calvitra.systemaisettings.model.AiFeature;
import com.calvitra.systemaisettings.service.AiFeatureDisableSweepService;
import com.calvitra.systemaisettings.service.AiFeatureToggleService;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.LegacyCredentialMask;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;
import com.calvitra.visi.everywhere.service.VisiEverywhereProviderResolver;

import jakarta.validation.Valid;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(value = "/genAiSettings")
@Slf4j
public class SystemAiSettingsController extends SystemAiSettingsControllerBase {

    /**
     * This is the same service instance passed to super; here it is also used to read the RAG flag
     * and to store, read and remove the Visi Everywhere provider.
     */
    private final SystemAiSettingsService systemAiSettingsService;
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;
    private final LlmHealthService llmHealthService;
    private final AiFeatureToggleService aiFeatureToggleService;
    private final ContextManagerService contextManagerService;
    /**
     * Called only when the analysis capability is explicitly switched off.
     */
    private final AiFeatureDisableSweepService disableSweepService;
    /**
     * Receives only edge events, meaning calls made when a toggle really changed value, never one
     * per request.
     */
    private final LlmConfigActivityRecorder activityRecorder;

    /**
     * Injected lazily, so they are resolved only on first use. The Visi Everywhere
     * dependencies are only used behind a {@link FeatureFlag#VISI_EVERYWHERE} check.
     */
    @Lazy
    @Autowired
    private VisiEverywhereProviderResolver visiEverywhereProviderResolver;

    /**
     * Every Visi Everywhere endpoint calls this first, so the flag check comes before any other
     * work or guard.
     */
    @Lazy
    @Autowired
    private FeatureFlagService featureFlagService;

    /**
     * Read only inside rejectInGovWhilePerFeatureSwitchesApply, after
     * routingMode.usesAssignments() has returned true, because && short-circuits.
     */
    @Lazy
    @Autowired
    private LlmConfigModeService llmConfigModeService;

    public SystemAiSettingsController(SystemAiSettingsService systemAiSettingsService,
                                      ConfiguredLlmProviderResolver configuredLlmProviderResolver,
                                      LlmHealthService llmHealthService,
                                      AiFeatureToggleService aiFeatureToggleService,
                                      ContextManagerService contextManagerService,
                                      AiFeatureDisableSweepService disableSweepService,
                                      LlmConfigActivityRecorder activityRecorder) {
        // The base class keeps its own reference to the service and uses it for fetch, test, save
        // and disable.
        super(systemAiSettingsService);
        this.systemAiSettingsService = systemAiSettingsService;
        this.configuredLlmProviderResolver = configuredLlmProviderResolver;
        this.llmHealthService = llmHealthService;
        this.aiFeatureToggleService = aiFeatureToggleService;
        this.contextManagerService = contextManagerService;
        this.disableSweepService = disableSweepService;
        this.activityRecorder = activityRecorder;
    }

    @GetMapping("/ai")
    public ResponseEntity<SystemAiSettingsResolvedDto> getSystemAiSettings() {
        return super.fetchSystemAiSettings();
    }

    @PostMapping("/ai/test")
    public ResponseEntity<String> testAiSettings(@RequestBody SystemAiSettingsDto aiSettings) {
        // Throws 409 before any connection test while the routing mode consults per-feature
        // assignments.
        rejectWhileRoutedPerFeature();
        return super.performTestAiSettings(aiSettings);
    }

    @PostMapping("/ai/save")
    public ResponseEntity<SaveAiSettingsResponse> saveAiSettings(@RequestBody SystemAiSettingsDto aiSettings) {
        rejectWhileRoutedPerFeature();
        // Capture the toggle states BEFORE the write so a save that doesn't actually
        // flip either one records nothing.
        boolean wasRagEnabled = isRagEnabled(systemAiSettingsService.getSystemAiSettings());
        boolean wasVisiChatEnabled = aiFeatureToggleService.isVisiChatEnabled();

        // If the save throws, the exception leaves the method and no activity is logged for this
        // request.
        ResponseEntity<SaveAiSettingsResponse> response = super.persistAiSettings(aiSettings);

        // Record a collections switch only when the save changed the RAG setting,
        // attributed to the current user.
        boolean ragEnabledNow = isRagEnabled(systemAiSettingsService.getSystemAiSettings());
        // Example: RAG off before the save and on after it calls collectionsSwitched(user, true);
        // a save that keeps RAG on logs nothing. Because isRagEnabled treats null settings as
        // false, a first save that turns RAG on also counts as a switch.
        if (ragEnabledNow != wasRagEnabled) {
            activityRecorder.collectionsSwitched(contextManagerService.getContext().getUsername(), ragEnabledNow);
        }

        // Same edge detection for Visi Chat — only a save that actually flips it
        // records anything.
        boolean visiChatEnabledNow = aiFeatureToggleService.isVisiChatEnabled();
        // The Visi Chat state is read again after the save, so only a save that changed it
        // triggers capabilitySwitched.
        if (visiChatEnabledNow != wasVisiChatEnabled) {
            activityRecorder.capabilitySwitched(contextManagerService.getContext().getUsername(),
                    LlmFeature.VISI_CHAT, visiChatEnabledNow);
        }
        return response;
    }

    @DeleteMapping("/ai/disable")
    public ResponseEntity<String> disableAiSettings(@RequestParam(required = false) Long id) {
        rejectWhileRoutedPerFeature();
        // The id is optional and is passed through unchanged, possibly null.
        return super.performDisableAiSettings(id);
    }

    @GetMapping("/analysis-llm")
    public ResponseEntity<AnalysisLlmInfoDto> getAnalysisLlmInfo() {
        rejectWhileRoutedPerFeature();
        // describe() supplies the base info; toBuilder copies it and overrides only the two flags
        // below.
        AnalysisLlmInfoDto info = configuredLlmProviderResolver.describe();
        // Report whether the configured analysis provider is currently healthy.
        boolean enabled = llmHealthService.checkConfiguredAnalysisHealth().available();
        // The two flags do not depend on each other: an admin toggle that is on with an unhealthy
        // provider gives enabled=false and adminEnabled=true.
        return ResponseEntity.ok(
                info.toBuilder()
                        .enabled(enabled)
                        .adminEnabled(aiFeatureToggleService.isAnalysisToggleOn())
                        .build());
    }

    @PutMapping("/ai/enabled")
    public ResponseEntity<Void> setVisiChatEnabled(@Valid @RequestBody AiFeatureToggleRequest request) {
        rejectWhileRoutedPerFeature();
        // The username is read once and used both for the stored toggle and for the activity
        // record.
        String updatedBy = contextManagerService.getContext().getUsername();
        // Records a capability switch only when the toggle actually changes.
        boolean wasVisiChatEnabled = aiFeatureToggleService.isVisiChatEnabled();
        aiFeatureToggleService.setVisiChatEnabled(request.enabled(), updatedBy);
        // Boolean.TRUE.equals maps a null request.enabled to false, so the edge check treats null
        // as "disabled". Example: was true and request null gives enabled=false, which differs and
        // logs a switch to false.
        boolean enabled = Boolean.TRUE.equals(request.enabled());
        if (enabled != wasVisiChatEnabled) {
            activityRecorder.capabilitySwitched(updatedBy, LlmFeature.VISI_CHAT, enabled);
        }
        return ResponseEntity.noContent().build();
    }

    // ---------------------------------------------------------------------
    // Visi Everywhere — only reachable when the feature flag is on.
    // ---------------------------------------------------------------------

    @GetMapping("/ai/visi-everywhere")
    public ResponseEntity<VisiEverywhereFeatureDto> getVisiEverywhereState() {
        featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
        // Report the admin enable toggle and, only when a provider is available, the
        // provider connection health.
        AiFeatureStateDto stored = aiFeatureToggleService.findState(AiFeature.VISI_EVERYWHERE).orElse(null);
        // The lazy field is read once into a local, so the availability check, the reason and the
        // health probe all use the same reference.
        VisiEverywhereProviderResolver resolver = visiEverywhereProviderResolver;
        boolean providerAvailable = resolver.isProviderAvailable();
        // updatedBy and updatedAt stay null when no toggle state has been stored yet;
        // instanceAiEnabled repeats the provider availability.
        VisiEverywhereFeatureDto.VisiEverywhereFeatureDtoBuilder state = VisiEverywhereFeatureDto.builder()
                .enabled(aiFeatureToggleService.isVisiEverywhereEnabled())
                .updatedBy(stored == null ? null : stored.updatedBy())
                .updatedAt(stored == null ? null : stored.updatedAt())
                .instanceAiEnabled(providerAvailable);
        // No provider → report it unavailable with the reason instead of probing.
        if (!providerAvailable) {
            return ResponseEntity.ok(state
                    .connectionAvailable(false)
                    .connectionMessage(resolver.unavailableReason())
                    .build());
        }
        // Provider present → add its health result when one is returned.
        return ResponseEntity.ok(resolver.checkHealth()
                .map(health -> state.provider(health.provider())
                        .connectionAvailable(health.available())
                        .connectionMessage(health.message()))
                .orElse(state).build());
    }

    @PutMapping("/ai/visi-everywhere/enabled")
    public ResponseEntity<Void> setVisiEverywhereEnabled(@Valid @RequestBody AiFeatureToggleRequest request) {
        // The routing guard here is rejectWhilePerFeatureRoutingEnabled, which tests
        // usesAssignments, unlike the consultsAssignments guard on the other writes. This toggle
        // logs no activity, unlike the Visi Chat toggle.
        featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
        // Instance-wide capability switch — rejected in per-feature mode, where each
        // capability is routed by its own assigned provider.
        rejectWhilePerFeatureRoutingEnabled();
        String updatedBy = contextManagerService.getContext().getUsername();
        // request.enabled() is passed as received, with no null mapping.
        aiFeatureToggleService.setVisiEverywhereEnabled(request.enabled(), updatedBy);
        return ResponseEntity.noContent().build();
    }

    // ---------------------------------------------------------------------
    // Visi Everywhere system provider, gated by the feature flag.
    // ---------------------------------------------------------------------

    @GetMapping("/ai/visi-everywhere/provider")
    public ResponseEntity<SystemAiSettingsResolvedDto> getVisiEverywhereProvider() {
        featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
        // Render the stored provider masked so the apiKey never leaves the server; absent
        // provider renders as an empty 204.
        return systemAiSettingsService.getFeatureProvider(AiFeature.VISI_EVERYWHERE)
                .map(LegacyCredentialMask::maskedCopy)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    @PostMapping("/ai/visi-everywhere/provider/save")
    public ResponseEntity<SaveAiSettingsResponse> saveVisiEverywhereProvider(@RequestBody SystemAiSettingsDto aiSettings) {
        // The flag check runs before the routing guard, so a disabled flag decides the outcome
        // before routing mode does.
        featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
        rejectWhileRoutedPerFeature();
        // Merge the masked-credential sentinel back to the stored apiKey so a save
        // that re-submits the rendered (masked) form keeps the real credential.
        SystemAiSettingsDto withKey = LegacyCredentialMask.withStoredCredential(
                aiSettings, storedVisiEverywhereProviderOrNull());
        // The feature-scoped overload stores the block as the Visi Everywhere provider, not as the
        // instance default; the id it returns goes into the response.
        long id = systemAiSettingsService.saveSystemAiSettings(withKey, AiFeature.VISI_EVERYWHERE);
        return ResponseEntity.ok(SaveAiSettingsResponse.builder().id(id).build());
    }

    @DeleteMapping("/ai/visi-everywhere/provider")
    public ResponseEntity<String> removeVisiEverywhereProvider(@RequestParam(required = false) Long id) {
        featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
        rejectWhileRoutedPerFeature();
        // The id is optional and goes to the service unchanged, possibly null.
        systemAiSettingsService.removeFeatureProvider(AiFeature.VISI_EVERYWHERE, id);
        return ResponseEntity.ok(SYSTEM_SETTINGS_MESSAGE);
    }

    @PutMapping("/analysis-llm/enabled")
    public ResponseEntity<Void> setAnalysisAiEnabled(@Valid @RequestBody AiFeatureToggleRequest request) {
        // Instance-wide capability switch — rejected while capabilities are routed per feature.
        rejectWhileRoutedPerFeature();
        // Also rejected on GOV while per-feature routing applies.
        rejectInGovWhilePerFeatureSwitchesApply();
        // Both guards run before the username is read or any state is written.
        String updatedBy = contextManagerService.getContext().getUsername();
        aiFeatureToggleService.setAnalysisAiEnabled(request.enabled(), updatedBy);
        // The sweep runs only for an explicit FALSE, and only after the toggle is stored. A null
        // or true value stores the toggle without a sweep.
        if (Boolean.FALSE.equals(request.enabled())) {
            disableSweepService.sweepAnalysisWork();
        }
        return ResponseEntity.noContent().build();
    }

    /**
     * Rejects instance-wide AI switches on a governance instance while per-capability
     * routing uses assignments.
     */
    private void rejectInGovWhilePerFeatureSwitchesApply() {
        // When usesAssignments() is false the check stops there, so llmConfigModeService is never
        // touched outside per-feature routing.
        if (routingMode.usesAssignments() && llmConfigModeService.isGovMode()) {
            // Same message as rejectWhilePerFeatureRoutingEnabled — one copy a frontend can match.
            throw new ResponseStatusException(HttpStatus.CONFLICT, MANAGED_PER_FEATURE);
        }
    }

    /** Best-effort stored Visi Everywhere block for the masked-credential merge; {@code null}
     * when none is stored or the lookup fails, so no key is inherited. */
    private SystemAiSettingsResolvedDto storedVisiEverywhereProviderOrNull() {
        try {
            return systemAiSettingsService.getFeatureProvider(AiFeature.VISI_EVERYWHERE).orElse(null);
        } catch (RuntimeException ex) {
            // Swallowing the failure makes the merge see no stored block, so a masked key cannot
            // pick up a real credential.
            return null;
        }
    }

    private static boolean isRagEnabled(SystemAiSettingsResolvedDto settings) {
        // Null settings, such as before any save, count as RAG disabled.
        return settings != null && settings.isRagEnabled();
    }

}
