/*
 * Builds and caches Spring AI chat models for five LLM providers from resolved connection
 * settings. createChatModel derives a ModelKey from the provider settings, including the
 * credential, and looks it up in a synchronized, access-ordered LinkedHashMap. On a miss, build
 * dispatches by framework to a per-provider constructor, a Cleaner is registered, and the entry is
 * stored. Ollama and Bedrock models own HTTP and SDK clients tracked in OwnedResources and are
 * wrapped so calls can be interrupted on cancel. OpenAI and Azure models may be wrapped in a
 * ToolCallingApiRouter that adds a lazily built Responses API model. Evicted entries are closed by
 * the Cleaner after collection, and closeAll closes the remaining entries at shutdown.
 */
package com.calvitra.systemaisettings.service;

import com.openai.client.OpenAIClient;
import com.openai.client.OpenAIClientAsync;
import com.calvitra.llmcall.usage.LlmTransportMetering;
import com.calvitra.systemaisettings.config.BedrockProviderProperties;
import com.calvitra.systemaisettings.config.LlmHttpPoolProperties;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.LiteLlmSettings;
import com.calvitra.systemaisettings.model.OllamaSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;
import com.calvitra.systemaisettings.responsesapi.ResponsesApiChatModel;
import com.calvitra.systemaisettings.responsesapi.ToolCallingApi;
import com.calvitra.systemaisettings.responsesapi.ToolCallingApiRouter;
import com.calvitra.systemaisettings.utils.AiHttpUtil;

import io.micrometer.observation.ObservationRegistry;

import jakarta.annotation.PreDestroy;

import java.lang.ref.Cleaner;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.springframework.ai.bedrock.converse.BedrockChatOptions;
import org.springframework.ai.bedrock.converse.BedrockProxyChatModel;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.ollama.OllamaChatModel;
import org.springframework.ai.ollama.api.OllamaApi;
import org.springframework.ai.ollama.api.OllamaChatOptions;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.http.okhttp.OpenAiHttpClientBuilderCustomizer;
import org.springframework.ai.openai.setup.OpenAiSetup;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.function.SingletonSupplier;
import org.springframework.web.client.RestClient;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import software.amazon.awssdk.identity.spi.IdentityProvider;
import software.amazon.awssdk.identity.spi.ResolveIdentityRequest;
import software.amazon.awssdk.identity.spi.TokenIdentity;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeBaseClientBuilder;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.auth.scheme.BedrockRuntimeAuthSchemeProvider;

/**
 * Factory for creating Spring AI ChatModel instances based on resolved settings.
 *
 * <p>Each cached {@link ChatModel} owns the underlying HTTP/SDK clients via
 * {@link OwnedResources}. {@link #closeAll()} runs on application shutdown, closing all
 * resources, when the Spring container destroys this bean. However, when an entry is
 * evicted from the bounded {@link #cache} it is simply dropped, with no close; any owned
 * resources are closed eventually by a {@link #CLEANER} registered per cached model, once
 * the model is no longer reachable (see {@link #registerCleanup}).
 */
@Slf4j
@Service
public class ChatModelFactory {

  /**
   * Scheme ids that onlyScheme compares against the SDK's default auth options; withAuth picks
   * exactly one of these per client.
   */
  private static final String SIGV4_AUTH_SCHEME = "aws.auth#sigv4";
  private static final String BEARER_AUTH_SCHEME = "smithy.api#httpBearerAuth";
  /**
   * Appended by openAiBaseUrl unless the trimmed endpoint already ends with it.
   */
  private static final String OPENAI_VERSION_PATH = "/v1";
  private static final String DEFAULT_OPENAI_BASE_URL = "https://api.openai.com/v1";
  private static final String DEFAULT_AZURE_API_VERSION = "2025-01-01-preview";
  private static final String DEFAULT_AZURE_ROUTE = "deployments";
  private static final String AZURE_UNIFIED_ROUTE = "v1";
  private static final String AZURE_API_KEY_HEADER = "api-key";
  private static final String AUTHORIZATION_HEADER = "Authorization";
  /**
   * Property names are passed to ToolCallingApi.fromProperty together with the value, both at
   * startup and on every build; they are package-visible.
   */
  static final String AZURE_TOOL_API_PROPERTY = "vt.llm.azure-openai.tool-api";
  static final String OPENAI_TOOL_API_PROPERTY = "vt.llm.openai.tool-api";

