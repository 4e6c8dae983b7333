package com.calvitra.collection;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.collection.service.schedule.RagIndexStatusPoller;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.llmconfig.model.StoredCollectionsSettings;
import com.calvitra.llmconfig.repository.CollectionsSettingsRepository;
import com.calvitra.stubs.llm.LlmStubServer;
import com.calvitra.stubs.vtrag.VtragStubServer;

import com.jayway.jsonpath.JsonPath;

import java.time.Duration;
import java.util.List;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;

/** J6-J8 and J10: building, browsing and owning collections, indexed by the RAG stand-in; J123: a RAG chat on one. */
class CollectionJobsTest extends IntegrationTest {

    static LlmStubServer llm;
    static VtragStubServer rag;

    @Autowired
    FeatureFlagService featureFlags;
    @Autowired
    CollectionsSettingsRepository collectionsSettings;
    @Autowired
    RagIndexStatusPoller poller;

    String owner;
    MockHttpSession session;

    @BeforeAll
    static void startStandIns() throws Exception {
        llm = LlmStubServer.start(0);
        rag = VtragStubServer.start(0, "local-rag-key");
    }

    @AfterAll
    static void stopStandIns() {
        llm.close();
        rag.close();
    }

    @BeforeEach
    void enableCollections() throws Exception {
        owner = createUser(createWorkspace(), List.of("user"), List.of("system_admin"));
        session = login(owner, PASSWORD);
        featureFlags.setOverride("llm-per-feature-routing", false, "test");
        mockMvc.perform(post("/genAiSettings/ai/save").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"framework\":\"OPENAI\",\"enabled\":true,\"streaming\":true,\"settings\":{\"endpoint\":\""
                                + llm.endpoint() + "\",\"model\":\"stub-model\",\"apiKey\":\"sk\"}}"))
                .andExpect(status().isOk());
        collectionsSettings.save(new StoredCollectionsSettings(true, rag.endpoint(), 5, true), "test");
    }

    @AfterEach
    void restoreRouting() {
        featureFlags.clearOverride("llm-per-feature-routing");
    }

    /** Creates a collection of one local file, uploads it in one chunk and returns the create response. */
    private String createAndUpload(String name, String hash) throws Exception {
        byte[] content = docx("The bid must be delivered within twelve weeks.");
        String created = mockMvc.perform(post("/rag/collection").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"" + name + "\",\"visibility\":\"PRIVATE\",\"files\":[{\"fileName\":\"bid.docx\","
                                + "\"fileSize\":" + content.length + ",\"totalChunks\":1,\"hash\":\"" + hash + "\",\"fileSourceEnum\":\"LOCAL\"}]}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.filesToBeUploadedFromLocal[0]").value("bid.docx"))
                .andReturn().getResponse().getContentAsString();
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
        String created = createAndUpload("Bids", "hash-j6");
        Awaitility.await().atMost(Duration.ofSeconds(20)).until(() -> rag.indexedIds().contains("hash-j6"));

        Awaitility.await().atMost(Duration.ofSeconds(10)).untilAsserted(() ->
                mockMvc.perform(get("/rag/collection").session(session))
                        .andExpect(jsonPath("$.collectionsEnabled").value(true))
                        .andExpect(jsonPath("$.collections[0].name").value("Bids"))
                        .andExpect(jsonPath("$.collections[0].status").value("COMPLETED")));

        int id = JsonPath.read(created, "$.collection.id");
        MvcResult chat = mockMvc.perform(post("/visi/rag/chat").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"userPrompt\":\"When must the bid be delivered?\",\"collectionIds\":[" + id + "]}"))
                .andExpect(request().asyncStarted()).andReturn();
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(() ->
                chat.getResponse().getContentAsString().replace("event: ", "event:").contains("event:complete"));
        assertThat(llm.requests()).anySatisfy(body -> assertThat(body.toString()).contains("twelve weeks"));
        mockMvc.perform(get("/api/admin/collection-ownership").param("userName", owner).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].privateCollectionCount").value(1));
        mockMvc.perform(get("/rag/collection/lock").param("id", String.valueOf(id)).session(session)).andExpect(status().isOk());
        mockMvc.perform(get("/rag/collection/unlock").param("id", String.valueOf(id)).session(session)).andExpect(status().isOk());
        mockMvc.perform(delete("/rag/collection").param("collectionId", String.valueOf(id)).session(session).with(csrf()))
                .andExpect(status().isOk());
        mockMvc.perform(get("/rag/collection").session(session)).andExpect(jsonPath("$.collections").isEmpty());
    }

    @Test
    void aDocumentStillIndexingIsSettledByThePoller() throws Exception {
        rag.setDeferIndexing(true);
        try {
            createAndUpload("Slow", "hash-j10");
            Awaitility.await().atMost(Duration.ofSeconds(20)).until(() -> "PROCESSING".equals(documentStatus("hash-j10")));
        } finally {
            rag.setDeferIndexing(false);
        }
        poller.pollProcessingDocuments();
        assertThat(documentStatus("hash-j10")).isEqualTo("COMPLETED");
        assertThat(rag.indexedIds()).contains("hash-j10");
    }

    private String documentStatus(String hash) {
        return String.valueOf(dsl.fetchValue("select status from rag_document where hash = ? order by id desc limit 1", hash));
    }
}
