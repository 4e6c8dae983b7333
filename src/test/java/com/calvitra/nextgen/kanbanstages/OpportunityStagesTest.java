/*
 * Checks that the opportunity board's stage configuration can be edited and that an invalid
 * question is rejected without being saved. @BeforeEach creates an admin and saves one stage,
 * Identify, under a soft gate. editRequest copies the stored stages back into an edit body, so
 * each test changes only the fields it cares about, and stages reads the saved configuration for
 * comparison.
 */
package com.calvitra.nextgen.kanbanstages;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Configuring the stages of the opportunity board. */
class OpportunityStagesTest extends IntegrationTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Reset before each test together with its one-stage board.
     */
    private MockHttpSession admin;

    @BeforeEach
    void signInAsWorkspaceAdmin() throws Exception {
        admin = login(createUser(createWorkspace(), List.of("user", "user_admin"), List.of()), PASSWORD);
        // A new workspace's board has no stages yet: the administrator adds the first one.
        mockMvc.perform(patch("/opportunity-stages/edit").session(admin).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"gateMode\":\"SOFT_GATE\",\"stages\":[{\"name\":\"Identify\",\"position\":0}]}"))
                .andExpect(status().isOk());
    }

    /**
     * Returns the parsed stage configuration, after checking for a 200 response.
     */
    private JsonNode stages() throws Exception {
        String body = mockMvc.perform(get("/opportunity-stages").session(admin))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JSON.readTree(body);
    }

    /**
     * Builds a full edit body with the gate mode set to HARD_GATE. Each stored stage is copied
     * with its id, name, color and position, but not its questions. path("color").asText(null)
     * sends null for a missing or null color, where get would leave null and the call on it would
     * throw.
     */
    private ObjectNode editRequest(JsonNode current) {
        ObjectNode request = JSON.createObjectNode();
        request.put("gateMode", "HARD_GATE");
        ArrayNode stages = request.putArray("stages");
        current.get("opportunityStages").forEach(stage -> stages.add(JSON.createObjectNode()
                .put("id", stage.get("id").asInt())
                .put("name", stage.get("name").asText())
                .put("color", stage.path("color").asText(null))
                .put("position", stage.get("position").asInt())));
        return request;
    }

    @Test
    void renamingAStageAndGivingItAGateQuestionIsSaved() throws Exception {
        JsonNode current = stages();
        // Setup stored one stage, so the list must not be empty.
        assertThat(current.get("opportunityStages").size()).isGreaterThan(0);
        ObjectNode request = editRequest(current);
        // Only the first stage is renamed and given a yes/no question; any others are sent
        // unchanged.
        ObjectNode first = (ObjectNode) request.get("stages").get(0);
        first.put("name", "Qualify");
        first.putArray("questions").addObject().put("type", "YES_NO").put("text", "Budget confirmed?");

        // The edit is wrapped in a lock and an unlock call, and each must answer 200.
        mockMvc.perform(post("/opportunity-stages/lock").session(admin).with(csrf())).andExpect(status().isOk());
        mockMvc.perform(patch("/opportunity-stages/edit").session(admin).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(request.toString()))
                .andExpect(status().isOk());
        mockMvc.perform(post("/opportunity-stages/unlock").session(admin).with(csrf())).andExpect(status().isOk());

        JsonNode saved = stages();
        // Besides the rename and the question, the gate mode must have changed from the soft gate
        // set in setup.
        assertThat(saved.get("gateMode").asText()).isEqualTo("HARD_GATE");
        JsonNode stage = saved.get("opportunityStages").get(0);
        assertThat(stage.get("name").asText()).isEqualTo("Qualify");
        assertThat(stage.get("questions").get(0).get("text").asText()).isEqualTo("Budget confirmed?");
    }

    @Test
    void aMultipleChoiceQuestionNeedsTwoOptions() throws Exception {
        // The request is invalid because the multiple-choice question has only one option.
        ObjectNode request = editRequest(stages());
        ((ObjectNode) request.get("stages").get(0)).putArray("questions").addObject()
                .put("type", "MULTIPLE_CHOICE").put("text", "Which lot?").putArray("options").add("Lot 1");

        // Any 4xx status is accepted.
        mockMvc.perform(patch("/opportunity-stages/edit").session(admin).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(request.toString()))
                .andExpect(status().is4xxClientError());
        // path returns an empty node when questions is absent, so the size is zero whether the
        // field is missing or empty. The rejected edit must leave no question saved.
        assertThat(stages().get("opportunityStages").get(0).path("questions").size()).isZero();
    }
}
