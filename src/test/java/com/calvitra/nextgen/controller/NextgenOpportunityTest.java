/*
 * Tracks two opportunities in one session: a row inserted into the SAM.gov search table, found by
 * its solicitation number, and a tender from trackTender. It then lists them sorted by title,
 * opens the SAM.gov one, edits the tender and exports only the tender to CSV. An eBuy request is
 * then ingested from a simulated mail, tracked by its request id and edited, and its detail, list
 * entry and export are checked for both ingested and edited fields. Ids returned by the track
 * calls are reused as text in later URLs and JSON bodies, so each track call must come after the
 * row or mail it looks up. A second licensed user finally gets 404 for the first opportunity.
 */
package com.calvitra.nextgen.controller;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_SAM_GOV;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.ebuy.service.EbuyEmailIngestService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** The tracked-opportunity pipeline: list, open, edit and export what a workspace tracks. */
class NextgenOpportunityTest extends IntegrationTest {

    /**
     * Called directly, with a subject, a body and a recipient list, to stand in for a mail
     * arriving in the mailbox.
     */
    @Autowired
    private EbuyEmailIngestService ingest;

    @Test
    void trackedOpportunitiesAreListedOpenedEditedAndExported() throws Exception {
        // Every later request carries this session, so each call runs as this one user and sees
        // only what that user tracks.
        MockHttpSession session = login(createLicensedUser(), PASSWORD);
        // The random suffix makes the solicitation number unique, so the track lookup by solNumber
        // can match only the row inserted here.
        String sol = "SOL-" + UUID.randomUUID();
        // The row is active and posted two days ago, with origin SAM_GOV, which the detail view
        // later reports as its opportunitySource.
        dsl.insertInto(OPPORTUNITY_SEARCH_SAM_GOV)
                .set(OPPORTUNITY_SEARCH_SAM_GOV.SOL_NUMBER, sol).set(OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID, "N-" + sol)
                .set(OPPORTUNITY_SEARCH_SAM_GOV.TITLE, "Harbour dredging")
                .set(OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE, OffsetDateTime.now().minusDays(2))
                .set(OPPORTUNITY_SEARCH_SAM_GOV.DEPARTMENT_AGENCY, "DEPT OF THE NAVY")
                .set(OPPORTUNITY_SEARCH_SAM_GOV.TYPE, "Solicitation").set(OPPORTUNITY_SEARCH_SAM_GOV.ACTIVE, true)
                .set(OPPORTUNITY_SEARCH_SAM_GOV.ORIGIN, "SAM_GOV").execute();
        // The track endpoint answers with the new opportunity's id as plain text; it is trimmed so
        // it can be pasted into URLs and filters.
        String samGovId = mockMvc.perform(get("/nextgen/opportunitySearch/samgov/track").session(session).param("solNumber", sol))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString().trim();
        // The second tracked opportunity, whose int id is used for the edit and the export.
        int tenderId = trackTender(session, "Quay repairs");

        // Hamcrest contains matches the whole list in order, so exactly these two titles must come
        // back, sorted ascending ("H" before "Q").
        mockMvc.perform(post("/nextgen/entities/allTracked").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"sortColumn\":\"title\",\"sortOrder\":\"ASC\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].title").value(contains("Harbour dredging", "Quay repairs")));
        // The id returned by the track call opens the opportunity; its source and title come from
        // the inserted search row.
        mockMvc.perform(get("/nextgen/entity/" + samGovId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.opportunitySource").value("SAM_GOV"))
                .andExpect(jsonPath("$.title").value("Harbour dredging"));

        // The body sends only id, title and estimatedValue; every other field is left out.
        mockMvc.perform(put("/nextgen/entity/ocds").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + tenderId + ",\"title\":\"Quay repairs\",\"estimatedValue\":125000}"))
                .andExpect(status().isOk());
        // buyerName was not in the edit yet still reads "Harbour Board", so an edit is expected to
        // keep fields it does not send; estimatedValue shows the new 125000.
        mockMvc.perform(get("/nextgen/entity/" + tenderId).session(session))
                .andExpect(jsonPath("$.buyerName").value("Harbour Board"))
                .andExpect(jsonPath("$.estimatedValue").value(125000));

        // Only the tender's id is sent, so the export is limited to the listed ids, not to
        // everything tracked.
        String csv = mockMvc.perform(post("/nextgen/entities/export/csv").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"ids\":[" + tenderId + "]}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The SAM.gov title must be absent, proving the ids filter excludes the other tracked
        // opportunity.
        assertThat(csv).contains("Quay repairs").doesNotContain("Harbour dredging");

        // an eBuy RFQ from the mailbox, tracked and edited, opens, lists and exports with its stored fields
        String rfq = "RFQ" + System.nanoTime() % 1_000_000_000;
        // The request id built above is nanoTime modulo one billion, at most nine digits, so it
        // differs between runs; the subject and "RFQ ID:", "Title:", "Agency:" and "Close Date:"
        // lines are the mail text the ingest reads.
        ingest.ingest("eBuy " + rfq + " New Request",
                "RFQ ID: " + rfq + "\nTitle: Laptops\nAgency: GSA FAS\nClose Date: 12/31/2030", List.of("rfq@example.com"));
        // Tracking by requestId finds the ingested request; the plain-text id is trimmed as for
        // the SAM.gov one.
        String ebuyId = mockMvc.perform(get("/nextgen/opportunitySearch/ebuy/track").session(session).param("requestId", rfq))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString().trim();
        // The edit adds NAICS code, delivery, contact email and award method, none of which the
        // mail carried.
        mockMvc.perform(put("/nextgen/entity/ebuy").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + ebuyId + ",\"naicsCode\":\"334111\",\"delivery\":\"30 days ARO\","
                                + "\"contactEmail\":\"co@gsa.gov\",\"awardMethod\":\"Best value\"}"))
                .andExpect(status().isOk());
        // The detail must show the ingested request id, agency and close date (as dueDate)
        // alongside all four edited fields, and be marked tracked.
        mockMvc.perform(get("/nextgen/entity/" + ebuyId).session(session))
                .andExpect(jsonPath("$.requestId").value(rfq))
                .andExpect(jsonPath("$.departmentAgency").value("GSA FAS"))
                .andExpect(jsonPath("$.dueDate").isNotEmpty())
                .andExpect(jsonPath("$.naicsCode").value("334111"))
                .andExpect(jsonPath("$.delivery").value("30 days ARO"))
                .andExpect(jsonPath("$.contactEmail").value("co@gsa.gov"))
                .andExpect(jsonPath("$.awardMethod").value("Best value"))
                .andExpect(jsonPath("$.tracked").value(true));
        // An empty filter lists everything tracked; the JsonPath filter yields a list, hence
        // contains on a one-element result.
        mockMvc.perform(post("/nextgen/entities/allTracked").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(jsonPath("$[?(@.id == " + ebuyId + ")].naicsCode").value(contains("334111")))
                .andExpect(jsonPath("$[?(@.id == " + ebuyId + ")].contactEmail").value(contains("co@gsa.gov")));
        // The export of just the eBuy id must include its request id, agency and edited NAICS
        // code.
        assertThat(mockMvc.perform(post("/nextgen/entities/export/csv").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"ids\":[" + ebuyId + "]}"))
                .andReturn().getResponse().getContentAsString()).contains(rfq, "GSA FAS", "334111");

        // another workspace's user does not see the opportunity
        MockHttpSession stranger = login(createLicensedUser(), PASSWORD);
        // 404 rather than 403 is expected, so the other user cannot even tell the opportunity
        // exists.
        mockMvc.perform(get("/nextgen/entity/" + samGovId).session(stranger)).andExpect(status().isNotFound());
    }
}
