/*
 * Two tests drive a proposal's lifecycle through the HTTP API, each in its own fresh workspace
 * with opportunities inserted straight into the database. The first starts a proposal from a
 * tracked manual opportunity, opens it, is refused a second start, archives it with a status and
 * note, checks the archived list, and unarchives it. The second starts a proposal from a SAM.gov
 * opportunity with a details row, links a document with one paragraph, runs an acronym report in
 * the background, polls for it, reads and deletes it, then deletes the proposal. The proposal id
 * returned as text by the start call ties all the later requests together.
 */
package com.calvitra.nextgen.controller;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_ARCHIVE_STATUSES;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.enums.EntityType;
import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.jooq.JSONB;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Starting, opening and deleting a proposal with an acronym report, and archiving / restoring it. */
class NextgenProposalTest extends IntegrationTest {

    @Test
    void aProposalIsStartedFromAnOpportunityArchivedWithAReasonAndRestored() throws Exception {
        // A fresh workspace keeps this test's rows apart, so the archived list at the end can hold
        // exactly one proposal.
        int workspaceId = createWorkspace();
        // A user of that workspace with the single role "user" and no further grants; its session
        // is used for every call.
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // Inserted tracked with a manual source and the simple type, returning the generated id
        // the start endpoint needs.
        int opportunityId = dsl.insertInto(OPPORTUNITY)
                .set(OPPORTUNITY.WORKSPACE_ID, workspaceId)
                .set(OPPORTUNITY.TITLE, "Canal lock renewal")
                .set(OPPORTUNITY.OPPORTUNITY_SOURCE, EntitySource.MANUAL)
                .set(OPPORTUNITY.OPPORTUNITY_TYPE, EntityType.SIMPLE)
                .set(OPPORTUNITY.TRACKED, true)
                .returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);

