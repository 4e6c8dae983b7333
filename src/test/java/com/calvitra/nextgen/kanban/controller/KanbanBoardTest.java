/*
 * Moves cards across the opportunity and proposal boards over HTTP and checks how a hard gate
 * guards leaving a stage and what the timelines and the proposals list record. @BeforeEach gives
 * each test a fresh workspace admin session. Each test configures its board through stages, then
 * reads column and question ids back through read before moving cards with move. The ids are
 * assigned by the server and are never written into the tests.
 */
package com.calvitra.nextgen.kanban.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

/** Cards moved across the opportunity and proposal boards: gated moves, stage timelines, the proposals list. */
class KanbanBoardTest extends IntegrationTest {

    /**
     * One mapper is reused, since it is only used to parse response bodies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Reassigned before each test, so no state carries over between tests.
     */
    private MockHttpSession session;

    @BeforeEach
    void signInAsWorkspaceAdmin() throws Exception {
        // The user gets both the user and user_admin roles. Every request in the class runs in
        // this one session.
        session = login(createUser(createWorkspace(), List.of("user", "user_admin"), List.of()), PASSWORD);
    }

    /** Stages Identify and Bid on the board; leaving Identify asks "Budget confirmed?" behind a hard gate. */
    private void stages(String board) throws Exception {
        // The endpoint is built from the board name, so "opportunity" gives
        // /opportunity-stages/edit. Positions 0 and 1 make Identify the first column and Bid the
        // second.
        mockMvc.perform(patch("/" + board + "-stages/edit").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"gateMode\":\"HARD_GATE\",\"stages\":[{\"name\":\"Identify\",\"position\":0,"
                                + "\"questions\":[{\"type\":\"YES_NO\",\"text\":\"Budget confirmed?\"}]},"
                                + "{\"name\":\"Bid\",\"position\":1}]}"))
                .andExpect(status().isOk());
    }

    /**
     * Fails the test unless the GET answers 200, then parses the body into a tree.
     */
    private JsonNode read(String path) throws Exception {
        return JSON.readTree(mockMvc.perform(get(path).session(session)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString());
    }

    /**
     * A null gate leaves the field out, and any other gate text is spliced in raw, so it must be
     * valid JSON. For example, column 7 with no gate sends {"targetColumnId":7}.
     */
    private ResultActions move(String path, int columnId, String gate) throws Exception {
        return mockMvc.perform(post(path).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"targetColumnId\":" + columnId + (gate == null ? "" : ",\"gate\":" + gate) + "}"));
    }

    @Test
    void anOpportunityCardCrossesAHardGateOnlyWithItsQuestionsAnswered() throws Exception {
        stages("opportunity");
        int id = trackTender(session, "Quay repairs");
        // A newly tracked tender must appear as the first card of the first column, Identify.
        JsonNode columns = read("/nextgen/entities/kanban").get("columns");
        assertThat(columns.get(0).get("items").get(0).get("id").asInt()).isEqualTo(id);
        int bid = columns.get(1).get("id").asInt();
        // The gate question belongs to Identify, the column being left, so its id is read from
        // column 0.
        int question = columns.get(0).get("questions").get(0).get("id").asInt();
        String path = "/nextgen/entities/kanban/" + id + "/move";

        // Under the hard gate, a move with no gate fails with GATE_ANSWERS_REQUIRED, and a SKIPPED
        // outcome fails with GATE_SKIP_NOT_ALLOWED. Only PASSED with an answer returns 204.
        move(path, bid, null).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errorCode").value("GATE_ANSWERS_REQUIRED"));
        move(path, bid, "{\"outcome\":\"SKIPPED\"}").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errorCode").value("GATE_SKIP_NOT_ALLOWED"));
        move(path, bid, "{\"outcome\":\"PASSED\",\"answers\":[{\"questionId\":" + question + ",\"answer\":\"yes\"}]}")
                .andExpect(status().isNoContent());

        assertThat(read("/nextgen/entities/kanban").get("columns").get(1).get("items").get(0).get("id").asInt()).isEqualTo(id);
        // The first period of the timeline row, Identify, keeps the answer given on leaving it.
        JsonNode row = read("/nextgen/entities/timeline").get("rows").get(0);
        assertThat(row.get("currentStageName").asText()).isEqualTo("Bid");
        assertThat(row.get("periods").get(0).get("exitResponses").get(0).get("answer").asText()).isEqualTo("yes");
    }

    @Test
    void aProposalMovedBackTakesTheStageAsItsStatus() throws Exception {
        stages("proposal");
        // Creating a proposal from the tracked tender returns its id as plain text, trimmed before
        // reuse.
        String proposalId = mockMvc.perform(post("/nextgen/proposal/" + trackTender(session, "Quay repairs"))
                        .session(session).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString().trim();
        JsonNode columns = read("/nextgen/proposals/kanban").get("columns");
        String path = "/nextgen/proposals/kanban/" + proposalId + "/move";
        // The answer "no" still passes the gate, because the outcome is PASSED.
        move(path, columns.get(1).get("id").asInt(), "{\"outcome\":\"PASSED\",\"answers\":[{\"questionId\":"
                + columns.get(0).get("questions").get(0).get("id").asInt() + ",\"answer\":\"no\"}]}")
                .andExpect(status().isNoContent());
        // moving back crosses the gate without questions
        move(path, columns.get(0).get("id").asInt(), null).andExpect(status().isNoContent());

        JsonNode proposal = read("/nextgen/proposals/list").get(0);
        assertThat(proposal.get("id").asText()).isEqualTo(proposalId);
        // After the move back, the proposal's status is the name of its current stage.
        assertThat(proposal.get("status").asText()).isEqualTo("Identify");
        // The three periods are Identify, Bid and Identify again.
        assertThat(read("/nextgen/proposals/timeline").get("rows").get(0).get("periods")).hasSize(3);
    }
}
