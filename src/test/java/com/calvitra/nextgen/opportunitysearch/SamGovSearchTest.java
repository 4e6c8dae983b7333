/*
 * Tests the SAM.gov search over notices written straight into the local search table. After each
 * insert the tests refresh the opportunity_search_all_sam_gov materialized view, which Postgres
 * keeps at its old contents until refreshed. In the main test two notices share one solicitation
 * number, so they model one solicitation with two versions: search and summary return one row
 * showing the newer title, the version endpoints list and compare both notices, and tracking
 * yields an opportunity that the workspace's organisation profile scores. Other tests search by a
 * stored alignment score, and export the results as a background job whose Excel file is
 * downloaded and read.
 */
package com.calvitra.nextgen.opportunitysearch;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.ORGANISATION_SAM_GOV;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Searching the local SAM.gov copy, tracking a hit, the version histories, the export job and best-fit scoring on tracking. */
class SamGovSearchTest extends IntegrationTest {

    /**
     * The two notices are posted ten days and two days ago. The search must give one row with the
     * later title, ending in amended; the version history must total 2; and after tracking, the
     * opportunity's first version row must be the newer notice N2.
     */
    @Test
    void theLatestNoticeOfASolicitationIsFoundCountedOpenedAndItsVersionsListed() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // Gives the workspace an organisation profile listing the same agency that the notice
        // helper writes. The alignment check after tracking expects this profile to have scored
        // the opportunity.
        dsl.insertInto(ORGANISATION_SAM_GOV).set(ORGANISATION_SAM_GOV.WORKSPACE_ID, workspaceId)
                .set(ORGANISATION_SAM_GOV.DEPARTMENT_AGENCIES, new String[] {"DEPT OF THE NAVY"}).execute();
        // A random UUID with hyphens stripped keeps the keyword unique, so the count of 1 reflects
        // only these notices.
        String word = "dredging" + UUID.randomUUID().toString().replace("-", "");
        String sol = "SOL-" + word;
        notice(sol, "N1-" + sol, "Harbour " + word, OffsetDateTime.now().minusDays(10));
        notice(sol, "N2-" + sol, "Harbour " + word + ", amended", OffsetDateTime.now().minusDays(2));
        // The refresh comes after both inserts so that the view holds both notices before any
        // request runs.
        dsl.execute("REFRESH MATERIALIZED VIEW opportunity_search_all_sam_gov");

