package com.calvitra.rag.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.rag.exception.RagApiGetEndpointException;
import com.calvitra.rag.exception.RagApiGetKeyException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

/**
 * Builds and sends the requests to the RAG service ("vtrag"): the base endpoint comes from the
 * deployment's {@link RagApiServiceInterface}, the key from {@code vt.rag.api.key} and is sent as
 * {@code x-api-key}. Paths under the endpoint:
 * <ul>
 *   <li>{@code GET /actuator/health} gives {@code {"status":"UP"}};</li>
 *   <li>{@code POST /index} multipart {@code file} + {@code metadata} (JSON) gives {@code true}/{@code false};</li>
 *   <li>{@code POST /indexed/list} with a JSON array of document ids gives the ids that are indexed;</li>
 *   <li>{@code POST /index/status} with a JSON array of document ids gives
 *       {@code [{docId, indexed, failed, errorMessage}]};</li>
 *   <li>{@code POST /similarity/search} {@code {query, documentIds, topK}} gives {@code [{id, text, metadata}]}.</li>
 * </ul>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RagApiProviderService {

	static final String API_KEY_HEADER = "x-api-key";
	static final String HEALTH_PATH = "/actuator/health";
	static final String INDEXED_LIST_PATH = "/indexed/list";
	static final String INDEX_STATUS_PATH = "/index/status";
	static final String SIMILARITY_SEARCH_PATH = "/similarity/search";
	private static final int DEFAULT_SNIPPET_COUNT = 15;
	private static final int TIMEOUT_MILLIS = 60_000;

	private final ObjectProvider<RagApiServiceInterface> ragApiServiceInterface;
	private final ObjectMapper objectMapper;

	@Value("${vt.rag.api.key:}")
	private String ragApiKey;

	/** The RAG service's base URL without a trailing slash. */
	public String getApiEndpoint() throws RagApiGetEndpointException {
		RagApiServiceInterface source = ragApiServiceInterface.getIfAvailable();
		String endpoint = source == null ? null : source.getRagEndpoint().orElse(null);
		if (StringUtils.isBlank(endpoint)) {
			throw new RagApiGetEndpointException("No RAG service endpoint is configured");
		}
		return StringUtils.removeEnd(endpoint.trim(), "/");
	}

	public String getApiKey() throws RagApiGetKeyException {
		if (StringUtils.isBlank(ragApiKey)) {
			throw new RagApiGetKeyException("No RAG service API key is configured (vt.rag.api.key)");
		}
		return ragApiKey.trim();
	}

	/** The metadata sent with a document to index: its id (the document hash) and who uploaded it. */
	public String createMetadataJson(String documentId, String uploadedBy) throws JsonProcessingException {
		Map<String, Object> metadata = new LinkedHashMap<>();
		metadata.put("id", documentId);
		metadata.put("uploadedBy", uploadedBy);
		return objectMapper.writeValueAsString(metadata);
	}

	public HttpEntity<MultiValueMap<String, Object>> createMultipartRequest(String fileName, File file, String metadataJson)
			throws RagApiGetKeyException {
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		body.add("file", new FileSystemResource(file) {
			@Override
			public String getFilename() {
				return fileName;
			}
		});
		HttpHeaders metadataHeaders = new HttpHeaders();
		metadataHeaders.setContentType(MediaType.APPLICATION_JSON);
		body.add("metadata", new HttpEntity<>(metadataJson, metadataHeaders));

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		headers.set(API_KEY_HEADER, getApiKey());
		return new HttpEntity<>(body, headers);
	}

	/**
	 * Posts the multipart request and returns the status with the body read as a boolean; a status
	 * outside 2xx is returned, not thrown, so callers can tell 202 and 429 apart.
	 */
	public ResponseEntity<Boolean> doPost(String url, HttpEntity<MultiValueMap<String, Object>> requestEntity) {
		return RestClient.create().post()
				.uri(url)
				.headers(headers -> headers.addAll(requestEntity.getHeaders()))
				.body(requestEntity.getBody())
				.exchange((request, response) -> {
					HttpStatusCode status = response.getStatusCode();
					String text = new String(response.getBody().readAllBytes(), StandardCharsets.UTF_8).trim();
					return ResponseEntity.status(status).body(Boolean.valueOf("true".equalsIgnoreCase(text)));
				});
	}

	public HttpPost createIndexedListPost() throws RagApiGetEndpointException, RagApiGetKeyException {
		return jsonPost(INDEXED_LIST_PATH);
	}

	public HttpPost createRagStatusListPost(List<String> docIds)
			throws RagApiGetEndpointException, RagApiGetKeyException, JsonProcessingException {
		HttpPost post = jsonPost(INDEX_STATUS_PATH);
		post.setEntity(new StringEntity(objectMapper.writeValueAsString(docIds), ContentType.APPLICATION_JSON));
		return post;
	}

	public HttpPost createSimilaritySearchPost(String prompt, List<String> documentIds)
			throws RagApiGetEndpointException, RagApiGetKeyException, JsonProcessingException {
		HttpPost post = jsonPost(SIMILARITY_SEARCH_PATH);
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("query", prompt);
		body.put("documentIds", documentIds);
		body.put("topK", snippetCount());
		post.setEntity(new StringEntity(objectMapper.writeValueAsString(body), ContentType.APPLICATION_JSON));
		return post;
	}

	public CloseableHttpClient createHttpClient() {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(TIMEOUT_MILLIS)
				.setSocketTimeout(TIMEOUT_MILLIS)
				.setRedirectsEnabled(false)
				.build();
		return HttpClients.custom().useSystemProperties().setDefaultRequestConfig(config).build();
	}

	/** Probes {@code /actuator/health}; never throws. */
	public RagHealthStatus checkHealth() {
		try (CloseableHttpClient client = createHttpClient()) {
			HttpGet get = new HttpGet(getApiEndpoint() + HEALTH_PATH);
			get.setHeader(API_KEY_HEADER, getApiKey());
			return client.execute(get, response -> {
				int status = response.getStatusLine().getStatusCode();
				String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
				if (status != 200) {
					return new RagHealthStatus(false, null, "RAG service returned HTTP " + status);
				}
				JsonNode json = objectMapper.readTree(body.isBlank() ? "{}" : body);
				String version = json.hasNonNull("version") ? json.get("version").asText() : null;
				boolean up = "UP".equals(json.path("status").asText());
				return new RagHealthStatus(up, version, up ? null : "RAG service reported status " + json.path("status").asText());
			});
		} catch (Exception e) {
			log.debug("RAG health check failed: {}", e.getMessage());
			return new RagHealthStatus(false, null, e.getMessage());
		}
	}

	private HttpPost jsonPost(String path) throws RagApiGetEndpointException, RagApiGetKeyException {
		HttpPost post = new HttpPost(getApiEndpoint() + path);
		post.setHeader(API_KEY_HEADER, getApiKey());
		post.setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
		return post;
	}

	private int snippetCount() {
		RagApiServiceInterface source = ragApiServiceInterface.getIfAvailable();
		return source == null ? DEFAULT_SNIPPET_COUNT : source.getRetrievalSnippetCount().orElse(DEFAULT_SNIPPET_COUNT);
	}
}
