package com.calvitra.visi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.stubs.llm.LlmStubServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

/** J122: a Visi chat turn is answered by the configured LLM (stand-in) and streamed until complete. */
class VisiChatTest extends IntegrationTest {

    static LlmStubServer llm;

    @Autowired
    FeatureFlagService featureFlags;

    @BeforeAll
    static void startLlm() throws Exception {
        llm = LlmStubServer.start(0);
    }

    @AfterAll
    static void stopLlm() {
        llm.close();
    }

    @Test
    void chatTurnIsStreamedFromTheProvider() throws Exception {
        MockHttpSession session = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        featureFlags.setOverride("llm-per-feature-routing", false, "test");
        try {
            mockMvc.perform(post("/genAiSettings/ai/save").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"framework\":\"OPENAI\",\"enabled\":true,\"streaming\":true,\"settings\":{\"endpoint\":\""
                                    + llm.endpoint() + "\",\"model\":\"stub-model\",\"apiKey\":\"sk\"}}"))
                    .andExpect(status().isOk());
            MvcResult result = mockMvc.perform(post("/visi/chat").session(session).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON)
                            .content("{\"userPrompt\":\"Summarise the delivery schedule of the bid.\"}"))
                    .andExpect(request().asyncStarted())
                    .andReturn();
            String stream = "";
            for (int i = 0; i < 300 && !stream.contains("event:complete"); i++) {
                Thread.sleep(100);
                stream = result.getResponse().getContentAsString().replace("event: ", "event:");
            }
            assertThat(stream).contains("event:complete");
            assertThat(llm.requests()).anySatisfy(body -> assertThat(body.toString()).contains("delivery schedule"));

            mockMvc.perform(delete("/visi/chat/history").session(session).with(csrf())).andExpect(status().isOk());
        } finally {
            featureFlags.clearOverride("llm-per-feature-routing");
        }
    }
}
