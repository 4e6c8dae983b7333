/*
 * Talks to the documents endpoint in three ways: submitDocument uploads a file as a multipart form
 * and returns the acknowledgement with its scan id, pollResult fetches the result for that id, and
 * getApiInfo reads the info endpoint. The form is built once from ScanOptions, falling back to
 * VtApiConfig for the word counts, and each submit attempt then runs through the circuit breaker
 * inside the submit retry. Poll statuses map to distinct exceptions, so callers can tell
 * still-processing, unparseable input and processing errors apart. Submit and poll outcomes are
 * counted in Micrometer under separate counter names, each tagged with OUTCOME.
 */
package com.calvitra.vtapi.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.vtapi.config.VtApiConfig;
import com.calvitra.vtapi.exception.VtApiException;
import com.calvitra.vtapi.exception.VtApiProcessingException;
import com.calvitra.vtapi.exception.VtApiStillProcessingException;
import com.calvitra.vtapi.exception.VtApiSubmitException;
import com.calvitra.vtapi.exception.VtApiUnparseableInputException;
import com.calvitra.vtapi.mapper.ScanResultMapper;
import com.calvitra.vtapi.model.ScanOptions;
import com.calvitra.vtapi.model.ScanResult;
import com.calvitra.vtapi.model.ScanTermList;
import com.calvitra.vtapi.model.ScanWatchwordList;
import com.calvitra.vtapi.model.SubmitAcknowledgement;
import com.calvitra.vtapi.model.client.ApiErrorPayload;
import com.calvitra.vtapi.model.client.ApiInfoPayload;
import com.calvitra.vtapi.model.client.ScanResultPayload;
import com.calvitra.vtapi.model.client.SubmitScanResponsePayload;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.core.functions.CheckedSupplier;
import io.github.resilience4j.retry.Retry;
import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

// Client for the v1 documents endpoint: multipart submit, result polling and the info endpoint.
@Slf4j
@Service
public class VtApiClient {

    // Outbound auth header.
    private static final String HEADER_API_KEY = "apiKey";
    /**
     * Sent as the Accept header on every request in this class, asking for UTF-8 JSON.
     */
    private static final String HEADER_ACCEPT_VALUE = "application/json; charset=UTF-8";

    /**
     * Each submit or poll increments one of these counters, tagged with OUTCOME.
     */
    private static final String SUBMIT_COUNTER = "vtapi.submit.count";
    private static final String POLL_COUNTER = "vtapi.poll.count";

    /**
     * DOCUMENTS_PATH is the segment that infoUrl replaces with INFO_PATH.
     */
    private static final String DOCUMENTS_PATH = "/v1/documents";
    private static final String INFO_PATH = "/info";

    /**
     * The tag key and failure value shared by both counters; they are public, so they are visible
     * outside the class.
     */
    public static final String FAILURE = "failure";
    public static final String OUTCOME = "outcome";

    private final VtApiConfig config;
    private final RestClient restClient;
    private final ObjectMapper objectMapper;
    private final Retry submitRetry;
    private final CircuitBreaker circuitBreaker;
    private final MeterRegistry meterRegistry;

    public VtApiClient(VtApiConfig config,
            @Qualifier("vtApiRestClient") RestClient restClient,
            ObjectMapper objectMapper,
            @Qualifier("vtApiSubmitRetry") Retry submitRetry,
            @Qualifier("vtApiCircuitBreaker") CircuitBreaker circuitBreaker,
            MeterRegistry meterRegistry) {
        this.config = config;
        this.restClient = restClient;
        this.objectMapper = objectMapper;
        this.submitRetry = submitRetry;
        this.circuitBreaker = circuitBreaker;
        this.meterRegistry = meterRegistry;
    }

    /** Submits a document with the default options ({@link ScanOptions#defaults()}). */
    public SubmitAcknowledgement submitDocument(byte[] fileBytes, String filename, boolean isTextScan)
            throws VtApiSubmitException {
        return submitDocument(fileBytes, filename, isTextScan, ScanOptions.defaults());
    }

