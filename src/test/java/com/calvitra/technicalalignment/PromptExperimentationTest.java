/*
 * Runs a prompt experiment end to end for a plain workspace user. It builds an opportunity with
 * one linked document of one paragraph, routes the analysis features to the shared LLM server as a
 * separate system admin, and turns the prompt-experimentation flag on. The response must name the
 * opportunity, and the LLM server must have received the paragraph text. The flag override is
 * cleared in a finally block, so it never leaks into other tests.
 */
package com.calvitra.technicalalignment;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.featureflag.FeatureFlagService;

import java.util.List;

import org.jooq.JSONB;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** A prompt experiment over an opportunity's document, through the analysis LLM stand-in. */
class PromptExperimentationTest extends AnalysisLlmTest {

    /**
     * Used to switch the prompt-experimentation flag on and off around the request.
     */
    @Autowired
    FeatureFlagService featureFlags;

    @Test
    void runsTheExtractionPromptOverTheOpportunityParagraphs() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // The title is read back later as opportunityName in the response.
        int opportunityId = dsl.insertInto(OPPORTUNITY).set(OPPORTUNITY.WORKSPACE_ID, workspaceId).set(OPPORTUNITY.TITLE, "Radar upgrade")
                .returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);
        int documentId = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, "Requirements").set(NEXTGEN_DOCUMENT.WORKSPACE_ID, workspaceId)
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        // Links the document to the opportunity; without this row the experiment would have no
        // paragraphs to send.
        dsl.insertInto(OPPORTUNITY_DOCS).set(OPPORTUNITY_DOCS.OPPORTUNITY_ID, opportunityId).set(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID, documentId).execute();
        // The paragraph text is stored under the text key of the STATS JSON, at index 0.
        dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, documentId).set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, 0)
                .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.valueOf("{\"text\":\"The contractor shall integrate phased array radar with Kubernetes.\"}"))
                .execute();
        // A second user in the same workspace holds system_admin and assigns the LLM, while the
        // plain user in session runs the experiment.
        routeAnalysisToTheProvider(login(createUser(workspaceId, List.of("user"), List.of("system_admin")), PASSWORD));
        // The override is set just before the request, and the try below guarantees it is cleared.
        featureFlags.setOverride("prompt-experimentation", true, "test");
        try {
            // With one paragraph and a batch size of 10, all paragraphs go out in a single batch.
            mockMvc.perform(post("/api/v1/technical-alignment/prompt-testing/test").session(session).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content("{\"opportunityId\":" + opportunityId + ",\"paragraphBatchSize\":10}"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.success").value(true))
                    .andExpect(jsonPath("$.data.opportunityName").value("Radar upgrade"));
            // At least one request body recorded by the LLM server must contain the paragraph
            // text, which shows the paragraph reached the model.
            assertThat(llm.requests()).anySatisfy(body -> assertThat(body.toString()).contains("phased array radar"));
        } finally {
            // Runs even when an assertion fails, so the flag does not stay on for later tests.
            featureFlags.clearOverride("prompt-experimentation");
        }
    }
}
