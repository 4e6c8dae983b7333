/*
 * Maps the vt.llm.analysis.provider key onto one of three property groups and turns that group
 * into provider settings and Spring AI chat options. The same string comparisons are repeated in
 * every accessor, so getModel, getFrameworkOrNull, isConfigured, describe and resolve agree on
 * which group is read, and a new provider needs a branch in each. resolve checks required
 * properties and throws, while resolveAsConfigured copies values unchecked and returns empty for
 * an unknown key. buildChatOptions relies on resolveAsConfigured, so blank properties are not
 * rejected there, and the option building itself is left to ProviderChatOptions.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.config.AzureOpenAiProviderProperties;
import com.calvitra.systemaisettings.config.BedrockProviderProperties;
import com.calvitra.systemaisettings.config.LiteLlmProviderProperties;
import com.calvitra.systemaisettings.dto.AnalysisLlmInfoDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.LiteLlmSettings;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.bedrock.converse.api.BedrockCacheStrategy;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The platform's analysis LLM provider, selected by {@code vt.llm.analysis.provider}
 * ({@code bedrock}, {@code azure-openai} or {@code litellm}). Only the matching properties section is read.
 * A blank value leaves {@link #isConfigured()} {@code false}; {@link #resolve()} rejects any unknown value.
 */
@Service
@RequiredArgsConstructor
public class ConfiguredLlmProviderResolver {
	/**
	 * Keys are compared with equals, so matching is case-sensitive and untrimmed: "Bedrock" or "
	 * bedrock" counts as unknown.
	 */
	private static final String PROVIDER_BEDROCK = "bedrock";
	private static final String PROVIDER_AZURE_OPENAI = "azure-openai";
	private static final String PROVIDER_LITELLM = "litellm";

	private final BedrockProviderProperties bedrockProperties;
	private final AzureOpenAiProviderProperties azureProperties;
	private final LiteLlmProviderProperties liteLlmProperties;
	private final ProviderChatOptions providerChatOptions;

	/** Provider key from config — {@code bedrock} / {@code azure-openai} / {@code litellm} / blank. */
	@Value("${vt.llm.analysis.provider:}")
	private String provider;

	/**
	 * The analysis LLM's framework, never null — a misconfigured value throws. Callers that need a
	 * non-throwing read should use {@link #getFrameworkOrNull()}.
	 */
	public AiFramework getFramework() {
		// Goes through resolve, so a blank, unknown or incomplete configuration throws even though
		// only the framework is used.
		return resolve().getFramework();
	}

	/** Raw {@code vt.llm.analysis.provider} value. */
	public String getProviderKey() {
		return provider;
	}

	public String getModel() {
		// Null for a blank or unknown key; the returned model itself is not checked for blankness.
		if (PROVIDER_AZURE_OPENAI.equals(provider)) {
			return azureProperties.getModel();
		}
		if (PROVIDER_BEDROCK.equals(provider)) {
			return bedrockProperties.getModel();
		}
		if (PROVIDER_LITELLM.equals(provider)) {
			return liteLlmProperties.getModel();
		}
		return null;
	}

	/**
	 * The analysis LLM's framework, or null when the provider key is blank or unknown.
	 */
	public AiFramework getFrameworkOrNull() {
		// Accepts the same keys as the switch in resolve, so a non-null result means resolve will
		// at least not reject the key itself.
		if (PROVIDER_AZURE_OPENAI.equals(provider)) {
			return AiFramework.AZURE_OPENAI;
		}
		if (PROVIDER_BEDROCK.equals(provider)) {
			return AiFramework.BEDROCK;
		}
		if (PROVIDER_LITELLM.equals(provider)) {
			return AiFramework.LITELLM;
		}
		return null;
	}

	/**
	 * The configured Bedrock region, or null for non-Bedrock providers.
	 */
	public String getRegionOrNull() {
		// Only the Bedrock properties carry a region; describe does not report it.
		if (PROVIDER_BEDROCK.equals(provider)) {
			return bedrockProperties.getRegion();
		}
		return null;
	}

