/*
 * Workspace notification settings through /api/notification-settings: the defaults of a new
 * workspace, changing the deadline lead time and the two on/off notifications, and the refusal of
 * a lead time that is not positive (400) or missing (422, bean validation).
 */
package com.calvitra.notification.settings.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/**
 * Both tests use the HTTP API only: the first reads and changes every setting as a user with the
 * user_admin role, the second checks that rejected updates leave the stored value alone.
 */
class NotificationSettingsControllerTest extends IntegrationTest {

    @Test
    void settingsAreReadAndChanged() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user", "user_admin"), List.of()), PASSWORD);

        // A new workspace starts with a 7-day lead time and tracked-opportunity updates enabled.
        mockMvc.perform(get("/api/notification-settings").session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.workspaceId").value(workspaceId))
                .andExpect(jsonPath("$.deadlineLeadTimeDays").value(7))
                .andExpect(jsonPath("$.trackedOpportunityUpdateEnabled").value(true));

        // The PUT body carries only the lead time, and the response shows the updated settings.
        mockMvc.perform(put("/api/notification-settings").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"deadlineLeadTimeDays\":3}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.deadlineLeadTimeDays").value(3));
        // Each toggle endpoint answers with the full settings, so the lead time of 3 set just
        // before must still be there.
        mockMvc.perform(put("/api/notification-settings/tracked-opportunity-update").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":false}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.trackedOpportunityUpdateEnabled").value(false))
                .andExpect(jsonPath("$.deadlineLeadTimeDays").value(3));
        // The tracked-opportunity toggle set earlier must still read false after a different
        // toggle changes.
        mockMvc.perform(put("/api/notification-settings/collection-editor-added").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":false}"))
                .andExpect(jsonPath("$.collectionEditorAddedEnabled").value(false))
                .andExpect(jsonPath("$.trackedOpportunityUpdateEnabled").value(false));
    }

    @Test
    void leadTimeMustBePositiveAndPresent() throws Exception {
        // A fresh licensed user, whose settings are read again at the end.
        MockHttpSession session = login(createLicensedUser(), PASSWORD);
        // A lead time of zero is refused with 400 Bad Request.
        mockMvc.perform(put("/api/notification-settings").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"deadlineLeadTimeDays\":0}"))
                .andExpect(status().isBadRequest());
        // An empty body, which lacks the lead time, is refused by bean validation with 422, which
        // Spring's status matcher calls isUnprocessableContent.
        mockMvc.perform(put("/api/notification-settings").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isUnprocessableContent());
        // After both refusals the lead time still reads 7, the default seen in the first test, so
        // neither request stored anything.
        mockMvc.perform(get("/api/notification-settings").session(session))
                .andExpect(jsonPath("$.deadlineLeadTimeDays").value(7));
    }
}