  /**
   * Supplies the OpenAI, Azure, Ollama and Bedrock transport pieces; the Bedrock ones are owned
   * and closed here, and the customizer-based ones are not tracked.
   */
  private final LlmHttpClientFactory httpClientFactory;
  private final BedrockProviderProperties bedrockProperties;
  /**
   * Response timeout and retry count shared by every OpenAI-compatible model (OpenAI, Azure,
   * LiteLLM, and the Responses clients).
   */
  private final LlmHttpPoolProperties httpPoolProperties;
  /**
   * The map holds at most this many entries: after a put, size() above the limit drops the least
   * recently used entry. For example, with 32, the 33rd distinct key pushes the size to 33, and
   * the eldest entry is removed.
   */
  @Value("${vt.llm.chat-model-cache.max-entries:32}")
  private int maxCacheEntries = 32;

  public ChatModelFactory(LlmHttpClientFactory httpClientFactory,
      BedrockProviderProperties bedrockProperties,
      LlmHttpPoolProperties httpPoolProperties) {
    this.httpClientFactory = httpClientFactory;
    this.bedrockProperties = bedrockProperties;
    this.httpPoolProperties = httpPoolProperties;
  }

  /**
   * Read only on the per-deployment Azure route, through azureInterceptor; the unified v1 route
   * ignores it.
   */
  @org.springframework.beans.factory.annotation.Value("${vt.llm.azure-openai.api-version:2025-01-01-preview}") private String azureApiVersion = "2025-01-01-preview";
  /** {@code azure-openai.route}: {@code deployments} (per-deployment URL) or {@code v1} (unified). */
  @org.springframework.beans.factory.annotation.Value("${vt.llm.azure-openai.route:deployments}") private String azureRoute = "deployments";
  /** Azure OpenAI tool-calling route, parsed by {@link ToolCallingApi}. */
  @org.springframework.beans.factory.annotation.Value("${vt.llm.azure-openai.tool-api:auto}") private String azureToolApi = ToolCallingApi.AUTO.getPropertyValue();
  /**
   * OpenAI tool-calling route, parsed by {@link ToolCallingApi}.
   * Only consulted for the native {@code OPENAI} framework; LiteLLM keeps Chat Completions.
   */
  @org.springframework.beans.factory.annotation.Value("${vt.llm.openai.tool-api:auto}") private String openAiToolApi = ToolCallingApi.AUTO.getPropertyValue();
  /** Responses-API only: the request {@code store} flag. */
  @org.springframework.beans.factory.annotation.Value("${vt.llm.responses-api.store:false}") private boolean responsesApiStore;

  /**
   * Bounded LRU of constructed {@link ChatModel}s, keyed by {@link ModelKey}, so each request
   * doesn't rebuild an HTTP client / model. {@link LinkedHashMap} with {@code accessOrder=true}
   * and {@link #removeEldestEntry} caps growth at {@link #maxCacheEntries}.
   */
  private final Map<ModelKey, CachedModel> cache = new LinkedHashMap<>(16, 0.75f, true) {
    // Because the map uses access order, every cache.get hit in createChatModel moves that entry
    // to the young end, so eviction removes the least recently requested model rather than the
    // oldest built.
    @Override
    protected boolean removeEldestEntry(Map.Entry<ModelKey, CachedModel> eldest) {
      // Evaluated after each insertion, so the check sees the size that already includes the new
      // entry.
      if (size() <= maxCacheEntries) {
        return false;
      }
      // Only logs; the evicted entry's resources are closed later by the GC-time CLEANER
      // (registerCleanup), not here.
      log.info("Evicting cached chat model for framework={} model={}", eldest.getKey().framework(),
          eldest.getKey().model());
      return true;
    }
  };

  /**
   * A single static Cleaner (one daemon thread) serves every cached entry of every instance of
   * this bean.
   */
  private static final Cleaner CLEANER = Cleaner.create();