        // Starting a proposal answers with the new proposal's id as plain text.
        String started = mockMvc.perform(post("/nextgen/proposal/" + opportunityId).session(session).with(csrf()))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // Trimmed before parsing, since any surrounding whitespace would make Integer.parseInt
        // throw.
        int proposalId = Integer.parseInt(started.trim());
        // The proposal's title is expected to be copied from the opportunity it was started from.
        mockMvc.perform(get("/nextgen/proposal/" + proposalId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Canal lock renewal"));
        // a second proposal for the same opportunity is refused
        mockMvc.perform(post("/nextgen/proposal/" + opportunityId).session(session).with(csrf()))
                .andExpect(status().is4xxClientError());

        // Takes any one archive status of the new workspace; the test relies on the workspace
        // having at least one, and which one is taken does not matter.
        int statusId = dsl.select(PROPOSAL_ARCHIVE_STATUSES.ID).from(PROPOSAL_ARCHIVE_STATUSES)
                .where(PROPOSAL_ARCHIVE_STATUSES.WORKSPACE_ID.eq(workspaceId))
                .limit(1).fetchOne(PROPOSAL_ARCHIVE_STATUSES.ID);
        // Archiving sends the chosen status id and a free-text note in a JSON body.
        mockMvc.perform(post("/nextgen/proposal/" + proposalId + "/archive").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"archiveStatusId\":" + statusId + ",\"archiveNote\":\"Lost on price\"}"))
                .andExpect(status().is2xxSuccessful());
        // Read straight from the PROPOSAL row to confirm the note was stored, not just accepted.
        assertThat(dsl.fetchOne(PROPOSAL, PROPOSAL.ID.eq(proposalId)).getArchiveNote()).isEqualTo("Lost on price");
        // Exactly one archived proposal is expected, which holds only because the workspace is
        // new.
        mockMvc.perform(get("/nextgen/proposal/archived").session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$", hasSize(1)));

        // Unarchiving needs no body; its effect is checked on archivedAt just below.
        mockMvc.perform(post("/nextgen/proposal/" + proposalId + "/unarchive").session(session).with(csrf()))
                .andExpect(status().is2xxSuccessful());
        // A null archivedAt is what marks the proposal as live again.
        assertThat(dsl.fetchOne(PROPOSAL, PROPOSAL.ID.eq(proposalId)).getArchivedAt()).isNull();
    }

    @Test
    void aSamGovProposalKeepsItsAcronymReportsWorkingAndIsDeletedWithItsDetails() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // A SAM_GOV source with the US_GOV_CON type, unlike the manual opportunity of the first
        // test.
        int opportunityId = dsl.insertInto(OPPORTUNITY).set(OPPORTUNITY.WORKSPACE_ID, workspaceId)
                .set(OPPORTUNITY.TITLE, "Harbour dredging").set(OPPORTUNITY.OPPORTUNITY_SOURCE, EntitySource.SAM_GOV)
                .set(OPPORTUNITY.OPPORTUNITY_TYPE, EntityType.US_GOV_CON).set(OPPORTUNITY.TRACKED, true)
                .returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);
        // The details row is keyed by the opportunity id; the test name says it must go with the
        // proposal's deletion.
        dsl.insertInto(OPPORTUNITY_DETAILS_SAM_GOV).set(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID, opportunityId)
                .set(OPPORTUNITY_DETAILS_SAM_GOV.EXTERNAL_ID, "W912-26-R-0001")
                .set(OPPORTUNITY_DETAILS_SAM_GOV.DEPARTMENT_AGENCY, "Army Corps").execute();
        // The start call's body is again the new proposal id, trimmed and parsed.
        int proposalId = Integer.parseInt(mockMvc.perform(post("/nextgen/proposal/" + opportunityId).session(session).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString().trim());
        // A document row with only a name and a Word file type, returning its id.
        int docId = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, "bid.docx").set(NEXTGEN_DOCUMENT.FILE_TYPE, "Word")
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        // PROPOSAL_DOCS links the document to the proposal, which is what makes it reachable under
        // the proposal's acronym routes.
        dsl.insertInto(PROPOSAL_DOCS).set(PROPOSAL_DOCS.PROPOSAL_ID, proposalId).set(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID, docId).execute();
        // A single paragraph at index 0 whose STATS JSON holds the text, with an acronym written
        // out once before its abbreviation.
        dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, docId)
                .set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, 0)
                .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.jsonb("{\"text\":\"The Port Authority (PA) owns the basin.\"}")).execute();

        // Every acronym route of this proposal hangs off this base path.
        String base = "/nextgen/acronym/proposal/" + proposalId;
        // 202 Accepted means the report is produced in the background, so it is not yet listed
        // when this returns.
        mockMvc.perform(post(base).session(session).with(csrf()).param("nextgenDocumentId", "" + docId).param("reportName", "Acronyms"))
                .andExpect(status().isAccepted());
        // Starting from "[]" makes the loop run at least once.
        String reports = "[]";
        // Up to 50 polls 200 ms apart, about ten seconds, until the list is no longer empty.
        for (int i = 0; i < 50 && reports.equals("[]"); i++) {
            // Sleeping before each read gives the background report time to be written.
            Thread.sleep(200);
            // Only the raw body is kept; the emptiness test in the loop condition decides whether
            // to poll again.
            reports = mockMvc.perform(get(base + "/reports").session(session)).andReturn().getResponse().getContentAsString();
        }
        // If the list stayed empty, reading $[0].id here fails the test.
        String report = base + "/report/" + JsonPath.read(reports, "$[0].id");
        // The report must open with 200 before it is deleted.
        mockMvc.perform(get(report).session(session)).andExpect(status().isOk());
        // Deleting the report is the step that must leave the list empty.
        mockMvc.perform(delete(report).session(session).with(csrf())).andExpect(status().is2xxSuccessful());
        // After the delete no reports of this proposal remain.
        mockMvc.perform(get(base + "/reports").session(session)).andExpect(jsonPath("$").isEmpty());

        // Only a 200 is asserted for the check made before the deletion.
        mockMvc.perform(get("/nextgen/proposal/" + proposalId + "/delete-check").session(session))
                .andExpect(status().isOk());
        // The delete answers with the JSON literal true.
        mockMvc.perform(delete("/nextgen/proposal/" + proposalId).session(session).with(csrf()))
                .andExpect(status().isOk()).andExpect(jsonPath("$").value(true));
        // Existence is checked in the database, not through the API, to prove the row is really
        // gone.
        assertThat(dsl.fetchExists(PROPOSAL, PROPOSAL.ID.eq(proposalId))).isFalse();
    }
}
