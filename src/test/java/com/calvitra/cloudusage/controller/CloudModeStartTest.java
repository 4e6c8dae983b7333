package com.calvitra.cloudusage.controller;

import static com.calvitra.documentstore.db.Tables.CLOUD_LICENSES;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * Cloud mode (server_name vt1) starts, every cloud-only bean made, and its cloud-only routes answer: the usage
 * dashboard's workspace detail header of a licensed cloud workspace. The mode is process-wide (SystemUtils holds it in a
 * static), so this context runs after every other test class (junit-platform.properties orders classes).
 */
@Order(Integer.MAX_VALUE)
@TestPropertySource(properties = "server_name=vt1")
class CloudModeStartTest extends IntegrationTest {

    @Test
    void cloudModeStartsAndShowsAWorkspaceDetail() throws Exception {
        int workspaceId = createWorkspace();
        dsl.insertInto(CLOUD_LICENSES).set(CLOUD_LICENSES.WORKSPACE_ID, workspaceId).set(CLOUD_LICENSES.NUMBER_USERS, (short) 5)
                .set(CLOUD_LICENSES.EXPIRY_DATE, LocalDate.now().plusYears(1)).set(CLOUD_LICENSES.LICENSE_TYPE, "subscription").execute();
        String username = createUser(workspaceId, List.of("user"), List.of("customer_success"));
        mockMvc.perform(get("/api/cloud-usage/workspaces/" + workspaceId + "/header").session(login(username, PASSWORD)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.licenseLimit").value(5))
                .andExpect(jsonPath("$.licensesUsed").value(1))
                .andExpect(jsonPath("$.signInCount").value(1));
    }
}