  /**
   * Create (or reuse a cached) ChatModel based on the resolved settings.
   *
   * <p>Cache hits return the existing instance; the actual construction is delegated to
   * {@link #build(SystemAiSettingsResolvedDto)} on miss.
   */
  public ChatModel createChatModel(SystemAiSettingsResolvedDto settings) {
    // The key is computed outside the lock; keyFor only reads the settings and throws
    // ClassCastException if the settings object does not match the framework.
    ModelKey key = keyFor(settings);
    // The lock is required because LinkedHashMap is not thread-safe and an access-ordered get
    // mutates the link order. Building under the lock means two concurrent misses for the same key
    // build only once, but every caller waits behind a slow build.
    synchronized (cache) {
      CachedModel cached = cache.get(key);
      if (cached != null) {
        return cached.model();
      }
      // If build throws, nothing is registered or cached, and the next call for the same key tries
      // again.
      CachedModel built = build(settings);
      // Registered before the put, so even an entry that the put itself evicts still gets its
      // resources closed after collection.
      registerCleanup(built);
      cache.put(key, built);
      return built.model();
    }
  }

  /**
   * Arrange for an entry's owned SDK clients/HTTP resources to be closed once it is no longer
   * reachable, so dropping it from the cache can't close resources still in use.
   *
   * <p>A JDK {@link Cleaner} registered on the entry's resource owner: the action ({@code
   * owned::close}) captures only the {@link OwnedResources}, never the owner or the
   * ChatModels, so it doesn't keep them alive; once the owner is garbage-collected, the cleaner
   * closes the resources. Entries that own no resources skip registration. {@link
   * #closeAll()} still closes everything eagerly at shutdown via the cache map.
   */
  private void registerCleanup(CachedModel built) {
    // OpenAI, Azure and LiteLLM entries are built with an OwnedResources that nothing was added
    // to, so only Ollama and Bedrock entries reach the Cleaner.
    if (built.owned().isEmpty()) {
      return;
    }
    OwnedResources owned = built.owned();
    // While an entry sits in the cache, its CachedModel record holds resourceOwner strongly, so
    // this action cannot run before eviction or clear.
    CLEANER.register(built.resourceOwner(), owned::close);
  }

  /**
   * The switch expression has no default, so it must stay exhaustive over AiFramework; a new
   * constant needs a case here and in keyFor.
   */
  private CachedModel build(SystemAiSettingsResolvedDto settings) {
    return switch (settings.getFramework()) {
      // These providers configure their HTTP clients through customizers rather than owning
      // Closeables here, hence the empty OwnedResources.
      case OPENAI -> new CachedModel(createOpenAiChatModel(settings), new OwnedResources());
      case AZURE_OPENAI -> new CachedModel(createAzureOpenAiChatModel(settings), new OwnedResources());
      case OLLAMA -> createOllamaChatModel(settings);
      case BEDROCK -> createBedrockChatModel(settings);
      case LITELLM -> new CachedModel(createLiteLlmChatModel(settings), new OwnedResources());
    };
  }

  /**
   * Must stay aligned with build: any setting that changes the constructed model but is left out
   * of the key would cause a stale model to be reused. The route, API version and tool-api values
   * are bean-wide, so they are not part of the key.
   */
  private ModelKey keyFor(SystemAiSettingsResolvedDto settings) {
    return switch (settings.getFramework()) {
      case OPENAI -> {
        OpenAiSettings s = (OpenAiSettings) settings.getSettings();
        // The normalized base URL is used, so an endpoint ending in "/" and the same endpoint
        // ending in "/v1/" share one entry; authMethod is null for every provider except Bedrock.
        yield new ModelKey(AiFramework.OPENAI, s.getModel(), openAiBaseUrl(s.getEndpoint()), null, s.getApiKey());
      }
      case AZURE_OPENAI -> {
        AzureSettings s = (AzureSettings) settings.getSettings();
        // The raw endpoint is used here, unlike OpenAI, so endpoints that differ only by a
        // trailing slash produce separate entries.
        yield new ModelKey(AiFramework.AZURE_OPENAI, s.getModel(), s.getEndpoint(), null, s.getApiKey());
      }
      case OLLAMA -> {
        OllamaSettings s = (OllamaSettings) settings.getSettings();
        yield new ModelKey(AiFramework.OLLAMA, s.getModel(), s.getEndpoint(), null, null);
      }
      case BEDROCK -> {
        BedrockSettings s = (BedrockSettings) settings.getSettings();
        // The effective region is used, so a blank override and the configured default share an
        // entry. The bearer token is included only for token auth, because default AWS credentials
        // are resolved by the SDK rather than taken from settings.
        yield new ModelKey(AiFramework.BEDROCK, s.getModel(), effectiveBedrockRegion(s),
            s.getAuthenticationMethod(), s.usesToken() ? s.getBearerToken() : null);
      }
      case LITELLM -> {
        LiteLlmSettings s = (LiteLlmSettings) settings.getSettings();
        yield new ModelKey(AiFramework.LITELLM, s.getModel(), s.getEndpoint(), null, s.getBearerToken());
      }
    };
  }

