/*
 * Exposes an admin PUT that switches one LLM feature on or off and answers with that feature's
 * resulting status. A request first passes the per-feature routing flag, then has its path name
 * resolved to a feature, then meets a mode check that depends on which feature it is. Only after
 * all of these pass is the switch recorded under the caller's username. Every refusal is an
 * exception thrown before the assignment service is called, so a rejected request changes nothing.
 */
package com.calvitra.llmconfig.controller;

import com.calvitra.common.ContextManager;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.llmconfig.dto.LlmFeatureStatusResponse;
import com.calvitra.llmconfig.dto.LlmFeatureToggleRequest;
import com.calvitra.llmconfig.exception.LlmConfigReadOnlyException;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmConfigModeService;
import com.calvitra.llmconfig.service.LlmFeatureAssignmentService;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(value = "/api/admin/llm-feature-toggles", produces = MediaType.APPLICATION_JSON_VALUE)
@RequiredArgsConstructor
public class LlmFeatureToggleController {

    private final LlmFeatureAssignmentService llmFeatureAssignmentService;
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;
    private final LlmConfigModeService llmConfigModeService;
    private final FeatureFlagService featureFlagService;

    /**
     * Switches an LLM feature on or off and returns its resulting status.
     */
    @PutMapping("/{feature}")
    public ResponseEntity<LlmFeatureStatusResponse> switchFeature(
            @PathVariable String feature,
            @RequestBody LlmFeatureToggleRequest request) {
        // The flag is checked before the name is resolved, so with routing off even an unknown
        // feature name gets the flag error rather than the unknown-name one.
        featureFlagService.requireEnabled(FeatureFlag.LLM_PER_FEATURE_ROUTING);
        LlmFeature llmFeature = resolveSwitchableFeature(feature);
        // Each feature group has its own gate: visi-everywhere needs its own flag and a read-only
        // instance, and image-generation needs a read-only instance. Every other feature needs
        // governed mode, so technical-alignment on a cloud instance throws
        // LlmConfigReadOnlyException.
        if (llmFeature == LlmFeature.VISI_EVERYWHERE) {
            featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
            requireReadOnlyMode();
        } else if (llmFeature == LlmFeature.IMAGE_GENERATION) {
            requireReadOnlyMode();
        } else {
            requireGovMode();
        }
        // The username is read only after every check has passed, so rejected requests are neither
        // logged nor attributed.
        String username = ContextManager.getContext().getUsername();
        log.info("Switching LLM feature: feature={}, enabled={}, user={}", feature, request.enabled(), username);
        llmFeatureAssignmentService.switchFeature(llmFeature, request.enabled(), username);
        // The status is built after the switch is stored, so the response shows the feature's
        // state after this change.
        return ResponseEntity.ok(llmFeatureProviderResolver.describe(llmFeature));
    }

    /**
     * Cloud instances are read-only; any other instance must run in governed mode.
     */
    private void requireGovMode() {
        // Cloud is tested first, so a cloud instance always gets the read-only exception, whatever
        // isGovMode would return.
        if (llmConfigModeService.isCloud()) {
            throw new LlmConfigReadOnlyException();
        }
        if (!llmConfigModeService.isGovMode()) {
            throw new IllegalArgumentException("On this instance a capability is switched through its provider assignment");
        }
    }

    /**
     * Only instances whose provider configuration is read-only switch these features here.
     */
    private void requireReadOnlyMode() {
        if (!llmConfigModeService.isReadOnly()) {
            throw new IllegalArgumentException("On this instance a capability is switched through its provider assignment");
        }
    }

    /**
     * The match is exact and case-sensitive. visi-chat is filtered out, so a request for it fails
     * with the same unknown-feature error as a name that does not exist.
     */
    private LlmFeature resolveSwitchableFeature(String featureName) {
        return LlmFeature.fromPublicName(featureName)
                .filter((llmFeature) -> llmFeature != LlmFeature.VISI_CHAT)
                .orElseThrow(() -> new IllegalArgumentException("Unknown switchable LLM feature: " + featureName));
    }
}
