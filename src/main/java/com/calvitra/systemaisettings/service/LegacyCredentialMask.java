/*
 * Converts AI settings going out to, and coming back from, the legacy edit screen. Outgoing
 * settings are copied with the credential replaced by a bullet prefix plus its last four
 * characters. A submitted JSON settings node that carries that mask gets the stored credential
 * back. This happens only when framework, normalised endpoint and authentication method match what
 * is stored; otherwise the request fails with 400. The class holds no state apart from a shared
 * ObjectMapper used to clone settings.
 */
package com.calvitra.systemaisettings.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.LiteLlmSettings;
import com.calvitra.systemaisettings.model.OllamaSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;

import java.util.Objects;

import org.springframework.beans.BeanUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Keeps API keys off the legacy edit screen: {@link #maskedCopy} returns a copy whose credential
 * is a bullet mask, and {@link #withStoredCredential} resolves a submitted mask back to the stored
 * credential instead of saving literal bullets.
 */
public final class LegacyCredentialMask {

  /** Begins every masked credential; {@link #isMasked} recognises it. */
  public static final String MASK_PREFIX = "••••••••";

  /**
   * The submitted settings change provider type, endpoint or authentication method relative to what
   * is stored, so the masked credential cannot be reused. The user must type it again.
   */
  public static final String KEY_REENTRY_REQUIRED =
      "Enter the API key again: the provider type, endpoint or authentication method changed.";

  /** The target is unchanged, but no stored credential could be read to replace the mask. */
  public static final String STORED_KEY_UNREADABLE =
      "Enter the API key again: the stored key could not be read with this server's credentials"
          + " secret.";

  /** Trailing characters shown after the mask, enough to tell two keys apart. */
  private static final int VISIBLE_SUFFIX = 4;

  /**
   * JSON property names read from the submitted settings node when comparing targets.
   */
  private static final String ENDPOINT = "endpoint";

  private static final String AUTHENTICATION_METHOD = "authenticationMethod";

  /**
   * Used only to clone settings through convertValue; ignoring unknown properties keeps the round
   * trip from failing on serialized properties that have no matching setter.
   */
  private static final ObjectMapper MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private LegacyCredentialMask() {}

  /**
   * Returns a copy of {@code source} whose credential is masked, or {@code source} itself when it
   * carries no credential. Safe to save unchanged: {@link #withStoredCredential} resolves the mask
   * back to the stored value.
   */
  public static SystemAiSettingsResolvedDto maskedCopy(SystemAiSettingsResolvedDto source) {
    // A null DTO, missing settings or a blank credential all return the input object itself, not a
    // copy.
    if (source == null || source.getSettings() == null) return source;
    String credential = credentialOf(source.getSettings());
    if (credential == null || credential.isBlank()) return source;

    SystemAiSettingsResolvedDto copy = new SystemAiSettingsResolvedDto();
    // copyProperties is shallow, so the copy would share source's settings; cloning them through
    // MAPPER before writing the mask leaves the source credential intact.
    BeanUtils.copyProperties(source, copy);
    AiSettings settings = MAPPER.convertValue(source.getSettings(), source.getSettings().getClass());
    withCredential(settings, mask(credential));
    copy.setSettings(settings);
    return copy;
  }

  public static boolean isMasked(String value) {
    return value != null && value.startsWith(MASK_PREFIX);
  }

  /**
   * Resolve a submitted masked credential against the given stored settings, or return {@code
   * submitted} untouched when nothing is masked.
   */
  public static SystemAiSettingsDto withStoredCredential(
      SystemAiSettingsDto submitted, SystemAiSettingsResolvedDto stored) {
    // Only settings submitted as an ObjectNode are examined; any other shape is returned
    // untouched.
    if (submitted == null || submitted.getFramework() == null
        || !(submitted.getSettings() instanceof ObjectNode node)) {
      return submitted;
    }
    String field = credentialField(submitted.getFramework());
    // An absent or unmasked credential is a newly typed key, so it is saved as submitted.
    if (field == null || !node.hasNonNull(field) || !isMasked(node.get(field).asText())) {
      return submitted;
    }
    // A null stored DTO fails sameTarget, so the user is asked to re-enter the key rather than the
    // stored credential being read.
    if (!sameTarget(submitted, node, stored)) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, KEY_REENTRY_REQUIRED);
    }
    String storedCredential = credentialOf(stored.getSettings());
    if (storedCredential == null || storedCredential.isBlank()) {
      // No readable stored credential to put in place of the mask.
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, STORED_KEY_UNREADABLE);
    }
    // The node is copied before the credential is written into it; the submitted DTO itself is
    // changed and returned.
    ObjectNode restored = node.deepCopy();
    restored.put(field, storedCredential);
    submitted.setSettings(restored);
    return submitted;
  }

  /**
   * The stored credential may only be reused for the same framework, endpoint and (for Bedrock)
   * authentication method it was stored with.
   */
  private static boolean sameTarget(
      SystemAiSettingsDto submitted, JsonNode node, SystemAiSettingsResolvedDto stored) {
    if (stored == null || stored.getSettings() == null) return false;
    if (stored.getFramework() != submitted.getFramework()) return false;
    AiSettings existing = stored.getSettings();
    return Objects.equals(
            trimmed(textOf(node, ENDPOINT)), trimmed(endpointOf(existing)))
        && Objects.equals(textOf(node, AUTHENTICATION_METHOD), authMethodOf(existing));
  }

  /**
   * For "sk-abcdef1234" this gives the prefix plus "1234"; a credential of four characters or
   * fewer shows only the prefix, so none of it is revealed.
   */
  private static String mask(String credential) {
    if (credential.length() <= VISIBLE_SUFFIX) return MASK_PREFIX;
    return MASK_PREFIX + credential.substring(credential.length() - VISIBLE_SUFFIX);
  }

  /** Name of the credential field in the submitted settings; Ollama has none. */
  private static String credentialField(AiFramework framework) {
    // The returned name is looked up in the submitted JSON node; null makes withStoredCredential
    // return the input unchanged.
    return switch (framework) {
      case AZURE_OPENAI, OPENAI -> "apiKey";
      case BEDROCK, LITELLM -> "bearerToken";
      case OLLAMA -> null;
    };
  }

  /** Reads the raw credential, or null when the settings carry none. */
  private static String credentialOf(AiSettings settings) {
    if (settings instanceof AzureSettings s) return s.getApiKey();
    if (settings instanceof OpenAiSettings s) return s.getApiKey();
    if (settings instanceof LiteLlmSettings s) return s.getBearerToken();
    if (settings instanceof BedrockSettings s) return s.getBearerToken();
    return null;
  }

  /**
   * Settings of any other type, such as Ollama, are left as they are.
   */
  private static void withCredential(AiSettings settings, String credential) {
    if (settings instanceof AzureSettings s) {
      s.setApiKey(credential);
    } else if (settings instanceof OpenAiSettings s) {
      s.setApiKey(credential);
    } else if (settings instanceof LiteLlmSettings s) {
      s.setBearerToken(credential);
    } else if (settings instanceof BedrockSettings s) {
      s.setBearerToken(credential);
    }
  }

  private static String endpointOf(AiSettings settings) {
    if (settings instanceof AzureSettings s) return s.getEndpoint();
    if (settings instanceof OpenAiSettings s) return s.getEndpoint();
    if (settings instanceof LiteLlmSettings s) return s.getEndpoint();
    if (settings instanceof OllamaSettings s) return s.getEndpoint();
    return null; // Bedrock settings carry no endpoint.
  }

  private static String authMethodOf(AiSettings settings) {
    return settings instanceof BedrockSettings s ? s.getAuthenticationMethod() : null;
  }

  private static String textOf(JsonNode node, String field) {
    return node.hasNonNull(field) ? node.get(field).asText() : null;
  }

  /** Blank becomes null; otherwise trims and drops trailing slashes before comparison. */
  private static String trimmed(String value) {
    if (value == null || value.isBlank()) return null;
    String result = value.trim();
    while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
    return result;
  }
}