  /**
   * Cache key. {@code credential} participates in equality so rotating an API / bearer key
   * constructs a fresh model instead of reusing one bound to the old credential. The record's
   * {@code toString} is overridden so logging never dumps the raw credential.
   */
  private record ModelKey(AiFramework framework, String model, String endpoint, String authMethod, String credential) {
    /**
     * Replaces the record's generated toString, which would include every component.
     */
    @Override
    public String toString() {
      return "ModelKey[framework=" + framework + ", model=" + model + "]";
    }
  }

  /**
   * A cached ChatModel, the resources it owns, and the owner used as the GC-cleanup marker.
   *
   * @param model         returned to callers (for Ollama and Bedrock, the interruptible-on-cancel
   *                      wrapper around {@code resourceOwner})
   * @param resourceOwner the object the GC cleaner watches
   * @param owned         native resources closed by {@link #closeAll()} / the GC cleaner
   */
  record CachedModel(ChatModel model, ChatModel resourceOwner, OwnedResources owned) {

    /** For models that are their own resource owner. */
    CachedModel(ChatModel model, OwnedResources owned) {
      // Used by OpenAI, Azure and LiteLLM, where the returned model and the object the Cleaner
      // watches are the same.
      this(model, model, owned);
    }

    /** Wraps the resource owner so calls can be interrupted on cancel. */
    static CachedModel interruptible(ChatModel resourceOwner, OwnedResources owned) {
      // Callers get the wrapper while the Cleaner watches the inner model, so cleanup waits until
      // the inner model is unreachable.
      return new CachedModel(
          LlmTransportMetering.interruptibleOnCancel(resourceOwner), resourceOwner, owned);
    }
  }

  /** Close every cached model's owned resources; called once on bean destruction. */
  @PreDestroy
  void closeAll() {
    // Only entries still in the map are closed here; models evicted earlier rely on their Cleaner
    // registration.
    synchronized (cache) {
      cache.values().forEach(cached -> cached.owned().close());
      // Clearing lets later createChatModel calls rebuild from scratch rather than return models
      // whose resources were just closed.
      cache.clear();
    }
  }

  /** Boot-time guard so a typo'd tool-api setting fails fast rather than on the first chat call. */
  @jakarta.annotation.PostConstruct
  void validateToolApiSettings() {
    // The parsed results are discarded; the calls exist only so that parsing runs once at startup.
    ToolCallingApi.fromProperty(AZURE_TOOL_API_PROPERTY, azureToolApi);
    ToolCallingApi.fromProperty(OPENAI_TOOL_API_PROPERTY, openAiToolApi);
  }

  // ============================================================
  // Chat Model Creation Methods
  // ============================================================

  private ChatModel createOpenAiChatModel(SystemAiSettingsResolvedDto settings) {
    OpenAiSettings s = (OpenAiSettings) settings.getSettings();
    log.debug("Creating OpenAI ChatModel with model: {}", s.getModel());
    // The API key and normalized base URL also feed the Responses client, because routedForTools
    // reuses this same options object.
    OpenAiChatOptions options = OpenAiChatOptions.builder()
        .apiKey(s.getApiKey())
        .baseUrl(openAiBaseUrl(s.getEndpoint()))
        .model(s.getModel())
        .timeout(httpPoolProperties.getResponseTimeout())
        .maxRetries(httpPoolProperties.getMaxRetries())
        .build();
    // One customizer instance shared by the Chat Completions and Responses clients.
    OpenAiHttpClientBuilderCustomizer customizer = httpClientFactory.openAiHttpClientCustomizer();
    // The Chat Completions path; it is returned directly or becomes the first target of the
    // router.
    ChatModel chatCompletions = OpenAiChatModel.builder()
        .options(options)
        .httpClientBuilderCustomizer(customizer)
        .build();
    // The property is parsed again on every build; the same value already passed validation at
    // startup.
    return routedForTools(chatCompletions, options, customizer,
        ToolCallingApi.fromProperty(OPENAI_TOOL_API_PROPERTY, openAiToolApi));
  }

