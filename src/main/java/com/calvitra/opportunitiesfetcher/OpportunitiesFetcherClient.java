/*
 * Client of vt-opportunities-fetcher, the internal service that collects SAM.gov and PIEE
 * opportunity datasets (latest and archived per fiscal year) and notice attachments. Its base URL
 * is opportunities-fetcher.base-url (blank: not configured) and every call carries the
 * X-Api-Key header (opportunities-fetcher.api-key). The HTTP interface:
 *   GET  /health                                            -> {"status":"UP","version":"..."}
 *   GET  /v1/datasets/{source}/latest                       -> {"status","date","sha256"}
 *   GET  /v1/datasets/{source}/latest/content               -> the CSV (200), 503 not ready, 404
 *   GET  /v1/datasets/archived/{fiscalYear}                 -> {"status","date","sha256"}
 *   GET  /v1/datasets/archived/{fiscalYear}/content         -> the CSV (200), 503, 404
 *   GET  /v1/attachments/{source}/{noticeId}                -> {"status","items":[...]}
 *   GET  /v1/attachments/{source}/{noticeId}/{attachmentId}/content -> the file (200), 503, 404
 * Content responses carry X-Dataset-Date / X-Dataset-Sha256 (datasets) or Content-Type and
 * X-File-Name (attachments); error bodies are {"reason": "..."} and 503 carries Retry-After.
 */
package com.calvitra.opportunitiesfetcher;

import com.calvitra.opportunitiesfetcher.dto.AttachmentsResponse;
import com.calvitra.opportunitiesfetcher.dto.LatestDatasetResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * A Spring component built once from properties; with no base URL set it can still be created,
 * isConfigured is false and each remote call fails fast.
 */
@Slf4j
@Component
public class OpportunitiesFetcherClient {

    /**
     * Wait time in seconds used when a 503 lacks a usable Retry-After header.
     */
    static final int DEFAULT_RETRY_AFTER_SECONDS = 60;

    private final String baseUrl;
    private final String apiKey;
    private final Duration readTimeout;
    private final HttpClient httpClient;
    /**
     * Unknown properties are ignored so fields added to the fetcher's JSON do not break parsing;
     * the Java time module lets the DTOs hold java.time values.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public OpportunitiesFetcherClient(@Value("${opportunities-fetcher.base-url:}") String baseUrl,
                                      @Value("${opportunities-fetcher.api-key:}") String apiKey,
                                      @Value("${opportunities-fetcher.connect-timeout:PT10S}") Duration connectTimeout,
                                      @Value("${opportunities-fetcher.read-timeout:PT30M}") Duration readTimeout) {
        // Trims and drops one trailing slash so that paths starting with "/" join cleanly; a blank
        // value becomes empty, which isConfigured reads as unset.
        this.baseUrl = StringUtils.removeEnd(StringUtils.trimToEmpty(baseUrl), "/");
        this.apiKey = apiKey;
        // The read timeout is set on each request rather than on the client.
        this.readTimeout = readTimeout;
        // Uses the JVM's default proxy selector and follows redirects except from HTTPS to HTTP
        // (Redirect.NORMAL).
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(connectTimeout)
                .proxy(ProxySelector.getDefault())
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public boolean isConfigured() {
        return !baseUrl.isEmpty();
    }

    public FetcherHealthStatus checkHealth() {
        try {
            // Any failure of send, including an unset base URL, arrives as an IOException and is
            // reported as unavailable with its message.
            HttpResponse<String> response = send(request("/health"), HttpResponse.BodyHandlers.ofString());
            // Parsed before the status check; a blank or non-JSON body gives null rather than an
            // error.
            JsonNode body = parse(response.body());
            if (response.statusCode() != 200) {
                return new FetcherHealthStatus(false, null, "HTTP " + response.statusCode());
            }
            // A 200 with no readable body, or with no status field, counts as up; only a status
            // other than UP, compared case-insensitively, makes it down, so {"status":"DOWN"}
            // gives the message "Status DOWN".
            boolean up = body == null || "UP".equalsIgnoreCase(body.path("status").asText("UP"));
            return new FetcherHealthStatus(up, body == null ? null : body.path("version").asText(null),
                    up ? null : "Status " + body.path("status").asText());
        } catch (IOException e) {
            return new FetcherHealthStatus(false, null, e.getMessage());
        }
    }

    /** Metadata of the latest dataset of a source ("sam-gov", "piee"). */
    public LatestDatasetResponse getLatestDataset(String source) throws OpportunitiesFetcherException {
        // The source name is URL-encoded as a path segment; any non-200 answer throws.
        return getJson("/v1/datasets/" + encode(source) + "/latest", LatestDatasetResponse.class);
    }

    /** Metadata of the archived dataset of a fiscal year. */
    public LatestDatasetResponse getArchivedDataset(int fiscalYear) throws OpportunitiesFetcherException {
        return getJson("/v1/datasets/archived/" + fiscalYear, LatestDatasetResponse.class);
    }

    public AttachmentsResponse getAttachments(String source, String noticeId) throws OpportunitiesFetcherException {
        return getJson("/v1/attachments/" + encode(source) + "/" + encode(noticeId), AttachmentsResponse.class);
    }

    /**
     * On 200 the target is overwritten; on 503 or 404 it is left untouched and the reason comes
     * from the error body.
     */
    public DatasetDownloadResult downloadLatestDatasetTo(String source, Path target) throws IOException {
        return downloadDataset("/v1/datasets/" + encode(source) + "/latest/content", target);
    }

