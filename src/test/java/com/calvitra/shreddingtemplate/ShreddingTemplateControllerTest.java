/*
 * Drives one shredding template through its whole life with two users of the same workspace. The
 * steps are: create it, have a duplicate name refused, have an edit refused until the lock is
 * held, lock it, let the second user copy and export it, delete the copy, and make a final edit
 * that drops the group before the template itself is deleted. Each step depends on state left by
 * earlier steps, such as the template id, the saved column ids and who holds the lock, so the
 * steps cannot be freely reordered.
 */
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

/** Managing shredding templates under their edit lock. */
class ShreddingTemplateControllerTest extends IntegrationTest {

    /**
     * Plain Jackson mapper, used only to read response bodies so that ids and nested values can be
     * reused in later requests.
     */
    private final ObjectMapper json = new ObjectMapper();

    @Test
    void createsEditsUnderLockDuplicatesExportsAndDeletes() throws Exception {
        int workspaceId = createWorkspace();
        // Both users get the same workspace and only the plain user role, so the lock, not a
        // permission, is what separates them below.
        MockHttpSession owner = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        MockHttpSession other = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);

        JsonNode created = json.readTree(mockMvc.perform(post("/api/shredding-templates").session(owner).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Tender grid\"}"))
                .andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString());
        int id = created.get("id").asInt();

        // This uses the same name in the same workspace as the template just created, so it is
        // refused with the DUPLICATE_NAME error code instead of being created again.
        mockMvc.perform(post("/api/shredding-templates").session(owner).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Tender grid\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errorCode").value("DUPLICATE_NAME"));

        String update = "{\"name\":\"Tender grid v2\",\"pageHidden\":false,\"paraHidden\":false,"
                + "\"groups\":[{\"key\":\"g1\",\"name\":\"Scoring\",\"color\":\"blue\"}],\"columns\":["
                + "{\"key\":\"c1\",\"groupKey\":\"g1\",\"name\":\"Status\",\"type\":\"select\",\"values\":[{\"value\":\"Open\",\"color\":\"red\"}]},"
                + "{\"key\":\"c2\",\"groupKey\":\"g1\",\"name\":\"Owner\",\"type\":\"text\"}]}";
        // The owner has not taken the edit lock yet, so this first save is answered with 423
        // Locked.
        mockMvc.perform(put("/api/shredding-templates/" + id).session(owner).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(update))
                .andExpect(status().isLocked());

        mockMvc.perform(post("/api/shredding-templates/" + id + "/lock").session(owner).with(csrf()))
                .andExpect(status().isOk());
        // The owner now holds the lock, so the second user's lock request is refused with 423 as
        // well.
        mockMvc.perform(post("/api/shredding-templates/" + id + "/lock").session(other).with(csrf()))
                .andExpect(status().isLocked());
        JsonNode saved = json.readTree(mockMvc.perform(put("/api/shredding-templates/" + id).session(owner).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(update))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("Tender grid v2"))
                .andReturn().getResponse().getContentAsString());

        // Duplicating does not need the lock, so the second user may copy while the owner still
        // holds it. The copy's name ends with the source name but must differ from it.
        JsonNode copy = json.readTree(mockMvc.perform(post("/api/shredding-templates/" + id + "/duplicate")
                        .session(other).with(csrf()))
                .andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString());
        assertThat(copy.get("name").asText()).endsWith("Tender grid v2").isNotEqualTo("Tender grid v2");

        mockMvc.perform(get("/api/shredding-templates/" + id + "/export").session(other))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("Tender grid v2"));

        // Deleting the copy leaves the source untouched, and the GET that follows expects 404 for
        // the copy.
        mockMvc.perform(delete("/api/shredding-templates/" + copy.get("id").asInt()).session(other).with(csrf()))
                .andExpect(status().isNoContent());
        mockMvc.perform(get("/api/shredding-templates/" + copy.get("id").asInt()).session(other))
                .andExpect(status().isNotFound());

        // the group goes, its columns stay ungrouped; then the template goes with its columns
        String ungrouped = "{\"name\":\"Tender grid v2\",\"pageHidden\":false,\"paraHidden\":false,\"groups\":[],\"columns\":["
                + "{\"id\":" + saved.at("/columns/0/id") + ",\"key\":\"c1\",\"name\":\"Status\",\"type\":\"select\",\"values\":[{\"value\":\"Open\",\"color\":\"red\"}]},"
                + "{\"id\":" + saved.at("/columns/1/id") + ",\"key\":\"c2\",\"name\":\"Owner\",\"type\":\"text\"}]}";
        // The owner asks for the lock again before the second save, and this request must answer
        // 200 whether or not the earlier lock still holds.
        mockMvc.perform(post("/api/shredding-templates/" + id + "/lock").session(owner).with(csrf()))
                .andExpect(status().isOk());
        // Each column carries the id returned by the first save, so the existing columns are
        // updated rather than new ones added. The check reads the second column's groupId.
        mockMvc.perform(put("/api/shredding-templates/" + id).session(owner).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(ungrouped))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.columns[1].groupId").isEmpty());
        mockMvc.perform(delete("/api/shredding-templates/" + id).session(owner).with(csrf()))
                .andExpect(status().isNoContent());
        mockMvc.perform(get("/api/shredding-templates/" + id).session(owner)).andExpect(status().isNotFound());
    }
}