  /**
   * Create a ChatModel for LiteLLM proxy. LiteLLM provides an OpenAI-compatible
   * REST API, so we use OpenAiChatModel with a custom baseUrl pointing to the
   * proxy and the bearer token passed as the API key. Tool calls always use Chat
   * Completions.
   */
  private ChatModel createLiteLlmChatModel(SystemAiSettingsResolvedDto settings) {
    LiteLlmSettings s = (LiteLlmSettings) settings.getSettings();
    log.debug("Creating LiteLLM ChatModel with model: {}", s.getModel());
    // No ToolCallingApiRouter is used, so openAiToolApi never affects LiteLLM; the bearer token
    // goes in as the API key.
    return OpenAiChatModel.builder()
        .options(OpenAiChatOptions.builder()
            .apiKey(s.getBearerToken())
            .baseUrl(AiHttpUtil.liteLlmBaseUrl(s.getEndpoint()))
            .model(s.getModel())
            .timeout(httpPoolProperties.getResponseTimeout())
            .maxRetries(httpPoolProperties.getMaxRetries())
            .build())
        .httpClientBuilderCustomizer(httpClientFactory.openAiHttpClientCustomizer())
        .build();
  }

  /**
   * Azure's chat model is an OpenAI-compatible client pointed at the endpoint's /openai/v1 base
   * URL.
   */
  private ChatModel createAzureOpenAiChatModel(SystemAiSettingsResolvedDto settings) {
    AzureSettings s = (AzureSettings) settings.getSettings();
    log.debug("Creating Azure OpenAI ChatModel (via OpenAI client) with deployment: {}, route: {}",
        s.getModel(), azureRoute);

    // Both routes go through Spring AI's OpenAiChatModel (Chat Completions) against an Azure
    // base URL; the configured route decides the interceptor.
    String baseUrl = azureOpenAiBaseUrl(s.getEndpoint());

    // The key is set in the options and also re-applied as the api-key header by the interceptors.
    OpenAiChatOptions options = OpenAiChatOptions.builder()
        .apiKey(s.getApiKey())
        .baseUrl(baseUrl)
        .model(s.getModel())
        .timeout(httpPoolProperties.getResponseTimeout())
        .maxRetries(httpPoolProperties.getMaxRetries())
        .build();

    // The Chat Completions client gets the route-aware interceptor built from the computed base
    // URL.
    ChatModel chatCompletions = OpenAiChatModel.builder()
        .options(options)
        .httpClientBuilderCustomizer(httpClientFactory.azureHttpClientCustomizer(
            azureInterceptor(baseUrl, s)))
        .build();
    // The Responses client gets its own customizer whose interceptor only fixes auth headers, so
    // deployment routing never applies to Responses calls.
    return routedForTools(chatCompletions, options,
        httpClientFactory.azureHttpClientCustomizer(azureResponsesInterceptor(s.getApiKey())),
        ToolCallingApi.fromProperty(AZURE_TOOL_API_PROPERTY, azureToolApi));
  }

  /**
   * Interceptor that makes Spring AI's Chat Completions client speak whichever route is configured:
   * unified v1 sets the {@code api-key} header; otherwise an {@link AzureDeploymentRouteInterceptor}
   * handles the per-deployment route with the configured {@code api-version}.
   */
  private Interceptor azureInterceptor(String baseUrl, AzureSettings s) {
    // Binds the bean's configured route and API version; the static overload takes them as
    // arguments so it can be called from outside this bean.
    return azureInterceptor(baseUrl, s, azureRoute, azureApiVersion);
  }

