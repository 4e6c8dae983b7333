/*
 * Exercises RAG collections against two stub servers, one answering as the LLM and one as the RAG
 * service. Both are shared by the whole class and closed after it. Before every test, a new system
 * administrator signs in, the LLM stub is assigned as the Visi chat model, and Collections are
 * switched on against the RAG stub. The tests create collections from uploaded or SharePoint files
 * and wait with Awaitility for two things: the RAG stub recording each file's hash, and the
 * collection reading COMPLETED. They then use the chat, ownership, lock, delete and download
 * routes. One test calls the status poller bean directly instead of waiting for it.
 */
package com.calvitra.collection;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.collection.service.schedule.RagIndexStatusPoller;
import com.calvitra.stubs.llm.LlmStubServer;
import com.calvitra.stubs.vtrag.VtragStubServer;

import com.jayway.jsonpath.JsonPath;

import java.time.Duration;
import java.util.List;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Building (also from SharePoint files, through the Microsoft stand-in), browsing and owning
 * collections, indexed by the RAG stand-in; a RAG chat on one;
 * the Collections settings saved and tested against the RAG service.
 */
class CollectionJobsTest extends IntegrationTest {

    static LlmStubServer llm;
    static VtragStubServer rag;

    /**
     * Injected so a test can run the poller's check on demand rather than on its schedule.
     */
    @Autowired
    RagIndexStatusPoller poller;

    /**
     * enableCollections sets owner and session again before every test, so each test starts with a
     * fresh administrator in a new workspace.
     */
    String owner;
    MockHttpSession session;

    @BeforeAll
    static void startStandIns() throws Exception {
        // Their addresses are read through endpoint() wherever settings or assignments need them,
        // never hard-coded.
        llm = LlmStubServer.start(0);
        // The settings test below passes against this stub and fails against one started with a
        // different key.
        rag = VtragStubServer.start(0, "local-rag-key");
    }

    /**
     * The stubs are static and outlive each test, so they are closed only once the whole class has
     * finished.
     */
    @AfterAll
    static void stopStandIns() {
        llm.close();
        rag.close();
    }

