/*
 * Checks that /actuator/health answers only HTTP basic auth with the actuator user name and
 * ACTUATOR_PASSWORD, and gives 401 to anonymous callers, to a wrong password and to product users.
 */
package com.calvitra.config;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import org.junit.jupiter.api.Test;

/** The actuator endpoints answer only the configured basic-auth actuator user. */
class ActuatorSecurityTest extends IntegrationTest {

    private static final String HEALTH = "/actuator/health";

    @Test
    void actuatorUserReadsHealth() throws Exception {
        mockMvc.perform(get(HEALTH).with(httpBasic("jolokia", ACTUATOR_PASSWORD)))
                .andExpect(status().isOk());
    }

    @Test
    void anonymousOrWrongPasswordIsRefused() throws Exception {
        mockMvc.perform(get(HEALTH))
                .andExpect(status().isUnauthorized());
        mockMvc.perform(get(HEALTH).with(httpBasic("jolokia", "not-the-password")))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void productUsersCannotUseTheActuator() throws Exception {
        // A product user with a valid product password still gets 401, so actuator basic auth is
        // checked only against the actuator's own user.
        String username = createLicensedUser();

        mockMvc.perform(get(HEALTH).with(httpBasic(username, PASSWORD)))
                .andExpect(status().isUnauthorized());
    }
}
