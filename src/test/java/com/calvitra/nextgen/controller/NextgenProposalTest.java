package com.calvitra.nextgen.controller;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_ARCHIVE_STATUSES;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.enums.EntityType;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Starting and opening a proposal (J44) and archiving / restoring it (J46). */
class NextgenProposalTest extends IntegrationTest {

    @Test
    void aProposalIsStartedFromAnOpportunityArchivedWithAReasonAndRestored() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        int opportunityId = dsl.insertInto(OPPORTUNITY)
                .set(OPPORTUNITY.WORKSPACE_ID, workspaceId)
                .set(OPPORTUNITY.TITLE, "Canal lock renewal")
                .set(OPPORTUNITY.OPPORTUNITY_SOURCE, EntitySource.MANUAL)
                .set(OPPORTUNITY.OPPORTUNITY_TYPE, EntityType.SIMPLE)
                .set(OPPORTUNITY.TRACKED, true)
                .returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);

        String started = mockMvc.perform(post("/nextgen/proposal/" + opportunityId).session(session).with(csrf()))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        int proposalId = Integer.parseInt(started.trim());
        mockMvc.perform(get("/nextgen/proposal/" + proposalId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Canal lock renewal"));
        // a second proposal for the same opportunity is refused
        mockMvc.perform(post("/nextgen/proposal/" + opportunityId).session(session).with(csrf()))
                .andExpect(status().is4xxClientError());

        int statusId = dsl.select(PROPOSAL_ARCHIVE_STATUSES.ID).from(PROPOSAL_ARCHIVE_STATUSES)
                .where(PROPOSAL_ARCHIVE_STATUSES.WORKSPACE_ID.eq(workspaceId))
                .limit(1).fetchOne(PROPOSAL_ARCHIVE_STATUSES.ID);
        mockMvc.perform(post("/nextgen/proposal/" + proposalId + "/archive").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"archiveStatusId\":" + statusId + ",\"archiveNote\":\"Lost on price\"}"))
                .andExpect(status().is2xxSuccessful());
        assertThat(dsl.fetchOne(PROPOSAL, PROPOSAL.ID.eq(proposalId)).getArchiveNote()).isEqualTo("Lost on price");
        mockMvc.perform(get("/nextgen/proposal/archived").session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$", hasSize(1)));

        mockMvc.perform(post("/nextgen/proposal/" + proposalId + "/unarchive").session(session).with(csrf()))
                .andExpect(status().is2xxSuccessful());
        assertThat(dsl.fetchOne(PROPOSAL, PROPOSAL.ID.eq(proposalId)).getArchivedAt()).isNull();
    }
}
