/*
 * Turns a JSON settings tree into the provider-specific AiSettings subtype picked by the
 * framework, and builds small settings trees. deserialize runs deserializeUnvalidated and then the
 * object's own validate, so binding errors and validation failures both surface as HTTP 400 naming
 * the framework. Every method shares one static mapper, configured once at class load.
 */
package com.calvitra.systemaisettings.factory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.LiteLlmSettings;
import com.calvitra.systemaisettings.model.OllamaSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

@Slf4j
public final class SettingsDeserializationFactory {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String ENDPOINT = "endpoint";
	private static final String MODEL = "model";

	static {
		// Registers every Jackson module found on the classpath, so types those modules support
		// can bind.
		MAPPER.findAndRegisterModules();
	}

	private SettingsDeserializationFactory() {}

	public static AiSettings deserialize(AiFramework framework, JsonNode settingsNode) {
		AiSettings settings = deserializeUnvalidated(framework, settingsNode);
		try {
			// An IllegalArgumentException from validate becomes a 400 instead of escaping as a
			// server error.
			settings.validate();
			return settings;
		} catch (IllegalArgumentException e) {
			log.warn("Invalid settings for framework {}: {}", framework, e.getMessage());
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid " + framework + " settings: " + e.getMessage(), e);
		}
	}

	public static AiSettings deserializeUnvalidated(AiFramework framework, JsonNode settingsNode) {
		try {
			// The enum switch expression must cover every AiFramework constant to compile, so a
			// new framework needs a case here; a null framework throws NullPointerException, which
			// these handlers don't catch.
			return switch (framework) {
				case OLLAMA -> MAPPER.treeToValue(settingsNode, OllamaSettings.class);
				case OPENAI -> MAPPER.treeToValue(settingsNode, OpenAiSettings.class);
				case AZURE_OPENAI -> MAPPER.treeToValue(settingsNode, AzureSettings.class);
				case BEDROCK -> MAPPER.treeToValue(settingsNode, BedrockSettings.class);
				case LITELLM -> MAPPER.treeToValue(settingsNode, LiteLlmSettings.class);
			};
		} catch (JsonProcessingException e) {
			log.warn("Failed to deserialize settings for framework {}: {}", framework, e.getMessage());
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid " + framework + " settings: " + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			log.warn("Invalid settings for framework {}: {}", framework, e.getMessage());
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid " + framework + " settings: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds an object with endpoint and model keys; a null argument is stored as JSON null rather
	 * than omitted.
	 */
	public static JsonNode buildSettings(String endpoint, String model) {
		ObjectNode settings = MAPPER.createObjectNode();
		settings.put(ENDPOINT, endpoint);
		settings.put(MODEL, model);
		return settings;
	}

	/**
	 * Returns an empty object node, never null.
	 */
	public static JsonNode buildEmpty() {
		return MAPPER.createObjectNode();
	}
}
