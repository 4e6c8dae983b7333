/*
 * Drives the admin LLM endpoints through MockMvc as a system admin. A per-feature toggle is
 * refused until a gov property is added to the Spring environment. A connection is tested against
 * a local stub server and a closed port, then created and assigned to a feature, and then guarded
 * against a duplicate name, image use and deletion while assigned. Turning the routing flag on
 * copies the legacy AI settings into a global visi-chat assignment. Each test that changes the
 * flag or the environment undoes it in a finally block.
 */
package com.calvitra.llmconfig;

import static com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION;
import static com.calvitra.documentstore.db.tables.LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.stubs.llm.LlmStubServer;
import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/**
 * An admin switches one LLM feature (gov mode only); named LLM connections are made, tested and assigned to
 * features; switching routing on migrates the legacy AI settings.
 */
class LlmConfigJobsTest extends IntegrationTest {

    /**
     * The application context's environment, so the test can add and remove a gov property source
     * at run time.
     */
    @Autowired
    ConfigurableEnvironment environment;

    @Test
    void featureIsSwitchedInGovModeAndRefusedOtherwise() throws Exception {
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        // With routing on but no gov property, the first toggle PUT below is expected to be
        // refused with a 4xx.
        overrideFeatureFlag("llm-per-feature-routing", true);
        try {
            mockMvc.perform(put("/api/admin/llm-feature-toggles/technical-alignment").session(admin).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":true}"))
                    .andExpect(status().is4xxClientError());
            // addFirst puts this source ahead of all others, so its gov=true wins over any value
            // for gov set elsewhere.
            environment.getPropertySources().addFirst(new MapPropertySource("gov-test", Map.of("gov", "true")));
            mockMvc.perform(put("/api/admin/llm-feature-toggles/technical-alignment").session(admin).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":true}"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.feature").value("technical-alignment"));
        } finally {
            // Runs even when an assertion above fails, so neither the gov source nor the routing
            // flag override carries over into later tests that share this context.
            environment.getPropertySources().remove("gov-test");
            overrideFeatureFlag("llm-per-feature-routing", null);
        }
    }

