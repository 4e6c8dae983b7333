package com.calvitra.llmconfig;

import static com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION;
import static com.calvitra.documentstore.db.tables.LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.featureflag.FeatureFlagService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** J27: an admin switches one LLM feature (gov mode only); J30: switching routing on migrates the legacy AI settings. */
class LlmConfigJobsTest extends IntegrationTest {

    @Autowired
    FeatureFlagService featureFlags;

    @Autowired
    ConfigurableEnvironment environment;

    @Test
    void featureIsSwitchedInGovModeAndRefusedOtherwise() throws Exception {
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        featureFlags.setOverride("llm-per-feature-routing", true, "test");
        try {
            mockMvc.perform(put("/api/admin/llm-feature-toggles/technical-alignment").session(admin).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":true}"))
                    .andExpect(status().is4xxClientError());
            environment.getPropertySources().addFirst(new MapPropertySource("gov-test", Map.of("gov", "true")));
            mockMvc.perform(put("/api/admin/llm-feature-toggles/technical-alignment").session(admin).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":true}"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.feature").value("technical-alignment"));
        } finally {
            environment.getPropertySources().remove("gov-test");
            featureFlags.clearOverride("llm-per-feature-routing");
        }
    }

    @Test
    void switchingRoutingOnMigratesTheLegacyProvider() throws Exception {
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        String model = "legacy-" + UUID.randomUUID();
        featureFlags.setOverride("llm-per-feature-routing", false, "test");
        try {
            mockMvc.perform(post("/genAiSettings/ai/save").session(admin).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"framework\":\"OPENAI\",\"enabled\":true,\"settings\":{\"endpoint\":"
                                    + "\"http://127.0.0.1:1\",\"model\":\"" + model + "\",\"apiKey\":\"sk\"}}"))
                    .andExpect(status().isOk());
            dsl.deleteFrom(LLM_FEATURE_ASSIGNMENT).where(LLM_FEATURE_ASSIGNMENT.FEATURE.eq("visi-chat"))
                    .and(LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID.isNull()).execute();
            featureFlags.setOverride("llm-per-feature-routing", true, "test");
            assertThat(dsl.select(LLM_CONNECTION.MODEL).from(LLM_FEATURE_ASSIGNMENT).join(LLM_CONNECTION)
                    .on(LLM_CONNECTION.ID.eq(LLM_FEATURE_ASSIGNMENT.CONNECTION_ID))
                    .where(LLM_FEATURE_ASSIGNMENT.FEATURE.eq("visi-chat")).and(LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID.isNull())
                    .fetchOne(LLM_CONNECTION.MODEL)).isEqualTo(model);
        } finally {
            featureFlags.clearOverride("llm-per-feature-routing");
        }
    }
}
