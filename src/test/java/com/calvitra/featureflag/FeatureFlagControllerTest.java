/*
 * A licensed user without the feature_flag role gets 403 when setting an override. A holder of
 * that role sets llm-per-feature-routing to false, is told it resolves to false from OVERRIDE, and
 * an ordinary user then reads false from the public flag map. Clearing the override resolves the
 * flag to true again, and the finally block clears it even when an assertion fails. The admin list
 * has one entry per FeatureFlag constant, and deleting an unknown flag gives 404.
 */
package com.calvitra.featureflag;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** A holder of the feature_flag role overrides a flag, which clients then read, and clears it. */
class FeatureFlagControllerTest extends IntegrationTest {

    private static final String ROUTING = "/api/admin/feature-flags/llm-per-feature-routing";

    @Test
    void anOverrideIsReadByClientsUntilCleared() throws Exception {
        MockHttpSession user = login(createLicensedUser(), PASSWORD);
        // The flagger is created in its own new workspace with the feature_flag role.
        MockHttpSession flagger = login(createUser(createWorkspace(), List.of("user"), List.of("feature_flag")), PASSWORD);
        mockMvc.perform(put(ROUTING).session(user).with(csrf()).contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":false}"))
                .andExpect(status().isForbidden());
        try {
            mockMvc.perform(put(ROUTING).session(flagger).with(csrf()).contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":false}"))
                    .andExpect(jsonPath("$.resolved").value(false))
                    .andExpect(jsonPath("$.source").value("OVERRIDE"));
            mockMvc.perform(get("/api/feature-flags").session(user))
                    .andExpect(jsonPath("$['llm-per-feature-routing']").value(false));
        } finally {
            // After the override is cleared, resolved is true.
            mockMvc.perform(delete(ROUTING).session(flagger).with(csrf()))
                    .andExpect(jsonPath("$.resolved").value(true));
        }
        mockMvc.perform(get("/api/admin/feature-flags").session(flagger))
                .andExpect(jsonPath("$.length()").value(FeatureFlag.values().length));
        mockMvc.perform(delete("/api/admin/feature-flags/no-such-flag").session(flagger).with(csrf()))
                .andExpect(status().isNotFound());
    }
}
