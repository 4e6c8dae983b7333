/*
 * Wraps the asynchronous analyses endpoint: submit posts an AnalysisRequestPayload and returns the
 * id of the accepted analysis, and poll reads that analysis back by id until it is ready. Submit
 * runs each HTTP attempt through the analysis circuit breaker inside the analysis retry, and
 * counts outcomes under vtapi.analysis.submit.count. Poll makes one direct call with no retry or
 * breaker, and counts outcomes under vtapi.analysis.poll.count. Both build their URL from the
 * configured documents endpoint and send the API key header, so callers submit first and then poll
 * with the returned id.
 */
package com.calvitra.vtapi.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.vtapi.config.VtApiConfig;
import com.calvitra.vtapi.exception.VtApiException;
import com.calvitra.vtapi.exception.VtApiProcessingException;
import com.calvitra.vtapi.exception.VtApiRejectedException;
import com.calvitra.vtapi.exception.VtApiSubmitException;
import com.calvitra.vtapi.model.client.AnalysisRequestPayload;
import com.calvitra.vtapi.model.client.AnalysisResultPayload;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.core.functions.CheckedSupplier;
import io.github.resilience4j.retry.Retry;
import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

// Client for the v1 async analyses endpoint (POST /v1/analyses, GET /v1/analyses/{id}).
// Uses its own retry and circuit breaker beans, separate from VtApiClient.
@Slf4j
@Service
public class VtApiAnalysisClient {

    // Outbound auth header.
    private static final String HEADER_API_KEY = "apiKey";

    /**
     * The segment searched for in the configured docs endpoint, which analysesUrl swaps for
     * ANALYSES_PATH.
     */
    private static final String DOCUMENTS_PATH = "/v1/documents";
    private static final String ANALYSES_PATH = "/v1/analyses";

    /**
     * Each call increments one of these counters tagged with OUTCOME, so every outcome value is
     * counted as its own series.
     */
    private static final String SUBMIT_COUNTER = "vtapi.analysis.submit.count";
    private static final String POLL_COUNTER = "vtapi.analysis.poll.count";
    private static final String OUTCOME = "outcome";

    private static final int HTTP_OK = 200;
    private static final int HTTP_SERVICE_UNAVAILABLE = 503;

    private final VtApiConfig config;
    private final RestClient restClient;
    private final ObjectMapper objectMapper;
    private final Retry analysisRetry;
    private final CircuitBreaker analysisCircuitBreaker;
    private final MeterRegistry meterRegistry;

    public VtApiAnalysisClient(VtApiConfig config,
            @Qualifier("vtApiRestClient") RestClient restClient,
            ObjectMapper objectMapper,
            @Qualifier("vtApiAnalysisRetry") Retry analysisRetry,
            @Qualifier("vtApiAnalysisCircuitBreaker") CircuitBreaker analysisCircuitBreaker,
            MeterRegistry meterRegistry) {
        this.config = config;
        this.restClient = restClient;
        this.objectMapper = objectMapper;
        this.analysisRetry = analysisRetry;
        this.analysisCircuitBreaker = analysisCircuitBreaker;
        this.meterRegistry = meterRegistry;
    }

    /**
     * Submits an analysis request and returns the async {@code analysisId}. A 4xx response is
     * mapped to {@link VtApiRejectedException}; other failures, including an open circuit
     * breaker, surface as {@link VtApiSubmitException}.
     */
    public long submit(AnalysisRequestPayload request) throws VtApiException {
        // Retry is the outer layer, so every attempt passes through the breaker and each failing
        // attempt is recorded by it; while the breaker is open an attempt is refused without any
        // HTTP call. Which exceptions get retried is set by the retry bean's own configuration.
        CheckedSupplier<Long> decorated = Retry.decorateCheckedSupplier(analysisRetry,
                CircuitBreaker.decorateCheckedSupplier(analysisCircuitBreaker, () -> submitOnce(request)));
        try {
            return decorated.get();
        } catch (VtApiException vtApiException) {
            // Exceptions raised by submitOnce keep their type, so a rejection stays
            // distinguishable from a plain submit failure.
            throw vtApiException;
        } catch (Throwable unexpectedThrowable) {
            // Whatever else escapes the decorators, such as the breaker's refusal when open, is
            // wrapped so the method only throws its declared exception type.
            throw new VtApiSubmitException("vtapi analysis submit circuit breaker open or unexpected error",
                    unexpectedThrowable);
        }
    }

