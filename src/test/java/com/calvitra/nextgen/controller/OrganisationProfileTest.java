/*
 * Saves a SAM.gov organisation profile with a PUT that answers 202, polls its save status until it
 * leaves RUNNING, then reads the profile back. A profile whose only list is empty must be refused
 * with 400.
 */
package com.calvitra.nextgen.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** The organisation profile behind best-fit scoring. */
class OrganisationProfileTest extends IntegrationTest {

    /**
     * Base path shared by the save, the save-status poll and the read.
     */
    private static final String SAM_GOV = "/nextgen/organisation/samgov";

    @Test
    void aSamGovProfileIsSavedInTheBackgroundAndReadBack() throws Exception {
        MockHttpSession session = login(createLicensedUser(), PASSWORD);
        mockMvc.perform(put(SAM_GOV).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"naicsCodes\":[\"236220\"],\"departmentAgencies\":[\"DEPT OF THE NAVY\"]}"))
                .andExpect(status().isAccepted());
        // Starting at RUNNING makes the loop poll at least once; it polls up to 50 times 100 ms
        // apart, about five seconds.
        String state = "RUNNING";
        for (int i = 0; i < 50 && state.equals("RUNNING"); i++) {
            Thread.sleep(100);
            // Each poll reads only the state field of the save-status JSON.
            state = JsonPath.read(mockMvc.perform(get(SAM_GOV + "/save-status").session(session))
                    .andReturn().getResponse().getContentAsString(), "$.state");
        }
        // Still RUNNING after the loop, or any other end state, fails the test here.
        assertThat(state).isEqualTo("SUCCEEDED");
        // Two lists were sent, and two enabled fields are expected back with the saved NAICS code
        // first.
        mockMvc.perform(get(SAM_GOV).session(session))
                .andExpect(jsonPath("$.naicsCodes[0]").value("236220"))
                .andExpect(jsonPath("$.enabledFields.length()").value(2));

        // a profile with nothing in it is refused
        mockMvc.perform(put(SAM_GOV).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"naicsCodes\":[]}"))
                .andExpect(status().isBadRequest());
    }
}
