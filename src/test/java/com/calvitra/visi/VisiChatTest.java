/*
 * Drives one Visi chat turn end to end over HTTP: it seeds a misc analysis "Bid" linked to a
 * document "Response.docx", assigns the local LLM server started by LlmStubServer to the visi-chat
 * feature and posts a chat turn, then polls the streamed response until it completes. The same
 * session then finds the turn through the conversation list and the chat-history search, deletes
 * the conversation and the chat history, and finally reads the visi-chat usage from the AI usage
 * summary and its CSV. The LLM server is shared by the class: started once before any test and
 * closed after all of them.
 */
package com.calvitra.visi;

import static com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.tables.MiscAnalysisDocs.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.stubs.llm.LlmStubServer;
import com.jayway.jsonpath.JsonPath;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

/**
 * A Visi chat turn is answered by the LLM (stand-in) assigned to Visi chat and streamed until complete;
 * the turn then shows in the user's writer conversations and in the chat history review; the
 * conversation is deleted with its turns; its tokens show in the AI usage report.
 */
class VisiChatTest extends IntegrationTest {

    static LlmStubServer llm;

    @Autowired
    FeatureFlagService featureFlags;

    @BeforeAll
    static void startLlm() throws Exception {
        // Port 0 is passed and the test never assumes a port, reading the server's address from
        // endpoint() whenever it assigns the LLM.
        llm = LlmStubServer.start(0);
    }

    @AfterAll
    static void stopLlm() {
        // Closed once after all tests, so the server outlives each test's own cleanup.
        llm.close();
    }

    @Test
    void chatTurnIsStreamedFromTheProvider() throws Exception {
        int workspaceId = createWorkspace();
        // The user gets the "user" role plus "system_admin", the role set this test runs the LLM
        // assignment and admin reads under.
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of("system_admin")), PASSWORD);
        int analysisId = dsl.insertInto(MISC_ANALYSIS).set(MISC_ANALYSIS.WORKSPACE_ID, workspaceId).set(MISC_ANALYSIS.NAME, "Bid")
                .returning(MISC_ANALYSIS.ID).fetchOne(MISC_ANALYSIS.ID);
        // The document name matters later: the chat-history search for "response.docx" must find
        // this turn through it, despite the different case.
        int documentId = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, "Response.docx")
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        // Linking the document to the analysis gives the entityId and documentId sent with the
        // turn a real relation to check.
        dsl.insertInto(MISC_ANALYSIS_DOCS).set(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, analysisId)
                .set(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID, documentId).execute();
        // The override is cleared in the finally block, so a failing assertion cannot leave the
        // flag on for later tests.
        featureFlags.setOverride("visi-writer-history", true, "test");
        try {
            // The turn fails without a TEXT provider assigned to "visi-chat", so this must precede
            // the POST.
            assignLlm(session, llm.endpoint(), "TEXT", "visi-chat");
            // A fresh conversationKey per run keeps this turn from joining an earlier
            // conversation; asyncStarted confirms the response is streamed rather than returned at
            // once.
            MvcResult result = mockMvc.perform(post("/visi/chat").session(session).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON)
                            .content("{\"userPrompt\":\"Summarise the delivery schedule of the bid.\",\"conversationKey\":\"" + UUID.randomUUID()
                                    + "\",\"entityType\":\"MISC_ANALYSIS\",\"entityId\":" + analysisId + ",\"documentId\":\"" + documentId + "\"}"))
                    .andExpect(request().asyncStarted())
                    .andReturn();
            // Empty at first so the loop runs at least once.
            String stream = "";
            // At most 300 polls of 100 ms, about 30 seconds, before giving up.
            for (int i = 0; i < 300 && !stream.contains("event:complete"); i++) {
                Thread.sleep(100);
                // Normalises "event: " to "event:" so the check works whichever spacing the stream
                // uses.
                stream = result.getResponse().getContentAsString().replace("event: ", "event:");
            }
            // Fails here if the 30 seconds pass without a complete event.
            assertThat(stream).contains("event:complete");
            // Proves the prompt reached the LLM rather than being answered some other way.
            assertThat(llm.requests()).anySatisfy(body -> assertThat(body.toString()).contains("delivery schedule"));

            mockMvc.perform(get("/api/visi/conversations").param("scope", "all").session(session))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$[0].firstPrompt").value("Summarise the delivery schedule of the bid."));
            // The lowercase query against "Response.docx" checks that the search matches the
            // linked document name regardless of case.
            mockMvc.perform(get("/api/visi/chat-history").param("q", "response.docx").session(session))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.conversations[0].firstPrompt").value("Summarise the delivery schedule of the bid."));
            // The id is read from a fresh listing, so the delete targets the conversation the
            // server actually stored.
            int conversationId = JsonPath.read(mockMvc.perform(get("/api/visi/conversations").param("scope", "all")
                    .session(session)).andReturn().getResponse().getContentAsString(), "$[0].id");
            mockMvc.perform(delete("/api/visi/conversations/" + conversationId).session(session).with(csrf()))
                    .andExpect(status().isOk());
            // An empty list shows the only conversation went, turns included.
            mockMvc.perform(get("/api/visi/conversations").param("scope", "all").session(session))
                    .andExpect(jsonPath("$").isEmpty());
            mockMvc.perform(delete("/visi/chat/history").session(session).with(csrf())).andExpect(status().isOk());

            // the turn's tokens, metered by the usage recorder, show in the workspace's AI usage report and its CSV
            Awaitility.await().atMost(Duration.ofSeconds(10)).untilAsserted(() ->
                    mockMvc.perform(get("/api/llm-usage/summary").param("range", "last7").session(session))
                            .andExpect(status().isOk())
                            .andExpect(jsonPath("$.byFeature[?(@.feature == 'visi-chat')].usage.measuredCalls").exists()));
            // Only checked after the summary passes, so the CSV reads the same recorded usage.
            assertThat(mockMvc.perform(get("/api/llm-usage/summary/csv").param("range", "last7").session(session))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString()).contains("visi-chat");
        } finally {
            // Runs even when an assertion above throws.
            featureFlags.clearOverride("visi-writer-history");
        }
    }
}