	/**
	 * True when the provider is one of the three known values and its properties hold every field required to
	 * make an LLM call.
	 */
	public boolean isConfigured() {
		// Matches the requireNonBlank checks in resolve, but for LiteLLM resolve also calls
		// settings.validate(), which is not run here. Example: provider=litellm with a blank
		// bearer token gives false.
		if (PROVIDER_BEDROCK.equals(provider)) {
			return isNonBlank(bedrockProperties.getModel());
		}
		if (PROVIDER_AZURE_OPENAI.equals(provider)) {
			return isNonBlank(azureProperties.getEndpoint())
					&& isNonBlank(azureProperties.getApiKey())
					&& isNonBlank(azureProperties.getModel());
		}
		if (PROVIDER_LITELLM.equals(provider)) {
			return isNonBlank(liteLlmProperties.getEndpoint())
					&& isNonBlank(liteLlmProperties.getBearerToken())
					&& isNonBlank(liteLlmProperties.getModel());
		}
		return false;
	}

	/**
	 * Describes the configured analysis LLM. An unknown provider is reported as not configured, with the raw
	 * provider value as its framework.
	 */
	public AnalysisLlmInfoDto describe() {
		// Azure and LiteLLM report their endpoint, Bedrock reports none, and no branch includes
		// the API key or bearer token.
		if (PROVIDER_AZURE_OPENAI.equals(provider)) {
			return AnalysisLlmInfoDto.builder()
					.configured(isConfigured())
					.framework(AiFramework.AZURE_OPENAI.name())
					.model(azureProperties.getModel())
					.endpoint(azureProperties.getEndpoint())
					.build();
		}
		if (PROVIDER_BEDROCK.equals(provider)) {
			return AnalysisLlmInfoDto.builder()
					.configured(isConfigured())
					.framework(AiFramework.BEDROCK.name())
					.model(bedrockProperties.getModel())
					.build();
		}
		if (PROVIDER_LITELLM.equals(provider)) {
			return AnalysisLlmInfoDto.builder()
					.configured(isConfigured())
					.framework(AiFramework.LITELLM.name())
					.model(liteLlmProperties.getModel())
					.endpoint(liteLlmProperties.getEndpoint())
					.build();
		}
		// Example: provider=openai gives configured false, framework "openai" and no model; a
		// blank provider gives framework null.
		return AnalysisLlmInfoDto.builder()
				.configured(false)
				.framework(isNonBlank(provider) ? provider : null)
				.build();
	}

	/**
	 * The configured provider settings as they are, without validation; empty when the provider is blank or
	 * unknown.
	 */
	public Optional<SystemAiSettingsResolvedDto> resolveAsConfigured() {
		// Unknown keys return empty before the switch, so its default branch is reached only by an
		// AiFramework constant that has no case.
		AiFramework framework = getFrameworkOrNull();
		if (framework == null) {
			return Optional.empty();
		}
		SystemAiSettingsResolvedDto dto = new SystemAiSettingsResolvedDto();
		dto.setFramework(framework);
		var settings = switch (framework) {
			case BEDROCK -> {
				var s = new BedrockSettings();
				s.setModel(bedrockProperties.getModel());
				// The cast gives every branch of the switch expression the common type AiSettings.
				yield (AiSettings) s;
			}
			case AZURE_OPENAI -> {
				var s = new AzureSettings();
				s.setEndpoint(azureProperties.getEndpoint());
				s.setApiKey(azureProperties.getApiKey());
				s.setModel(azureProperties.getModel());
				yield (AiSettings) s;
			}
			case LITELLM -> {
				var s = new LiteLlmSettings();
				s.setEndpoint(liteLlmProperties.getEndpoint());
				s.setBearerToken(liteLlmProperties.getBearerToken());
				s.setModel(liteLlmProperties.getModel());
				yield (AiSettings) s;
			}
			default -> throw new IllegalStateException(
					"Unsupported analysis framework: " + framework);
		};
		dto.setSettings(settings);
		return Optional.of(dto);
	}