  /**
   * Route-aware Azure interceptor for the given route and API version.
   */
  public static Interceptor azureInterceptor(String baseUrl, AzureSettings s, String route, String apiVersion) {
    // Matching trims and ignores case, so " V1 " selects the unified route; any other value,
    // including "deployments" or a typo, selects the per-deployment interceptor.
    if (AZURE_UNIFIED_ROUTE.equalsIgnoreCase(route.trim())) {
      String apiKey = s.getApiKey();
      // The key is captured when the interceptor is built; header() replaces any existing api-key
      // value instead of adding a second one.
      return chain -> chain.proceed(chain.request().newBuilder()
          .header(AZURE_API_KEY_HEADER, apiKey)
          .build());
    }
    // Gets the full base URL, the model as the deployment name, the key and the API version.
    return new AzureDeploymentRouteInterceptor(baseUrl, s.getModel(), s.getApiKey(), apiVersion);
  }

  /**
   * Azure interceptor for the Responses API: sets the {@code api-key} header and removes any
   * {@code Authorization} header.
   */
  private static Interceptor azureResponsesInterceptor(String apiKey) {
    // The Authorization header is removed so the request carries only api-key authentication.
    return chain -> chain.proceed(chain.request().newBuilder()
        .header(AZURE_API_KEY_HEADER, apiKey)
        .removeHeader(AUTHORIZATION_HEADER)
        .build());
  }

  /**
   * Returns the Chat Completions model as is for {@code CHAT_COMPLETIONS}; otherwise wraps it in
   * a {@link ToolCallingApiRouter} together with a Responses API {@link ChatModel}.
   */
  private ChatModel routedForTools(ChatModel chatCompletions, OpenAiChatOptions options,
      OpenAiHttpClientBuilderCustomizer responsesCustomizer, ToolCallingApi api) {
    // Only an explicit CHAT_COMPLETIONS skips the router; AUTO and every other value produce a
    // ToolCallingApiRouter.
    if (api == ToolCallingApi.CHAT_COMPLETIONS) {
      return chatCompletions;
    }
    // The Responses model is built lazily, on first use.
    java.util.function.Supplier<ChatModel> responses = SingletonSupplier.of(
        () -> responsesApiChatModel(options, responsesCustomizer));
    // The router also receives the model name from the options.
    return new ToolCallingApiRouter(chatCompletions, responses, api, options.getModel());
  }

  /**
   * Builds the Responses-API {@link ChatModel} for an already-resolved {@link OpenAiChatOptions}.
   */
  private ChatModel responsesApiChatModel(OpenAiChatOptions o,
      OpenAiHttpClientBuilderCustomizer customizer) {
    // The same customizer instance is applied to both the sync and async clients.
    java.util.List<OpenAiHttpClientBuilderCustomizer> customizers = java.util.List.of(customizer);
    // Every options field is passed through, so the Responses clients match the Chat Completions
    // configuration (base URL, key, timeout, retries, proxy, headers); observations go to the
    // no-op registry.
    OpenAIClient client = OpenAiSetup.setupSyncClient(o.getBaseUrl(), o.getApiKey(),
        o.getCredential(), o.getMicrosoftDeploymentName(), o.getMicrosoftFoundryServiceVersion(),
        o.getOrganizationId(), o.isMicrosoftFoundry(), o.isGitHubModels(), o.getModel(),
        o.getTimeout(), o.getMaxRetries(), o.getProxy(), o.getCustomHeaders(),
        ObservationRegistry.NOOP, null, customizers);
    OpenAIClientAsync asyncClient = OpenAiSetup.setupAsyncClient(o.getBaseUrl(), o.getApiKey(),
        o.getCredential(), o.getMicrosoftDeploymentName(), o.getMicrosoftFoundryServiceVersion(),
        o.getOrganizationId(), o.isMicrosoftFoundry(), o.isGitHubModels(), o.getModel(),
        o.getTimeout(), o.getMaxRetries(), o.getProxy(), o.getCustomHeaders(),
        ObservationRegistry.NOOP, null, customizers);
    // Both clients and the store flag go into the model; the flag is the same for every provider.
    return new ResponsesApiChatModel(client, asyncClient, o, responsesApiStore);
  }

