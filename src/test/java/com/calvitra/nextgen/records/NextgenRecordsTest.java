/*
 * Drives contracts, misc analyses and proposals through their HTTP endpoints, each test in a fresh
 * workspace. The contract and misc-analysis tests follow one pattern. Each creates a record and
 * reads its id from the JSON body, updates it, lists and summarises it, and exports it to CSV.
 * Each then archives it with a status id taken from the workspace's archive-status table,
 * unarchives it and deletes it. The proposal test inserts a tracked opportunity directly and
 * exports the proposal created from it.
 */
package com.calvitra.nextgen.records;

import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_ARCHIVE_STATUSES;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_ARCHIVE_STATUSES;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.enums.EntityType;

import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Contracts and misc analyses: create, read, update, archive, CSV export, delete. */
class NextgenRecordsTest extends IntegrationTest {

    @Test
    void aContractIsCreatedUpdatedSummarisedArchivedExportedAndDeleted() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // The request uses the fields contractName and contractId, and the response shows the name
        // under name.
        String created = mockMvc.perform(post("/nextgen/contract").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"contractName\":\"Harbour works\",\"contractId\":\"HW-1\",\"customer\":\"Port authority\","
                                + "\"type\":\"FFP\",\"contractStartDate\":\"2026-01-01\",\"contractEndDate\":\"2027-01-01\"}"))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.name").value("Harbour works"))
                .andReturn().getResponse().getContentAsString();
        // JsonPath yields the numeric id, which the PUT below sends back inside the body.
        int id = JsonPath.read(created, "$.id");
        // PUT takes the whole record, id included; the only field that changes is the name, now
        // Harbour works II.
        mockMvc.perform(put("/nextgen/contract").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + id + ",\"contractName\":\"Harbour works II\",\"contractId\":\"HW-1\",\"customer\":\"Port authority\","
                                + "\"type\":\"FFP\",\"contractStartDate\":\"2026-01-01\",\"contractEndDate\":\"2027-01-01\"}"))
                .andExpect(status().isOk());
        mockMvc.perform(get("/nextgen/contract/" + id).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("Harbour works II"))
                .andExpect(jsonPath("$.customer").value("Port authority"));
        // The workspace is new and holds only this contract, so the list has size 1 and the
        // summary total is 1, with Port authority as the first customer.
        mockMvc.perform(get("/nextgen/contract").session(session)).andExpect(jsonPath("$", hasSize(1)));
        mockMvc.perform(get("/nextgen/contract/summary").session(session))
                .andExpect(jsonPath("$.total").value(1))
                .andExpect(jsonPath("$.byCustomer[0].customer").value("Port authority"));
        // The export takes the ids to write, and the CSV must contain the updated name.
        mockMvc.perform(post("/nextgen/contract/export/csv").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"ids\":[" + id + "]}"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("Harbour works II")));

        // Takes any archive status of the workspace; createWorkspace is expected to have made one.
        // Otherwise fetchOne returns null and unboxing to int throws.
        int statusId = dsl.select(CONTRACT_ARCHIVE_STATUSES.ID).from(CONTRACT_ARCHIVE_STATUSES)
                .where(CONTRACT_ARCHIVE_STATUSES.WORKSPACE_ID.eq(workspaceId)).limit(1).fetchOne(CONTRACT_ARCHIVE_STATUSES.ID);
        // Archive and archive-reason both answer 204. The second call sets the note Completed,
        // which the archived list must then show at index 0.
        mockMvc.perform(post("/nextgen/contract/" + id + "/archive").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"archiveStatusId\":" + statusId + "}"))
                .andExpect(status().isNoContent());
        mockMvc.perform(put("/nextgen/contract/" + id + "/archive-reason").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"archiveStatusId\":" + statusId + ",\"archiveNote\":\"Completed\"}"))
                .andExpect(status().isNoContent());
        mockMvc.perform(get("/nextgen/contract/archived").session(session))
                .andExpect(jsonPath("$[0].archiveNote").value("Completed"));
        // The contract is unarchived before the delete, and the database check after the delete
        // confirms the row is gone.
        mockMvc.perform(post("/nextgen/contract/" + id + "/unarchive").session(session).with(csrf())).andExpect(status().isNoContent());
        mockMvc.perform(delete("/nextgen/contract/" + id).session(session).with(csrf())).andExpect(status().isOk());
        assertThat(dsl.fetchExists(CONTRACT, CONTRACT.ID.eq(id))).isFalse();
    }

    @Test
    void aMiscAnalysisLinksDocumentsIsArchivedExportedAndDeleted() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // Misc analyses sit under an /api prefix, unlike contracts; every request below is built
        // from this base.
        String base = "/api/nextgen/misc-analysis";
        // Create, archive, unarchive and delete only need a 2xx status, not a specific code.
        String created = mockMvc.perform(post(base).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Market scan\",\"description\":\"Ports\"}"))
                .andExpect(status().is2xxSuccessful())
                .andReturn().getResponse().getContentAsString();
        int id = JsonPath.read(created, "$.id");
        mockMvc.perform(put(base + "/" + id).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Market scan 2\",\"description\":\"Ports\"}"))
                .andExpect(status().isOk());
        // The document row is written with only a name and a file type; it is tied to the analysis
        // through the endpoint below.
        int docId = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, "notes.docx").set(NEXTGEN_DOCUMENT.FILE_TYPE, "Word")
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        // The link is made with a documentId request parameter and must answer 201. Listing the
        // links then gives the bare id at index 0, and the analysis reports documentCount 1.
        mockMvc.perform(post(base + "/" + id + "/documents").session(session).with(csrf()).param("documentId", "" + docId))
                .andExpect(status().isCreated());
        mockMvc.perform(get(base + "/" + id + "/documents").session(session)).andExpect(jsonPath("$[0]").value(docId));
        mockMvc.perform(get(base + "/" + id).session(session))
                .andExpect(jsonPath("$.name").value("Market scan 2"))
                .andExpect(jsonPath("$.documentCount").value(1));
        mockMvc.perform(get(base + "/list").session(session)).andExpect(jsonPath("$", hasSize(1)));
        // The summary total is 1 because the workspace is new.
        mockMvc.perform(get(base + "/summary").session(session)).andExpect(jsonPath("$.total").value(1));
        mockMvc.perform(get(base + "/export/csv").session(session))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("Market scan 2")));
        // The link is removed before archiving, and must answer 204.
        mockMvc.perform(delete(base + "/" + id + "/documents/" + docId).session(session).with(csrf())).andExpect(status().isNoContent());

        // The same lookup as for contracts, against the misc-analysis status table; a workspace
        // with no status row makes the unboxing throw.
        int statusId = dsl.select(MISC_ANALYSIS_ARCHIVE_STATUSES.ID).from(MISC_ANALYSIS_ARCHIVE_STATUSES)
                .where(MISC_ANALYSIS_ARCHIVE_STATUSES.WORKSPACE_ID.eq(workspaceId)).limit(1).fetchOne(MISC_ANALYSIS_ARCHIVE_STATUSES.ID);
        // Here archive takes the note in the same body, so no separate reason call is made.
        mockMvc.perform(post(base + "/" + id + "/archive").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"archiveStatusId\":" + statusId + ",\"archiveNote\":\"Parked\"}"))
                .andExpect(status().is2xxSuccessful());
        mockMvc.perform(get(base + "/archived").session(session)).andExpect(jsonPath("$[0].archiveNote").value("Parked"));
        mockMvc.perform(post(base + "/" + id + "/unarchive").session(session).with(csrf())).andExpect(status().is2xxSuccessful());
        mockMvc.perform(delete(base + "/" + id).session(session).with(csrf())).andExpect(status().is2xxSuccessful());
        // After the delete the list is empty, which is this test's only proof of deletion.
        mockMvc.perform(get(base + "/list").session(session)).andExpect(jsonPath("$", hasSize(0)));
    }

    @Test
    void proposalsAreExportedToCsv() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // Inserts an opportunity that is tracked, of MANUAL source and SIMPLE type; its id goes
        // into the proposal creation path.
        int opportunityId = dsl.insertInto(OPPORTUNITY).set(OPPORTUNITY.WORKSPACE_ID, workspaceId).set(OPPORTUNITY.TITLE, "Canal lock renewal")
                .set(OPPORTUNITY.OPPORTUNITY_SOURCE, EntitySource.MANUAL).set(OPPORTUNITY.OPPORTUNITY_TYPE, EntityType.SIMPLE)
                .set(OPPORTUNITY.TRACKED, true).returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);
        // The proposal id comes back as the raw body, trimmed, and is placed straight into the ids
        // array. No status is asserted on creation, so a failure there shows up only at the
        // export.
        String proposalId = mockMvc.perform(post("/nextgen/proposal/" + opportunityId).session(session).with(csrf()))
                .andReturn().getResponse().getContentAsString().trim();
        // The CSV must contain the opportunity's title, Canal lock renewal.
        mockMvc.perform(post("/nextgen/proposal/export/csv").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"ids\":[" + proposalId + "]}"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("Canal lock renewal")));
    }
}