	/**
	 * Builds a {@link SystemAiSettingsResolvedDto} for the configured provider, throwing when the provider is
	 * unknown or a required property is blank.
	 */
	public SystemAiSettingsResolvedDto resolve() {
		var dto = new SystemAiSettingsResolvedDto();
		// Each branch repeats the isConfigured checks, with the property name in the message so
		// the missing key is identifiable.
		switch (provider) {
			case PROVIDER_BEDROCK -> {
				requireNonBlank(bedrockProperties.getModel(),
						"vt.llm.analysis.bedrock.model must be configured when vt.llm.analysis.provider=bedrock");
				var settings = new BedrockSettings();
				settings.setModel(bedrockProperties.getModel());
				dto.setFramework(AiFramework.BEDROCK);
				dto.setSettings(settings);
			}
			case PROVIDER_AZURE_OPENAI -> {
				requireNonBlank(azureProperties.getEndpoint(),
						"vt.llm.analysis.azure-openai.endpoint must be configured when vt.llm.analysis.provider=azure-openai");
				requireNonBlank(azureProperties.getApiKey(),
						"vt.llm.analysis.azure-openai.api-key must be configured when vt.llm.analysis.provider=azure-openai");
				requireNonBlank(azureProperties.getModel(),
						"vt.llm.analysis.azure-openai.model must be configured when vt.llm.analysis.provider=azure-openai");
				var settings = new AzureSettings();
				settings.setEndpoint(azureProperties.getEndpoint());
				settings.setApiKey(azureProperties.getApiKey());
				settings.setModel(azureProperties.getModel());
				dto.setFramework(AiFramework.AZURE_OPENAI);
				dto.setSettings(settings);
			}
			case PROVIDER_LITELLM -> {
				requireNonBlank(liteLlmProperties.getEndpoint(),
						"vt.llm.analysis.litellm.endpoint must be configured when vt.llm.analysis.provider=litellm");
				requireNonBlank(liteLlmProperties.getBearerToken(),
						"vt.llm.analysis.litellm.bearer-token must be configured when vt.llm.analysis.provider=litellm");
				requireNonBlank(liteLlmProperties.getModel(),
						"vt.llm.analysis.litellm.model must be configured when vt.llm.analysis.provider=litellm");
				var settings = new LiteLlmSettings();
				settings.setEndpoint(liteLlmProperties.getEndpoint());
				settings.setBearerToken(liteLlmProperties.getBearerToken());
				settings.setModel(liteLlmProperties.getModel());
				// Only the LiteLLM branch runs the settings' own validate() after the blank
				// checks.
				settings.validate();
				dto.setFramework(AiFramework.LITELLM);
				dto.setSettings(settings);
			}
			// Blank and unrecognised keys both end here, whereas getFrameworkOrNull returns null
			// for them.
			default -> throw new IllegalStateException(
					"Unknown vt.llm.analysis.provider: '" + provider
							+ "'. Allowed values: bedrock, azure-openai, litellm");
		}
		return dto;
	}

	/**
	 * Chat options from the configured provider settings via {@link #resolveAsConfigured()}, falling back to
	 * framework and model alone when those are empty.
	 */
	public ChatOptions.Builder buildChatOptions(Double temperature, Integer maxTokens) {
		// A known key sends the full settings to ProviderChatOptions; otherwise
		// getFrameworkOrNull() and getModel() are both null, so the fallback passes nulls along
		// with temperature and maxTokens.
		return resolveAsConfigured()
				.map(resolved -> providerChatOptions.of(resolved, temperature, maxTokens))
				.orElseGet(() -> providerChatOptions.of(getFrameworkOrNull(), getModel(), temperature, maxTokens));
	}

	/**
	 * Chat options rendered directly from the given provider settings, delegating to {@link ProviderChatOptions}.
	 */
	public ChatOptions.Builder chatOptionsFor(SystemAiSettingsResolvedDto provider, Double temperature, Integer maxTokens) {
		// Uses only the given settings and ignores the configured key; the parameter shadows the
		// provider field.
		return providerChatOptions.of(provider, temperature, maxTokens);
	}

	/**
	 * Variant of {@link #chatOptionsFor(SystemAiSettingsResolvedDto, Double, Integer)} that passes the given
	 * Bedrock cache strategy.
	 */
	public ChatOptions.Builder chatOptionsFor(SystemAiSettingsResolvedDto provider, Double temperature, Integer maxTokens,
											   BedrockCacheStrategy bedrockCacheStrategy) {
		// The cache strategy is forwarded whatever framework the given settings use; what it does
		// is decided by ProviderChatOptions.
		return providerChatOptions.of(provider, temperature, maxTokens, bedrockCacheStrategy);
	}

	private static boolean isNonBlank(String value) {
		// Whitespace-only strings count as blank through String.isBlank.
		return value != null && !value.isBlank();
	}

	/**
	 * Throws IllegalStateException carrying the message, which names the property to set.
	 */
	private static void requireNonBlank(String value, String message) {
		if (!isNonBlank(value)) {
			throw new IllegalStateException(message);
		}
	}
}
