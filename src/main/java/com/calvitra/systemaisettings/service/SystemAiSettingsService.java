/*
 * Declares the operations for reading, testing, saving and disabling the system AI settings,
 * together with the operator-facing failure messages and RAG probe paths that implementations
 * share. Default methods let an implementation without per-feature providers still serve callers.
 * Feature lookups fall back to the single system settings, feature saves and removals answer
 * NOT_FOUND, and both usability checks report true. Chat settings resolve in a chain, from
 * deployment chat to System Health chat to the system settings, so overriding one link changes
 * every link that falls back to it.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFeature;
import com.calvitra.systemaisettings.model.AiFramework;

import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

@Component
public interface SystemAiSettingsService {

    /**
     * Interface fields are implicitly public, static and final, so implementations and the shared
     * base class read these directly.
     */
    static final String TEST_CONNECTION_FAILED_AI = "Failed - We were unable to connect using the provided AI settings.";
    static final String TEST_CONNECTION_MODEL_NOT_ACCEPTED =
            "Failed - The model alias was not accepted by the LiteLLM gateway.";
    static final String RAG_ENDPOINT_MISSING = "Failed - Enter a retrieval endpoint before testing the connection.";
    /**
     * Ends with a colon and space because the endpoint check appends the trimmed endpoint the
     * operator entered.
     */
    static final String RAG_ENDPOINT_MALFORMED =
            "Failed - The retrieval endpoint must be a full URL starting with http:// or https://: ";
    /**
     * The redirect check appends the scheme, host and port from the Location header, or a note
     * that none was given.
     */
    static final String TEST_CONNECTION_FAILED_RAG_REDIRECT =
            "Failed - The RAG endpoint URL responded with a redirect. Please use the canonical URL: ";
    /**
     * Appended as-is to the operator's endpoint to form the health probe URL, and the next path
     * forms the retrieval probe URL.
     */
    static final String RAG_PING_ENDPOINT = "/actuator/health";
    static final String RAG_INDEXED_LIST_ENDPOINT = "/indexed/list";
    /**
     * Header name under which the server's RAG key is sent, only to endpoints that pass the
     * same-origin check.
     */
    static final String X_API_KEY = "x-api-key";

    /**
     * Return the system AI settings
     *
     * @return the resolved settings, which may be null if no settings exist.
     */
    SystemAiSettingsResolvedDto getSystemAiSettings();

    /**
     * Return the system AI settings resolved for a specific visible-AI feature.
     * The default implementation ignores the feature.
     *
     * @param feature the visible-AI feature being resolved
     * @return the feature's resolved DTO, or null if none is configured
     */
    default SystemAiSettingsResolvedDto getSystemAiSettings(AiFeature feature) {
        return getSystemAiSettings();
    }

    /**
     * Return the LLM settings
     *
     * @param framework the AI framework used
     * @return the resolved LLM settings for the specified framework
     */
    SystemAiSettingsResolvedDto getLLMSettings(AiFramework framework);

    /**
     * Test AI settings
     */
    void testAiSettings(SystemAiSettingsDto systemAiSettings);

    /**
     * Save system AI settings.
     *
     * @return the persisted row id.
     */
    long saveSystemAiSettings(SystemAiSettingsDto systemAiSettings);

    /**
     * Disable the system AI settings
     */
    void disableSystemAiSettings(Long aiSettingsId);

    /**
     * Feature-aware save. The default rejects the request with NOT_FOUND.
     */
    default long saveSystemAiSettings(SystemAiSettingsDto systemAiSettings, AiFeature feature) {
        throw new ResponseStatusException(HttpStatus.NOT_FOUND);
    }

    /**
     * Remove a per-feature provider. The default rejects the request with NOT_FOUND.
     */
    default void removeFeatureProvider(AiFeature feature, Long id) {
        throw new ResponseStatusException(HttpStatus.NOT_FOUND);
    }

    /**
     * The per-feature provider for the given feature. The default has none.
     */
    default Optional<SystemAiSettingsResolvedDto> getFeatureProvider(AiFeature feature) {
        return Optional.empty();
    }

    /**
     * Whether visi-chat is effectively usable. The default always reports it as usable.
     */
    default boolean isVisiChatEffectivelyEnabled() {
        return true;
    }

    /**
     * Whether RAG / document-grounded retrieval is effectively usable. The default always reports it as usable.
     */
    default boolean isRagEffectivelyEnabled() {
        return true;
    }

    /**
     * Settings used by System Health chat. Falls back to the system settings.
     */
    default SystemAiSettingsResolvedDto getSystemHealthChatSettings() {
        return getSystemAiSettings();
    }

    /**
     * Settings used by Visi Chat. Falls back to the System Health chat settings.
     */
    default SystemAiSettingsResolvedDto getDeploymentVisiChatSettings() {
        return getSystemHealthChatSettings();
    }
}
