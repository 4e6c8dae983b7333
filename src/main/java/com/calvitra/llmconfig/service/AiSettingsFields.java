/*
 * Maps an AiSettings value to one of four provider fields by testing its runtime type against the
 * known provider classes. The caller makes a single call to read an endpoint, region,
 * authentication method or credential, whatever provider is configured. Every accessor is static
 * and keeps no state. Each returns null both for a provider without the field and for a null
 * argument, because instanceof is false for null.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.LiteLlmSettings;
import com.calvitra.systemaisettings.model.OllamaSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;

/**
 * Reads the provider-specific fields of the variant {@link AiSettings}
 * hierarchy, so callers need no chain of {@code instanceof} checks.
 *
 * <p>Each accessor returns {@code null} for a provider that has no such
 * field.</p>
 */
final class AiSettingsFields {

    private AiSettingsFields() {
    }

    /**
     * Bedrock is the only listed provider with no endpoint here, so a Bedrock setting yields null,
     * the same as an unlisted subtype.
     */
    static String endpointOf(AiSettings settings) {
        if (settings instanceof AzureSettings azure) {
            return azure.getEndpoint();
        }
        if (settings instanceof LiteLlmSettings liteLlm) {
            return liteLlm.getEndpoint();
        }
        if (settings instanceof OllamaSettings ollama) {
            return ollama.getEndpoint();
        }
        if (settings instanceof OpenAiSettings openAi) {
            return openAi.getEndpoint();
        }
        return null;
    }

    static String regionOf(AiSettings settings) {
        return settings instanceof BedrockSettings bedrock ? bedrock.getRegion() : null;
    }

    static String authMethodOf(AiSettings settings) {
        return settings instanceof BedrockSettings bedrock ? bedrock.getAuthenticationMethod() : null;
    }

    /**
     * The credential is the API key for Azure and OpenAI but the bearer token for LiteLLM and
     * Bedrock; Ollama has none and gets null.
     */
    static String credentialOf(AiSettings settings) {
        if (settings instanceof AzureSettings azure) {
            return azure.getApiKey();
        }
        if (settings instanceof OpenAiSettings openAi) {
            return openAi.getApiKey();
        }
        if (settings instanceof LiteLlmSettings liteLlm) {
            return liteLlm.getBearerToken();
        }
        if (settings instanceof BedrockSettings bedrock) {
            return bedrock.getBearerToken();
        }
        return null;
    }
}
