/*
 * Follows tracked opportunities through conversion and archiving, reading the capture dashboard
 * widgets after each step. Two tenders are tracked, and one of them is converted to a proposal.
 * The conversion widget must then count two opportunities and one conversion. The proposal is then
 * archived together with its opportunity, and the archived-by-reason widget must show exactly that
 * opportunity under the chosen status's name.
 */
package com.calvitra.capture.dashboard;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_ARCHIVE_STATUSES;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_ARCHIVE_STATUSES;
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

/** The capture dashboard's widget data on screen. */
class CaptureDashboardTest extends IntegrationTest {

    @Test
    void aConvertedOpportunityIsCountedAndOnceArchivedCountedUnderItsReason() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        trackTender(session, "Quay lighting");
        // The value trackTender returns goes into the path as the opportunity to convert. The
        // trimmed response body is then taken as the new proposal's id.
        String proposalId = mockMvc.perform(post("/nextgen/proposal/" + trackTender(session, "Quay repairs"))
                        .session(session).with(csrf()))
                .andReturn().getResponse().getContentAsString().trim();
        mockMvc.perform(get("/api/capture-dashboard/widgets/opportunity-to-proposal").session(session))
                .andExpect(jsonPath("$.totalOpportunities").value(2))
                .andExpect(jsonPath("$.convertedCount").value(1));

        // Any one of the workspace's opportunity archive statuses will do: its id goes into the
        // archive request and its name is checked at the end. limit(1) keeps jOOQ's fetchOne from
        // failing when the workspace has several statuses.
        var reason = dsl.selectFrom(OPPORTUNITY_ARCHIVE_STATUSES)
                .where(OPPORTUNITY_ARCHIVE_STATUSES.WORKSPACE_ID.eq(workspaceId)).limit(1).fetchOne();
        int proposalReason = dsl.select(PROPOSAL_ARCHIVE_STATUSES.ID).from(PROPOSAL_ARCHIVE_STATUSES)
                .where(PROPOSAL_ARCHIVE_STATUSES.WORKSPACE_ID.eq(workspaceId)).limit(1).fetchOne(PROPOSAL_ARCHIVE_STATUSES.ID);
        // Because includeOpportunity is true, the opportunity is archived along with the proposal.
        // That is why it is expected in the TRACKED_OPPORTUNITY count below.
        mockMvc.perform(post("/nextgen/proposal/" + proposalId + "/archive").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"includeOpportunity\":true,\"archiveStatusId\":" + proposalReason
                                + ",\"opportunityArchiveStatusId\":" + reason.getId() + "}"))
                .andExpect(status().isNoContent());

        mockMvc.perform(get("/api/capture-dashboard/widgets/archived-by-reason").session(session)
                        .param("entityType", "TRACKED_OPPORTUNITY"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalArchivedCount").value(1))
                .andExpect(jsonPath("$.reasons[0].statusName").value(reason.getName()));
    }
}
