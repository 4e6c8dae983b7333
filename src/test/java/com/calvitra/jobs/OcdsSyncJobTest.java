/*
 * Runs the Find a Tender sync job against a stub server started once and served with a page size
 * of one. The test puts three releases in the stub, two from the last hours and one from three
 * days back, then enables the integration and runs the job. Only the two recent tenders should be
 * stored, each with one release row and the buyer's locality. It then tracks one tender, adds the
 * user as an owner, publishes a later release of it, and runs the job again. The opportunity must
 * then carry the new title, deadline and release id, and the owner one update notification. The
 * finally block switches the integration off again.
 */
package com.calvitra.jobs;

import static com.calvitra.documentstore.db.Tables.NOTIFICATION;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_OCDS_RECORD;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_OCDS_RELEASE;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.stubs.findatender.FindATenderStubServer;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The Find a Tender (OCDS) sync job against its stand-in: the releases of the look-back window land
 * page by page with their records, and a later release of a tracked tender updates it and notifies its owner.
 */
class OcdsSyncJobTest extends IntegrationTest {

    /**
     * Static and created at most once, so the stub and its port outlive the property-source call
     * that starts it.
     */
    private static FindATenderStubServer findATender;

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) throws IOException {
        if (findATender == null) {
            // Port 0 lets the operating system pick a free port; the base URL property is supplied
            // as a method reference and so reads the port the stub actually bound.
            findATender = FindATenderStubServer.start(0);
            // With one release per page, the two recent releases arrive on separate pages, so
            // storing both shows that the job follows the pages.
            findATender.setMaxPageSize(1);
        }
        registry.add("findatender.api.base-url", findATender::baseUrl);
    }

    @Test
    void releasesAndRecordsLandAndALaterReleaseUpdatesTheTrackedTender() throws Exception {
        int workspaceId = createWorkspace();
        String username = createUser(workspaceId, List.of("user"), List.of("system_admin"));
        MockHttpSession session = login(username, PASSWORD);
        // Eight characters of a random UUID make this run's OCIDs unique, so the LIKE filters
        // below count only this test's rows even when the database is shared.
        String word = UUID.randomUUID().toString().substring(0, 8);
        String harbour = "ocds-test-" + word + "-a";
        String bridge = "ocds-test-" + word + "-b";
        String old = "ocds-test-" + word + "-c";
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        findATender.putRelease(release(harbour, harbour + "-1", now.minusHours(2), "tender", "Harbour dredging", "2027-03-01T12:00:00Z"));
        findATender.putRelease(release(bridge, bridge + "-1", now.minusHours(1), "tender", "Bridge repairs", "2027-04-01T12:00:00Z"));
        // Dated three days back, this release is expected to fall outside the job's window; the
        // containsOnly check below fails if it is stored.
        findATender.putRelease(release(old, old + "-1", now.minusDays(3), "tender", "Old notice", "2027-05-01T12:00:00Z"));

        mockMvc.perform(post("/integration/settings/find-a-tender").session(session).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":true}")).andExpect(status().isOk());
        // The try pairs with the finally at the end, so the integration is switched off even when
        // an assertion fails.
        try {
            runJob();
            assertThat(dsl.select(OPPORTUNITY_SEARCH_OCDS_RECORD.OCID, OPPORTUNITY_SEARCH_OCDS_RECORD.TITLE)
                    .from(OPPORTUNITY_SEARCH_OCDS_RECORD).where(OPPORTUNITY_SEARCH_OCDS_RECORD.OCID.like("ocds-test-" + word + "%"))
                    .fetchMap(OPPORTUNITY_SEARCH_OCDS_RECORD.OCID, OPPORTUNITY_SEARCH_OCDS_RECORD.TITLE))
                    .as("one page at a time, the window's releases only")
                    .containsOnly(Map.entry(harbour, "Harbour dredging"), Map.entry(bridge, "Bridge repairs"));
            // The value comes from the address of the buyer party in the release JSON.
            assertThat(dsl.fetchValue(OPPORTUNITY_SEARCH_OCDS_RECORD.BUYER_LOCALITY, OPPORTUNITY_SEARCH_OCDS_RECORD.OCID.eq(harbour)))
                    .isEqualTo("Bristol");
            // One release row for each of the two stored tenders; the old release adds none.
            assertThat(dsl.fetchCount(OPPORTUNITY_SEARCH_OCDS_RELEASE, OPPORTUNITY_SEARCH_OCDS_RELEASE.OCID.like("ocds-test-" + word + "%")))
                    .isEqualTo(2);

            // The track endpoint answers with the new opportunity's id as plain text, trimmed here
            // before parsing.
            int opportunityId = Integer.parseInt(mockMvc.perform(get("/nextgen/opportunitySearch/ocds/track/" + harbour).session(session))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString().trim());
            // Making the test user an owner gives the later update someone to notify, which the
            // notification count relies on.
            mockMvc.perform(post("/nextgen/opportunity/" + opportunityId + "/owners/" + workspaceUserId(workspaceId, username))
                    .session(session).with(csrf())).andExpect(status().isOk());

            // amended since the last run
            findATender.putRelease(release(harbour, harbour + "-2", now.minusMinutes(30), "tenderUpdate",
                    "Harbour dredging, phase 2", "2027-03-15T12:00:00Z"));
            // The second run must treat the "-2" release as newer than the stored one, since it is
            // dated 30 minutes ago against 2 hours for the first.
            runJob();
            assertThat(dsl.fetchValue(OPPORTUNITY.TITLE, OPPORTUNITY.ID.eq(opportunityId))).isEqualTo("Harbour dredging, phase 2");
            var details = dsl.selectFrom(OPPORTUNITY_DETAILS_OCDS).where(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(opportunityId)).fetchOne();
            // Compared as instants, so the check holds whatever offset the database returns the
            // timestamp in.
            assertThat(details.getSubmissionDeadline().toInstant()).isEqualTo(OffsetDateTime.parse("2027-03-15T12:00:00Z").toInstant());
            assertThat(details.getLatestReleaseId()).isEqualTo(harbour + "-2");
            // Exactly one OPPORTUNITY_UPDATED notification for the opportunity: the single later
            // release raises one update.
            assertThat(dsl.fetchCount(NOTIFICATION, NOTIFICATION.ENTITY_ID.eq(opportunityId)
                    .and(NOTIFICATION.TYPE.eq("OPPORTUNITY_UPDATED")))).isEqualTo(1);
        } finally {
            mockMvc.perform(post("/integration/settings/find-a-tender").session(session).with(csrf())
                    .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":false}"));
        }
    }

    /** Runs the job as Quartz's Spring job factory does: a new bean, then execute. */
    private void runJob() throws Exception {
        // createBean autowires a new job instance, and deep stubs let any chain of getters on the
        // context return mocks instead of null.
        beanFactory.createBean(OpportunitySearchOcdsDownloadAndSyncJob.class).execute(mock(JobExecutionContext.class, RETURNS_DEEP_STUBS));
    }

    /** An OCDS tender release of Bristol harbour council. */
    private static String release(String ocid, String id, OffsetDateTime date, String tag, String title, String deadline) {
        // The tender id reuses the ocid, the single tag is placed inside a JSON array, and the
        // date is written through OffsetDateTime's ISO-8601 text. The deadline string becomes
        // tenderPeriod.endDate, which the test reads back as the submission deadline.
        return """
                {"ocid":"%s","id":"%s","date":"%s","tag":["%s"],"initiationType":"tender",
                 "buyer":{"id":"GB-PPON-1","name":"Bristol Harbour Council"},
                 "parties":[{"id":"GB-PPON-1","name":"Bristol Harbour Council","roles":["buyer"],
                   "address":{"locality":"Bristol","postalCode":"BS1 4RN","countryName":"United Kingdom"}}],
                 "tender":{"id":"%s","title":"%s","status":"active","mainProcurementCategory":"works",
                   "tenderPeriod":{"endDate":"%s"},"value":{"amount":250000,"currency":"GBP"},
                   "classification":{"scheme":"CPV","id":"45240000","description":"Construction work for water projects"}}}
                """.formatted(ocid, id, date, tag, ocid, title, deadline);
    }
}
