/*
 * Calls the system health endpoint as a licensed user and checks that the API and database entries
 * both report UP. The overall status is only required not to be DOWN, so a state other than UP or
 * DOWN still passes.
 */
package com.calvitra.systemhealth;

import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import org.junit.jupiter.api.Test;

/** The system health check reports the NLP API (its stand-in) and the database up. */
class SystemHealthControllerTest extends IntegrationTest {

    @Test
    void theNlpApiAndTheDatabaseAreUp() throws Exception {
        mockMvc.perform(get("/api/system-health").session(login(createLicensedUser(), PASSWORD)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.services.api.status").value("UP"))
                .andExpect(jsonPath("$.services.db.status").value("UP"))
                .andExpect(jsonPath("$.status").value(not("DOWN")));
    }
}
