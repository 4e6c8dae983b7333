/*
 * Turns the vt.llm.image-generation.* properties into resolved AI settings for image generation,
 * independent of anything stored. At startup validate checks the provider name and the built
 * settings, so a bad configuration stops the bean from being created. resolve then returns empty
 * when no provider is set, or a fresh DTO that is enabled and marked as managed by configuration.
 * The provider is matched against each AiFramework's property key, case-insensitively, rather than
 * against the enum name.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.config.ImageGenerationProviderProperties;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.LiteLlmSettings;
import com.calvitra.systemaisettings.model.OllamaSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ImageGenerationDeploymentProvider {

  public static final String PREFIX = "vt.llm.image-generation";

  private final ImageGenerationProviderProperties properties;

  /**
   * Returns without any checks when no provider is set; an IllegalArgumentException from the
   * model's validate is rethrown as IllegalStateException with the prefix added.
   */
  @PostConstruct
  void validate() {
    if (!isConfigured()) return;
    AiFramework framework = parseFramework();
    try {
      build(framework).validate();
    } catch (IllegalArgumentException ex) {
      throw new IllegalStateException(PREFIX + ".* is incomplete: " + ex.getMessage(), ex);
    }
    log.info("Image Generation provider is set by {}.* (framework={})", PREFIX, framework);
  }

  public boolean isConfigured() {
    return isSet(properties.getProvider());
  }

  /**
   * Builds new settings on every call without re-running the model's validate; that check happens
   * only once, in validate at startup.
   */
  public Optional<SystemAiSettingsResolvedDto> resolve() {
    if (!isConfigured()) return Optional.empty();
    AiFramework framework = parseFramework();
    SystemAiSettingsResolvedDto resolved = new SystemAiSettingsResolvedDto();
    resolved.setFramework(framework);
    resolved.setEnabled(true);
    resolved.setSettings(build(framework));
    resolved.setGenAiManagedByConfig(true);
    return Optional.of(resolved);
  }

  /**
   * Region from {@code vt.llm.image-generation.region}, or null when unset. Only the Bedrock
   * settings use it.
   */
  public String getRegionOrNull() {
    return isSet(properties.getRegion()) ? properties.getRegion() : null;
  }

  private AiFramework parseFramework() {
    // The provider is trimmed once, so both the match and the error message use the trimmed value;
    // the error lists every property key joined with ", ".
    String provider = properties.getProvider().trim();
    return Arrays.stream(AiFramework.values())
        .filter(framework -> framework.getPropertyKey().equalsIgnoreCase(provider))
        .findFirst()
        .orElseThrow(
            () ->
                new IllegalStateException(
                    PREFIX
                        + ".provider='"
                        + provider
                        + "' is invalid. Allowed: "
                        + Arrays.stream(AiFramework.values())
                            .map(AiFramework::getPropertyKey)
                            .collect(Collectors.joining(", "))));
  }

  /**
   * Maps fields the same way for every framework except Bedrock, which also takes a region, an
   * optional auth method and possibly a token.
   */
  private AiSettings build(AiFramework framework) {
    return switch (framework) {
      case OLLAMA -> {
        OllamaSettings s = new OllamaSettings();
        s.setEndpoint(properties.getEndpoint());
        s.setModel(properties.getModel());
        yield s;
      }
      case OPENAI -> {
        OpenAiSettings s = new OpenAiSettings();
        s.setEndpoint(properties.getEndpoint());
        s.setModel(properties.getModel());
        s.setApiKey(properties.getApiKey());
        yield s;
      }
      case AZURE_OPENAI -> {
        AzureSettings s = new AzureSettings();
        s.setEndpoint(properties.getEndpoint());
        s.setModel(properties.getModel());
        s.setApiKey(properties.getApiKey());
        yield s;
      }
      case LITELLM -> {
        LiteLlmSettings s = new LiteLlmSettings();
        s.setEndpoint(properties.getEndpoint());
        s.setModel(properties.getModel());
        s.setBearerToken(properties.getApiKey());
        yield s;
      }
      case BEDROCK -> bedrock();
    };
  }

  private BedrockSettings bedrock() {
    BedrockSettings settings = new BedrockSettings();
    settings.setModel(properties.getModel());
    settings.setRegion(getRegionOrNull());
    // A blank auth method reads as unset.
    if (isSet(properties.getAuthMethod())) {
      settings.setAuthenticationMethod(properties.getAuthMethod().trim().toUpperCase());
    }
    // usesToken is read only after the region and auth method are set, so it sees their final
    // values; only then is the API key copied in as the bearer token.
    if (settings.usesToken()) {
      settings.setBearerToken(properties.getApiKey());
    }
    return settings;
  }

  /**
   * Null and whitespace-only strings both count as unset.
   */
  private static boolean isSet(String value) {
    return value != null && !value.isBlank();
  }
}
