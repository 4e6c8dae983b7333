/*
 * Talks to the remote RAG service over HTTP: it uploads documents for indexing and queries index
 * status, indexed document IDs and similarity search results. Uploads are first converted by the
 * retrieval preparer. The provider service then builds the metadata JSON, the multipart body and
 * the endpoint URL, and posts them. Query calls take an HttpPost from the provider and run it on a
 * fresh client that is closed per call. Every query response passes status and body checks before
 * Jackson maps it to the target type.
 */
package com.calvitra.rag.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.rag.domain.RagIndexStatus;
import com.calvitra.rag.domain.RagSubmitOutcome;
import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.rag.exception.RagApiGetEndpointException;
import com.calvitra.rag.exception.RagApiGetKeyException;
import com.calvitra.rag.exception.RagApiResponseException;
import com.calvitra.retrieval.PreparedDocument;
import com.calvitra.retrieval.RetrievalDocumentPreparer;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJob.JobStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

@RequiredArgsConstructor
@Service
@Slf4j
public class RagApiService {

	/**
	 * Appended to the provider's base endpoint for every index upload.
	 */
	private static final String RAG_INDEX_PATH = "/index";
	/**
	 * Operation labels passed into RagApiResponseException so that a failure names the call that
	 * produced it.
	 */
	private static final String OP_SIMILARITY_SEARCH = "similarity-search";
	private static final String OP_INDEXED_DOCUMENTS = "indexed-documents";
	private static final String OP_INDEX_STATUS = "index-status";

	private final ObjectMapper objectMapper;
	private final RagApiProviderService ragApiProviderService;
	private final RetrievalDocumentPreparer retrievalDocumentPreparer;

	public void indexFileFromDisk(AsyncJob asyncJob, String documentId, String uploadedBy, String filename,
			File documentFile) throws JsonProcessingException, RagApiGetKeyException, RagApiGetEndpointException {

		// The job is marked running before preparation starts, so a failure in any later step
		// leaves it in ERROR, not RUNNING.
		asyncJob.setStatus(JobStatus.RUNNING);

		// try-with-resources releases the prepared document whether the post returns or throws.
		try (PreparedDocument prepared = retrievalDocumentPreparer.prepare(filename, documentFile)) {
			String metadataJson = ragApiProviderService.createMetadataJson(documentId, uploadedBy);
			HttpEntity<MultiValueMap<String, Object>> requestEntity = ragApiProviderService
					.createMultipartRequest(prepared.fileName(), prepared.file(), metadataJson);

			ResponseEntity<Boolean> response = ragApiProviderService
					.doPost(ragApiProviderService.getApiEndpoint() + RAG_INDEX_PATH, requestEntity);

			// A null or false body counts as failure; the HTTP status code is not inspected here,
			// unlike in submitForIndexing.
			boolean success = Boolean.TRUE.equals(response.getBody());
			asyncJob.setStatus(success ? JobStatus.COMPLETE : JobStatus.ERROR);
		} catch (JsonProcessingException | RagApiGetKeyException | RagApiGetEndpointException | RuntimeException e) {
			asyncJob.setStatus(JobStatus.ERROR);
			throw e;
		}
	}

	/**
	 * Same upload path as the job-based overload but without job tracking; the boolean is the only
	 * result and exceptions propagate directly.
	 */
	public boolean indexFileFromDisk(String documentId, String uploadedBy, String filename, File documentFile)
			throws JsonProcessingException, RagApiGetKeyException, RagApiGetEndpointException {

		try (PreparedDocument prepared = retrievalDocumentPreparer.prepare(filename, documentFile)) {
			String metadataJson = ragApiProviderService.createMetadataJson(documentId, uploadedBy);
			HttpEntity<MultiValueMap<String, Object>> requestEntity = ragApiProviderService
					.createMultipartRequest(prepared.fileName(), prepared.file(), metadataJson);

			ResponseEntity<Boolean> response = ragApiProviderService
					.doPost(ragApiProviderService.getApiEndpoint() + RAG_INDEX_PATH, requestEntity);

			return Boolean.TRUE.equals(response.getBody());
		}
	}

	/**
	 * Prepares a document for indexing. The returned {@link PreparedDocument}
	 * implements {@link AutoCloseable}; the caller is responsible for releasing it.
	 */
	public PreparedDocument prepareForIndexing(String filename, File documentFile) {
		return retrievalDocumentPreparer.prepare(filename, documentFile);
	}

	/**
	 * Submits a prepared document to the remote RAG {@code POST /index} endpoint.
	 * <p>
	 * Maps the HTTP response onto a {@link RagSubmitOutcome}: {@code 202} is
	 * processing, {@code 429} is rejected, and a 2xx response with a {@code true}
	 * body is indexed; anything else is failed.
	 */
	public RagSubmitOutcome submitForIndexing(String documentId, String uploadedBy, PreparedDocument prepared)
			throws JsonProcessingException, RagApiGetKeyException, RagApiGetEndpointException {

		String metadataJson = ragApiProviderService.createMetadataJson(documentId, uploadedBy);
		HttpEntity<MultiValueMap<String, Object>> requestEntity = ragApiProviderService
				.createMultipartRequest(prepared.fileName(), prepared.file(), metadataJson);

		ResponseEntity<Boolean> response = ragApiProviderService
				.doPost(ragApiProviderService.getApiEndpoint() + RAG_INDEX_PATH, requestEntity);

		// The 202 and 429 checks run before the body test, so those codes map to PROCESSING or
		// REJECTED whatever the body holds. For example, 200 with a false body gives FAILED, and
		// 500 with a true body also gives FAILED.
		int code = response.getStatusCode().value();
		boolean body = Boolean.TRUE.equals(response.getBody());
		if (code == 202) {
			return RagSubmitOutcome.PROCESSING;
		}
		if (code == 429) {
			return RagSubmitOutcome.REJECTED;
		}
		if (code >= 200 && code < 300 && body) {
			return RagSubmitOutcome.INDEXED;
		}
		return RagSubmitOutcome.FAILED;
	}

