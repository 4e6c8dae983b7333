/*
 * Checks the two session endpoints in order. An anonymous GET of the config must return a numeric
 * timeout, then a signed-in session is extended and must return a numeric expiry.
 */
package com.calvitra.session;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** The browser reads the session timeout and extends its session. */
class SessionControllerTest extends IntegrationTest {

    @Test
    void theTimeoutIsPublishedAndASignedInSessionExtended() throws Exception {
        mockMvc.perform(get("/api/session/config"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.timeoutSeconds").isNumber());
        // Extending needs a signed-in session and a CSRF token, unlike the config read above,
        // which runs without any session.
        MockHttpSession session = login(createLicensedUser(), PASSWORD);
        mockMvc.perform(post("/api/session/extend").session(session).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.expiresAt").isNumber());
    }
}
