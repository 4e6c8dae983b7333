/*
 * Turns a connection's fields into the provider-specific AiSettings subtype, with the credential
 * placed in the field that provider uses. Three entry points feed one private switch: a saved row
 * whose key is decrypted with the cipher passed in, a row with an already-plain key, and a raw
 * request. usesCredential holds the shared rule for which providers keep a key, which the
 * connection service uses to keep, clear or require one.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.documentstore.db.tables.pojos.LlmConnection;
import com.calvitra.llmconfig.dto.LlmConnectionRequest;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.LiteLlmSettings;
import com.calvitra.systemaisettings.model.OllamaSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;

import org.springframework.stereotype.Component;

/**
 * The single conversion point from a stored {@link LlmConnection} to the runtime
 * {@link AiSettings} model.
 *
 * Stateless: the cipher is passed in rather than held, so the same mapper turns a
 * persisted connection into runtime settings and builds settings for a not-yet-saved
 * test draft.
 */
@Component
public class LlmConnectionSettingsMapper {

    /**
     * Builds the runtime {@link AiSettings} for a persisted connection, decrypting the
     * stored credential and routing it to the framework's own credential field. A
     * connection with no stored credential leaves the field unset.
     */
    public AiSettings toAiSettings(LlmConnection connection, LlmCredentialCipher credentialCipher) {
        // Only a non-null column is decrypted; an unreadable key throws
        // LlmCredentialUnreadableException out of this method.
        String apiKey = connection.getApiKey() == null
                ? null
                : credentialCipher.decrypt(connection.getApiKey(),
                        Boolean.TRUE.equals(connection.getApiKeyEncrypted()));
        return buildSettings(
                AiFramework.valueOf(connection.getFramework()),
                connection.getEndpoint(),
                connection.getModel(),
                connection.getRegion(),
                connection.getAuthMethod(),
                apiKey);
    }

    /**
     * Builds {@link AiSettings} for a connection with a plaintext credential, so no
     * decryption happens here.
     */
    public AiSettings withCredential(LlmConnection connection, String plainApiKey) {
        // The key may be the service's placeholder during validation; it is placed into the
        // settings unchanged either way.
        return buildSettings(
                AiFramework.valueOf(connection.getFramework()),
                connection.getEndpoint(),
                connection.getModel(),
                connection.getRegion(),
                connection.getAuthMethod(),
                plainApiKey);
    }

    /**
     * Whether the provider authenticates with an API key stored on the connection.
     */
    public static boolean usesCredential(AiFramework framework, String authMethod) {
        // An exhaustive switch rather than an equality test: a framework added to the enum
        // is then a compile error here, forcing its credential model to be decided instead
        // of silently defaulting to "uses no credential".
        return switch (framework) {
            case AZURE_OPENAI, OPENAI, LITELLM -> true;
            case OLLAMA -> false;
            // Bedrock needs a key only with the TOKEN method; a null or any other method means
            // none.
            case BEDROCK -> "TOKEN".equals(authMethod);
        };
    }

    /**
     * Builds {@link AiSettings} from a not-yet-saved connection form. The credential is
     * the plaintext the admin just typed, so no decryption happens here.
     */
    public AiSettings toAiSettings(LlmConnectionRequest request, String resolvedApiKey) {
        // Uses the request fields as sent, without the trimming and blank-to-null the service's
        // fromRequest applies.
        return buildSettings(
                AiFramework.valueOf(request.framework()),
                request.endpoint(),
                request.model(),
                request.region(),
                request.authMethod(),
                resolvedApiKey);
    }

    /**
     * Per-framework mapping of the endpoint, model and credential fields.
     */
    private AiSettings buildSettings(AiFramework framework, String endpoint, String model,
                                     String region, String authMethod, String apiKey) {
        // Each call builds a new settings object, so no state is shared between calls.
        return switch (framework) {
            case AZURE_OPENAI -> {
                AzureSettings s = new AzureSettings();
                s.setEndpoint(endpoint);
                s.setModel(model);
                s.setApiKey(apiKey);
                yield s;
            }
            case OPENAI -> {
                OpenAiSettings s = new OpenAiSettings();
                s.setEndpoint(endpoint);
                s.setModel(model);
                s.setApiKey(apiKey);
                yield s;
            }
            case LITELLM -> {
                LiteLlmSettings s = new LiteLlmSettings();
                s.setEndpoint(endpoint);
                s.setModel(model);
                // LiteLLM receives the key as a bearer token rather than an API key.
                s.setBearerToken(apiKey);
                yield s;
            }
            case OLLAMA -> {
                OllamaSettings s = new OllamaSettings();
                // Ollama gets no key, even when one is passed.
                s.setEndpoint(endpoint);
                s.setModel(model);
                yield s;
            }
            case BEDROCK -> {
                // The endpoint argument is not used here; Bedrock gets the region instead.
                BedrockSettings s = new BedrockSettings();
                s.setModel(model);
                s.setRegion(region);
                // Without a method the settings keep their default authentication method.
                if (authMethod != null) {
                    s.setAuthenticationMethod(authMethod);
                }
                // Only the token path carries a stored credential.
                if (s.usesToken()) {
                    s.setBearerToken(apiKey);
                }
                yield s;
            }
        };
    }
}
