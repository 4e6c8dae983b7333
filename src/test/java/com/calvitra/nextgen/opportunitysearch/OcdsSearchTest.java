/*
 * Exercises the UK tender search end to end. A record is written straight into the local OCDS
 * record table, then found by keyword search, counted by the summary endpoint, opened by source
 * code and ocid, and tracked into an opportunity. Tracking answers the new opportunity's id, which
 * is checked against the opportunity table, and a second track call must answer the same id.
 */
package com.calvitra.nextgen.opportunitysearch;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_OCDS_RECORD;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Searching the local UK tender copy and tracking a tender, once or again. */
class OcdsSearchTest extends IntegrationTest {

    @Test
    void aTenderIsFoundCountedOpenedAndTracked() throws Exception {
        MockHttpSession session = login(createLicensedUser(), PASSWORD);
        // A random UUID with its hyphens stripped makes the keyword unique. The search hit at
        // index 0 and the summary count of 1 can then only come from the record inserted here,
        // even if other tests leave records in the same database.
        String word = "quay" + UUID.randomUUID().toString().replace("-", "");
        String ocid = "ocds-" + word;
        // The record was published a day ago and is due in 20 days, with status active, under the
        // source code FIND_A_TENDER that the open request below uses in its path.
        dsl.insertInto(OPPORTUNITY_SEARCH_OCDS_RECORD).set(OPPORTUNITY_SEARCH_OCDS_RECORD.SOURCE_CODE, "FIND_A_TENDER")
                .set(OPPORTUNITY_SEARCH_OCDS_RECORD.OCID, ocid).set(OPPORTUNITY_SEARCH_OCDS_RECORD.TITLE, "Repair of " + word)
                .set(OPPORTUNITY_SEARCH_OCDS_RECORD.BUYER_NAME, "Harbour Board").set(OPPORTUNITY_SEARCH_OCDS_RECORD.STATUS, "active")
                .set(OPPORTUNITY_SEARCH_OCDS_RECORD.PUBLISHED_DATE, OffsetDateTime.now().minusDays(1))
                .set(OPPORTUNITY_SEARCH_OCDS_RECORD.SUBMISSION_DEADLINE, OffsetDateTime.now().plusDays(20)).execute();

        // One body carrying only keywords drives both the result list and the count request.
        String search = "{\"keywords\":\"" + word + "\"}";
        mockMvc.perform(post("/nextgen/opportunitySearch/ocds").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(search))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].ocid").value(ocid));
        mockMvc.perform(post("/nextgen/opportunitySearch/ocds/summary").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(search))
                .andExpect(content().string("1"));
        mockMvc.perform(get("/nextgen/opportunitySearch/ocds/FIND_A_TENDER/" + ocid).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.buyerName").value("Harbour Board"));
        // The track response body is the bare opportunity id; Integer.parseInt below fails the
        // test if the body is not a plain number.
        String id = mockMvc.perform(get("/nextgen/opportunitySearch/ocds/track/" + ocid).session(session))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // The tracked opportunity must carry the record's title, Repair of plus the unique word.
        assertThat(dsl.fetchOne(OPPORTUNITY, OPPORTUNITY.ID.eq(Integer.parseInt(id))).getTitle()).isEqualTo("Repair of " + word);
        // tracking it again answers the opportunity already tracked
        mockMvc.perform(get("/nextgen/opportunitySearch/ocds/track/" + ocid).session(session))
                .andExpect(status().isOk())
                .andExpect(content().string(id));
    }
}
