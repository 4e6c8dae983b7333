/*
 * Holds the shared handlers behind the legacy AI settings endpoints, plus the routing guards that
 * subclasses call before writing. The guards read the lazily injected routingMode and throw 409
 * with the shared MANAGED_PER_FEATURE text; they differ only in which routing-mode predicate they
 * check. Reads return a masked copy of the stored provider. Test and save first put the stored
 * credential back into the posted settings through storedOrNull.
 */
package com.calvitra.systemaisettings.controller;

import com.calvitra.llmconfig.service.LlmRoutingMode;
import com.calvitra.systemaisettings.dto.SaveAiSettingsResponse;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.LegacyCredentialMask;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;
import com.calvitra.utils.SystemUtils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ResponseStatusException;

/**
 * Shared logic for the legacy system AI settings endpoints (fetch/test/save/disable).
 * Concrete subclasses supply the constructor and mapping annotations.
 */
@Slf4j
@RequiredArgsConstructor
public abstract class SystemAiSettingsControllerBase {

    /**
     * Sent as the response body when the connection test returns without throwing.
     */
    public static final String TEST_CONNECTION_SUCCESS = "Success - The connection was successful.";

    /**
     * Also used by the subclass as the body for provider removal.
     */
    protected static final String SYSTEM_SETTINGS_MESSAGE = "We have successfully updated your system settings.";

    /** Routing mode deciding whether instance-wide AI settings may be changed. */
    @Lazy
    @Autowired
    protected LlmRoutingMode routingMode;

    /**
     * Reject mutating a legacy instance default while the routing mode consults
     * per-feature assignments: such writes would be shadowed, so refuse rather than
     * report success.
     */
    protected void rejectWhileRoutedPerFeature() {
        // Checks consultsAssignments, a different predicate from usesAssignments in
        // rejectWhilePerFeatureRoutingEnabled; callers choose which guard applies.
        if (routingMode.consultsAssignments()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, MANAGED_PER_FEATURE);
        }
    }

    /** The 409 copy for a write the instance cannot accept while capabilities are managed
     * per feature. Shared by the guards so the message stays consistent. */
    static final String MANAGED_PER_FEATURE =
            "AI providers are managed per capability on this instance. Use the Generative AI providers page.";

    /**
     * Reject an instance-wide change while per-feature routing uses assignments.
     */
    protected void rejectWhilePerFeatureRoutingEnabled() {
        // Throws the same status and message as rejectWhileRoutedPerFeature, so clients need to
        // match only one response.
        if (routingMode.usesAssignments()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, MANAGED_PER_FEATURE);
        }
    }

    public ResponseEntity<SystemAiSettingsResolvedDto> fetchSystemAiSettings() {
        // Render the legacy default-AI provider masked so its apiKey never leaves the server.
        return ResponseEntity.ok(LegacyCredentialMask.maskedCopy(systemAiSettingsService.getSystemAiSettings()));
    }

    public ResponseEntity<String> performTestAiSettings(SystemAiSettingsDto aiSettings) {
        // On CLOUD and GOV instances the provider configuration is read-only.
        if (SystemUtils.isCloudMode() || SystemUtils.isGovMode()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "Provider configuration for this instance is managed by application configuration and is read-only.");
        }
        // An unchanged credential arrives as the echoed mask; merge the stored key back so
        // the connection test uses the real credential.
        systemAiSettingsService.testAiSettings(LegacyCredentialMask.withStoredCredential(aiSettings, storedOrNull()));
        // Reached only when testAiSettings returns normally; a failed test leaves as the service's
        // exception.
        return ResponseEntity.ok(TEST_CONNECTION_SUCCESS);
    }

    public ResponseEntity<SaveAiSettingsResponse> persistAiSettings(SystemAiSettingsDto aiSettings) {
        // Merge-save: the UI re-submits the rendered (masked) form, so keep the stored
        // credential when the posted key is the mask. Best-effort stored lookup: null on first save.
        long id = systemAiSettingsService.saveSystemAiSettings(
                LegacyCredentialMask.withStoredCredential(aiSettings, storedOrNull()));
        // The id comes from the service's save.
        return ResponseEntity.ok(SaveAiSettingsResponse.builder().id(id).build());
    }

    /** Best-effort stored legacy default provider for the masked-credential merge; {@code null}
     * when the lookup fails, so no key is inherited. */
    private SystemAiSettingsResolvedDto storedOrNull() {
        try {
            return systemAiSettingsService.getSystemAiSettings();
        } catch (RuntimeException ex) {
            // A failed lookup gives null, so the merge has no stored key to copy into a masked
            // submission.
            return null;
        }
    }

    /**
     * This method applies no guard of its own; the subclass endpoint runs the routing guard before
     * calling it.
     */
    public ResponseEntity<String> performDisableAiSettings(Long id) {
        systemAiSettingsService.disableSystemAiSettings(id);
        return ResponseEntity.ok(SYSTEM_SETTINGS_MESSAGE);
    }

    /**
     * Being final, this is the only field in the Lombok-generated constructor; routingMode is not
     * final and is set by field injection instead.
     */
    private final SystemAiSettingsService systemAiSettingsService;
}
