/*
 * Calls ProposalOutlineStaleReaper.reapStaleGenerations directly on two manual outlines.
 * manualOutline rewrites each one's status in the table and backdates its modified date by an
 * hour. After the sweep, the IN_PROGRESS outline is FAILED with error code GENERATION_ABANDONED.
 * The AWAITING_CLARIFICATION one keeps its status, so an hour's age is enough to reap the first
 * but not the second.
 */
package com.calvitra.proposaloutline;

import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;
import static com.calvitra.documentstore.db.tables.ProposalOutline.PROPOSAL_OUTLINE;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.proposaloutline.service.ProposalOutlineStaleReaper;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** The scheduled sweep fails an outline stuck in flight and leaves a recent clarification waiting. */
class OutlineStaleReaperTest extends IntegrationTest {

    /**
     * The bean is called directly in the test, so no scheduler timing is involved.
     */
    @Autowired
    ProposalOutlineStaleReaper reaper;

    @Test
    void failsAStuckGenerationButNotARecentClarification() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession editor = login(createUser(workspaceId, List.of("user", "proposal_outlines"), List.of()), PASSWORD);
        // Both helpers return proposal ids, which are then used to find each outline by OWNER_ID.
        int stuck = manualOutline(editor, workspaceId, "IN_PROGRESS");
        int waiting = manualOutline(editor, workspaceId, "AWAITING_CLARIFICATION");

        reaper.reapStaleGenerations();

        // intoList yields the values in select order, so the expected pair is [status, error
        // code].
        assertThat(dsl.select(PROPOSAL_OUTLINE.PROCESSING_STATUS, PROPOSAL_OUTLINE.ERROR_CODE).from(PROPOSAL_OUTLINE)
                .where(PROPOSAL_OUTLINE.OWNER_ID.eq(stuck)).fetchOne().intoList())
                .containsExactly("FAILED", "GENERATION_ABANDONED");
        assertThat(dsl.select(PROPOSAL_OUTLINE.PROCESSING_STATUS).from(PROPOSAL_OUTLINE)
                .where(PROPOSAL_OUTLINE.OWNER_ID.eq(waiting)).fetchOne().value1())
                .isEqualTo("AWAITING_CLARIFICATION");
    }

    /** A manual outline of a new proposal, put into the status as last touched an hour ago. */
    private int manualOutline(MockHttpSession editor, int workspaceId, String status) throws Exception {
        // Each call makes its own proposal, so every outline has a distinct owner.
        int proposalId = dsl.insertInto(PROPOSAL).set(PROPOSAL.WORKSPACE_ID, workspaceId).set(PROPOSAL.TITLE, "Dam bid")
                .returning(PROPOSAL.ID).fetchOne(PROPOSAL.ID);
        // Created through the endpoint, so the row is one the application itself wrote before it
        // is altered.
        mockMvc.perform(post("/api/proposal-outlines/manual").session(editor).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"ownerType\":\"PROPOSAL\",\"ownerId\":" + proposalId + "}"))
                .andExpect(status().isCreated());
        // The status and modified date are written in one statement, so the outline is seen as
        // last touched an hour ago whatever the create stored.
        dsl.update(PROPOSAL_OUTLINE).set(PROPOSAL_OUTLINE.PROCESSING_STATUS, status)
                .set(PROPOSAL_OUTLINE.MODIFIED_DATE, OffsetDateTime.now().minusHours(1))
                .where(PROPOSAL_OUTLINE.OWNER_ID.eq(proposalId)).execute();
        return proposalId;
    }
}