  /** Azure OpenAI {@code /openai/v1} base URL for the given endpoint. */
  public static String azureOpenAiBaseUrl(String endpoint) {
    // Exactly one trailing slash is removed and no trim is done, so an endpoint E or "E/" both
    // give "E/openai/v1".
    String root = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    return root + "/openai/v1";
  }

  /**
   * Public OpenAI {@code /v1} base: the configured endpoint (default {@code https://api.openai.com/v1})
   * with trailing slashes removed and the {@code /v1} segment appended unless already present.
   */
  public static String openAiBaseUrl(String endpoint) {
    // A null or blank endpoint falls back to the public default base URL.
    if (endpoint == null || endpoint.isBlank()) {
      return DEFAULT_OPENAI_BASE_URL;
    }
    // The value is trimmed, and the regex removes every trailing slash. For example, " E/v1// "
    // becomes "E/v1" and is returned as is, while "E" becomes "E/v1".
    String root = endpoint.trim().replaceAll("/+$", "");
    return root.endsWith(OPENAI_VERSION_PATH) ? root : root + OPENAI_VERSION_PATH;
  }

  private CachedModel createOllamaChatModel(SystemAiSettingsResolvedDto settings) {
    OllamaSettings s = (OllamaSettings) settings.getSettings();
    log.debug("Creating Ollama ChatModel with model: {}", s.getModel());
    // Collects the Closeables this Ollama model owns, so closeAll or the Cleaner can close them.
    OwnedResources owned = new OwnedResources();
    // Blocking calls use a metered Apache HttpClient owned by this model.
    CloseableHttpClient blockingClient = owned.own(LlmTransportMetering.ollamaBlockingClient());
    // Blocking calls go through a RestClient on the owned Apache client; streaming uses a
    // WebClient builder from the factory, which is not tracked here.
    OllamaApi ollamaApi = OllamaApi.builder()
        .baseUrl(s.getEndpoint())
        .restClientBuilder(RestClient.builder()
            .requestFactory(new HttpComponentsClientHttpRequestFactory(blockingClient)))
        .webClientBuilder(httpClientFactory.ollamaWebClientBuilder())
        .build();
    ChatModel model = OllamaChatModel.builder()
        .ollamaApi(ollamaApi)
        .options(OllamaChatOptions.builder()
            .model(s.getModel())
            .build())
        .build();
    // The wrapper is what callers receive; the plain model is the object the Cleaner watches.
    return CachedModel.interruptible(model, owned);
  }

  /**
   * Shared by keyFor and createBedrockChatModel, so the cache key and the client's actual region
   * always agree.
   */
  String effectiveBedrockRegion(BedrockSettings settings) {
    return bedrockRegion(settings, bedrockProperties.getRegion());
  }

  /**
   * Effective Bedrock region: the per-connection override trimmed, falling back to the
   * configured default region.
   */
  public static String bedrockRegion(BedrockSettings settings, String fallbackRegion) {
    String override = settings.getRegion();
    // For example, an override " eu-west-1 " gives "eu-west-1", while null or whitespace gives
    // fallbackRegion unchanged.
    return override == null || override.isBlank() ? fallbackRegion : override.trim();
  }

  /** Default Bedrock auth scheme options, filtered to the given scheme id. */
  private static BedrockRuntimeAuthSchemeProvider onlyScheme(String schemeId) {
    // The default provider is created once per builder; each resolution keeps only options whose
    // id matches, so the client never negotiates the other scheme.
    BedrockRuntimeAuthSchemeProvider defaults = BedrockRuntimeAuthSchemeProvider.defaultProvider();
    return params -> defaults.resolveAuthScheme(params).stream()
        .filter(option -> schemeId.equals(option.schemeId()))
        .toList();
  }

  /** Fixed bearer-token identity for a Bedrock token connection. */
  private static IdentityProvider<TokenIdentity> staticToken(String token) {
    // The identity is created once and never refreshed; a rotated token gets a new ModelKey and
    // therefore a new client.
    TokenIdentity identity = TokenIdentity.create(token);
    return new IdentityProvider<TokenIdentity>() {
      @Override
      public Class<TokenIdentity> identityType() {
        return TokenIdentity.class;
      }

      @Override
      public CompletableFuture<TokenIdentity> resolveIdentity(ResolveIdentityRequest request) {
        return CompletableFuture.completedFuture(identity);
      }
    };
  }