    // Submits with explicit scan options; unset word counts fall back to the configured defaults.
    public SubmitAcknowledgement submitDocument(byte[] fileBytes, String filename, boolean isTextScan,
            ScanOptions options) throws VtApiSubmitException {
        // The form is built once, outside the retry, so every attempt sends the same parts. A list
        // serialization failure is thrown here, before any HTTP attempt, and is never retried.
        // ByteArrayResource opens a new stream each time it is read, so the file part can be sent
        // again on a retry.
        MultiValueMap<String, Object> form = buildSubmitForm(fileBytes, filename, isTextScan, options);
        // Each retry attempt passes through the circuit breaker.
        CheckedSupplier<SubmitAcknowledgement> decorated = Retry.decorateCheckedSupplier(submitRetry,
                CircuitBreaker.decorateCheckedSupplier(circuitBreaker, () -> submit(form)));
        try {
            // A VtApiSubmitException from submit passes through unchanged; anything else, such as
            // an open breaker's refusal, is wrapped below, so callers only ever see
            // VtApiSubmitException.
            return decorated.get();
        } catch (VtApiSubmitException vtApiSubmitException) {
            throw vtApiSubmitException;
        } catch (Throwable unexpectedThrowable) {
            // CallNotPermittedException (breaker open) or any other leftover throwable.
            throw new VtApiSubmitException("vtapi submit circuit breaker open or unexpected error",
                    unexpectedThrowable);
        }
    }

    private SubmitAcknowledgement submit(MultiValueMap<String, Object> form) throws VtApiSubmitException {
        try {
            // Default status handling applies here, so 4xx and 5xx responses throw
            // RestClientException subclasses and are caught below.
            List<SubmitScanResponsePayload> responses = restClient.post()
                    .uri(config.getDocsEndpoint())
                    .header(HEADER_API_KEY, config.getApiKey())
                    .header(HttpHeaders.ACCEPT, HEADER_ACCEPT_VALUE)
                    .contentType(MediaType.MULTIPART_FORM_DATA)
                    .body(form)
                    .retrieve()
                    .body(new ParameterizedTypeReference<List<SubmitScanResponsePayload>>() {
                    });
            // Single-doc submit: the first element carries the accepted docId.
            if (responses == null || responses.isEmpty() || responses.get(0).docId() == null) {
                // A null list, an empty list and a first element without a docId all count as
                // empty-body; any elements after the first are ignored.
                meterRegistry.counter(SUBMIT_COUNTER, OUTCOME, "empty-body").increment();
                throw new VtApiSubmitException("vtapi submit returned empty body");
            }
            // The first response element is mapped to the domain acknowledgement, and its scanId
            // is what gets logged.
            SubmitAcknowledgement ack = ScanResultMapper.toDomain(responses.get(0));
            meterRegistry.counter(SUBMIT_COUNTER, OUTCOME, "success").increment();
            log.info("vtapi submit accepted: docId={}", ack.scanId());
            return ack;
        } catch (RestClientException restClientException) {
            meterRegistry.counter(SUBMIT_COUNTER, OUTCOME, FAILURE).increment();
            // Transport failures and error statuses raised by the client's status handler.
            throw new VtApiSubmitException("vtapi submit failed", restClientException);
        }
    }