        String search = "{\"keywords\":\"" + word + "\"}";
        // externalId is the solicitation number, not a notice id, and the title must be that of
        // N2, the later-posted notice.
        mockMvc.perform(post("/nextgen/opportunitySearch/samgov").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(search))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].externalId").value(sol))
                .andExpect(jsonPath("$[0].title").value("Harbour " + word + ", amended"));
        // The count is 1, not 2, because both notices belong to one solicitation.
        mockMvc.perform(post("/nextgen/opportunitySearch/samgov/summary").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(search))
                .andExpect(content().string("1"));
        mockMvc.perform(get("/nextgen/opportunitySearch/samgov").session(session).param("solNumber", sol))
                .andExpect(status().isOk());
        // The agency list and the set-aside list must each contain the value the notice helper
        // wrote.
        mockMvc.perform(get("/nextgen/opportunitySearch/samgov/agencies").session(session))
                .andExpect(jsonPath("$", hasItem("DEPT OF THE NAVY")));
        mockMvc.perform(get("/nextgen/opportunitySearch/samgov/set-asides").session(session))
                .andExpect(jsonPath("$", hasItem("Total Small Business")));
        mockMvc.perform(get("/nextgen/opportunitySearch/samgov/ingest-status").session(session))
                .andExpect(status().isOk());

        // The version list of the solicitation counts both notices, N1 and N2.
        mockMvc.perform(get("/api/opportunity-search/sam-gov/versions").session(session).param("solNumber", sol))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.total").value(2));
        // Opening the older notice N1 must return a non-empty comparison with the current notice.
        mockMvc.perform(get("/api/opportunity-search/sam-gov/versions/N1-" + sol).session(session).param("solNumber", sol))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.comparedWithCurrent").isNotEmpty());

        // The track response body is the new opportunity's id as text. It is trimmed before
        // parsing below, while the URLs further down use the body as it came.
        String opportunityId = mockMvc.perform(get("/nextgen/opportunitySearch/samgov/track").session(session).param("solNumber", sol))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // the organisation profile scores the tracked opportunity
        assertThat(dsl.fetchExists(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV,
                OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID.eq(Integer.parseInt(opportunityId.trim())))).isTrue();
        // The tracked opportunity's versions list the newer notice, N2, at index 0.
        mockMvc.perform(get("/api/opportunities/" + opportunityId + "/versions").session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.rows[0].noticeId").value("N2-" + sol));
        // Only the shape is checked: names must be an array, which may be empty.
        mockMvc.perform(get("/api/opportunities/" + opportunityId + "/unretrieved-documents").session(session))
                .andExpect(jsonPath("$.names").isArray());
    }

    /**
     * A score of 3, stored for notice N1 in this user's workspace, must let a search that filters
     * on businessAlignmentScore 3 find that notice's solicitation.
     */
    @Test
    void aSearchByBusinessAlignmentScoreFindsTheScoredNotice() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        String word = "dredging" + UUID.randomUUID().toString().replace("-", "");
        notice("SOL-" + word, "N1-" + word, "Harbour " + word, OffsetDateTime.now().minusDays(1));
        // The score row is keyed by notice id and by the logged-in user's workspace.
        dsl.insertInto(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV)
                .set(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV.NOTICE_ID, "N1-" + word)
                .set(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV.WORKSPACE_ID, workspaceId)
                .set(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV.SCORE, 3).execute();
        dsl.execute("REFRESH MATERIALIZED VIEW opportunity_search_all_sam_gov");
        mockMvc.perform(post("/nextgen/opportunitySearch/samgov").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"keywords\":\"" + word + "\",\"businessAlignmentScore\":3}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].externalId").value("SOL-" + word));
    }

    /**
     * The POST must answer 202 with a jobId. awaitJobFile turns that id into a download link, and
     * downloadReport fetches the xlsx bytes, whose text must contain the notice title.
     */
    @Test
    void searchResultsAreExportedAsABackgroundJob() throws Exception {
        MockHttpSession session = login(createLicensedUser(), PASSWORD);
        String word = "dredging" + UUID.randomUUID().toString().replace("-", "");
        notice("SOL-" + word, "N1-" + word, "Harbour " + word, OffsetDateTime.now().minusDays(1));
        dsl.execute("REFRESH MATERIALIZED VIEW opportunity_search_all_sam_gov");
        // The body pairs a search with the columns to write; here there is one column, title,
        // under the header Title.
        String accepted = mockMvc.perform(post("/nextgen/opportunitySearch/samgov/export").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"search\":{\"keywords\":\"" + word + "\"},\"columns\":[{\"id\":\"title\",\"header\":\"Title\"}]}"))
                .andExpect(status().isAccepted())
                .andReturn().getResponse().getContentAsString();
        // jobId is read as a Number and widened to long, so the call works whichever integer type
        // JsonPath returns.
        String link = awaitJobFile(((Number) JsonPath.read(accepted, "$.jobId")).longValue());
        try (var workbook = new XSSFExcelExtractor(new XSSFWorkbook(new ByteArrayInputStream(downloadReport(session, link))))) {
            assertThat(workbook.getText()).contains("Harbour " + word);
        }
    }

    /**
     * Writes one active Solicitation notice, due in 30 days, with fixed agency, set-aside and
     * SAM_GOV origin. sol groups notices into a solicitation, and noticeId tells the notices
     * apart.
     */
    private void notice(String sol, String noticeId, String title, OffsetDateTime posted) {
        dsl.insertInto(OPPORTUNITY_SEARCH_SAM_GOV)
                .set(OPPORTUNITY_SEARCH_SAM_GOV.SOL_NUMBER, sol).set(OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID, noticeId)
                .set(OPPORTUNITY_SEARCH_SAM_GOV.TITLE, title).set(OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE, posted)
                .set(OPPORTUNITY_SEARCH_SAM_GOV.DEPARTMENT_AGENCY, "DEPT OF THE NAVY")
                .set(OPPORTUNITY_SEARCH_SAM_GOV.SET_ASIDE, "Total Small Business")
                .set(OPPORTUNITY_SEARCH_SAM_GOV.TYPE, "Solicitation").set(OPPORTUNITY_SEARCH_SAM_GOV.ACTIVE, true)
                .set(OPPORTUNITY_SEARCH_SAM_GOV.RESPONSE_DEADLINE, OffsetDateTime.now().plusDays(30))
                .set(OPPORTUNITY_SEARCH_SAM_GOV.ORIGIN, "SAM_GOV").execute();
    }
}