  private CachedModel createBedrockChatModel(SystemAiSettingsResolvedDto settings) {
    BedrockSettings s = (BedrockSettings) settings.getSettings();
    log.debug(
        "Creating Bedrock ChatModel with model: {}, timeout: {}s, stream idle timeout: {}s",
        s.getModel(), bedrockProperties.getTimeoutSeconds(),
        bedrockProperties.getStreamIdleTimeoutSeconds());

    // Set timeouts on both the per-attempt timeout and the total API call timeout to prevent
    // indefinite waits when the model is stuck not responding.
    Duration timeout = Duration.ofSeconds(bedrockProperties.getTimeoutSeconds());
    // Idle timeout for the async (streaming) HTTP client.
    Duration streamIdleTimeout = Duration.ofSeconds(bedrockProperties.getStreamIdleTimeoutSeconds());
    // Region.of takes the effective region, that is, the override or the configured default.
    Region region = Region.of(effectiveBedrockRegion(s));
    // One configuration, including the metering interceptor, is shared by the sync and async
    // clients.
    ClientOverrideConfiguration overrideConfig = ClientOverrideConfiguration.builder()
        .apiCallTimeout(timeout)
        .apiCallAttemptTimeout(timeout)
        .addExecutionInterceptor(LlmTransportMetering.bedrockAttempts())
        .build();

    // The SDK clients and their HTTP transports are distinct Closeables; own every one so they
    // are closed with the model, or right away if a later step throws.
    OwnedResources owned = new OwnedResources();
    try {
      // The sync HTTP client uses the same timeout as the SDK override.
      SdkHttpClient httpClient = owned.own(httpClientFactory.bedrockHttpClient(timeout));
      // withAuth runs before region and transport are set, and returns the same builder with the
      // auth scheme and identity applied.
      BedrockRuntimeClient bedrockRuntimeClient = owned.own(withAuth(BedrockRuntimeClient.builder(), s)
          .region(region)
          .httpClient(httpClient)
          .overrideConfiguration(overrideConfig)
          .build());

      // The async transport gets the stream idle timeout instead, because it carries streaming
      // responses.
      SdkAsyncHttpClient asyncHttpClient = owned.own(httpClientFactory.bedrockAsyncHttpClient(streamIdleTimeout));
      BedrockRuntimeAsyncClient bedrockRuntimeAsyncClient = owned.own(
          withAuth(BedrockRuntimeAsyncClient.builder(), s)
              .region(region)
              .httpClient(asyncHttpClient)
              .overrideConfiguration(overrideConfig)
              .build());

      // Meter usage on both the sync and the async client used by the proxy.
      ChatModel model = BedrockProxyChatModel.builder()
          .bedrockRuntimeClient(LlmTransportMetering.meter(bedrockRuntimeClient))
          .bedrockRuntimeAsyncClient(LlmTransportMetering.meter(bedrockRuntimeAsyncClient))
          .options(BedrockChatOptions.builder()
              .model(s.getModel())
              .build())
          .build();
      // As with Ollama, callers get the interruptible wrapper around this model.
      return CachedModel.interruptible(model, owned);
    } catch (RuntimeException e) {
      // Clients created before the failure are closed, and the exception is then rethrown
      // unchanged.
      owned.close();
      throw e;
    }
  }

  /** Applies the bearer token or the default AWS credentials, with the matching auth-scheme filter. */
  public static <B extends BedrockRuntimeBaseClientBuilder<B, ?>> B withAuth(B builder, BedrockSettings s) {
    // Token connections use the bearer scheme with the fixed token; all others use SigV4 with the
    // default AWS credential chain.
    if (s.usesToken()) {
      return builder
          .authSchemeProvider(onlyScheme(BEARER_AUTH_SCHEME))
          .tokenProvider(staticToken(s.getBearerToken()));
    }
    // Each call builds its own DefaultCredentialsProvider, so the sync and async clients each get
    // a separate instance.
    return builder
        .authSchemeProvider(onlyScheme(SIGV4_AUTH_SCHEME))
        .credentialsProvider(DefaultCredentialsProvider.builder().build());
  }

}
