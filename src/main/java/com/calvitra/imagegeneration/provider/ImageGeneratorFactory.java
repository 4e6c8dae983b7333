/*
 * Dispatches on the settings' framework type to build a new image backend. The four
 * OpenAI-compatible providers share compatible() and differ only in base URL, credential and HTTP
 * transport customizer, while Bedrock gets its own SDK client. The call timeout is applied to both
 * the client and its HTTP layer. Each call builds fresh clients, so the caller should close the
 * returned generator; for Bedrock, the factory passes the SDK and HTTP clients to the backend so
 * that its close() can release them.
 */
package com.calvitra.imagegeneration.provider;

import com.openai.client.OpenAIClient;
import com.calvitra.imagegeneration.ImageCallDefaults;
import com.calvitra.imagegeneration.ImageGenerator;
import com.calvitra.llmcall.usage.LlmTransportMetering;
import com.calvitra.systemaisettings.config.BedrockProviderProperties;
import com.calvitra.systemaisettings.config.LlmHttpPoolProperties;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.LiteLlmSettings;
import com.calvitra.systemaisettings.model.OllamaSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;
import com.calvitra.systemaisettings.service.ChatModelFactory;
import com.calvitra.systemaisettings.service.LlmHttpClientFactory;
import com.calvitra.systemaisettings.utils.AiHttpUtil;

import io.micrometer.observation.ObservationRegistry;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.openai.http.okhttp.OpenAiHttpClientBuilderCustomizer;
import org.springframework.ai.openai.setup.OpenAiSetup;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClientBuilder;

/**
 * Builds an image backend for an instance's AI settings, reusing the {@code systemaisettings}
 * credential and shared-HTTP-client machinery.
 *
 * <p>OpenAI, Azure OpenAI, LiteLLM and Ollama go through the OpenAI-compatible backend; Bedrock has
 * its own.
 */
@RequiredArgsConstructor
@Component
public class ImageGeneratorFactory {

    /**
     * Default for the Azure route property; it is also the field value if the class is built
     * without Spring injection.
     */
    private static final String DEFAULT_AZURE_ROUTE = "deployments";

    /** Azure API version used for image calls unless overridden via property. */
    private static final String DEFAULT_AZURE_IMAGE_API_VERSION = "2025-04-01-preview";

    /** Sent as the API key for backends that need none. */
    private static final String KEYLESS_PLACEHOLDER = "not-required";

    private final LlmHttpClientFactory httpClientFactory;

    private final LlmHttpPoolProperties httpPoolProperties;

    private final BedrockProviderProperties bedrockProperties;

    /**
     * The initializer keeps a usable route when no property placeholder is resolved, for example
     * in a directly constructed instance.
     */
    @Value("${vt.llm.azure-openai.route:" + DEFAULT_AZURE_ROUTE + "}")
    private String azureRoute = DEFAULT_AZURE_ROUTE;

    /**
     * Same fallback pattern as azureRoute, applied to the API version sent on Azure image calls.
     */
    @Value("${vt.llm.azure-openai.image-api-version:" + DEFAULT_AZURE_IMAGE_API_VERSION + "}")
    private String azureImageApiVersion = DEFAULT_AZURE_IMAGE_API_VERSION;

    /** Uses the default image call timeout. */
    public ImageGenerator create(AiSettings settings) {
        return create(settings, ImageCallDefaults.CALL_TIMEOUT);
    }

    public ImageGenerator create(AiSettings settings, Duration callTimeout) {
        // The switch has no default branch, and each cast assumes the settings subclass matches
        // its framework type; a mismatch throws ClassCastException.
        return switch (settings.getFrameworkType()) {
            case OPENAI -> openAi((OpenAiSettings) settings, callTimeout);
            case AZURE_OPENAI -> azureOpenAi((AzureSettings) settings, callTimeout);
            case LITELLM -> liteLlm((LiteLlmSettings) settings, callTimeout);
            case OLLAMA -> ollama((OllamaSettings) settings, callTimeout);
            case BEDROCK -> bedrock((BedrockSettings) settings, callTimeout);
        };
    }

