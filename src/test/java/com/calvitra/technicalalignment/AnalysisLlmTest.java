package com.calvitra.technicalalignment;

import com.calvitra.IntegrationTest;
import com.calvitra.stubs.llm.LlmStubServer;

import java.io.IOException;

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
}
