/*
 * Drives the system AI settings HTTP endpoints as a system admin: the provider's connection test,
 * save, read-back and disable; the refusal of a provider whose endpoint cannot be reached; the
 * refusal of saves while per-feature routing is on; the chat and analysis switches; and the
 * separate provider under the visi-everywhere paths. One LLM server is shared by every test in the
 * class, and a fresh admin session is created before each test. Provider JSON is always built by
 * provider(), so every saved provider points at that shared server.
 */
package com.calvitra.systemaisettings;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.stubs.llm.LlmStubServer;
import com.calvitra.stubs.vtrag.VtragStubServer;

import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** The installation's AI provider, the AI switches and Visi Everywhere's provider. */
class SystemAiSettingsControllerTest extends IntegrationTest {

    /**
     * Started once for the class and shared by all its tests; tests read its address through
     * endpoint() and never hard-code a port.
     */
    static LlmStubServer llm;

    /**
     * Replaced before each test, so no test depends on the session of another.
     */
    MockHttpSession admin;

    @BeforeAll
    static void startLlm() throws Exception {
        llm = LlmStubServer.start(0);
    }

    @AfterAll
    static void stopLlm() {
        llm.close();
    }

    @BeforeEach
    void signIn() throws Exception {
        // The user gets the system_admin role, which the settings endpoints are called with.
        admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        // Routing is forced off so saves succeed; the second test turns it on to check that saving
        // is then refused.
        overrideFeatureFlag("llm-per-feature-routing", false);
    }

    @AfterEach
    void restoreRouting() throws Exception {
        // Passing null after each test keeps the routing value forced here from being left for
        // later test classes.
        overrideFeatureFlag("llm-per-feature-routing", null);
    }

    /**
     * The key is concatenated into the JSON as is, so it must not contain quotes or backslashes;
     * the tests pass only plain keys.
     */
    private String provider(String apiKey) {
        return "{\"framework\":\"OPENAI\",\"enabled\":true,\"streaming\":true,\"ragEnabled\":false,"
                + "\"settings\":{\"endpoint\":\"" + llm.endpoint() + "\",\"model\":\"stub-model\",\"apiKey\":\"" + apiKey + "\"}}";
    }

    @Test
    void adminTestsSavesReadsAndDisablesTheProvider() throws Exception {
        // The connection test runs first and must reach the shared LLM server with the same body
        // that is saved next.
        mockMvc.perform(post("/genAiSettings/ai/test").session(admin).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(provider("sk-test")))
                .andExpect(status().isOk());
        String saved = mockMvc.perform(post("/genAiSettings/ai/save").session(admin).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(provider("sk-test")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The id of the saved row is what the disable call needs.
        long id = ((Number) JsonPath.read(saved, "$.id")).longValue();

        // The read-back returns the framework and model as saved, but the key must not come back
        // as the plain value that was sent.
        mockMvc.perform(get("/genAiSettings/ai").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.framework").value("OPENAI"))
                .andExpect(jsonPath("$.settings.model").value("stub-model"))
                .andExpect(jsonPath("$.settings.apiKey").value(org.hamcrest.Matchers.not("sk-test")));

        mockMvc.perform(delete("/genAiSettings/ai/disable").param("id", String.valueOf(id)).session(admin).with(csrf()))
                .andExpect(status().isOk());
        // Once disabled, the read-back carries no framework field at all.
        mockMvc.perform(get("/genAiSettings/ai").session(admin)).andExpect(jsonPath("$.framework").doesNotExist());
    }

    @Test
    void aFailingConnectionTestIsRefusedAndWritesAreLockedUnderPerFeatureRouting() throws Exception {
        // Port 1 on the loopback address replaces the working endpoint, so the connection test
        // cannot reach an LLM and must answer with a client error.
        mockMvc.perform(post("/genAiSettings/ai/test").session(admin).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content(provider("sk-test").replace(llm.endpoint(), "http://127.0.0.1:1")))
                .andExpect(status().is4xxClientError());

        // With per-feature routing on, saving the installation-wide provider must be refused with
        // 409, even for a body that would otherwise be saved.
        overrideFeatureFlag("llm-per-feature-routing", true);
        mockMvc.perform(post("/genAiSettings/ai/save").session(admin).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(provider("sk-test")))
                .andExpect(status().isConflict());
    }

    @Test
    void aRagEndpointEnteredWithSurroundingSpacesIsTested() throws Exception {
        // try-with-resources closes the RAG server even when the request fails.
        try (VtragStubServer rag = VtragStubServer.start(0, null)) {
            // The RAG endpoint carries a leading and a trailing space; a 200 shows the test call
            // still reaches the server, and the LLM part is skipped because enabled is false.
            mockMvc.perform(post("/genAiSettings/ai/test").session(admin).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"framework\":\"OPENAI\",\"enabled\":false,\"ragEnabled\":true,"
                                    + "\"ragSettings\":{\"endpoint\":\" " + rag.endpoint() + " \"}}"))
                    .andExpect(status().isOk());
        }
    }

    @Test
    void visiChatAndAnalysisSwitchesAreStored() throws Exception {
        // Both switches answer 204 with no body.
        mockMvc.perform(put("/genAiSettings/ai/enabled").session(admin).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":false}"))
                .andExpect(status().isNoContent());
        mockMvc.perform(put("/genAiSettings/analysis-llm/enabled").session(admin).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":false}"))
                .andExpect(status().isNoContent());
        // The analysis read reports the admin switch just turned off, and configured false because
        // no provider is assigned to the analysis features in this test.
        mockMvc.perform(get("/genAiSettings/analysis-llm").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.adminEnabled").value(false))
                .andExpect(jsonPath("$.configured").value(false));
    }

    @Test
    void visiEverywhereGetsItsOwnProvider() throws Exception {
        // 204 before any save means this provider is kept apart from the installation-wide one.
        mockMvc.perform(get("/genAiSettings/ai/visi-everywhere/provider").session(admin)).andExpect(status().isNoContent());
        mockMvc.perform(post("/genAiSettings/ai/visi-everywhere/provider/save").session(admin).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(provider("sk-ve")))
                .andExpect(status().isOk());
        mockMvc.perform(get("/genAiSettings/ai/visi-everywhere/provider").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.settings.model").value("stub-model"));
        // The feature's own status only has to report enabled as a boolean; its value is not fixed
        // here.
        mockMvc.perform(get("/genAiSettings/ai/visi-everywhere").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.enabled").isBoolean());
    }
}