    private ImageGenerator openAi(OpenAiSettings settings, Duration timeout) {
        // The endpoint is normalised by the same helper used for chat models, so image and chat
        // calls reach the same base URL.
        return compatible(ChatModelFactory.openAiBaseUrl(settings.getEndpoint()), settings.getApiKey(),
                settings.getModel(), httpClientFactory.openAiHttpClientCustomizer(), timeout);
    }

    private ImageGenerator liteLlm(LiteLlmSettings settings, Duration timeout) {
        // LiteLLM sends its bearer token where the other providers send an API key.
        return compatible(AiHttpUtil.liteLlmBaseUrl(settings.getEndpoint()), settings.getBearerToken(),
                settings.getModel(), httpClientFactory.openAiHttpClientCustomizer(), timeout);
    }

    private ImageGenerator ollama(OllamaSettings settings, Duration timeout) {
        // Ollama takes no credential, so KEYLESS_PLACEHOLDER fills the API-key slot.
        return compatible(ChatModelFactory.openAiBaseUrl(settings.getEndpoint()), KEYLESS_PLACEHOLDER,
                settings.getModel(), httpClientFactory.openAiHttpClientCustomizer(), timeout);
    }

    private ImageGenerator azureOpenAi(AzureSettings settings, Duration timeout) {
        String baseUrl = ChatModelFactory.azureOpenAiBaseUrl(settings.getEndpoint());
        // Azure needs its own transport: the interceptor receives the base URL, settings, route
        // and image API version, while the other providers share the plain OpenAI customizer.
        OpenAiHttpClientBuilderCustomizer transport = httpClientFactory.azureHttpClientCustomizer(
                ChatModelFactory.azureInterceptor(baseUrl, settings, azureRoute, azureImageApiVersion));
        return compatible(baseUrl, settings.getApiKey(), settings.getModel(), transport, timeout);
    }

    /** The OpenAI client behind every compatible backend. */
    private ImageGenerator compatible(String baseUrl, String apiKey, String model,
            OpenAiHttpClientBuilderCustomizer transport, Duration timeout) {
        // The provider transport comes first in the list, and the second customizer sets the
        // HTTP-level timeout to the same value as the client timeout.
        List<OpenAiHttpClientBuilderCustomizer> customizers =
                List.of(transport, builder -> builder.timeout(timeout));
        // The timeout and the pooled retry count are passed to the client, and observations go to
        // a no-op registry.
        OpenAIClient client = OpenAiSetup.setupSyncClient(baseUrl, apiKey, null, null, null, null,
                false, false, model, timeout, httpPoolProperties.getMaxRetries(),
                null, Map.of(), ObservationRegistry.NOOP, null, customizers);
        return new OpenAiCompatibleImageGenerator(client, model);
    }

    /**
     * Builds the Bedrock SDK client with the per-call timeout. The SDK's HTTP client is owned by the
     * returned backend; if client construction fails it is closed immediately.
     */
    private ImageGenerator bedrock(BedrockSettings settings, Duration timeout) {
        // The HTTP client is created outside the try block so the catch below can close it if
        // building the SDK client fails.
        SdkHttpClient httpClient = httpClientFactory.bedrockHttpClient(timeout);
        try {
            BedrockRuntimeClientBuilder builder =
                    ChatModelFactory.withAuth(BedrockRuntimeClient.builder(), settings);
            // The region is resolved from the settings together with the configured Bedrock
            // region.
            BedrockRuntimeClient client = builder
                    .region(Region.of(ChatModelFactory.bedrockRegion(settings, bedrockProperties.getRegion())))
                    .httpClient(httpClient)
                    .overrideConfiguration(ClientOverrideConfiguration.builder()
                            // End-to-end deadline across retries, plus a per-attempt cap.
                            .apiCallTimeout(timeout)
                            .apiCallAttemptTimeout(timeout)
                            // Count every attempt the SDK sends, retries included.
                            .addExecutionInterceptor(LlmTransportMetering.bedrockAttempts())
                            .build())
                    .build();
            // Calls go through the metered client, while the raw client and then the HTTP client
            // are handed over as owned resources, so close() releases them in that order.
            return new BedrockImageGenerator(LlmTransportMetering.meter(client), settings.getModel(),
                    List.of(client, httpClient));
        } catch (RuntimeException ex) {
            // Without this close, a failed build would leave the HTTP client open; the original
            // exception is then rethrown unchanged.
            httpClient.close();
            throw ex;
        }
    }
}
