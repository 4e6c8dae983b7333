/*
 * Converts an AI framework's JSON settings between a form whose credential carries an encrypted
 * marker and the plain form that is stored and handed to callers. Each framework maps to one
 * credential field, and its marker is that field name with "Encrypted" appended, so the field and
 * its marker always travel together. needsNormalising tests for the marker. normalisedForStorage
 * and decryptForUse turn a marked credential into plain text through the cipher, and the
 * with/without helpers edit copies for callers that replace or drop the key. A null framework, a
 * framework with no credential field, or settings that are not a JSON object pass through
 * unchanged everywhere.
 */
package com.calvitra.systemaisettings.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.llmconfig.service.LlmCredentialCipher;
import com.calvitra.systemaisettings.model.AiFramework;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class SystemAiSettingsCredentialCodec {

    /**
     * Only decryptForUse calls this; every other path works on the JSON alone.
     */
    private final LlmCredentialCipher cipher;

    /**
     * OLLAMA maps to null, so it has no credential and every public method leaves its settings as
     * given. The switch must cover every constant, so a new framework has to be added here before
     * the class compiles.
     */
    private String credentialField(AiFramework framework) {
        return switch (framework) {
            case AZURE_OPENAI, OPENAI -> "apiKey";
            case BEDROCK, LITELLM -> "bearerToken";
            case OLLAMA -> null;
        };
    }

    /**
     * For example apiKey becomes apiKeyEncrypted. The marker is found by its presence, and its
     * value is only read as the boolean passed to the cipher.
     */
    private String encryptedFlagField(String credentialField) {
        return credentialField + "Encrypted";
    }

    /**
     * True when the settings still carry the encrypted marker and so have not yet been restored to the plain format.
     */
    public boolean needsNormalising(AiFramework framework, JsonNode settings) {
        if (framework == null) {
            return false;
        }
        String field = credentialField(framework);
        // Only the marker's presence counts, so a marker set to false still asks for normalising.
        return field != null
                && settings instanceof ObjectNode objectNode
                && objectNode.has(encryptedFlagField(field));
    }

    /**
     * Prepares the settings for persistence. The stored form is always plain: {@code settings} is expected to carry
     * the credential in the clear, so there is nothing to encrypt here and any legacy marker is dropped. This is what
     * makes a saved credential readable by a downgraded release.
     */
    public JsonNode encryptForStorage(AiFramework framework, JsonNode settings) {
        if (framework == null) {
            return settings;
        }
        String field = credentialField(framework);
        if (field == null || !(settings instanceof ObjectNode objectNode)) {
            return settings;
        }
        // Edits the given node in place rather than a copy, so the caller's settings lose the
        // marker too. The credential value is left as it is.
        objectNode.remove(encryptedFlagField(field));
        return objectNode;
    }

    /**
     * Returns what should be written to the database for settings that still carry the encrypted marker, or the
     * settings unchanged when they do not. A credential that cannot be decoded makes this throw
     * {@link IllegalStateException}.
     */
    public JsonNode normalisedForStorage(AiFramework framework, JsonNode settings) {
        if (!needsNormalising(framework, settings)) {
            return settings;
        }
        // Works on a deep copy, so the node passed in keeps its marker even after decryptForUse
        // edits this one.
        ObjectNode objectNode = ((ObjectNode) settings).deepCopy();
        String field = credentialField(framework);
        // A marker beside an absent, null or blank credential has nothing to decrypt, so only the
        // marker is removed and the cipher is not called.
        if (!hasText(objectNode, field)) {
            objectNode.remove(encryptedFlagField(field));
            return objectNode;
        }
        return decryptForUse(framework, objectNode);
    }

    /**
     * Restores an encrypted credential to plain text for use. Legacy data that is already plain is returned unchanged.
     */
    public JsonNode decryptForUse(AiFramework framework, JsonNode settings) {
        if (framework == null) {
            return settings;
        }
        String field = credentialField(framework);
        // There is nothing to decrypt when the credential is absent, JSON null or blank text, as
        // hasText decides.
        if (field == null || !(settings instanceof ObjectNode objectNode) || !hasText(objectNode, field)) {
            return settings;
        }
        String encryptedFlag = encryptedFlagField(field);
        if (!objectNode.has(encryptedFlag)) {
            return settings;
        }
        // A marker that is not a JSON boolean reads as false, and that value goes to the cipher
        // together with the stored text.
        boolean encrypted = objectNode.get(encryptedFlag).asBoolean(false);
        String plain;
        try {
            // Any cipher failure becomes IllegalStateException, which decryptForReading relies on
            // to drop the credential instead of failing.
            plain = cipher.decrypt(objectNode.get(field).asText(), encrypted);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to decrypt a system_ai_settings credential — check that "
                    + "vt.llm.credentials.secret matches the secret it was encrypted with", e);
        }
        // This edits the node passed in, so a caller that must keep its own copy passes a deep
        // copy, as plainCredentialOf does.
        objectNode.put(field, plain);
        objectNode.remove(encryptedFlag);
        return objectNode;
    }

    /**
     * The same as {@link #decryptForUse}, except that an encrypted credential that cannot be read is dropped from the
     * settings instead of failing. This is for reading settings back to the operator, where a framework selector and
     * endpoint are still worth showing even though the key must be entered again.
     */
    public ReadableSettings decryptForReading(AiFramework framework, JsonNode settings) {
        try {
            // The cipher throws before any field is written, so on failure settings still hold the
            // original JSON. withoutCredential then strips both the field and the marker from a
            // copy.
            return new ReadableSettings(decryptForUse(framework, settings), false);
        } catch (IllegalStateException unreadable) {
            log.warn("{} The settings are read without that credential, so it can be entered again.",
                    unreadable.getMessage());
            return new ReadableSettings(withoutCredential(framework, settings), true);
        }
    }

    /**
     * Settings as read back to the operator, together with whether the credential they hold could not be read and so
     * has been removed. When it was removed, an empty field means the credential must be entered again — not that it
     * was never set.
     */
    public record ReadableSettings(JsonNode settings, boolean credentialUnreadable) {
    }

    /**
     * The credential in plain text, or {@code null} when none is configured. Used where a stored credential has to be
     * compared with one the operator has re-entered, without overwriting the stored copy.
     */
    public String plainCredentialOf(AiFramework framework, JsonNode settings) {
        if (framework == null) {
            return null;
        }
        String field = credentialField(framework);
        if (field == null || !(settings instanceof ObjectNode objectNode) || !hasText(objectNode, field)) {
            return null;
        }
        // Decrypts a deep copy, so the caller's settings keep their marker and ciphertext. An
        // undecodable credential throws IllegalStateException here as well.
        JsonNode plain = decryptForUse(framework, objectNode.deepCopy());
        // When no marker is present, decryptForUse returns the copy unchanged, so the stored text
        // itself is returned as the plain credential.
        return plain.get(field).asText();
    }

    /**
     * @param plainCredential the credential in plain text
     */
    public JsonNode withCredential(AiFramework framework, JsonNode settings, String plainCredential) {
        if (framework == null) {
            return settings;
        }
        String field = credentialField(framework);
        if (field == null || !(settings instanceof ObjectNode objectNode)) {
            return settings;
        }
        // The new value is written in the clear and any old marker is removed, so the result never
        // pairs plain text with a stale encrypted marker.
        ObjectNode copy = objectNode.deepCopy();
        copy.put(field, plainCredential);
        copy.remove(encryptedFlagField(field));
        return copy;
    }

    /**
     * Removes any stored credential while leaving the rest of the settings untouched.
     */
    public JsonNode withoutCredential(AiFramework framework, JsonNode settings) {
        if (framework == null) {
            return settings;
        }
        String field = credentialField(framework);
        if (field == null || !(settings instanceof ObjectNode objectNode)) {
            return settings;
        }
        ObjectNode copy = objectNode.deepCopy();
        copy.remove(field);
        copy.remove(encryptedFlagField(field));
        return copy;
    }

    /**
     * A field counts as set only when it is present, not JSON null, and its text form is not
     * blank.
     */
    private boolean hasText(ObjectNode objectNode, String field) {
        return objectNode.has(field) && !objectNode.get(field).isNull()
                && !objectNode.get(field).asText().isBlank();
    }
}