    @Test
    void connectionIsTestedAssignedAndGuarded() throws Exception {
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        // The stub is started with port 0 and its address is read back through endpoint(), so no
        // URL is fixed in the test; try-with-resources closes the stub at the end.
        try (LlmStubServer llm = LlmStubServer.start(0)) {
            // A random UUID keeps the name unique per run. The first create below must succeed,
            // and a second create with the same form is expected to give 409.
            String form = "{\"name\":\"Stand-in " + UUID.randomUUID() + "\",\"framework\":\"OPENAI\",\"endpoint\":\""
                    + llm.endpoint() + "\",\"model\":\"stub-model\",\"apiKey\":\"sk-stand-in\"}";
            mockMvc.perform(post("/api/admin/llm-connections/test").session(admin).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content(form))
                    .andExpect(jsonPath("$.success").value(true));
            // Sends the same form with the endpoint swapped for port 1 on loopback. The test
            // expects success false in the body for this unreachable address.
            mockMvc.perform(post("/api/admin/llm-connections/test").session(admin).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content(form.replace(llm.endpoint(), "http://127.0.0.1:1")))
                    .andExpect(jsonPath("$.success").value(false));
            String created = mockMvc.perform(post("/api/admin/llm-connections").session(admin).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content(form))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.maskedApiKey").value("d-in"))
                    .andReturn().getResponse().getContentAsString();
            // The id may come back as an Integer or a Long, so it is read as a Number and widened
            // to long.
            long id = ((Number) JsonPath.read(created, "$.id")).longValue();
            mockMvc.perform(post("/api/admin/llm-connections/" + id + "/test").session(admin).with(csrf()))
                    .andExpect(jsonPath("$.lastTestStatus").value("SUCCESS"));
            // Assigns the new connection to proposal-outline; the response reports source ASSIGNED
            // and echoes the same connectionId.
            mockMvc.perform(put("/api/admin/llm-feature-assignments/proposal-outline").session(admin).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content("{\"connectionId\":" + id + ",\"enabled\":true}"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.source").value("ASSIGNED"))
                    .andExpect(jsonPath("$.connectionId").value(id));
            // The JsonPath filter picks the listed connection whose id equals the created one, so
            // any other connections in the list don't affect the check.
            mockMvc.perform(get("/api/admin/llm-connections").session(admin))
                    .andExpect(jsonPath("$[?(@.id == " + id + ")].usedByFeatures[0]").value("proposal-outline"));

            // a name is unique, a text provider draws no images, and an assigned provider stays
            mockMvc.perform(post("/api/admin/llm-connections").session(admin).with(csrf())
                    .contentType(MediaType.APPLICATION_JSON).content(form)).andExpect(status().isConflict());
            mockMvc.perform(put("/api/admin/llm-feature-assignments/image-generation").session(admin).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content("{\"connectionId\":" + id + ",\"enabled\":true}"))
                    .andExpect(status().isConflict());
            // Deleting while the proposal-outline assignment exists is expected to give 409. The
            // assignment is cleared next, and only then does delete answer 204.
            mockMvc.perform(delete("/api/admin/llm-connections/" + id).session(admin).with(csrf())).andExpect(status().isConflict());
            // Passing null as the connection clears the assignment, and that is what lets the
            // delete below succeed.
            assignLlmFeature(admin, "proposal-outline", null);
            mockMvc.perform(delete("/api/admin/llm-connections/" + id).session(admin).with(csrf())).andExpect(status().isNoContent());
            // After deletion the per-id test endpoint answers 404, so the connection row is gone.
            mockMvc.perform(post("/api/admin/llm-connections/" + id + "/test").session(admin).with(csrf()))
                    .andExpect(status().isNotFound());
        }
    }

    @Test
    void switchingRoutingOnMigratesTheLegacyProvider() throws Exception {
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        // A random model name means the final query can only match the connection saved in this
        // test, never data left by earlier runs.
        String model = "legacy-" + UUID.randomUUID();
        // Routing is off while the legacy settings are saved. The migration is expected only when
        // the flag is switched on below.
        overrideFeatureFlag("llm-per-feature-routing", false);
        try {
            mockMvc.perform(post("/genAiSettings/ai/save").session(admin).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"framework\":\"OPENAI\",\"enabled\":true,\"settings\":{\"endpoint\":"
                                    + "\"http://127.0.0.1:1\",\"model\":\"" + model + "\",\"apiKey\":\"sk\"}}"))
                    .andExpect(status().isOk());
            // Removes any global visi-chat assignment left by other tests, so a row found after
            // switching routing on comes from the migration.
            dsl.deleteFrom(LLM_FEATURE_ASSIGNMENT).where(LLM_FEATURE_ASSIGNMENT.FEATURE.eq("visi-chat"))
                    .and(LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID.isNull()).execute();
            // Switching the flag on is the trigger. The query right after, with no request in
            // between, expects the global visi-chat assignment to point at a connection with the
            // saved model.
            overrideFeatureFlag("llm-per-feature-routing", true);
            assertThat(dsl.select(LLM_CONNECTION.MODEL).from(LLM_FEATURE_ASSIGNMENT).join(LLM_CONNECTION)
                    .on(LLM_CONNECTION.ID.eq(LLM_FEATURE_ASSIGNMENT.CONNECTION_ID))
                    .where(LLM_FEATURE_ASSIGNMENT.FEATURE.eq("visi-chat")).and(LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID.isNull())
                    .fetchOne(LLM_CONNECTION.MODEL)).isEqualTo(model);
        } finally {
            overrideFeatureFlag("llm-per-feature-routing", null);
        }
    }
}
