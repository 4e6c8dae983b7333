/*
 * Runs an AI outline generation from start to end for a proposal linked to one document of four
 * paragraphs, with the outline-user-gates flag overridden on. After the start is answered 202, the
 * test polls the outline every 200 ms, at most 300 times (about a minute). Whenever the run waits
 * at a review gate, the test confirms it, and polling stops at COMPLETED or FAILED. The test then
 * checks that the level-1 sections are the L.1 and L.2 heading texts. It also checks that the
 * flowId and runId from the reconnect endpoint lead to a snapshot of the same run with a terminal
 * event.
 */
package com.calvitra.proposaloutline;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;
import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.technicalalignment.AnalysisLlmTest;
import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.jooq.JSONB;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/**
 * An AI outline generation (through the analysis LLM stand-in, its review gates confirmed as
 * they come) followed to its end through the reconnect and run-snapshot endpoints.
 */
class OutlineGenerationTest extends AnalysisLlmTest {

    @Test
    void followsAGenerationRunToItsEnd() throws Exception {
        int workspaceId = createWorkspace();
        // The editor holds both proposal_outlines and system_admin.
        MockHttpSession editor = login(createUser(workspaceId, List.of("user", "proposal_outlines"), List.of("system_admin")), PASSWORD);
        int proposalId = dsl.insertInto(PROPOSAL).set(PROPOSAL.WORKSPACE_ID, workspaceId).set(PROPOSAL.TITLE, "Canal bid")
                .returning(PROPOSAL.ID).fetchOne(PROPOSAL.ID);
        // The document is inserted directly and tied to the proposal through PROPOSAL_DOCS, and
        // its id is then sent in documentIds.
        int documentId = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, "Section L and M").set(NEXTGEN_DOCUMENT.WORKSPACE_ID, workspaceId)
                .set(NEXTGEN_DOCUMENT.SOURCE, "VT_EDITOR").returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        dsl.insertInto(PROPOSAL_DOCS).set(PROPOSAL_DOCS.PROPOSAL_ID, proposalId).set(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID, documentId).execute();
        String[] texts = {"L.1 Technical Volume", "The offeror shall describe its technical approach in no more than 10 pages.",
                "L.2 Management Volume", "The offeror shall provide a staffing plan and key personnel resumes."};
        // Each paragraph's text is stored in the STATS JSON under "text" and built by
        // concatenation, so these texts must contain no quote or backslash.
        for (int i = 0; i < texts.length; i++) {
            dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, documentId)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, i)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.valueOf("{\"text\":\"" + texts[i] + "\"}")).execute();
        }
        // The override is set just before the try and cleared in finally, so a failed assertion or
        // a timeout does not leave the gates on for later tests.
        featureFlags.setOverride("outline-user-gates", true, "test");
        try {
            // Done before the generation request, so the run uses the routing it sets up.
            routeAnalysisToTheProvider(editor);
            String outline = "/api/proposal-outlines/owner/PROPOSAL/" + proposalId;
            mockMvc.perform(post("/api/proposal-outlines").session(editor).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"ownerType\":\"PROPOSAL\",\"ownerId\":" + proposalId + ",\"documentIds\":[" + documentId + "]}"))
                    .andExpect(status().isAccepted());
            // An empty state lets the loop's first condition check pass.
            String state = "";
            String body = "";
            for (int i = 0; i < 300 && !state.matches("COMPLETED|FAILED"); i++) {
                Thread.sleep(200);
                body = mockMvc.perform(get(outline).session(editor)).andReturn().getResponse().getContentAsString();
                state = JsonPath.read(body, "$.processingStatus");
                // Any AWAITING_ status is confirmed. AWAITING_TYPE_REVIEW maps to type-review and
                // every other one, such as AWAITING_REQ_REVIEW, to req-review. The next poll then
                // sees the run move on.
                if (state.startsWith("AWAITING_")) {
                    String gate = state.equals("AWAITING_TYPE_REVIEW") ? "type-review" : "req-review";
                    mockMvc.perform(post(outline + "/gates/" + gate + "/confirm").session(editor).with(csrf()))
                            .andExpect(status().isAccepted());
                }
            }
            // A FAILED run, or a loop that runs out while still in progress or waiting, leaves a
            // state other than COMPLETED, and this line fails.
            assertThat(state).isEqualTo("COMPLETED");
            // body holds the last outline polled, so these checks read the completed outline.
            List<String> volumes = JsonPath.read(body, "$.outlineData.sections[?(@.level == 1)].title");
            assertThat(volumes).containsExactly("L.1 Technical Volume", "L.2 Management Volume");
            String reconnect = mockMvc.perform(get(outline + "/stream/reconnect").session(editor))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            // The snapshot's runId must equal currentRunId from the final outline body, which ties
            // the reconnect data to the run that finished.
            mockMvc.perform(get("/api/proposal-outlines/stream/snapshot").session(editor)
                            .param("flowId", (String) JsonPath.read(reconnect, "$.flowId")).param("runId", (String) JsonPath.read(reconnect, "$.runId")))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.runId").value((String) JsonPath.read(body, "$.currentRunId")))
                    .andExpect(jsonPath("$.terminalEventName").exists());
        } finally {
            featureFlags.clearOverride("outline-user-gates");
        }
    }
}
