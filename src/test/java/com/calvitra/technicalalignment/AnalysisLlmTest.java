package com.calvitra.technicalalignment;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.stubs.llm.LlmStubServer;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * Base of the tests of the analysis features (technical alignment, outline generation), whose LLM is
 * the installation's analysis provider, set in properties: here Azure OpenAI pointed at the LLM stand-in.
 * Subclasses share one application context and the one stand-in it points at.
 */
public abstract class AnalysisLlmTest extends IntegrationTest {

    protected static LlmStubServer llm;

    @DynamicPropertySource
    static void analysisLlm(DynamicPropertyRegistry registry) throws IOException {
        if (llm == null) {
            llm = LlmStubServer.start(0);
        }
        registry.add("vt.llm.analysis.provider", () -> "azure-openai");
        registry.add("vt.llm.analysis.azure-openai.endpoint", llm::endpoint);
        registry.add("vt.llm.analysis.azure-openai.api-key", () -> "sk-test");
        registry.add("vt.llm.analysis.azure-openai.model", () -> "stub-model");
    }

    @Autowired
    protected FeatureFlagService featureFlags;

    /**
     * Routes the analysis features to the analysis provider as a system admin does (per-feature routing off, the
     * analysis AI on), then waits until the other cached test contexts have seen it: a context that sees the routing
     * change sweeps the features it finds unavailable, and would fail a run started before.
     */
    protected void routeAnalysisToTheProvider(MockHttpSession systemAdmin) throws Exception {
        featureFlags.setOverride("llm-per-feature-routing", false, "test");
        mockMvc.perform(put("/genAiSettings/analysis-llm/enabled").session(systemAdmin).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":true}")).andExpect(status().isNoContent());
        Thread.sleep(2500);
    }

    @AfterEach
    void restoreRouting() {
        featureFlags.clearOverride("llm-per-feature-routing");
    }
}
