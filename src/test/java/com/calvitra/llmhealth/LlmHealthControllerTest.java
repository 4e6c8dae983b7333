/*
 * Starts one LLM stub server for the whole class and assigns it to visi-chat as an admin. It
 * checks that the health endpoint reports the provider available and that the genAi flags show it
 * enabled. A second test checks that giving both framework and feature, or an unknown feature, is
 * a 400.
 */
package com.calvitra.llmhealth;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.stubs.llm.LlmStubServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Provider health and which AI features are usable, against the LLM stand-in assigned to Visi chat. */
class LlmHealthControllerTest extends IntegrationTest {

    static LlmStubServer llm;

    @BeforeAll
    static void startLlm() throws Exception {
        llm = LlmStubServer.start(0);
    }

    @AfterAll
    static void stopLlm() {
        llm.close();
    }

    @Test
    void assignedProviderIsReportedHealthyAndVisiChatUsable() throws Exception {
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        // Assigns the stub as a TEXT provider for visi-chat; both requests below are checked
        // against this assignment.
        assignLlm(admin, llm.endpoint(), "TEXT", "visi-chat");

        mockMvc.perform(get("/api/llm/health").param("feature", "visi-chat").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.available").value(true));
        mockMvc.perform(get("/genAi/enabled").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.enabled").value(true))
                .andExpect(jsonPath("$.ragEnabled").value(false));
    }

    @Test
    void ambiguousOrUnknownSelectorsAreBadRequests() throws Exception {
        MockHttpSession user = login(createLicensedUser(), PASSWORD);
        // Giving both a framework and a feature is expected to be rejected as a bad request, not
        // resolved by one taking precedence.
        mockMvc.perform(get("/api/llm/health").param("framework", "OPENAI").param("feature", "visi-chat").session(user))
                .andExpect(status().isBadRequest());
        mockMvc.perform(get("/api/llm/health").param("feature", "no-such-feature").session(user))
                .andExpect(status().isBadRequest());
    }
}