    /**
     * Polls the result of a previously submitted scan by id
     * ({@code GET {docsEndpoint}/{apiScanId}}).
     *
     * <p>200 returns the result; 503 means still processing; 415 means the input could not be
     * parsed; 500 is a processing error; any other status is unexpected.</p>
     */
    public ScanResult pollResult(String apiScanId) throws VtApiSubmitException, VtApiStillProcessingException,
            VtApiUnparseableInputException, VtApiProcessingException {
        log.info("vtapi poll: apiScanId={}", apiScanId);
        ResponseEntity<byte[]> entity;
        try {
            // Unlike submit, this call is neither retried nor guarded by the breaker, so the
            // caller decides when to poll again.
            entity = restClient.get()
                    .uri(config.getDocsEndpoint() + "/" + apiScanId)
                    .header(HEADER_API_KEY, config.getApiKey())
                    .header(HttpHeaders.ACCEPT, HEADER_ACCEPT_VALUE)
                    .retrieve()
                    // Accept every status so a 415/500 keeps its status.
                    .onStatus(status -> true, (req, resp) -> { })
                    .toEntity(byte[].class);
        } catch (RestClientException restClientException) {
            // This is reached only on transport or read failures, since the no-op handler keeps
            // statuses from throwing.
            meterRegistry.counter(POLL_COUNTER, OUTCOME, FAILURE).increment();
            throw new VtApiSubmitException("vtapi poll request failed", restClientException);
        }

        int code = entity.getStatusCode().value();
        byte[] body = entity.getBody();
        // On a 200, a parse failure is counted as processing-error and rethrown, while an empty
        // body makes parseBody return null, which is treated as a failure rather than a result.
        if (code == 200) {
            ScanResultPayload wire;
            try {
                wire = parseBody(body, ScanResultPayload.class, apiScanId);
            } catch (VtApiProcessingException parseFailed) {
                meterRegistry.counter(POLL_COUNTER, OUTCOME, "processing-error").increment();
                throw parseFailed;
            }
            if (wire == null) {
                meterRegistry.counter(POLL_COUNTER, OUTCOME, FAILURE).increment();
                throw new VtApiSubmitException("vtapi poll returned 200 with empty body: apiScanId="
                        + apiScanId);
            }
            meterRegistry.counter(POLL_COUNTER, OUTCOME, "success").increment();
            return ScanResultMapper.toDomain(wire);
        }
        // A 503 is the normal not-ready-yet signal; it gets its own exception so the caller can
        // schedule another poll.
        if (code == 503) {
            meterRegistry.counter(POLL_COUNTER, OUTCOME, "still-processing").increment();
            throw new VtApiStillProcessingException(apiScanId);
        }
        if (code == 415) {
            meterRegistry.counter(POLL_COUNTER, OUTCOME, "unparseable").increment();
            throw new VtApiUnparseableInputException(apiScanId);
        }
        if (code == 500) {
            meterRegistry.counter(POLL_COUNTER, OUTCOME, "processing-error").increment();
            // The 500 body is read as ApiErrorPayload for its errorMessage. An empty body gives a
            // null message, and a body that isn't valid JSON makes parseBody throw its own
            // parse-failure exception instead; either way processing-error is already counted.
            ApiErrorPayload err = parseBody(body, ApiErrorPayload.class, apiScanId);
            String msg = (err != null) ? err.errorMessage() : null;
            throw new VtApiProcessingException(apiScanId, msg);
        }
        // Any other status, for example 404, counts as unexpected-status and is thrown as
        // VtApiSubmitException with the code in the message.
        meterRegistry.counter(POLL_COUNTER, OUTCOME, "unexpected-status").increment();
        throw new VtApiSubmitException("vtapi poll returned unexpected status " + code
                + ": apiScanId=" + apiScanId);
    }

    /** Fetches the API info from the info endpoint. */
    public ApiInfoPayload getApiInfo() throws VtApiException {
        try {
            // A single direct call with default status handling and no retry, breaker or counters;
            // error statuses and transport failures are both wrapped as VtApiException.
            return restClient.get()
                    .uri(infoUrl())
                    .header(HEADER_API_KEY, config.getApiKey())
                    .header(HttpHeaders.ACCEPT, HEADER_ACCEPT_VALUE)
                    .retrieve()
                    .body(ApiInfoPayload.class);
        } catch (RestClientException restClientException) {
            throw new VtApiException("vtapi info request failed", restClientException);
        }
    }

    /** The info URL: the docs endpoint with DOCUMENTS_PATH replaced by INFO_PATH. */
    private String infoUrl() {
        // Example: an endpoint ending in /v1/documents becomes one ending in /info; every
        // occurrence is replaced, and an endpoint without the segment is returned unchanged.
        return config.getDocsEndpoint().replace(DOCUMENTS_PATH, INFO_PATH);
    }