    public DatasetDownloadResult downloadArchivedDatasetTo(int fiscalYear, Path target) throws IOException {
        return downloadDataset("/v1/datasets/archived/" + fiscalYear + "/content", target);
    }

    public AttachmentDownloadResult downloadAttachmentTo(String source, String noticeId, String attachmentId,
                                                         Path target) throws IOException {
        HttpResponse<InputStream> response = send(request("/v1/attachments/" + encode(source) + "/"
                + encode(noticeId) + "/" + encode(attachmentId) + "/content"), HttpResponse.BodyHandlers.ofInputStream());
        // Try-with-resources closes the response stream on every branch, including the throwing
        // default.
        try (InputStream body = response.body()) {
            switch (response.statusCode()) {
                case 200 -> {
                    // Files.copy with REPLACE_EXISTING overwrites any existing file and returns
                    // the byte count, which is reported as the size.
                    long size = Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
                    // File name and type fall back to the target's own file name and
                    // application/octet-stream when the headers are absent.
                    return new AttachmentDownloadResult.Ready(
                            response.headers().firstValue("X-File-Name").orElse(target.getFileName().toString()),
                            response.headers().firstValue("Content-Type").orElse("application/octet-stream"), size);
                }
                case 503 -> {
                    return new AttachmentDownloadResult.NotReady(reason(body), retryAfter(response));
                }
                case 404 -> {
                    return new AttachmentDownloadResult.NotFound(reason(body));
                }
                // Any other status becomes an exception carrying the reason from the body, which
                // may be null.
                default -> throw new OpportunitiesFetcherException("Fetcher answered HTTP " + response.statusCode()
                        + " for attachment " + attachmentId + ": " + reason(body));
            }
        }
    }

    /**
     * Shared by both dataset downloads; status handling matches attachments, but the metadata
     * comes from the X-Dataset headers.
     */
    private DatasetDownloadResult downloadDataset(String path, Path target) throws IOException {
        HttpResponse<InputStream> response = send(request(path), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            switch (response.statusCode()) {
                case 200 -> {
                    long size = Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
                    // A missing or unparseable date and a missing checksum become null, so header
                    // content does not make the download fail.
                    return new DatasetDownloadResult.Ready(
                            parseDate(response.headers().firstValue("X-Dataset-Date").orElse(null)),
                            response.headers().firstValue("X-Dataset-Sha256").orElse(null), size);
                }
                case 503 -> {
                    return new DatasetDownloadResult.NotReady(reason(body), retryAfter(response));
                }
                case 404 -> {
                    return new DatasetDownloadResult.NotFound(reason(body));
                }
                default -> throw new OpportunitiesFetcherException("Fetcher answered HTTP " + response.statusCode()
                        + " for " + path + ": " + reason(body));
            }
        }
    }

    /**
     * Unlike the downloads, any non-200 status throws here without reading the reason body; a 200
     * body that does not map onto the type is wrapped as unreadable.
     */
    private <T> T getJson(String path, Class<T> type) throws OpportunitiesFetcherException {
        HttpResponse<String> response = send(request(path), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new OpportunitiesFetcherException("Fetcher answered HTTP " + response.statusCode() + " for " + path);
        }
        try {
            return objectMapper.readValue(response.body(), type);
        } catch (IOException e) {
            throw new OpportunitiesFetcherException("Unreadable fetcher answer for " + path, e);
        }
    }

    private HttpRequest request(String path) throws OpportunitiesFetcherException {
        // Checked on every call, so an unset base URL fails before any network use.
        if (!isConfigured()) {
            throw new OpportunitiesFetcherException("opportunities-fetcher.base-url is not configured");
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(readTimeout)
                .GET();
        // A blank key sends no X-Api-Key header at all.
        if (StringUtils.isNotBlank(apiKey)) {
            builder.header("X-Api-Key", apiKey);
        }
        return builder.build();
    }

    private <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler)
            throws OpportunitiesFetcherException {
        try {
            return httpClient.send(request, handler);
        } catch (IOException e) {
            throw new OpportunitiesFetcherException("Fetcher call " + request.uri().getPath() + " failed: "
                    + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new OpportunitiesFetcherException("Interrupted while calling the fetcher", e);
        }
    }

    private String reason(InputStream body) {
        try {
            // Reads the whole error body as UTF-8 and returns its reason field; a blank, non-JSON
            // or reason-less body, or a read failure, gives null.
            JsonNode node = parse(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            return node == null ? null : node.path("reason").asText(null);
        } catch (IOException e) {
            return null;
        }
    }

    private JsonNode parse(String text) {
        try {
            // Blank text gives null without calling Jackson; malformed JSON also gives null.
            return StringUtils.isBlank(text) ? null : objectMapper.readTree(text);
        } catch (IOException e) {
            return null;
        }
    }

    private static int retryAfter(HttpResponse<?> response) {
        // The header is read as whole seconds: "120" gives 120, while a missing header, or one
        // that is not a plain integer such as an HTTP date, gives 60.
        return response.headers().firstValue("Retry-After")
                .map(v -> NumberUtils.toInt(v.trim(), DEFAULT_RETRY_AFTER_SECONDS))
                .orElse(DEFAULT_RETRY_AFTER_SECONDS);
    }

    private static LocalDate parseDate(String value) {
        try {
            // Expects ISO yyyy-MM-dd after trimming; anything else yields null.
            return StringUtils.isBlank(value) ? null : LocalDate.parse(value.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String encode(String segment) {
        // URLEncoder does form encoding, which turns spaces into "+"; a literal "+" is already
        // "%2B" by then, so the replace only touches spaces, and "a b+c" becomes "a%20b%2Bc". A
        // "/" is encoded too, so each value stays one path segment.
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
