/*
 * Workspace usage statistics through /workspaceActivity: the activity events and per-user
 * usage of the caller's workspace, as JSON and as CSV downloads (the activity CSV keeps only the
 * events containing the filter text).
 */
package com.calvitra.workspaceactivity.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.common.repository.WorkspaceActivityRepository;
import com.calvitra.common.service.WorkspaceActivityService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

/**
 * Each run uses a fresh workspace and a user_admin caller. Events are written straight through the
 * repository, so the statistics do not depend on the upload or download endpoints.
 */
class WorkspaceActivityControllerTest extends IntegrationTest {

    @Autowired
    private WorkspaceActivityRepository activityRepository;

    @Test
    void activityAndUsageAreReportedAsJsonAndCsv() throws Exception {
        int workspaceId = createWorkspace();
        String admin = createUser(workspaceId, List.of("user", "user_admin"), List.of());
        MockHttpSession session = login(admin, PASSWORD);
        // One upload and one download event for the same user. The event texts are what the JSON
        // "event" field shows and what the CSV filter matches.
        activityRepository.logActivity(workspaceId, admin, WorkspaceActivityService.UPLOAD_EVENT,
                "Document 'plan.docx' uploaded", null, null);
        activityRepository.logActivity(workspaceId, admin, WorkspaceActivityService.DOWNLOAD_EVENT,
                "Report 'plan' downloaded", null, null);

        // The row is picked by its event text rather than by position, so the check holds whatever
        // order or extra rows the endpoint returns.
        mockMvc.perform(get("/workspaceActivity/activityStats").session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.event == \"Document 'plan.docx' uploaded\")].username").value(admin));
        // The filter "uploaded" keeps the upload row and drops the download row. Sorting and time
        // zone are passed as well, the header check relying on "Date/Time".
        String csv = mockMvc.perform(get("/workspaceActivity/activityStats/csv").session(session)
                        .param("filter", "uploaded").param("column", "EVENT_TIMESTAMP")
                        .param("order", "DESC").param("timezone", "UTC"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        assertThat(csv).contains("Date/Time").contains("plan.docx").doesNotContain("downloaded");

        // With action ALL, both seeded events count: one upload and one download for the admin.
        mockMvc.perform(get("/workspaceActivity/userUsageStats").session(session).param("action", "ALL"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.users[?(@.username == '" + admin + "')].filesUploaded").value(1))
                .andExpect(jsonPath("$.users[?(@.username == '" + admin + "')].filesDownloaded").value(1));
        // With action UPLOAD the download count reads 0, so the action selects which event types
        // are counted.
        mockMvc.perform(get("/workspaceActivity/userUsageStats").session(session).param("action", "UPLOAD"))
                .andExpect(jsonPath("$.users[?(@.username == '" + admin + "')].filesDownloaded").value(0));
        // A second user signs in after the admin's activity. Only the sign-in matters here, so the
        // returned session is not kept.
        String later = createUser(workspaceId, List.of("user"), List.of());
        login(later, PASSWORD);
        // Sorted by LAST_ACTIVE descending, the user who signed in last must come first.
        mockMvc.perform(get("/workspaceActivity/userUsageStats").session(session)
                        .param("column", "LAST_ACTIVE").param("order", "DESC"))
                .andExpect(jsonPath("$.users[0].username").value(later));
        String usageCsv = mockMvc.perform(get("/workspaceActivity/userUsageStats/csv").session(session))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        assertThat(usageCsv).contains("Files Uploaded").contains(admin);
    }
}
