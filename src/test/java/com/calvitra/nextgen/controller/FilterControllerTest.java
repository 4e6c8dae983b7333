/*
 * Tests the saved-filter API at /nextgen/filter through MockMvc, with CSRF tokens on each write.
 * The first test creates a personal filter and has a second create with the same name refused with
 * 409. It then lists the filter by category, checks that it is hidden from the shared listing and
 * from a colleague, renames it and changes its value, and deletes it. Finally it counts the
 * activity-log rows that carry the filter id. The second test checks that a user who belongs to
 * two workspaces sees a personal filter once.
 */
package com.calvitra.nextgen.controller;

import static com.calvitra.documentstore.db.Tables.ACTIVITY_LOG;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Saving and reusing search filters. */
class FilterControllerTest extends IntegrationTest {

    @Test
    void aSavedFilterIsListedChangedAndRemoved() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // The filter is personal and in category "samgov", and its value is a nested JSON object
        // that must come back intact rather than as a string.
        String body = "{\"name\":\"Navy dredging\",\"category\":\"samgov\",\"source\":\"sam_gov\",\"personal\":true,"
                + "\"value\":{\"keywords\":\"dredging\"}}";
        // The create response body is the new filter's id alone. It is used raw in the later
        // paths, in the PUT body and in the activity-log query.
        String id = mockMvc.perform(post("/nextgen/filter").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        // the name is taken in the workspace
        mockMvc.perform(post("/nextgen/filter").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isConflict());

        // Listing by category returns the filter first, with the nested value.keywords readable as
        // JSON.
        mockMvc.perform(get("/nextgen/filter").session(session).param("category", "samgov"))
                .andExpect(jsonPath("$[0].name").value("Navy dredging"))
                .andExpect(jsonPath("$[0].value.keywords").value("dredging"));
        // a personal filter is not among the workspace's shared ones, nor shown to a colleague
        mockMvc.perform(get("/nextgen/filter").session(session).param("allFilters", "true"))
                .andExpect(jsonPath("$.length()").value(0));
        // The colleague is a second user of the same workspace, so the empty list shows that
        // personal filters are scoped to their owner and not to the workspace.
        MockHttpSession colleague = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        mockMvc.perform(get("/nextgen/filter").session(colleague)).andExpect(jsonPath("$.length()").value(0));

        // The update carries the id in the body, a new name and a new value, with no personal or
        // source field. The response shows the new name, and the GET by id that follows shows the
        // new value.
        mockMvc.perform(put("/nextgen/filter").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + id + ",\"name\":\"Navy works\",\"category\":\"samgov\","
                                + "\"value\":{\"keywords\":\"works\"}}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("Navy works"));
        mockMvc.perform(get("/nextgen/filter/" + id).session(session))
                .andExpect(jsonPath("$.value.keywords").value("works"));

        // The delete answers 204 and the owner's list is empty again. Only three activity-log rows
        // with the filter id are expected, one each for create, update and delete, so the refused
        // duplicate create logged nothing under that id.
        mockMvc.perform(delete("/nextgen/filter/" + id).session(session).with(csrf())).andExpect(status().isNoContent());
        mockMvc.perform(get("/nextgen/filter").session(session)).andExpect(jsonPath("$.length()").value(0));
        // create, update and delete are logged with the filter id, in no record's feed
        assertThat(dsl.fetchCount(ACTIVITY_LOG, ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                .and(ACTIVITY_LOG.SUB_AREA.eq("SAVED_SEARCHES")).and(ACTIVITY_LOG.ENTITY_ID.eq(id))
                .and(ACTIVITY_LOG.ENTITY_TYPE.isNull()).and(ACTIVITY_LOG.OWNER_TYPE.isNull()))).isEqualTo(3);
    }

    @Test
    void aPersonalFilterIsListedOnceForAMemberOfSeveralWorkspaces() throws Exception {
        // The user is added to a second workspace through WORKSPACE_USERS before logging in, so
        // the listing runs for a member of two workspaces.
        int workspaceId = createWorkspace();
        String username = createUser(workspaceId, List.of("user"), List.of());
        dsl.insertInto(WORKSPACE_USERS).set(WORKSPACE_USERS.USER_NAME, username)
                .set(WORKSPACE_USERS.WORKSPACE_ID, createWorkspace()).execute();
        MockHttpSession session = login(username, PASSWORD);
        mockMvc.perform(post("/nextgen/filter").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Navy dredging\",\"category\":\"samgov\",\"source\":\"sam_gov\",\"personal\":true,"
                                + "\"value\":{\"keywords\":\"dredging\"}}"))
                .andExpect(status().isCreated());
        // Exactly one entry is expected, not one for each workspace membership.
        mockMvc.perform(get("/nextgen/filter").session(session)).andExpect(jsonPath("$.length()").value(1));
    }
}
