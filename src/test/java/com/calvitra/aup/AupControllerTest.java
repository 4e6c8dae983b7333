/*
 * Drives one user through the acceptable-use gate from start to finish. With aup.version pinned to
 * VERSION, the user's acceptance rows are removed, and the user is then refused on an API route.
 * The policy status reports the pinned version as not accepted, the user accepts it, and the same
 * route then answers. Every request uses one session, so the acceptance recorded by the POST is
 * what the last GET sees.
 */
package com.calvitra.aup;

import static com.calvitra.documentstore.db.tables.UsersAupAcceptance.USERS_AUP_ACCEPTANCE;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.TestPropertySource;

/** With a policy in force, a user who has not accepted it is refused on /api/* until accepting it. */
@TestPropertySource(properties = "aup.version=" + AupControllerTest.VERSION)
class AupControllerTest extends IntegrationTest {

    /**
     * The class annotation uses this value, so it must stay a compile-time constant. The status
     * check compares aupVersion with this same value.
     */
    static final String VERSION = "aup-test-1";

    @Test
    void theApiOpensOnceThePolicyIsAccepted() throws Exception {
        String username = createLicensedUser();
        // Any acceptance rows for this user are deleted, whatever createLicensedUser stored. This
        // makes the user start out as not accepted, which the 403 and the accepted=false checks
        // need.
        dsl.deleteFrom(USERS_AUP_ACCEPTANCE).where(USERS_AUP_ACCEPTANCE.USER_NAME.eq(username)).execute();
        MockHttpSession session = login(username, PASSWORD);
        mockMvc.perform(get("/api/feature-flags").session(session))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("AUP_NOT_ACCEPTED"));
        mockMvc.perform(get("/aup").session(session))
                .andExpect(jsonPath("$.aupVersion").value(VERSION))
                .andExpect(jsonPath("$.accepted").value(false));

        // The POST carries a CSRF token through csrf(). The 204 shows that accepting answers with
        // no body.
        mockMvc.perform(post("/aup/accept").session(session).with(csrf()))
                .andExpect(status().isNoContent());
        mockMvc.perform(get("/api/feature-flags").session(session))
                .andExpect(status().isOk());
    }
}
