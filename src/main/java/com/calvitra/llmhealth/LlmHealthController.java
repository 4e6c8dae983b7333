/*
 * Serves a GET health endpoint for the LLM provider and shapes the health status into a JSON body.
 * A request names either a framework (the legacy form) or a feature, and with neither it defaults
 * to TECHNICAL_ALIGNMENT. resolveStatus picks the path and checks the feature gate before asking
 * LlmHealthService to probe. A resolved status is always answered with 200, and only the legacy
 * form reveals the provider and the raw status message. Bad input is signalled by
 * IllegalArgumentException, which the local handler turns into an empty 400.
 */
package com.calvitra.llmhealth;

import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.systemaisettings.model.AiFramework;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Provider health reporting API.
 *
 * <p>Returns the current LLM provider health status.
 *
 * <p>Response contract:
 *   - Returns 200 with available=true/false, also when the provider is unavailable.
 *   - The caller identifies itself by {@code feature}, or by the legacy {@code framework}
 *     selector. Supplying both is rejected with 400.
 */
@RestController
@RequestMapping("/api/llm")
@RequiredArgsConstructor
@Slf4j
public class LlmHealthController {

    /** The generic message for an unavailable status: no infrastructure detail. */
    private static final String UNAVAILABLE_MESSAGE = "LLM service is temporarily unavailable";

    private final LlmHealthService healthService;
    private final LlmFeatureGate llmFeatureGate;

    /**
     * GET /api/llm/health?feature={feature} — feature-aware health check. The default is
     * {@code TECHNICAL_ALIGNMENT}.
     *
     * <p>GET /api/llm/health?framework={framework} — the legacy form.
     *
     * @return current health status as a typed DTO; 200 even when provider is unavailable
     */
    @GetMapping(value = "/health", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<LlmHealthResponseDto> checkHealth(
            @RequestParam(required = false) AiFramework framework,
            @RequestParam(required = false) String feature) {
        log.debug("LLM health check requested (framework={}, feature={})", framework, feature);

        // Resolution runs before any body is built. An ambiguous or unknown selector therefore
        // throws straight to the exception handler.
        LlmHealthStatus status = resolveStatus(framework, feature);
        // Only the legacy form echoes the provider.
        boolean isLegacyForm = framework != null;

        // available=false still returns 200.
        LlmHealthResponseDto response = LlmHealthResponseDto.builder()
                .available(status.available())
                .provider(isLegacyForm ? status.provider() : null)
                .checkedAt(OffsetDateTime.ofInstant(status.checkedAt(), ZoneOffset.UTC))
                .message(unavailableMessage(status, isLegacyForm))
                .build();

        return ResponseEntity.ok(response);
    }

    /**
     * {@code null} whenever the status is available. Otherwise the legacy form gets the status
     * message and the feature form only the generic message.
     */
    private static String unavailableMessage(LlmHealthStatus status, boolean isLegacyForm) {
        if (status.available()) {
            return null;
        }
        // The feature form never sees status.message(), only the fixed generic text.
        return isLegacyForm ? status.message() : UNAVAILABLE_MESSAGE;
    }

    /**
     * The two request forms, resolved. Per-feature resolution runs behind the enablement gate, so
     * an unavailable feature is answered without probing.
     */
    private LlmHealthStatus resolveStatus(AiFramework framework, String feature) {
        if (framework != null && feature != null) {
            // Two selectors is an ambiguous request.
            throw new IllegalArgumentException("Supply either framework or feature, not both");
        }
        if (framework != null) {
            return healthService.checkLegacyFrameworkHealth(framework);
        }
        // A request with no selector takes the feature path with the default feature, so its
        // response carries no provider.
        LlmFeature requested = feature == null ? LlmFeature.TECHNICAL_ALIGNMENT : parseFeature(feature);
        // A gated-off feature returns before healthService is called, with the current time as the
        // check time of this synthetic status.
        if (!llmFeatureGate.isAvailable(requested)) {
            // `provider` stays null — there is no configuration to name.
            return new LlmHealthStatus(false, null, Instant.now(), UNAVAILABLE_MESSAGE);
        }
        return healthService.checkHealth(requested);
    }

    private static LlmFeature parseFeature(String feature) {
        // An unrecognised public name becomes an IllegalArgumentException, which the handler below
        // answers with 400.
        return LlmFeature.fromPublicName(feature)
                .orElseThrow(() -> new IllegalArgumentException("Unknown feature: " + feature));
    }

    /** A malformed request is answered with an empty 400. */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Void> onInvalidRequest(IllegalArgumentException e) {
        // The reason is logged at debug level only and is not returned in the body. The handler
        // also catches IllegalArgumentException that propagates from the services this controller
        // calls.
        log.debug("Rejected LLM health check: {}", e.getMessage());
        return ResponseEntity.badRequest().build();
    }
}