	/**
	 * Bulk status check for the given document IDs.
	 */
	public List<RagIndexStatus> getIndexStatuses(List<String> docIds)
			throws RagApiGetEndpointException, RagApiGetKeyException, IOException {

		// The provider builds the whole request, including the ID list; the response is parsed as
		// a JSON array of RagIndexStatus.
		HttpPost httpPost = ragApiProviderService.createRagStatusListPost(docIds);

		// A new client is created per call and closed when execute returns; the handler runs
		// before that, so the body is read while the connection is still open.
		try (CloseableHttpClient client = ragApiProviderService.createHttpClient()) {
			return client.execute(httpPost, response -> parseJsonResponse(response, OP_INDEX_STATUS,
					new TypeReference<List<RagIndexStatus>>() {
					}));
		}
	}

	public List<RagDocumentChunk> getSimilaritySearch(String prompt, List<String> documentIds)
			throws RagApiGetEndpointException, RagApiGetKeyException, IOException {

		HttpPost httpPost = ragApiProviderService.createSimilaritySearchPost(prompt, documentIds);

		try (CloseableHttpClient client = ragApiProviderService.createHttpClient()) {
			return client.execute(httpPost, this::parseSimilaritySearchResponse);
		}
	}

	public List<String> indexedDocuments(List<String> documentIds) throws RagApiGetEndpointException, RagApiGetKeyException, IOException {

		HttpPost httpPost = ragApiProviderService.createIndexedListPost();
		// The IDs are serialised as a JSON array request body, and the response is parsed as a
		// list of strings.
		String jsonBody = objectMapper.writeValueAsString(documentIds);
		StringEntity entity = new StringEntity(jsonBody, ContentType.APPLICATION_JSON);
		httpPost.setEntity(entity);

		try (CloseableHttpClient client = ragApiProviderService.createHttpClient()) {
			return client.execute(httpPost, response -> parseJsonResponse(response, OP_INDEXED_DOCUMENTS,
					new TypeReference<List<String>>() {
					}));
		}
	}

	private List<RagDocumentChunk> parseSimilaritySearchResponse(HttpResponse response) throws IOException {
		int statusCode = readStatusCode(response);
		String body = readBody(response);
		validateResponse(OP_SIMILARITY_SEARCH, statusCode, body);
		// Tabs become spaces and U+FFFD replacement characters are dropped before parsing; a parse
		// failure still reports the raw, uncleaned body.
		String cleaned = body.replace("\t", " ").replace("\uFFFD", "");

		try {
			return objectMapper.readValue(cleaned, new TypeReference<List<RagDocumentChunk>>() {
			});
		} catch (JsonProcessingException e) {
			throw new RagApiResponseException(OP_SIMILARITY_SEARCH, statusCode, body,
					"RAG API returned non-JSON response: " + e.getOriginalMessage());
		}
	}

	/**
	 * Validation runs first so that non-2xx statuses and blank bodies never reach Jackson; any
	 * JSON error is wrapped in RagApiResponseException carrying the operation, status and body.
	 */
	private <T> T parseJsonResponse(HttpResponse response, String operation, TypeReference<T> typeRef)
			throws IOException {
		int statusCode = readStatusCode(response);
		String body = readBody(response);
		validateResponse(operation, statusCode, body);

		try {
			return objectMapper.readValue(body, typeRef);
		} catch (JsonProcessingException e) {
			throw new RagApiResponseException(operation, statusCode, body,
					"RAG API returned non-JSON response: " + e.getOriginalMessage());
		}
	}

	/**
	 * Any status outside 200 to 299 is rejected before the body is checked, including the 0
	 * returned for a missing status line.
	 */
	private void validateResponse(String operation, int statusCode, String body) throws RagApiResponseException {
		if (statusCode < 200 || statusCode >= 300) {
			throw new RagApiResponseException(operation, statusCode, body, "RAG API returned non-success status");
		}
		// An absent entity reads as an empty string, so it is reported here as an empty body
		// rather than as a parse error.
		if (body.isBlank()) {
			throw new RagApiResponseException(operation, statusCode, body, "RAG API returned empty response body");
		}
	}

	private int readStatusCode(HttpResponse response) {
		if (response.getStatusLine() == null) {
			// 0 marks a missing status line and always fails validateResponse.
			return 0;
		}
		return response.getStatusLine().getStatusCode();
	}

	private String readBody(HttpResponse response) throws IOException {
		if (response.getEntity() == null) {
			return "";
		}
		return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
	}
}
