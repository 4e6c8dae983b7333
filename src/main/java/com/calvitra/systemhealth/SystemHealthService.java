/*
 * Builds the system health report. It runs one check per dependency, each returning UP, DOWN or
 * DISABLED, and folds them into an overall status. RAG and fetcher results go through per-service
 * caches, so frequent polling does not hit those upstreams every time. LLM checks first ask the
 * feature gate whether a feature is in use, so unused features report DISABLED rather than DOWN.
 * Most checks turn failures into a DOWN entry with a sanitised message instead of throwing.
 */
package com.calvitra.systemhealth;

import com.calvitra.common.ProductInfo;
import com.calvitra.healthcheck.HealthCheckRepository;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.CollectionsSettingsService;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmhealth.LlmHealthService;
import com.calvitra.llmhealth.LlmHealthStatus;
import com.calvitra.opportunitiesfetcher.FetcherHealthStatus;
import com.calvitra.opportunitiesfetcher.OpportunitiesFetcherClient;
import com.calvitra.rag.service.RagApiProviderService;
import com.calvitra.rag.service.RagHealthStatus;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.AiFeatureToggleService;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;
import com.calvitra.vtapi.client.VtApiClient;
import com.calvitra.vtapi.exception.VtApiException;
import com.calvitra.vtapi.model.client.ApiInfoPayload;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SystemHealthService {

    private static final Logger log = LoggerFactory.getLogger(SystemHealthService.class);

    /**
     * These are the keys of the services map in the response. aggregate treats the API and DB keys
     * as critical.
     */
    static final String SERVICE_API = "api";
    static final String SERVICE_RAG = "rag";
    static final String SERVICE_DB = "db";
    static final String SERVICE_CHAT_LLM = "chatLLM";
    static final String SERVICE_TA_LLM = "taLLM";
    static final String SERVICE_OUTLINE_LLM = "outlineLLM";
    static final String SERVICE_FETCHER = "fetcher";

    static final String MESSAGE_TIMEOUT = "Timeout";
    static final String MESSAGE_NOT_FOUND = "Resource not found";
    static final String MESSAGE_UNKNOWN_ERROR = "Unknown error";

    /**
     * How long the RAG and Fetcher health results are reused before the upstream service is
     * checked again (see {@link CachedHealthCheck}).
     */
    private static final Duration UPSTREAM_CACHE_TTL = Duration.ofSeconds(30);

    private final HealthCheckRepository healthCheckRepository;
    private final RagApiProviderService ragApiProviderService;
    private final AiFeatureToggleService aiFeatureToggleService;
    private final LlmHealthService llmHealthService;
    private final SystemAiSettingsService systemAiSettingsService;
    private final OpportunitiesFetcherClient opportunitiesFetcherClient;
    /**
     * This field is injected lazily rather than through the constructor. Lombok's generated
     * constructor only covers final fields, so a lazy proxy fills this field and the real bean is
     * resolved on first use.
     */
    @Autowired
    @Lazy
    private LlmFeatureGate llmFeatureGate;

    /**
     * Supplies the collection-aware effective RAG enablement used by the RAG health check.
     */
    @Autowired
    @Lazy
    private CollectionsSettingsService collectionsSettingsService;
    private final VtApiClient vtApiClient;

    /**
     * Maven build info; optional, so it is null where no build info is available.
     */
    @Autowired(required = false)
    private BuildProperties buildProperties;

    /**
     * Each upstream has its own cache, so a fresh RAG result never stands in for the fetcher or
     * the other way round.
     */
    private final CachedHealthCheck ragHealthCache = new CachedHealthCheck(SERVICE_RAG, UPSTREAM_CACHE_TTL);
    private final CachedHealthCheck fetcherHealthCache = new CachedHealthCheck(SERVICE_FETCHER, UPSTREAM_CACHE_TTL);

    /**
     * Only the DOWN status matters here, and API or DB outranks everything else. For example, db
     * DOWN gives DOWN whatever the others are. API and DB UP with rag DOWN gives DEGRADED. All
     * entries UP or DISABLED gives UP.
     */
    OverallStatus aggregate(Map<String, ServiceHealthDto> services) {
        // Critical platform services must be UP
        if (isDown(services.get(SERVICE_API)) || isDown(services.get(SERVICE_DB))) {
            return OverallStatus.DOWN;
        }

        // Any enabled service that is DOWN → DEGRADED; DISABLED services are never counted
        boolean anyEnabledDown = services.values().stream()
                .anyMatch(this::isDown);
        // API and DB are already known not to be DOWN at this point, so a match here can only come
        // from a non-critical service.
        return anyEnabledDown ? OverallStatus.DEGRADED : OverallStatus.UP;
    }

    /**
     * A null entry counts as not down, so a key missing from the map never lowers the overall
     * status.
     */
    private boolean isDown(ServiceHealthDto serviceHealth) {
        return serviceHealth != null && serviceHealth.getStatus() == ServiceStatus.DOWN;
    }

    ServiceHealthDto checkApi() {
        // Only VtApiException is turned into a DOWN entry. Any other exception from the client
        // propagates out of checkHealth.
        try {
            ApiInfoPayload info = vtApiClient.getApiInfo();
            return ServiceHealthDto.builder()
                    .status(ServiceStatus.UP)
                    .lastChecked(now())
                    .version(info != null ? info.version() : null)
                    .build();
        } catch (VtApiException e) {
            log.warn("api health check failed: {}", e.getMessage());
            return ServiceHealthDto.builder()
                    .status(ServiceStatus.DOWN)
                    .lastChecked(now())
                    .message(sanitize(e))
                    .build();
        }
    }

    ServiceHealthDto checkDb() {
        try {
            // A false result reports DOWN with no message. Only a thrown exception adds a
            // sanitised message.
            boolean healthy = healthCheckRepository.isDatabaseHealthy();
            return ServiceHealthDto.builder()
                    .status(healthy ? ServiceStatus.UP : ServiceStatus.DOWN)
                    .lastChecked(now())
                    .build();
        } catch (Exception e) {
            log.warn("Database health check failed: {}", e.getMessage());
            return ServiceHealthDto.builder()
                    .status(ServiceStatus.DOWN)
                    .lastChecked(now())
                    .message(sanitize(e))
                    .build();
        }
    }

    ServiceHealthDto checkRag() {
        // Not configured / off → DISABLED.
        if (!isRagConfigured()) {
            return disabled();
        }
        // The supplier builds a fresh result only when the cache calls it. The message is kept
        // only when the service is unavailable.
        return ragHealthCache.get(() -> {
            RagHealthStatus s = ragApiProviderService.checkHealth();
            return ServiceHealthDto.builder()
                    .status(s.available() ? ServiceStatus.UP : ServiceStatus.DOWN)
                    .lastChecked(now())
                    .version(s.version())
                    .message(s.available() ? null : s.message())
                    .build();
        });
    }

    ServiceHealthDto checkFetcher() {
        // Not configured → DISABLED.
        if (!opportunitiesFetcherClient.isConfigured()) {
            return disabled();
        }
        return fetcherHealthCache.get(() -> {
            FetcherHealthStatus s = opportunitiesFetcherClient.checkHealth();
            return ServiceHealthDto.builder()
                    .status(s.available() ? ServiceStatus.UP : ServiceStatus.DOWN)
                    .lastChecked(now())
                    .version(s.version())
                    .message(s.available() ? null : s.message())
                    .build();
        });
    }

    private boolean isRagConfigured() {
        // Any exception here counts as not configured, including one from the collections settings
        // lookup. In that case RAG reports DISABLED rather than DOWN.
        try {
            // Reading the endpoint and key fails when RAG has not been provisioned.
            ragApiProviderService.getApiEndpoint();
            ragApiProviderService.getApiKey();
            // Collection-aware effective enablement when it applies, otherwise the system setting.
            if (collectionsSettingsService.appliesHere()) {
                return collectionsSettingsService.isEffectivelyEnabled();
            }
            return systemAiSettingsService.isRagEffectivelyEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /** A feature that is checked but not in use — non-critical, so it never drags status to DOWN. */
    private ServiceHealthDto disabled() {
        return ServiceHealthDto.builder()
                .status(ServiceStatus.DISABLED)
                .lastChecked(now())
                .build();
    }

    /**
     * This method has no try block of its own. Its only caller, checkChatLlm, calls it inside a
     * try, so exceptions from the gate or the health service become DOWN there.
     */
    private ServiceHealthDto checkAssignedChatLlm() {
        if (!llmFeatureGate.isAvailable(LlmFeature.VISI_CHAT)) {
            return disabled();
        }
        return fromLlmHealthStatus(llmHealthService.checkHealthForMonitoring(LlmFeature.VISI_CHAT));
    }

    ServiceHealthDto checkTaLlm() {
        return checkAnalysisLlm(LlmFeature.TECHNICAL_ALIGNMENT);
    }

    ServiceHealthDto checkOutlineLlm() {
        return checkAnalysisLlm(LlmFeature.PROPOSAL_OUTLINE);
    }

    private ServiceHealthDto checkAnalysisLlm(LlmFeature feature) {
        // The gate call sits inside the try, so an exception from it reports DOWN, not DISABLED.
        try {
            // Feature not available → DISABLED, not DOWN.
            if (!llmFeatureGate.isAvailable(feature)) {
                return disabled();
            }
            return fromLlmHealthStatus(llmHealthService.checkHealthForMonitoring(feature));
        } catch (Exception e) {
            log.warn("{} LLM health check failed: {}", feature.getPublicName(), e.getMessage());
            return ServiceHealthDto.builder()
                    .status(ServiceStatus.DOWN)
                    .lastChecked(now())
                    .message(sanitize(e))
                    .build();
        }
    }

    ServiceHealthDto checkChatLlm() {
        // Order of precedence: an assigned VISI_CHAT config wins. Next, if the gate forbids
        // fallback, the result is DISABLED. Only after that are the system chat settings
        // consulted.
        try {
            // Prefer the assigned VISI_CHAT config via the gate; fall back to system settings only
            // when the gate allows it, otherwise DISABLED.
            if (llmFeatureGate.isAssigned(LlmFeature.VISI_CHAT)) {
                return checkAssignedChatLlm();
            }
            if (!llmFeatureGate.allowsFallback()) {
                return disabled();
            }
            SystemAiSettingsResolvedDto s = systemAiSettingsService.getSystemHealthChatSettings();
            // Disabled or nothing usable configured → the chat LLM is not in use → DISABLED.
            if (s == null || s.getFramework() == null || !s.isEnabled()) {
                return disabled();
            }
            return fromLlmHealthStatus(llmHealthService.checkSystemChatHealthForMonitoring(s));
        } catch (Exception e) {
            log.warn("chatLLM health check failed: {}", e.getMessage());
            return ServiceHealthDto.builder()
                    .status(ServiceStatus.DOWN)
                    .lastChecked(now())
                    .message(sanitize(e))
                    .build();
        }
    }

    private static String sanitize(Throwable t) {
        return HealthMessageSanitizer.sanitize(t);
    }

    /**
     * LLM results never carry a version, unlike the API, RAG and fetcher results.
     */
    private ServiceHealthDto fromLlmHealthStatus(LlmHealthStatus s) {
        return ServiceHealthDto.builder()
                .status(s.available() ? ServiceStatus.UP : ServiceStatus.DOWN)
                .lastChecked(now())
                .message(s.available() ? null : s.message())
                .build();
    }

    public SystemHealthResponseDto checkHealth() {
        // Insertion order fixes the order of services in the response. The checks run one after
        // another, so the total latency is the sum of the uncached checks.
        Map<String, ServiceHealthDto> services = new LinkedHashMap<>();
        services.put(SERVICE_API, checkApi());
        services.put(SERVICE_RAG, checkRag());
        services.put(SERVICE_DB, checkDb());
        services.put(SERVICE_CHAT_LLM, checkChatLlm());
        services.put(SERVICE_TA_LLM, checkTaLlm());
        services.put(SERVICE_OUTLINE_LLM, checkOutlineLlm());
        services.put(SERVICE_FETCHER, checkFetcher());

        return SystemHealthResponseDto.builder()
                .status(aggregate(services))
                .timestamp(now())
                .buildDate(resolveBuildDate())
                .appVersion(ProductInfo.productVersion)
                .services(services)
                .build();
    }

    /**
     * The build time from the build info at UTC, truncated to seconds for consistency with
     * {@link #now()}; null when no build info is available.
     */
    OffsetDateTime resolveBuildDate() {
        // Both the bean and its time can be absent, and either case yields a null build date.
        if (buildProperties != null && buildProperties.getTime() != null) {
            return buildProperties.getTime().atOffset(ZoneOffset.UTC)
                    .truncatedTo(ChronoUnit.SECONDS);
        }
        return null;
    }

    private OffsetDateTime now() {
        // Truncated to seconds to avoid sub-second precision.
        return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
    }
}
