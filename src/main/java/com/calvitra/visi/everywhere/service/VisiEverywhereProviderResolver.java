/*
 * Picks the provider settings Visi Everywhere runs on and reports whether it can run, branching
 * every public method on the routing mode read fresh on each call. Under capability routing,
 * availability needs both the feature gate and a usable own assignment, looked up through
 * resolveOwnProvider. In flat mode it rests on the deployment-wide chat flag and the Visi
 * Everywhere toggle. resolve and checkHealth follow the same branch, so callers never pick the
 * mode themselves.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.llmconfig.exception.LlmConnectionNotFoundException;
import com.calvitra.llmconfig.exception.LlmFeatureNotConfiguredException;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.llmconfig.service.LlmRoutingMode;
import com.calvitra.llmhealth.LlmHealthService;
import com.calvitra.llmhealth.LlmHealthStatus;
import com.calvitra.proposaloutline.exception.GenAiDisabledException;
import com.calvitra.systemaisettings.dto.ResolvedProviderSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFeature;
import com.calvitra.systemaisettings.service.AiFeatureToggleService;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

/**
 * Decides which provider Visi Everywhere uses and whether it is available.
 *
 * <p>Under capability routing Visi Everywhere uses <em>its own</em> assignment
 * ({@link LlmFeature#VISI_EVERYWHERE}); in flat mode it uses the deployment-wide settings.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiEverywhereProviderResolver {

    /**
     * The reason reported in flat mode when Visi Everywhere is unavailable.
     */
    public static final String INSTANCE_AI_OFF_MESSAGE = "Generative AI features are turned off, so Visi Everywhere is unavailable until they are turned back on.";

    /**
     * The reason reported under capability routing when Visi Everywhere is unavailable.
     */
    public static final String VISI_EVERYWHERE_UNAVAILABLE_MESSAGE = "Visi Everywhere is switched off or has no provider. Assign it a provider and switch it on under Capabilities.";

    /**
     * The routing mode, consulted on every call.
     */
    private final LlmRoutingMode routingMode;

    /**
     * The gate and the feature resolver are used only under capability routing, the settings and
     * toggle services only in flat mode, and the health service in both.
     */
    private final LlmFeatureGate llmFeatureGate;
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;
    private final SystemAiSettingsService systemAiSettingsService;
    private final LlmHealthService llmHealthService;
    private final AiFeatureToggleService aiFeatureToggleService;

    /**
     * Whether Visi Everywhere routes on its own assignment rather than a deployment-wide provider.
     */
    public boolean usesCapabilityRouting() {
        return routingMode.usesAssignments();
    }

    /**
     * Whether Visi Everywhere is available <em>right now</em>: its provider is wired and its
     * capability is on.
     */
    public boolean isAvailable() {
        if (usesCapabilityRouting()) {
            // The && short-circuits, so the provider lookup, and any database error it rethrows,
            // runs only when the gate reports the feature on.
            return llmFeatureGate.isAvailable(LlmFeature.VISI_EVERYWHERE) && resolveOwnProvider().isPresent();
        }
        // Both must hold: chat can be enabled deployment-wide while the Visi Everywhere toggle is
        // off, and then this returns false.
        return systemAiSettingsService.isVisiChatEffectivelyEnabled() && aiFeatureToggleService.isVisiEverywhereEnabled();
    }

    /**
     * Whether Visi Everywhere's provider is available. In flat mode the Visi Everywhere toggle is not
     * consulted; under capability routing this is the same as {@link #isAvailable()}.
     */
    public boolean isProviderAvailable() {
        if (!usesCapabilityRouting()) {
            // The toggle is skipped here, so with chat enabled but the toggle off this returns
            // true while isAvailable returns false.
            return systemAiSettingsService.isVisiChatEffectivelyEnabled();
        }
        return isAvailable();
    }

    /**
     * Why Visi Everywhere is unavailable, as one stable sentence per routing mode.
     */
    public String unavailableReason() {
        // The message is chosen only by mode, not by which check failed, so callers get the same
        // text whether the gate is off or the provider is missing.
        return usesCapabilityRouting()
                ? VISI_EVERYWHERE_UNAVAILABLE_MESSAGE
                : INSTANCE_AI_OFF_MESSAGE;
    }

    /**
     * The provider Visi Everywhere will use for a request.
     *
     * <p>Under capability routing it is Visi Everywhere's own assignment; in flat mode it is the
     * deployment-wide settings.
     *
     * @throws GenAiDisabledException under capability routing, if Visi Everywhere is not available or
     *                                has no usable provider
     */
    public SystemAiSettingsResolvedDto resolve() {
        if (!usesCapabilityRouting()) {
            // Flat mode makes no availability check here and never throws GenAiDisabledException,
            // so callers must check isAvailable first if they need that guard.
            return systemAiSettingsService.getSystemAiSettings(AiFeature.VISI_EVERYWHERE);
        }
        // The gate is checked before the lookup, and both failures throw the same exception, so a
        // caller cannot tell a switched-off feature from a missing provider.
        if (!llmFeatureGate.isAvailable(LlmFeature.VISI_EVERYWHERE)) {
            throw new GenAiDisabledException();
        }
        return resolveOwnProvider()
                .orElseThrow(GenAiDisabledException::new);
    }

    /**
     * Probes the provider Visi Everywhere will use.
     *
     * @return the probed status, or empty if the flat-mode settings are missing or have no framework
     */
    public Optional<LlmHealthStatus> checkHealth() {
        // Under capability routing the probe runs even when the gate is off or no provider is
        // assigned, so this branch always returns a status.
        if (usesCapabilityRouting()) {
            // The feature's own assignment routes the probe.
            return Optional.of(llmHealthService.checkHealth(LlmFeature.VISI_EVERYWHERE));
        }
        // In flat mode resolve reads the deployment-wide settings and never throws, and the null
        // checks below turn missing settings into an empty result instead of a probe.
        SystemAiSettingsResolvedDto settings = resolve();
        if (settings == null || settings.getFramework() == null) {
            return Optional.empty();
        }
        return Optional.of(llmHealthService.checkVisiEverywhereHealth(settings));
    }

    /**
     * The usable provider Visi Everywhere's own assignment points at.
     *
     * <p>A missing configuration or connection reads as "no provider"; database failures propagate;
     * any other runtime failure is logged and also reads as "no provider".
     */
    private Optional<SystemAiSettingsResolvedDto> resolveOwnProvider() {
        try {
            // If the resolver returns null, Optional.of throws NullPointerException, which the
            // last catch logs and turns into empty; a non-null but unusable result is dropped by
            // the filter.
            return Optional.of(llmFeatureProviderResolver.resolve(LlmFeature.VISI_EVERYWHERE))
                    .filter(ResolvedProviderSettings::isUsable);
        } catch (LlmFeatureNotConfiguredException | LlmConnectionNotFoundException e) {
            // Both exceptions mean nothing is assigned, which isAvailable and resolve read as
            // unavailable rather than as an error.
            return Optional.empty();
        } catch (DataAccessException | org.jooq.exception.DataAccessException e) {
            // A failing database is not "no provider".
            throw e;
        } catch (RuntimeException e) {
            // Only the exception's class name is logged, so its message and stack trace are not
            // written out.
            log.warn("Visi Everywhere's provider could not be read: {}", e.getClass().getSimpleName());
            return Optional.empty();
        }
    }

}
