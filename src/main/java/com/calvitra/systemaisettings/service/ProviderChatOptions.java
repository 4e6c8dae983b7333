/*
 * Builds Spring AI ChatOptions builders for a configured provider, applying the temperature policy
 * and a max-token budget. Every path ends in one of three builders: Bedrock options carrying
 * prompt-cache settings, OpenAI options that send the budget as max completion tokens for Azure
 * OpenAI and the official OpenAI API, or generic options for everything else. The provider-based
 * overloads read framework, settings and model from the resolved dto. The framework-and-model
 * overload passes no settings, so it never counts as official OpenAI, although Azure OpenAI still
 * gets completion tokens.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;

import java.net.URI;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.bedrock.converse.BedrockChatOptions;
import org.springframework.ai.bedrock.converse.api.BedrockCacheOptions;
import org.springframework.ai.bedrock.converse.api.BedrockCacheStrategy;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProviderChatOptions {

    /**
     * Supplies the effective temperature from the framework, model, official-OpenAI flag and the
     * caller's fallback.
     */
    private final LlmTemperaturePolicy temperaturePolicy;

    public ChatOptions.Builder of(SystemAiSettingsResolvedDto provider,
                                  Double fallbackTemperature,
                                  Integer fallbackMaxTokens) {
        // A null provider yields a null framework, null settings and a null model, which fall
        // through to generic options with the policy-filtered fallbacks.
        AiFramework framework = provider == null ? null : provider.getFramework();
        AiSettings settings = provider == null ? null : provider.getSettings();
        return optionsFor(framework, settings, modelOf(settings), fallbackTemperature, fallbackMaxTokens);
    }

    public ChatOptions.Builder of(AiFramework framework,
                                  String model,
                                  Double fallbackTemperature,
                                  Integer fallbackMaxTokens) {
        return optionsFor(framework, null, model, fallbackTemperature, fallbackMaxTokens);
    }

    private ChatOptions.Builder optionsFor(AiFramework framework,
                                           AiSettings settings,
                                           String model,
                                           Double fallbackTemperature,
                                           Integer fallbackMaxTokens) {
        // Short-circuits, so the endpoint is inspected only for OPENAI providers.
        boolean officialOpenAi = framework == AiFramework.OPENAI && isOfficialOpenAi(settings);
        Double temperature = temperaturePolicy.effectiveTemperature(
                framework, model, officialOpenAi, fallbackTemperature);

        // Azure OpenAI and the official OpenAI API get the token budget as
        // max_completion_tokens; every other provider keeps the plain max_tokens.
        if (framework == AiFramework.AZURE_OPENAI || officialOpenAi) {
            return completionTokenOptions(temperature, fallbackMaxTokens);
        }
        return withSampling(ChatOptions.builder(), temperature, fallbackMaxTokens);
    }

    static final String OFFICIAL_OPENAI_HOST = "api.openai.com";

    /**
     * An OpenAI provider whose endpoint points at the official
     * {@value #OFFICIAL_OPENAI_HOST} API. A null / blank endpoint counts as
     * official; a non-blank endpoint must parse as a URI whose host is
     * api.openai.com, and an unparsable one is not official.
     */
    static boolean isOfficialOpenAi(AiSettings settings) {
        if (!(settings instanceof OpenAiSettings openAi)) {
            return false;
        }
        String endpoint = openAi.getEndpoint();
        if (endpoint == null || endpoint.isBlank()) {
            return true;
        }
        try {
            String host = URI.create(endpoint.trim()).getHost();
            return host != null && host.equalsIgnoreCase(OFFICIAL_OPENAI_HOST);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static String modelOf(AiSettings settings) {
        return settings == null ? null : settings.getModel();
    }

    /**
     * Chat options for a provider, with a Bedrock prompt-cache strategy. Only a Bedrock
     * provider with a strategy other than null or {@code NONE} gets the cache options;
     * everything else delegates unchanged to {@link #of}.
     */
    public ChatOptions.Builder of(SystemAiSettingsResolvedDto provider,
                                  Double fallbackTemperature,
                                  Integer fallbackMaxTokens,
                                  BedrockCacheStrategy bedrockCacheStrategy) {
        // Non-caching calls reuse the plain overload, so the completion-token handling for Azure
        // OpenAI and OpenAI still applies.
        if (!cachesOnBedrock(provider, bedrockCacheStrategy)) {
            return of(provider, fallbackTemperature, fallbackMaxTokens);
        }
        // The temperature policy still applies on the caching path.
        Double effectiveTemperature = temperaturePolicy.effectiveTemperature(
                AiFramework.BEDROCK, modelOf(provider.getSettings()), false, fallbackTemperature);
        BedrockChatOptions.Builder bedrock = BedrockChatOptions.builder();
        bedrock.cacheOptions(BedrockCacheOptions.builder().strategy(bedrockCacheStrategy).build());
        // Viewed as a ChatOptions.Builder so the shared helper can set temperature and max tokens
        // on it, alongside the cache options.
        return withSampling((ChatOptions.Builder) bedrock, effectiveTemperature, fallbackMaxTokens);
    }

    private static boolean cachesOnBedrock(SystemAiSettingsResolvedDto provider,
                                           BedrockCacheStrategy bedrockCacheStrategy) {
        return provider != null
                && provider.getFramework() == AiFramework.BEDROCK
                && bedrockCacheStrategy != null
                && bedrockCacheStrategy != BedrockCacheStrategy.NONE;
    }

    private static ChatOptions.Builder withSampling(ChatOptions.Builder<?> builder,
                                                    Double temperature,
                                                    Integer maxTokens) {
        // Null values are skipped rather than set on the builder.
        if (temperature != null) {
            builder.temperature(temperature);
        }
        if (maxTokens != null) {
            builder.maxTokens(maxTokens);
        }
        return builder;
    }

    private static ChatOptions.Builder completionTokenOptions(Double temperature, Integer maxTokens) {
        // Unlike withSampling, the budget goes to maxCompletionTokens and maxTokens is never set.
        OpenAiChatOptions.Builder builder = OpenAiChatOptions.builder();
        if (temperature != null) {
            builder.temperature(temperature);
        }
        if (maxTokens != null) {
            builder.maxCompletionTokens(maxTokens);
        }
        return (ChatOptions.Builder) builder;
    }
}
