/*
 * Turns resolved provider settings into one hex string that changes whenever the framework, model
 * or a provider-specific target field changes. of appends the framework name, the model and then
 * the endpoint, key, region or token fields chosen by the settings' concrete type, each one
 * encoded by append. The combined text is hashed with SHA-256, so equal inputs always give the
 * same 64-character value without exposing the credentials.
 */
package com.calvitra.llmhealth;

import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.LiteLlmSettings;
import com.calvitra.systemaisettings.model.OllamaSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Deterministic identity for one provider target, so a cached status cannot be reused after the
 * provider, model, endpoint or credentials change.
 *
 * <p>Fields are length-prefixed so different field boundaries cannot collide. The material is
 * hashed with SHA-256 because it includes API keys and bearer tokens.
 */
final class LlmSettingsFingerprint {

    /**
     * Null is encoded as "N " and a present value as "P<length>:<value> ", so a null field and an
     * empty string produce different material ("N " versus "P0: ").
     */
    private static final String NULL_FIELD = "N";
    private static final String PRESENT_PREFIX = "P";
    private static final char FIELD_DELIMITER = ' ';

    private LlmSettingsFingerprint() {
    }

    static String of(SystemAiSettingsResolvedDto resolved) {
        StringBuilder material = new StringBuilder();
        // A null resolved DTO or a null framework is encoded as a null field rather than throwing.
        append(material, resolved != null && resolved.getFramework() != null
                ? resolved.getFramework().name()
                : null);

        AiSettings settings = resolved == null ? null : resolved.getSettings();
        append(material, settings == null ? null : settings.getModel());
        // Settings of any other type, or null settings, add nothing here and are identified by
        // framework and model only.
        appendProviderIdentity(material, settings);

        return sha256Hex(material.toString());
    }

    private static void appendProviderIdentity(StringBuilder material, AiSettings settings) {
        // The field order inside each branch is fixed, which keeps the material deterministic for
        // the same settings.
        if (settings instanceof AzureSettings azure) {
            append(material, azure.getEndpoint());
            append(material, azure.getApiKey());
        } else if (settings instanceof OpenAiSettings openAi) {
            append(material, openAi.getEndpoint());
            append(material, openAi.getApiKey());
        } else if (settings instanceof OllamaSettings ollama) {
            append(material, ollama.getEndpoint());
        } else if (settings instanceof BedrockSettings bedrock) {
            append(material, bedrock.getRegion());
            append(material, bedrock.getAuthenticationMethod());
            append(material, bedrock.getBearerToken());
        } else if (settings instanceof LiteLlmSettings liteLlm) {
            append(material, liteLlm.getEndpoint());
            append(material, liteLlm.getBearerToken());
        }
    }

    private static void append(StringBuilder material, String value) {
        if (value == null) {
            material.append(NULL_FIELD).append(FIELD_DELIMITER);
            return;
        }
        // Example: "gpt-4" becomes "P5:gpt-4 "; because the length comes first, a value that
        // contains spaces cannot be mistaken for two fields.
        material.append(PRESENT_PREFIX)
                .append(value.length())
                .append(':')
                .append(value)
                .append(FIELD_DELIMITER);
    }

    private static String sha256Hex(String material) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // HexFormat.of() writes lowercase hex, giving 64 characters for the 32-byte digest of
            // the UTF-8 material.
            return HexFormat.of().formatHex(digest.digest(material.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE implementation must provide SHA-256, so this is not expected to run.
            throw new IllegalStateException("SHA-256 is required by every JVM", e);
        }
    }
}
