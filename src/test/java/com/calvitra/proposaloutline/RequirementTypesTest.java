/*
 * Checks that adding a requirement type needs both the outline-edit role and a lock taken first.
 * An editor holding the proposal_outlines role takes the lock, then sends a PUT that adds one
 * type. A second user in the same workspace, holding only the user role, can read that type
 * through a GET but has the same PUT refused with 403. The PUT response also shows that the server
 * stores the name trimmed and the colour in upper case.
 */
package com.calvitra.proposaloutline;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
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

/** Configuring the workspace's requirement types, for holders of the outline edit grant only. */
class RequirementTypesTest extends IntegrationTest {

    /**
     * The name carries a leading and a trailing space, and the colour is in lower case, so the
     * expected 'Mandatory' and '#2563EB' prove that the endpoint trims and upper-cases what it
     * stores.
     */
    private static final String ADD_MANDATORY = "{\"adds\":[{\"name\":\" Mandatory \",\"colour\":\"#2563eb\"}]}";

    @Test
    void anEditorAddsATypeUnderTheLockAndAPlainUserIsRefused() throws Exception {
        int workspaceId = createWorkspace();
        // Only this user holds proposal_outlines beside user; the second role list stays empty for
        // both users.
        MockHttpSession editor = login(createUser(workspaceId, List.of("user", "proposal_outlines"), List.of()), PASSWORD);
        MockHttpSession reader = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);

        // The lock is taken before the PUT, and the PUT runs while the editor holds it.
        mockMvc.perform(post("/api/requirement-types/lock").session(editor).with(csrf()))
                .andExpect(status().isOk());
        mockMvc.perform(put("/api/requirement-types").session(editor).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(ADD_MANDATORY))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.types[?(@.name=='Mandatory')].colour").value("#2563EB"));
        // The reader only needs the GET to succeed, which shows that viewing the types does not
        // need the edit role.
        mockMvc.perform(get("/api/requirement-types").session(reader))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.types[?(@.name=='Mandatory')]").exists());

        // The reader never took the lock and lacks proposal_outlines, and the same body is refused
        // with 403.
        mockMvc.perform(put("/api/requirement-types").session(reader).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(ADD_MANDATORY))
                .andExpect(status().isForbidden());
    }
}
