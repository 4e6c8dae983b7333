/*
 * Serves the Generative AI providers page: the named LLM connections (list, create, edit, delete,
 * test saved or unsaved), the providers the deployment configures, and the provider assignment of
 * each feature. Every route passes the per-feature routing flag first, as the feature-toggle routes
 * do; every write then passes the one editability gate, so a read-only (cloud or gov) instance
 * refuses it before the services are called. Writes are attributed to the signed-in username.
 */
package com.calvitra.llmconfig.controller;

import com.calvitra.common.ContextManager;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.llmconfig.dto.LlmConnectionRequest;
import com.calvitra.llmconfig.dto.LlmConnectionResponse;
import com.calvitra.llmconfig.dto.LlmConnectionTestResult;
import com.calvitra.llmconfig.dto.LlmFeatureAssignmentRequest;
import com.calvitra.llmconfig.dto.LlmFeatureStatusResponse;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.DeploymentLlmProviderService;
import com.calvitra.llmconfig.service.LlmConfigModeService;
import com.calvitra.llmconfig.service.LlmConnectionService;
import com.calvitra.llmconfig.service.LlmFeatureAssignmentService;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;

import jakarta.validation.Valid;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/admin", produces = MediaType.APPLICATION_JSON_VALUE)
@RequiredArgsConstructor
public class LlmConnectionController {

    private final LlmConnectionService llmConnectionService;
    private final DeploymentLlmProviderService deploymentLlmProviderService;
    private final LlmFeatureAssignmentService llmFeatureAssignmentService;
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;
    private final LlmConfigModeService llmConfigModeService;
    private final FeatureFlagService featureFlagService;

    @GetMapping("/llm-connections")
    public ResponseEntity<List<LlmConnectionResponse>> listConnections() {
        featureFlagService.requireEnabled(FeatureFlag.LLM_PER_FEATURE_ROUTING);
        return ResponseEntity.ok(llmConnectionService.listAll());
    }

    /** The providers the deployment's configuration supplies, with the features still falling back to them. */
    @GetMapping("/llm-connections/deployment")
    public ResponseEntity<List<LlmConnectionResponse>> listDeploymentProviders() {
        featureFlagService.requireEnabled(FeatureFlag.LLM_PER_FEATURE_ROUTING);
        return ResponseEntity.ok(deploymentLlmProviderService.listProviders());
    }

    @PostMapping("/llm-connections")
    public ResponseEntity<LlmConnectionResponse> createConnection(@Valid @RequestBody LlmConnectionRequest request) {
        requireWritable();
        return ResponseEntity.ok(llmConnectionService.create(request, username()));
    }

    @PutMapping("/llm-connections/{id}")
    public ResponseEntity<LlmConnectionResponse> updateConnection(@PathVariable long id,
            @Valid @RequestBody LlmConnectionRequest request) {
        requireWritable();
        return ResponseEntity.ok(llmConnectionService.update(id, request, username()));
    }

    @DeleteMapping("/llm-connections/{id}")
    public ResponseEntity<Void> deleteConnection(@PathVariable long id) {
        requireWritable();
        llmConnectionService.delete(id, username());
        return ResponseEntity.noContent().build();
    }

    /** Tests the saved connection and answers it with the recorded outcome. */
    @PostMapping("/llm-connections/{id}/test")
    public ResponseEntity<LlmConnectionResponse> testConnection(@PathVariable long id) {
        requireWritable();
        return ResponseEntity.ok(llmConnectionService.testConnection(id));
    }

    /**
     * Tests a form before it is saved; with existingConnectionId, an edit that sends no key is
     * tested with the saved one.
     */
    @PostMapping("/llm-connections/test")
    public ResponseEntity<LlmConnectionTestResult> testDraft(@Valid @RequestBody LlmConnectionRequest request,
            @RequestParam(required = false) Long existingConnectionId) {
        requireWritable();
        return ResponseEntity.ok(llmConnectionService.testDraft(request, existingConnectionId));
    }

    @GetMapping("/llm-feature-assignments")
    public ResponseEntity<List<LlmFeatureStatusResponse>> listFeatures() {
        featureFlagService.requireEnabled(FeatureFlag.LLM_PER_FEATURE_ROUTING);
        return ResponseEntity.ok(Arrays.stream(LlmFeature.values()).map(llmFeatureProviderResolver::describe).toList());
    }

    /** Assigns (or, without a connection id, unassigns) a feature's provider and answers its resulting status. */
    @PutMapping("/llm-feature-assignments/{feature}")
    public ResponseEntity<LlmFeatureStatusResponse> assignFeature(@PathVariable String feature,
            @RequestBody LlmFeatureAssignmentRequest request) {
        requireWritable();
        LlmFeature llmFeature = LlmFeature.fromPublicName(feature)
                .orElseThrow(() -> new IllegalArgumentException("Unknown LLM feature: " + feature));
        llmFeatureAssignmentService.assign(llmFeature, request.connectionId(), request.enabled(), username());
        return ResponseEntity.ok(llmFeatureProviderResolver.describe(llmFeature));
    }

    private void requireWritable() {
        featureFlagService.requireEnabled(FeatureFlag.LLM_PER_FEATURE_ROUTING);
        llmConfigModeService.requireEditable();
    }

    private static String username() {
        return ContextManager.getContext().getUsername();
    }
}
