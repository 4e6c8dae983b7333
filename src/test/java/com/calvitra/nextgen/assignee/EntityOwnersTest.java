/*
 * Tests the owner endpoints of records through MockMvc with a logged-in session, sending CSRF
 * tokens on each write. Two members of the workspace are assigned as owners of a tracked proposal
 * and listed, then one is removed. A member of another workspace is refused with 403 and leaves
 * the list unchanged. Unknown record ids answer 404 with the code ENTITY_NOT_FOUND, both on the
 * proposal route when listing and on the contract route when assigning.
 */
package com.calvitra.nextgen.assignee;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * Owners of a record are assigned, listed and removed; a user of another workspace is refused;
 * an unknown record is not found, as on its style-guide route.
 */
class EntityOwnersTest extends IntegrationTest {

    @Test
    void twoOwnersAreAssignedListedAndOneRemovedButAUserOfAnotherWorkspaceIsRefused() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        String ann = createMember(workspaceId, "Ann", "Lee");
        String bob = createMember(workspaceId, "Bob", "Ray");
        // The proposal is created from the tender that trackTender returns. The response body,
        // trimmed, is the new proposal's id, which then forms the owners path.
        String proposalId = mockMvc.perform(post("/nextgen/proposal/" + trackTender(session, "Pier works"))
                        .session(session).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString().trim();
        String owners = "/nextgen/proposal/" + proposalId + "/owners";

        // Owners are addressed by their workspace user id, resolved from the workspace and the
        // username, and not by the username itself.
        mockMvc.perform(post(owners + "/" + workspaceUserId(workspaceId, ann)).session(session).with(csrf()))
                .andExpect(status().isOk());
        mockMvc.perform(post(owners + "/" + workspaceUserId(workspaceId, bob)).session(session).with(csrf()))
                .andExpect(status().isOk());
        // containsInAnyOrder is used because the order of the owner list is not part of the
        // contract checked here.
        mockMvc.perform(get(owners).session(session))
                .andExpect(jsonPath("$[*].userName", containsInAnyOrder(ann, bob)));

        // The DELETE answers with the remaining owners, and contains("Bob") requires exactly one
        // entry, so only Ann's assignment was removed.
        mockMvc.perform(delete(owners + "/" + workspaceUserId(workspaceId, ann)).session(session).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].firstName", contains("Bob")));

        int otherWorkspace = createWorkspace();
        String stranger = createMember(otherWorkspace, "Cy", "Orr");
        // The stranger's workspace user id belongs to another workspace, so the assignment is
        // refused with 403 and the list that follows still holds only Bob.
        mockMvc.perform(post(owners + "/" + workspaceUserId(otherWorkspace, stranger)).session(session).with(csrf()))
                .andExpect(status().isForbidden());
        mockMvc.perform(get(owners).session(session))
                .andExpect(jsonPath("$[*].userName", contains(bob)));
        // Id 999999 is taken as not existing. The proposal listing and the contract assignment
        // both return the same error code.
        mockMvc.perform(get("/nextgen/proposal/999999/owners").session(session))
                .andExpect(status().isNotFound()).andExpect(jsonPath("$.code").value("ENTITY_NOT_FOUND"));
        mockMvc.perform(post("/nextgen/contract/999999/owners/" + workspaceUserId(workspaceId, bob)).session(session).with(csrf()))
                .andExpect(status().isNotFound()).andExpect(jsonPath("$.code").value("ENTITY_NOT_FOUND"));
    }
}