    private long submitOnce(AnalysisRequestPayload request) throws VtApiException {
        try {
            AnalysisResultPayload accepted = restClient.post()
                    .uri(analysesUrl())
                    .header(HEADER_API_KEY, config.getApiKey())
                    .contentType(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON)
                    .body(request)
                    .retrieve()
                    .body(AnalysisResultPayload.class);
            // A successful status with no body or no id counts as empty-body and is thrown, so the
            // retry and breaker treat it like any other failed attempt.
            if (accepted == null || accepted.id() == null) {
                meterRegistry.counter(SUBMIT_COUNTER, OUTCOME, "empty-body").increment();
                throw new VtApiSubmitException("vtapi analysis submit returned no id");
            }
            meterRegistry.counter(SUBMIT_COUNTER, OUTCOME, "success").increment();
            return accepted.id();
        } catch (HttpClientErrorException httpClientErrorException) {
            // 4xx client errors are reported as rejections.
            meterRegistry.counter(SUBMIT_COUNTER, OUTCOME, "rejected").increment();
            // HttpClientErrorException is a subclass of RestClientException, so this catch must
            // stay ahead of the broader one; 5xx responses and I/O errors fall through to that one
            // instead.
            throw new VtApiRejectedException(
                    "vtapi rejected analysis request: HTTP " + httpClientErrorException.getStatusCode().value(),
                    httpClientErrorException);
        } catch (RestClientException restClientException) {
            meterRegistry.counter(SUBMIT_COUNTER, OUTCOME, "failure").increment();
            throw new VtApiSubmitException("vtapi analysis submit failed", restClientException);
        }
    }

    /**
     * Polls {@code GET /v1/analyses/{id}}. Returns {@code Optional.empty()} while throttled
     * (HTTP 503) and the parsed result on HTTP 200 with a body; any other response throws.
     */
    public Optional<AnalysisResultPayload> poll(long analysisId) throws VtApiException {
        // The id is converted to a string once and reused in the URL, the log line and the
        // exception messages.
        String id = String.valueOf(analysisId);
        ResponseEntity<byte[]> entity;
        try {
            // The no-op status handler stops error statuses from throwing, so a
            // RestClientException here comes from transport or reading the response rather than
            // from the status code.
            entity = restClient.get()
                    .uri(analysesUrl() + "/" + id)
                    .header(HEADER_API_KEY, config.getApiKey())
                    .accept(MediaType.APPLICATION_JSON)
                    .retrieve()
                    // Accept every status so the code can be inspected below.
                    .onStatus(status -> true, (req, resp) -> {
                    })
                    .toEntity(byte[].class);
        } catch (RestClientException restClientException) {
            meterRegistry.counter(POLL_COUNTER, OUTCOME, "failure").increment();
            throw new VtApiSubmitException("vtapi analysis poll failed: id=" + id, restClientException);
        }

        int code = entity.getStatusCode().value();
        // A 503 means the analysis is not ready yet, so the caller gets an empty Optional and can
        // poll again; Retry-After is only logged, not applied here.
        if (code == HTTP_SERVICE_UNAVAILABLE) {
            meterRegistry.counter(POLL_COUNTER, OUTCOME, "throttled").increment();
            log.debug("vtapi analysis poll throttled: id={}, retryAfter={}", id,
                    entity.getHeaders().getFirst("Retry-After"));
            return Optional.empty();
        }
        // Only a 200 with a non-empty body is parsed; a 200 with an empty body falls through to
        // the unexpected-status branch, like any other code.
        if (code == HTTP_OK && entity.getBody() != null && entity.getBody().length != 0) {
            try {
                AnalysisResultPayload result = objectMapper.readValue(entity.getBody(),
                        AnalysisResultPayload.class);
                meterRegistry.counter(POLL_COUNTER, OUTCOME, "success").increment();
                return Optional.of(result);
            } catch (IOException ioException) {
                meterRegistry.counter(POLL_COUNTER, OUTCOME, "failure").increment();
                // The parse failure carries the analysis id and the Jackson message.
                throw new VtApiProcessingException(id, "analysis poll body could not be parsed: "
                        + ioException.getMessage());
            }
        }
        // Example: a 404 increments unexpected-status and throws with the message "unexpected poll
        // response HTTP 404".
        meterRegistry.counter(POLL_COUNTER, OUTCOME, "unexpected-status").increment();
        throw new VtApiProcessingException(id, "unexpected poll response HTTP " + code);
    }

    /** The analyses URL: the docs endpoint with DOCUMENTS_PATH replaced by ANALYSES_PATH. */
    private String analysesUrl() {
        // String.replace swaps every occurrence, so an endpoint ending in /v1/documents becomes
        // one ending in /v1/analyses; an endpoint without that segment is used unchanged.
        return config.getDocsEndpoint().replace(DOCUMENTS_PATH, ANALYSES_PATH);
    }
}
