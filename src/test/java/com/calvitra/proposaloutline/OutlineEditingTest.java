/*
 * Exercises manual proposal outlines for proposals inserted straight into the database, with users
 * who hold the proposal_outlines role. The first test shows that creation happens once per
 * proposal (201, then 409). It also shows a second user can read the outline and see it listed
 * with the proposal's title, and that the edit lock passes to that user only after the holder
 * unlocks. The second test shows requirements are refused until the outline's processing status is
 * set to AWAITING_REQ_REVIEW in the table. It then follows one user-added requirement through add,
 * edit, list and delete.
 */
package com.calvitra.proposaloutline;

import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;
import static com.calvitra.documentstore.db.tables.ProposalOutline.PROPOSAL_OUTLINE;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** A manual outline of a proposal under its edit lock, and curating its requirements checklist. */
class OutlineEditingTest extends IntegrationTest {

    @Test
    void createsAManualOutlineOnceAndLocksItForOneEditor() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession editor = login(createUser(workspaceId, List.of("user", "proposal_outlines"), List.of()), PASSWORD);
        MockHttpSession other = login(createUser(workspaceId, List.of("user", "proposal_outlines"), List.of()), PASSWORD);
        // Only the workspace and title are set. The title comes back later as the outline's
        // ownerName.
        int proposalId = dsl.insertInto(PROPOSAL).set(PROPOSAL.WORKSPACE_ID, workspaceId).set(PROPOSAL.TITLE, "Bridge bid")
                .returning(PROPOSAL.ID).fetchOne(PROPOSAL.ID);
        String create = "{\"ownerType\":\"PROPOSAL\",\"ownerId\":" + proposalId + "}";
        // Outlines are addressed by owner type and owner id, here the proposal id, not by the
        // outline's own id.
        String outline = "/api/proposal-outlines/owner/PROPOSAL/" + proposalId;

        // A manual outline is reported COMPLETED as soon as it is created, with no generation run
        // involved.
        mockMvc.perform(post("/api/proposal-outlines/manual").session(editor).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(create))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.status").value("COMPLETED"));
        // A second create for the same owner gets 409 Conflict.
        mockMvc.perform(post("/api/proposal-outlines/manual").session(editor).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(create))
                .andExpect(status().isConflict());
        // The second user, who did not create the outline, can still read it.
        mockMvc.perform(get(outline).session(other))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.ownerId").value(proposalId));
        // The outline list names each owner. This outline is first because it is the only one in
        // the new workspace.
        mockMvc.perform(get("/api/proposal-outlines").session(other))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].ownerId").value(proposalId))
                .andExpect(jsonPath("$[0].ownerName").value("Bridge bid"));

        // Taking the lock returns the outline with lockedByCurrentUser set for the holder.
        mockMvc.perform(post(outline + "/lock").session(editor).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.lockedByCurrentUser").value(true));
        // While the editor holds the lock, the other user's attempt gets 423 Locked.
        mockMvc.perform(post(outline + "/lock").session(other).with(csrf()))
                .andExpect(status().isLocked());
        // Unlocking returns 204. After that the other user's lock request succeeds, so the lock is
        // held by one user at a time.
        mockMvc.perform(post(outline + "/unlock").session(editor).with(csrf()))
                .andExpect(status().isNoContent());
        mockMvc.perform(post(outline + "/lock").session(other).with(csrf()))
                .andExpect(status().isOk());
    }

    @Test
    void curatesTheRequirementsOnlyAtTheReviewGate() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession editor = login(createUser(workspaceId, List.of("user", "proposal_outlines"), List.of()), PASSWORD);
        int proposalId = dsl.insertInto(PROPOSAL).set(PROPOSAL.WORKSPACE_ID, workspaceId).set(PROPOSAL.TITLE, "Ferry bid")
                .returning(PROPOSAL.ID).fetchOne(PROPOSAL.ID);
        mockMvc.perform(post("/api/proposal-outlines/manual").session(editor).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"ownerType\":\"PROPOSAL\",\"ownerId\":" + proposalId + "}"))
                .andExpect(status().isCreated());
        String requirements = "/api/proposal-outlines/owner/PROPOSAL/" + proposalId + "/requirements";
        String add = "{\"restatedText\":\"Provide two references\",\"category\":\"Mandatory\"}";

        // A newly created manual outline is COMPLETED, so adding a requirement is refused with
        // 409.
        mockMvc.perform(post(requirements).session(editor).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(add))
                .andExpect(status().isConflict());

        // Setting the status directly in the table opens the requirements review gate without
        // running a generation. Matching on OWNER_ID is enough because this proposal has one
        // outline.
        dsl.update(PROPOSAL_OUTLINE).set(PROPOSAL_OUTLINE.PROCESSING_STATUS, "AWAITING_REQ_REVIEW")
                .where(PROPOSAL_OUTLINE.OWNER_ID.eq(proposalId)).execute();
        // The first user-added requirement is labelled R1 and marked USER_ADDED.
        String created = mockMvc.perform(post(requirements).session(editor).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(add))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.refLabel").value("R1"))
                .andExpect(jsonPath("$.origin").value("USER_ADDED"))
                .andReturn().getResponse().getContentAsString();
        // JsonPath.read returns the numeric id, and generic inference assigns it to an int.
        int requirementId = com.jayway.jsonpath.JsonPath.read(created, "$.id");
        // The PUT sends only restatedText, and the response shows the new text.
        mockMvc.perform(put(requirements + "/" + requirementId).session(editor).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"restatedText\":\"Provide three references\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.restatedText").value("Provide three references"));
        mockMvc.perform(get(requirements).session(editor))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].restatedText").value("Provide three references"));
        // Deleting answers 204, yet the requirement is still listed afterwards with status
        // REMOVED.
        mockMvc.perform(delete(requirements + "/" + requirementId).session(editor).with(csrf()))
                .andExpect(status().isNoContent());
        mockMvc.perform(get(requirements).session(editor))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].status").value("REMOVED"));
    }
}
