package com.calvitra.llmhealth;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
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

/** J31 (provider health) and J3 (which AI features are usable) against the LLM stand-in. */
class LlmHealthControllerTest extends IntegrationTest {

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
    void configuredProviderIsReportedHealthyAndVisiChatUsable() throws Exception {
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        featureFlags.setOverride("llm-per-feature-routing", false, "test");
        try {
            mockMvc.perform(post("/genAiSettings/ai/save").session(admin).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"framework\":\"OPENAI\",\"enabled\":true,\"streaming\":true,\"settings\":{\"endpoint\":\""
                                    + llm.endpoint() + "\",\"model\":\"stub-model\",\"apiKey\":\"sk-health\"}}"))
                    .andExpect(status().isOk());

            mockMvc.perform(get("/api/llm/health").param("framework", "OPENAI").session(admin))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.available").value(true))
                    .andExpect(jsonPath("$.provider").value("OPENAI"));
            mockMvc.perform(get("/genAi/enabled").session(admin))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.enabled").value(true))
                    .andExpect(jsonPath("$.ragEnabled").value(false));
        } finally {
            featureFlags.clearOverride("llm-per-feature-routing");
        }
    }

    @Test
    void ambiguousOrUnknownSelectorsAreBadRequests() throws Exception {
        MockHttpSession user = login(createLicensedUser(), PASSWORD);
        mockMvc.perform(get("/api/llm/health").param("framework", "OPENAI").param("feature", "visi-chat").session(user))
                .andExpect(status().isBadRequest());
        mockMvc.perform(get("/api/llm/health").param("feature", "no-such-feature").session(user))
                .andExpect(status().isBadRequest());
    }
}
