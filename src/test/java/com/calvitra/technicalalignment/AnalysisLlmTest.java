package com.calvitra.technicalalignment;

import com.calvitra.IntegrationTest;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.stubs.llm.LlmStubServer;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

/**
 * Base of the tests of the analysis features (technical alignment, outline generation), whose LLM is the LLM stand-in,
 * assigned to both features on the Generative AI providers page.
 */
public abstract class AnalysisLlmTest extends IntegrationTest {

    protected static LlmStubServer llm;

    @BeforeAll
    static void startLlm() throws IOException {
        llm = LlmStubServer.start(0);
    }

    @AfterAll
    static void stopLlm() {
        llm.close();
    }

    @Autowired
    protected FeatureFlagService featureFlags;

    /** Routes the analysis features to the LLM stand-in as a system admin does. */
    protected void routeAnalysisToTheProvider(MockHttpSession systemAdmin) throws Exception {
        assignLlm(systemAdmin, llm.endpoint(), "TEXT", "technical-alignment", "proposal-outline");
    }
}
