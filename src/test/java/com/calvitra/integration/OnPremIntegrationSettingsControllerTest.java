/*
 * Logs in a system admin of a new workspace, switches the SAM.gov integration on and then off
 * through its settings endpoint, and after each switch checks that the POST response and the
 * integration status both report the new value while PIEE stays off. A final read of the settings
 * shows SAM.gov off and an eBuy enabled flag that is a boolean.
 */
package com.calvitra.integration;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Switching the SAM.gov integration on and off and reading the integration status (on premise). */
class OnPremIntegrationSettingsControllerTest extends IntegrationTest {

    @Test
    void samGovIsSwitchedOnThenOffAndTheStatusFollows() throws Exception {
        // The system_admin role is given to the user so the settings endpoints accept the
        // requests.
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        // The order matters: true and then false, so the test ends with SAM.gov off, which the
        // check after the loop relies on.
        for (boolean enabled : new boolean[] {true, false}) {
            mockMvc.perform(post("/integration/settings/samgov").session(admin).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":" + enabled + "}"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.enabled").value(enabled));
            // Reading the status after each POST shows that the switch is stored and reported, not
            // only echoed back in the POST response.
            mockMvc.perform(get("/integration").session(admin))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.samGov.enabled").value(enabled))
                    .andExpect(jsonPath("$.piee.enabled").value(false));
        }
        // The eBuy flag is only checked to be a boolean, since this test never sets it.
        mockMvc.perform(get("/integration/settings").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.samGov.enabled").value(false))
                .andExpect(jsonPath("$.ebuy.enabled").isBoolean());
    }
}