    // Returns null for a missing or empty body.
    private <T> T parseBody(byte[] body, Class<T> type, String apiScanId) throws VtApiProcessingException {
        // A missing or zero-length body isn't an error here; each caller decides what null means.
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            return objectMapper.readValue(body, type);
        } catch (IOException ioException) {
            // Any Jackson read failure, whether malformed JSON or a type mismatch, becomes a
            // VtApiProcessingException tagged with the scan id.
            throw new VtApiProcessingException(apiScanId, "vtapi poll body could not be parsed: "
                    + ioException.getMessage());
        }
    }

    /**
     * Builds the multipart submit form: the {@code file} part, the list settings as JSON, the
     * sentence word counts, and the proofing parts when enabled. A {@link ByteArrayResource}
     * override supplies the filename. The {@code documentLanguage} part is sent only when set.
     */
    private MultiValueMap<String, Object> buildSubmitForm(byte[] fileBytes, String filename,
            boolean isTextScan, ScanOptions options) throws VtApiSubmitException {
        // LinkedMultiValueMap keeps insertion order, so the parts are written in the order they
        // are added below.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource reports no filename by itself; the override supplies one so the file
        // part is sent with a filename.
        form.add("file", new ByteArrayResource(fileBytes) {
            @Override
            public String getFilename() {
                return filename;
            }
        });
        // Lists are sorted by name, case-insensitively, for a deterministic order.
        form.add("whiteLists", listsJson(sortedByName(options.whiteLists(), ScanTermList::name), "white lists"));
        // Word counts are sent as decimal strings, so an effective value of 25 becomes "25".
        form.add("longSentenceWordCount", String.valueOf(longSentenceWordCount(options)));
        form.add("veryLongSentenceWordCount", String.valueOf(veryLongSentenceWordCount(options)));
        form.add("watchwordLists",
                listsJson(sortedByName(options.watchwordLists(), ScanWatchwordList::name), "watchword lists"));
        // Hyphenation exception lists and documentLanguage are sent only with the proofing checks.
        if (options.proofingChecks()) {
            // The flag is sent only when the proofing checks are enabled, and is otherwise left
            // out.
            form.add("proofingChecks", "true");
            form.add("hyphenationExceptionLists",
                    listsJson(sortedByName(options.hyphenationExceptionLists(), ScanTermList::name),
                            "hyphenation exception lists"));
            // documentLanguage is left out when null, even with proofing enabled.
            if (options.documentLanguage() != null) {
                form.add("documentLanguage", options.documentLanguage());
            }
        }
        if (isTextScan) {
            // The flag is sent only when true; a false value leaves the part out entirely.
            form.add("isTextScan", "true");
        }
        return form;
    }

    private static <T> List<T> sortedByName(List<T> lists, Function<T, String> name) {
        // A stable, case-insensitive sort: [beta, Alpha, gamma] becomes [Alpha, beta, gamma], and
        // names that are equal ignoring case keep their input order. The input list must not be
        // null, and the returned list is unmodifiable.
        return lists.stream().sorted(Comparator.comparing(name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    // List fields are sent as JSON strings.
    private String listsJson(List<?> lists, String fieldDescription) throws VtApiSubmitException {
        try {
            // An empty list becomes "[]"; a serialization failure becomes a VtApiSubmitException
            // naming the field, raised while the form is being built.
            return objectMapper.writeValueAsString(lists);
        } catch (JsonProcessingException jsonProcessingException) {
            throw new VtApiSubmitException("failed to serialize " + fieldDescription,
                    jsonProcessingException);
        }
    }

    // Per-run override wins when set; otherwise fall back to the VtApiConfig default.
    private int longSentenceWordCount(ScanOptions options) {
        Integer override = options.longSentenceWordCount();
        // Example: an override of 30 is sent as 30, while a null override uses
        // config.getLongSentenceWordCount(); the Integer is unboxed to int only after the null
        // check.
        return (override != null) ? override : config.getLongSentenceWordCount();
    }

    private int veryLongSentenceWordCount(ScanOptions options) {
        // Follows the same override-or-config rule as longSentenceWordCount, for the very-long
        // threshold.
        Integer override = options.veryLongSentenceWordCount();
        return (override != null) ? override : config.getVeryLongSentenceWordCount();
    }
}
