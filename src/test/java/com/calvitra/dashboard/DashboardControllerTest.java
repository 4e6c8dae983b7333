/*
 * Follows a browser's start-up sequence. An anonymous GET /dashboard/info returns application,
 * authentication and CSRF details but no user. Its CSRF token is posted with the form login in the
 * same session, and the session that the login leaves is then used to read the user's info and
 * switch between the user's two workspaces. A switch to a workspace the user does not belong to is
 * refused with 403.
 */
package com.calvitra.dashboard;

import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.UserRoles.USER_ROLES;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.jooq.impl.DSL;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

/** The web app signs in with the token of its start-up information, reads it and switches workspace. */
class DashboardControllerTest extends IntegrationTest {

    @Test
    void aBrowserSignsInWithTheStartupTokenAndSwitchesWorkspace() throws Exception {
        int first = createWorkspace();
        int second = createWorkspace();
        String username = createUser(first, List.of("user"), List.of());
        // The user joins the second workspace through a direct insert, so they belong to two
        // workspaces.
        int member = dsl.insertInto(WORKSPACE_USERS).set(WORKSPACE_USERS.USER_NAME, username)
                .set(WORKSPACE_USERS.WORKSPACE_ID, second).returning(WORKSPACE_USERS.ID).fetchOne(WORKSPACE_USERS.ID);
        // The "user" role is looked up by name in an insert-select, so the test does not depend on
        // that role's id.
        dsl.insertInto(USER_ROLES, USER_ROLES.WORKSPACE_USER_ID, USER_ROLES.ROLE_ID)
                .select(dsl.select(DSL.val(member), ROLES.ROLE_ID).from(ROLES).where(ROLES.ROLE_NAME.eq("user"))).execute();

        MvcResult start = mockMvc.perform(get("/dashboard/info"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.userInfo").doesNotExist())
                .andExpect(jsonPath("$.applicationInfo.licensed").value(true))
                .andExpect(jsonPath("$.csrfInfo.parameter").value("_csrf"))
                .andExpect(jsonPath("$.authType").value("UsernamePassword"))
                .andReturn();
        // the sign-in replaces the session (and its token), as the browser's new session cookie does
        MockHttpSession session = (MockHttpSession) mockMvc.perform(post(LOGIN_URL)
                        .session((MockHttpSession) start.getRequest().getSession(false))
                        .param("username", username).param("password", PASSWORD)
                        .param("_csrf", JsonPath.<String>read(start.getResponse().getContentAsString(), "$.csrfInfo.value")))
                .andExpect(redirectedUrl("/"))
                .andReturn().getRequest().getSession(false);

        // The session starts in the first workspace, where createUser placed the user, and lists
        // both memberships.
        String info = mockMvc.perform(get("/dashboard/info").session(session))
                .andExpect(jsonPath("$.userInfo.username").value(username))
                .andExpect(jsonPath("$.userInfo.workspaceId").value(first))
                .andExpect(jsonPath("$.userInfo.workspaces.length()").value(2))
                .andReturn().getResponse().getContentAsString();
        // The token is read again from the post-login info, because the login replaced the session
        // and its token. It is sent in the X-CSRF-TOKEN header instead of a form parameter.
        String token = JsonPath.read(info, "$.csrfInfo.value");
        mockMvc.perform(post("/dashboard/setWorkspace").session(session).header("X-CSRF-TOKEN", token)
                        .param("workspaceId", String.valueOf(second)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.redirect").value("/"));
        mockMvc.perform(get("/dashboard/info").session(session))
                .andExpect(jsonPath("$.userInfo.workspaceId").value(second));
        // A newly created workspace has no membership row for this user, so the switch is
        // forbidden.
        mockMvc.perform(post("/dashboard/setWorkspace").session(session).header("X-CSRF-TOKEN", token)
                        .param("workspaceId", String.valueOf(createWorkspace())))
                .andExpect(status().isForbidden());
    }
}
