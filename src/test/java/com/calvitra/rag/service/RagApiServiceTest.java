/*
 * Drives RagApiService against a VtragStubServer started once for the class on a free port with
 * its own API key. Each test builds a fresh service through service(): a bean factory holds one
 * RagApiServiceInterface that supplies the endpoint and a snippet count, RagApiProviderService
 * reads it, and the API key is set into the provider by reflection. Text files written to a
 * temporary directory are prepared and then submitted, and the tests check the submit outcome, the
 * list of indexed hashes, the status query and similarity search. Because the server is shared, a
 * test that changes its behaviour puts it back in a finally block.
 */
package com.calvitra.rag.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.rag.domain.RagIndexStatus;
import com.calvitra.rag.domain.RagSubmitOutcome;
import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.rag.exception.RagApiGetEndpointException;
import com.calvitra.rag.exception.RagApiResponseException;
import com.calvitra.retrieval.PreparedDocument;
import com.calvitra.retrieval.RetrievalDocumentPreparer;
import com.calvitra.stubs.vtrag.VtragStubServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.test.util.ReflectionTestUtils;

/** The RAG client's rules against the vtrag stand-in: submit outcomes, status polling, search, refusals. */
class RagApiServiceTest {

    /**
     * Shared by all tests and started once, so documents indexed by one test stay on the server
     * for the others.
     */
    static VtragStubServer rag;

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startRag() throws Exception {
        // Port 0 lets the server pick a free port, and endpoint() reports the address it bound.
        rag = VtragStubServer.start(0, "test-rag-key");
    }

    @AfterAll
    static void stopRag() {
        rag.close();
    }

    /**
     * A null endpoint becomes an empty Optional, which is how the missing-settings test reaches
     * the endpoint error.
     */
    private static RagApiService service(String endpoint, String key) {
        StaticListableBeanFactory beans = new StaticListableBeanFactory();
        beans.addBean("rag", new RagApiServiceInterface() {
            public Optional<String> getRagEndpoint() {
                return Optional.ofNullable(endpoint);
            }

            public Optional<Integer> getRetrievalSnippetCount() {
                return Optional.of(3);
            }
        });
        ObjectMapper mapper = new ObjectMapper();
        // The bean provider hands the provider the single interface bean registered above.
        RagApiProviderService provider = new RagApiProviderService(beans.getBeanProvider(RagApiServiceInterface.class), mapper);
        // No constructor takes the key, so it is set by reflection on the ragApiKey field.
        ReflectionTestUtils.setField(provider, "ragApiKey", key);
        return new RagApiService(mapper, provider, new RetrievalDocumentPreparer());
    }

    /**
     * The file is written into the per-test directory and handed back as a File for
     * prepareForIndexing.
     */
    private File file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    @Test
    void indexedDocumentIsListedAndSearchedByRelevance() throws Exception {
        // The endpoint ends with a slash here and has none in the next test, so both forms must
        // reach the server.
        RagApiService service = service(rag.endpoint() + "/", "test-rag-key");
        File file = file("bid.txt", "The delivery schedule is twelve weeks.\nSecurity clearance is required for all staff.");
        // try-with-resources closes the prepared document once the submit returns.
        try (PreparedDocument prepared = service.prepareForIndexing("bid.txt", file)) {
            assertThat(service.submitForIndexing("hash-1", "alice", prepared)).isEqualTo(RagSubmitOutcome.INDEXED);
        }

        // The unknown hash is left out, which shows that only documents the server indexed come
        // back.
        assertThat(service.indexedDocuments(List.of("hash-1", "hash-unknown"))).containsExactly("hash-1");
        List<RagDocumentChunk> chunks = service.getSimilaritySearch("what security clearance is required", List.of("hash-1"));
        assertThat(chunks.get(0).getText()).contains("Security clearance");
        // The chunk's metadata id is the hash it was submitted under, which ties search hits back
        // to documents.
        assertThat(chunks.get(0).getMetadata()).containsEntry("id", "hash-1");
    }

    @Test
    void acceptedDocumentIsProcessingUntilItsStatusSaysIndexed() throws Exception {
        RagApiService service = service(rag.endpoint(), "test-rag-key");
        // With indexing deferred, the server accepts the document without indexing it, and the
        // client reports PROCESSING rather than INDEXED.
        rag.setDeferIndexing(true);
        try (PreparedDocument prepared = service.prepareForIndexing("slow.txt", file("slow.txt", "Payment terms are net thirty days."))) {
            assertThat(service.submitForIndexing("hash-2", "alice", prepared)).isEqualTo(RagSubmitOutcome.PROCESSING);
        } finally {
            // Turned back off in finally so the shared server indexes at once again, even when the
            // assertion fails.
            rag.setDeferIndexing(false);
        }
        // The deferred document is not yet in the list of indexed documents.
        assertThat(service.indexedDocuments(List.of("hash-2"))).isEmpty();

        // The status query for the same hash reports it as indexed and not failed.
        List<RagIndexStatus> statuses = service.getIndexStatuses(List.of("hash-2"));
        assertThat(statuses).singleElement().satisfies(status -> {
            assertThat(status.docId()).isEqualTo("hash-2");
            assertThat(status.isIndexed()).isTrue();
            assertThat(status.isFailed()).isFalse();
        });
    }

    @Test
    void refusedQueriesAndMissingSettingsAreErrors() throws Exception {
        // A key the server does not accept ends in RagApiResponseException, which carries the HTTP
        // status 401.
        assertThatThrownBy(() -> service(rag.endpoint(), "wrong-key").indexedDocuments(List.of("x")))
                .isInstanceOfSatisfying(RagApiResponseException.class, e -> assertThat(e.getStatusCode()).isEqualTo(401));
        // A service with no endpoint configured raises RagApiGetEndpointException.
        assertThatThrownBy(() -> service(null, "test-rag-key").indexedDocuments(List.of("x")))
                .isInstanceOf(RagApiGetEndpointException.class);
    }
}
