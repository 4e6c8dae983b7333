package com.calvitra.shreddingtemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** J103: managing shredding templates under their edit lock. */
class ShreddingTemplateControllerTest extends IntegrationTest {

    private final ObjectMapper json = new ObjectMapper();

    @Test
    void createsEditsUnderLockDuplicatesExportsAndDeletes() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession owner = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        MockHttpSession other = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);

        JsonNode created = json.readTree(mockMvc.perform(post("/api/shredding-templates").session(owner).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Tender grid\"}"))
                .andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString());
        int id = created.get("id").asInt();

        mockMvc.perform(post("/api/shredding-templates").session(owner).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Tender grid\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errorCode").value("DUPLICATE_NAME"));

        String update = "{\"name\":\"Tender grid v2\",\"pageHidden\":false,\"paraHidden\":false,\"groups\":[],\"columns\":[]}";
        mockMvc.perform(put("/api/shredding-templates/" + id).session(owner).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(update))
                .andExpect(status().isLocked());

        mockMvc.perform(post("/api/shredding-templates/" + id + "/lock").session(owner).with(csrf()))
                .andExpect(status().isOk());
        mockMvc.perform(post("/api/shredding-templates/" + id + "/lock").session(other).with(csrf()))
                .andExpect(status().isLocked());
        mockMvc.perform(put("/api/shredding-templates/" + id).session(owner).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(update))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("Tender grid v2"));

        JsonNode copy = json.readTree(mockMvc.perform(post("/api/shredding-templates/" + id + "/duplicate")
                        .session(other).with(csrf()))
                .andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString());
        assertThat(copy.get("name").asText()).endsWith("Tender grid v2").isNotEqualTo("Tender grid v2");

        mockMvc.perform(get("/api/shredding-templates/" + id + "/export").session(other))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("Tender grid v2"));

        mockMvc.perform(delete("/api/shredding-templates/" + copy.get("id").asInt()).session(other).with(csrf()))
                .andExpect(status().isNoContent());
        mockMvc.perform(get("/api/shredding-templates/" + copy.get("id").asInt()).session(other))
                .andExpect(status().isNotFound());
    }
}
