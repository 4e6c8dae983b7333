/*
 * Checks the CSV and PDF exports of capture-dashboard widgets against opportunities inserted
 * straight into the database. Before each test, signIn creates a fresh workspace and logs in a
 * user of it. Each test inserts tracked opportunities for that workspace, requests an export for
 * the last seven days and inspects the body. Both the tracked dates and the period are taken in
 * UTC, so the inserted rows and the requested range agree on what today is.
 */
package com.calvitra.capture.dashboard;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Capture dashboard widget exports. */
class CaptureDashboardExportTest extends IntegrationTest {

    /**
     * The widget name and an export suffix are appended to this prefix, for example BASE +
     * "opportunity-to-proposal" + "/export/csv".
     */
    private static final String BASE = "/api/capture-dashboard/widgets/";

    private MockHttpSession session;
    /**
     * signIn sets this before each test, and trackOpportunity uses it so the inserted rows belong
     * to the signed-in user's workspace.
     */
    private int workspaceId;

    @BeforeEach
    void signIn() throws Exception {
        workspaceId = createWorkspace();
        session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
    }

    /**
     * Inserts a row that is already marked tracked, with a fixed source and type. Only the title,
     * tracked date and best-fit flag vary, and those are exactly what the assertions tell apart.
     */
    private void trackOpportunity(String title, OffsetDateTime trackedDate, boolean bestFit) {
        dsl.insertInto(OPPORTUNITY)
                .set(OPPORTUNITY.WORKSPACE_ID, workspaceId)
                .set(OPPORTUNITY.TITLE, title)
                .set(OPPORTUNITY.OPPORTUNITY_SOURCE, EntitySource.SAM_GOV)
                .set(OPPORTUNITY.OPPORTUNITY_TYPE, EntityType.US_GOV_CON)
                .set(OPPORTUNITY.TRACKED, true)
                .set(OPPORTUNITY.TRACKED_DATE, trackedDate)
                .set(OPPORTUNITY.BESTFIT, bestFit)
                .execute();
    }

    /**
     * LocalDate.toString sends the dates in ISO form, such as 2024-01-31. The isOk check fails the
     * test before any body is returned if the export does not answer 200.
     */
    private String csv(String widget, LocalDate from, LocalDate to) throws Exception {
        return mockMvc.perform(get(BASE + widget + "/export/csv").session(session)
                        .param("periodStart", from.toString()).param("periodEnd", to.toString()))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void opportunityToProposalCsvListsTheOpportunitiesTrackedInThePeriod() throws Exception {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        trackOpportunity("Bridge repairs", OffsetDateTime.now(ZoneOffset.UTC), true);
        // This row is tracked two years back, far outside the seven-day period, so the export must
        // leave it out.
        trackOpportunity("Old road works", OffsetDateTime.now(ZoneOffset.UTC).minusYears(2), true);

        String body = csv("opportunity-to-proposal", today.minusDays(7), today);

        // The header words and the in-period title must appear, and the out-of-period title must
        // not.
        assertThat(body).contains("Opportunity", "Converted").contains("Bridge repairs")
                .doesNotContain("Old road works");
    }

    @Test
    void topOpportunitiesByBestFitCsvRanksOnlyBestFitOpportunities() throws Exception {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        trackOpportunity("Harbour dredging", OffsetDateTime.now(ZoneOffset.UTC), true);
        // This row has the same tracked date as the best-fit row, so only its false best-fit flag
        // can explain why it is left out.
        trackOpportunity("Not a fit", OffsetDateTime.now(ZoneOffset.UTC), false);

        String body = csv("top-opportunities-by-best-fit", today.minusDays(7), today);

        assertThat(body).contains("Harbour dredging").doesNotContain("Not a fit");
    }

    @Test
    void pdfExportIsAPdfDocument() throws Exception {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        trackOpportunity("Tunnel lighting", OffsetDateTime.now(ZoneOffset.UTC), true);

        byte[] pdf = mockMvc.perform(get(BASE + "pipeline-value-by-customer/export/pdf").session(session)
                        .param("periodStart", today.minusDays(7).toString()).param("periodEnd", today.toString()))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();

        // A PDF file starts with the four ASCII bytes %PDF, so reading only those bytes shows the
        // response is a PDF without parsing it.
        assertThat(new String(pdf, 0, 4)).isEqualTo("%PDF");
    }
}
