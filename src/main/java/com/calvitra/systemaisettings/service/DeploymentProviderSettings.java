/*
 * Holds one provider's raw configuration under a property prefix and turns it into a typed
 * AiSettings for the chosen framework. Callers check isConfigured before anything else, because
 * parseFramework calls methods on framework without a null check. validate runs three steps in
 * order: it parses the framework, checks that each field that framework needs is non-blank, then
 * builds the settings and runs their own validate. Because of that order, a missing field is
 * reported with its full property name before the model's own checks run.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.LiteLlmSettings;
import com.calvitra.systemaisettings.model.OllamaSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;

public record DeploymentProviderSettings(String prefix, String framework, String endpoint, String model, String apiKey) {

  /**
   * Suffixes added to prefix in error messages: for prefix "vt.x" with no model, requireSet
   * reports "vt.x.model must be configured when vt.x.framework is set".
   */
  private static final String ENDPOINT_FIELD = "endpoint";

  private static final String MODEL_FIELD = "model";

  private static final String API_KEY_FIELD = "api-key";

  public boolean isConfigured() {
    return framework != null && !framework.isBlank();
  }

  public AiFramework parseFramework() {
    try {
      // Trimming and upper-casing lets " ollama " match OLLAMA; any name that is not an enum
      // constant becomes an IllegalStateException naming the prefix.
      return AiFramework.valueOf(framework.trim().toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new IllegalStateException(prefix
          + ".framework='"
          + framework
          + "' is invalid. Allowed: OLLAMA, OPENAI, AZURE_OPENAI, BEDROCK, LITELLM");
    }
  }

  public void validate() {
    AiFramework parsed = parseFramework();
    requireFieldsFor(parsed);
    build(parsed).validate();
  }

  /**
   * Copies only the fields each framework uses and checks nothing itself: Bedrock gets only the
   * model, and LiteLLM receives apiKey as its bearer token.
   */
  public AiSettings build(AiFramework parsed) {
    return switch (parsed) {
      case OLLAMA -> {
        OllamaSettings s = new OllamaSettings();
        s.setEndpoint(endpoint);
        s.setModel(model);
        yield s;
      }
      case OPENAI -> {
        OpenAiSettings s = new OpenAiSettings();
        s.setEndpoint(endpoint);
        s.setModel(model);
        s.setApiKey(apiKey);
        yield s;
      }
      case AZURE_OPENAI -> {
        AzureSettings s = new AzureSettings();
        s.setEndpoint(endpoint);
        s.setModel(model);
        s.setApiKey(apiKey);
        yield s;
      }
      case BEDROCK -> {
        BedrockSettings s = new BedrockSettings();
        s.setModel(model);
        yield s;
      }
      case LITELLM -> {
        LiteLlmSettings s = new LiteLlmSettings();
        s.setEndpoint(endpoint);
        s.setModel(model);
        s.setBearerToken(apiKey);
        yield s;
      }
    };
  }

  /**
   * OpenAI is the one framework that takes an endpoint in build but does not require it here.
   */
  private void requireFieldsFor(AiFramework parsed) {
    switch (parsed) {
      case OLLAMA -> {
        requireSet(ENDPOINT_FIELD, endpoint);
        requireSet(MODEL_FIELD, model);
      }
      case OPENAI -> {
        requireSet(MODEL_FIELD, model);
        requireSet(API_KEY_FIELD, apiKey);
      }
      case AZURE_OPENAI, LITELLM -> {
        requireSet(ENDPOINT_FIELD, endpoint);
        requireSet(MODEL_FIELD, model);
        requireSet(API_KEY_FIELD, apiKey);
      }
      case BEDROCK -> requireSet(MODEL_FIELD, model);
    }
  }

  private void requireSet(String field, String value) {
    if (value == null || value.isBlank()) {
      throw new IllegalStateException(
          prefix + "." + field + " must be configured when " + prefix + ".framework is set");
    }
  }

  /**
   * Leaves out apiKey, so printing or logging the record does not show the key.
   */
  @Override
  public String toString() {
    return "DeploymentProviderSettings["
        + "prefix=" + prefix + ", " + "framework=" + framework + ", "
        + "endpoint=" + endpoint + ", " + "model=" + model + "]";
  }
}