    /** Visi on, then Collections on with the deployment's RAG service, as the administrator sets them. */
    @BeforeEach
    void enableCollections() throws Exception {
        owner = createUser(createWorkspace(), List.of("user"), List.of("system_admin"));
        session = login(owner, PASSWORD);
        assignLlm(session, llm.endpoint(), "TEXT", "visi-chat");
        // effectiveEnabled true confirms that Collections really switched on with this endpoint.
        // The snippet count of 5 saved here is read back in the settings test.
        mockMvc.perform(put("/api/admin/collections-settings").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"enabled\":true,\"endpoint\":\"" + rag.endpoint() + "\",\"retrievalSnippetCount\":5,\"sharingEnabled\":true}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.effectiveEnabled").value(true));
    }

    @Test
    void settingsAreReadAndTestedAndAServiceRefusingTheKeyFails() throws Exception {
        // The saved endpoint and snippet count come back exactly as enableCollections sent them.
        mockMvc.perform(get("/api/admin/collections-settings").session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.endpoint").value(rag.endpoint()))
                .andExpect(jsonPath("$.retrievalSnippetCount").value(5));
        mockMvc.perform(post("/api/admin/collections-settings/test").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"endpoint\":\"" + rag.endpoint() + "\"}"))
                .andExpect(status().isOk());
        // a RAG service that takes another key than this installation's (vt.rag.api.key) fails the test
        try (VtragStubServer other = VtragStubServer.start(0, "another-key")) {
            mockMvc.perform(post("/api/admin/collections-settings/test").session(session).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content("{\"endpoint\":\"" + other.endpoint() + "\"}"))
                    .andExpect(status().isBadRequest());
        }
        // Switching Collections on with a blank endpoint is refused with 409, so Collections
        // cannot be enabled without a RAG address.
        mockMvc.perform(put("/api/admin/collections-settings").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"enabled\":true,\"endpoint\":\" \",\"sharingEnabled\":true}"))
                .andExpect(status().isConflict());
    }

    /** Creates a collection of one local file, uploads it in one chunk and returns the create response. */
    private String createAndUpload(String name, String hash) throws Exception {
        // The file's sentence is what the chat test later expects to find in a request sent to the
        // LLM.
        byte[] content = docx("The bid must be delivered within twelve weeks.");
        // The create request declares one local file, with its exact byte size and a single chunk.
        // The response lists bid.docx as waiting for local upload and carries the ids and flowId
        // the chunk upload needs.
        String created = mockMvc.perform(post("/rag/collection").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"" + name + "\",\"visibility\":\"PRIVATE\",\"files\":[{\"fileName\":\"bid.docx\","
                                + "\"fileSize\":" + content.length + ",\"totalChunks\":1,\"hash\":\"" + hash + "\",\"fileSourceEnum\":\"LOCAL\"}]}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.filesToBeUploadedFromLocal[0]").value("bid.docx"))
                .andReturn().getResponse().getContentAsString();
        // Index 0 is the only chunk. The document id, collection name and id, upload id and flowId
        // from the create response tie it back to that collection. fileUploadId is read as a
        // Number because the JSON value may come back as an Integer or a Long.
        mockMvc.perform(multipart("/rag/upload/chunk").file(new MockMultipartFile("file", "bid.docx", null, content))
                        .param("fileHash", hash).param("fileName", "bid.docx").param("chunkIndex", "0")
                        .param("ragDocumentId", String.valueOf(JsonPath.<Integer>read(created, "$.collection.documents[0].id")))
                        .param("collectionName", name)
                        .param("collectionId", String.valueOf(JsonPath.<Integer>read(created, "$.collection.id")))
                        .param("fileUploadId", String.valueOf(JsonPath.<Number>read(created, "$.collection.documents[0].fileUploadId")))
                        .param("flowId", JsonPath.<String>read(created, "$.flowId"))
                        .session(session).with(csrf()))
                .andExpect(status().isOk());
        return created;
    }

    @Test
    void uploadedFileIsIndexedAndTheCollectionCompletes() throws Exception {
        // The RAG stub records each file's hash as its indexed id, so waiting for "hash-j6"
        // confirms the file reached the index.
        String created = createAndUpload("Bids", "hash-j6");
        Awaitility.await().atMost(Duration.ofSeconds(20)).until(() -> rag.indexedIds().contains("hash-j6"));

        // untilAsserted repeats the whole request until every expectation holds, because the
        // collection status can lag behind the index.
        Awaitility.await().atMost(Duration.ofSeconds(10)).untilAsserted(() ->
                mockMvc.perform(get("/rag/collection").session(session))
                        .andExpect(jsonPath("$.collectionsEnabled").value(true))
                        .andExpect(jsonPath("$.collections[0].name").value("Bids"))
                        .andExpect(jsonPath("$.collections[0].status").value("COMPLETED")));

        int id = JsonPath.read(created, "$.collection.id");
        // The chat answers as a stream, so MockMvc only reports that async processing started. The
        // response body keeps growing as events arrive.
        MvcResult chat = mockMvc.perform(post("/visi/rag/chat").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"userPrompt\":\"When must the bid be delivered?\",\"collectionIds\":[" + id + "]}"))
                .andExpect(request().asyncStarted()).andReturn();
        // Removing the space after event: lets one check match both the "event: complete" and the
        // "event:complete" forms of the event line.
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(() ->
                chat.getResponse().getContentAsString().replace("event: ", "event:").contains("event:complete"));
        // At least one request the LLM stub received must contain the document's text, which shows
        // that retrieval fed the prompt.
        assertThat(llm.requests()).anySatisfy(body -> assertThat(body.toString()).contains("twelve weeks"));
        // The owner created one PRIVATE collection, so the private count is 1.
        mockMvc.perform(get("/api/admin/collection-ownership").param("userName", owner).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].privateCollectionCount").value(1));
        mockMvc.perform(get("/rag/collection/lock").param("id", String.valueOf(id)).session(session)).andExpect(status().isOk());
        mockMvc.perform(get("/rag/collection/unlock").param("id", String.valueOf(id)).session(session)).andExpect(status().isOk());
        mockMvc.perform(delete("/rag/collection").param("collectionId", String.valueOf(id)).session(session).with(csrf()))
                .andExpect(status().isOk());
        // The owner had only this collection, so the list is empty after the delete.
        mockMvc.perform(get("/rag/collection").session(session)).andExpect(jsonPath("$.collections").isEmpty());
    }

    @Test
    void sharepointFilesAreIndexedWhenTheFlowStartsAndOneIsDownloaded() throws Exception {
        // Gives the session a SharePoint sign-in before the collection names files that come from
        // SharePoint.
        signInToSharepoint(session);
        byte[] terms = docx("Payment is due within 45 days of the invoice.");
        // Both files have a SharePoint source, so neither is uploaded locally; the response lists
        // both as waiting to be processed.
        String created = mockMvc.perform(post("/rag/collection").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Bridge bid\",\"visibility\":\"PRIVATE\",\"files\":[" + sharepointFile("terms.docx", terms)
                                + "," + sharepointFile("scope.docx", docx("The contractor shall design the bridge.")) + "]}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.filesToBeProcessed.length()").value(2))
                .andReturn().getResponse().getContentAsString();
        // Processing of the flow starts on this call. The indexing waits below depend on it having
        // started.
        mockMvc.perform(post("/document/queue/stream/start-processing").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"flowId\":\"" + JsonPath.read(created, "$.flowId") + "\"}"))
                .andExpect(status().isOk());

        // [*] collects every document's hash, so containsAll waits until both files are indexed,
        // not just the first.
        List<String> hashes = JsonPath.read(created, "$.collection.documents[*].hash");
        Awaitility.await().atMost(Duration.ofSeconds(20)).until(() -> rag.indexedIds().containsAll(hashes));
        Awaitility.await().atMost(Duration.ofSeconds(10)).untilAsserted(() ->
                mockMvc.perform(get("/rag/collection").session(session))
                        .andExpect(jsonPath("$.collections[0].status").value("COMPLETED")));
        // the download is read from SharePoint
        int termsId = JsonPath.read(created, "$.collection.documents[0].id");
        // The downloaded bytes must equal the original terms document byte for byte.
        assertThat(mockMvc.perform(get("/rag/document/" + termsId + "/download").session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray()).isEqualTo(terms);
    }

    @Test
    void aDocumentStillIndexingIsSettledByThePoller() throws Exception {
        // With indexing deferred, the upload is expected to leave the document in PROCESSING
        // instead of finishing it.
        rag.setDeferIndexing(true);
        // finally turns deferring off even when the wait fails, so later tests in the class do not
        // inherit a stub that holds documents back.
        try {
            createAndUpload("Slow", "hash-j10");
            Awaitility.await().atMost(Duration.ofSeconds(20)).until(() -> "PROCESSING".equals(documentStatus("hash-j10")));
        } finally {
            rag.setDeferIndexing(false);
        }
        // Calling the poller directly settles the document at once, so the checks that follow need
        // no wait.
        poller.pollProcessingDocuments();
        assertThat(documentStatus("hash-j10")).isEqualTo("COMPLETED");
        assertThat(rag.indexedIds()).contains("hash-j10");
    }

    /**
     * Reads the status of the newest rag_document row with this hash. When no row exists,
     * fetchValue gives null and String.valueOf turns it into "null", which matches neither
     * PROCESSING nor COMPLETED.
     */
    private String documentStatus(String hash) {
        return String.valueOf(dsl.fetchValue("select status from rag_document where hash = ? order by id desc limit 1", hash));
    }
}
