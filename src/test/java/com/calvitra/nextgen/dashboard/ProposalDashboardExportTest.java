/*
 * Builds one workspace with a requesting user and a member, Ada Lovelace, then inserts one tracked
 * opportunity and three proposals on it, all owned by her, with one archived. It then requests the
 * proposal-assignment widget's CSV for a period from yesterday to today and expects the Assignee
 * header, her full name and a count of "2", the live proposals only.
 */
package com.calvitra.nextgen.dashboard;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OWNERS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.enums.EntityType;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Proposal dashboard widget exports. */
class ProposalDashboardExportTest extends IntegrationTest {

    @Test
    void proposalAssignmentCsvCountsTheLiveProposalsOfEachAssignee() throws Exception {
        // A fresh workspace so only this test's proposals are counted.
        int workspaceId = createWorkspace();
        // The user who starts the proposals and later downloads the export.
        String user = createUser(workspaceId, List.of("user"), List.of());
        // The member whose first and last name must appear together in the export.
        String owner = createMember(workspaceId, "Ada", "Lovelace");
        // Ownership rows refer to the workspace-user id, not the login.
        int ownerId = workspaceUserId(workspaceId, owner);
        // One tracked manual opportunity that all three proposals hang off.
        int opportunityId = dsl.insertInto(OPPORTUNITY)
                .set(OPPORTUNITY.WORKSPACE_ID, workspaceId)
                .set(OPPORTUNITY.TITLE, "Lighthouse maintenance")
                .set(OPPORTUNITY.OPPORTUNITY_SOURCE, EntitySource.MANUAL)
                .set(OPPORTUNITY.OPPORTUNITY_TYPE, EntityType.SIMPLE)
                .set(OPPORTUNITY.TRACKED, true)
                .returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);
        // Three proposals with only the last archived, so the expected live count is 2.
        for (boolean archived : new boolean[] {false, false, true}) {
            // Started now in UTC, so they fall inside the period requested below.
            int proposalId = dsl.insertInto(PROPOSAL)
                    .set(PROPOSAL.WORKSPACE_ID, workspaceId)
                    .set(PROPOSAL.OPPORTUNITY_ID, opportunityId)
                    .set(PROPOSAL.TITLE, "Lighthouse maintenance")
                    .set(PROPOSAL.STARTED_BY, user)
                    .set(PROPOSAL.STARTED_DATE, OffsetDateTime.now(ZoneOffset.UTC))
                    .set(PROPOSAL.PROPOSAL_TYPE, EntityType.SIMPLE)
                    .set(PROPOSAL.ARCHIVED_AT, archived ? OffsetDateTime.now(ZoneOffset.UTC) : null)
                    .returning(PROPOSAL.ID).fetchOne(PROPOSAL.ID);
            // Each proposal gets the same owner, so all three rows credit one assignee.
            dsl.insertInto(PROPOSAL_OWNERS)
                    .set(PROPOSAL_OWNERS.PROPOSAL_ID, proposalId)
                    .set(PROPOSAL_OWNERS.WORKSPACE_USER_ID, ownerId)
                    .set(PROPOSAL_OWNERS.ASSIGNED_AT, OffsetDateTime.now(ZoneOffset.UTC))
                    .execute();
        }
        // Logged in after the data exists; the same session makes the export call.
        MockHttpSession session = login(user, PASSWORD);
        // Taken in UTC to match the UTC start and assignment times, so "today" covers them.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);

        // The period spans yesterday through today and is sent as ISO dates.
        String body = mockMvc.perform(get("/api/proposal-dashboard/widgets/proposal-assignment/export/csv")
                        .session(session)
                        .param("periodStart", today.minusDays(1).toString())
                        .param("periodEnd", today.toString()))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();

        // The count appears quoted in the CSV; "2" means the archived proposal is left out.
        assertThat(body).contains("Assignee").contains("Ada Lovelace").contains("\"2\"");
    }
}
