/*
 * Each test passes an RFQ mail straight to the ingest service, so no mailbox is needed, using a
 * fresh RFQ id and a random agency name. It then queries the search endpoints as a newly created
 * licensed user. Filtering by that random agency limits results to the test's own record, so the
 * exact counts of one hold even when other rows share the database. The tests cover the list, the
 * count summary, the detail view, a title query with an alternative group, and the tracked flag.
 */
package com.calvitra.ebuy.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.ebuy.service.EbuyEmailIngestService;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** An RFQ ingested from the eBuy mailbox is found, counted and opened in any workspace. */
class EbuyOpportunitySearchControllerTest extends IntegrationTest {

    /**
     * Lets the tests inject mail subject, body and recipients directly into the parsing and
     * storing path.
     */
    @Autowired
    private EbuyEmailIngestService ingest;

    @Test
    void aMailedRfqIsFoundCountedAndOpened() throws Exception {
        // Keeps at most nine digits of nanoTime, so 12345678901234 becomes 678901234 and gives
        // "RFQ678901234"; the value changes from run to run.
        String rfq = "RFQ" + System.nanoTime() % 1_000_000_000;
        String agency = "Agency " + UUID.randomUUID();
        // The body uses "Key: value" lines, and its RFQ ID repeats the id in the subject.
        ingest.ingest("eBuy " + rfq + " New Request",
                "RFQ ID: " + rfq + "\nTitle: Laptops\nAgency: " + agency + "\nClose Date: 12/31/2030", List.of("rfq@example.com"));
        MockHttpSession user = login(createLicensedUser(), PASSWORD);
        String search = "{\"departmentAgencies\":[\"" + agency + "\"]}";
        mockMvc.perform(post("/nextgen/opportunitySearch/ebuy").contentType(MediaType.APPLICATION_JSON).content(search)
                        .session(user).with(csrf()))
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].requestId").value(rfq));
        // The summary endpoint returns the bare count as the response body, here "1".
        mockMvc.perform(post("/nextgen/opportunitySearch/ebuy/summary").contentType(MediaType.APPLICATION_JSON).content(search)
                        .session(user).with(csrf()))
                .andExpect(content().string("1"));
        // The detail view is fetched by request id; tracked is false because this user has not
        // tracked the RFQ.
        mockMvc.perform(get("/nextgen/opportunitySearch/ebuy/" + rfq).session(user))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.requestTitle").value("Laptops"))
                .andExpect(jsonPath("$.tracked").value(false));
    }

    @Test
    void aTitleSearchWithAnAlternativeGroupFindsTheRfq() throws Exception {
        String rfq = "RFQ" + System.nanoTime() % 1_000_000_000;
        String agency = "Agency " + UUID.randomUUID();
        ingest.ingest("eBuy " + rfq + " New Request",
                "RFQ ID: " + rfq + "\nTitle: Laptops for schools\nAgency: " + agency + "\nClose Date: 12/31/2030",
                List.of("rfq@example.com"));
        MockHttpSession user = login(createLicensedUser(), PASSWORD);
        // The query combines a group of alternatives with a required term. The title "Laptops for
        // schools" matches through laptops and schools even though the query is in lower case.
        String search = "{\"departmentAgencies\":[\"" + agency + "\"],\"name\":\"(laptops | tablets) schools\"}";
        mockMvc.perform(post("/nextgen/opportunitySearch/ebuy").contentType(MediaType.APPLICATION_JSON).content(search)
                        .session(user).with(csrf()))
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].requestId").value(rfq));
    }

    @Test
    void aTrackedRfqIsMarkedTrackedInTheSearch() throws Exception {
        String rfq = "RFQ" + System.nanoTime() % 1_000_000_000;
        String agency = "Agency " + UUID.randomUUID();
        ingest.ingest("eBuy " + rfq + " New Request",
                "RFQ ID: " + rfq + "\nTitle: Laptops\nAgency: " + agency + "\nClose Date: 12/31/2030", List.of("rfq@example.com"));
        MockHttpSession user = login(createLicensedUser(), PASSWORD);
        // Tracking is a GET with the request id as a parameter, so no CSRF token is attached.
        mockMvc.perform(get("/nextgen/opportunitySearch/ebuy/track").param("requestId", rfq).session(user))
                .andExpect(status().isOk());
        // The same user's search then reports the RFQ as tracked but not archived.
        mockMvc.perform(post("/nextgen/opportunitySearch/ebuy").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"departmentAgencies\":[\"" + agency + "\"]}").session(user).with(csrf()))
                .andExpect(jsonPath("$[0].tracked").value(true))
                .andExpect(jsonPath("$[0].archived").value(false));
    }
}
