/*
 * Tests the jobs that load SAM.gov and PIEE opportunity datasets and notice attachments from a
 * local stub of the opportunities fetcher. CSV datasets are built from HEADER and row, put into
 * the stub, and the load jobs are run directly through run, which creates a job bean and executes
 * it with a mocked context. Attachment downloads are left to the Quartz scheduler and polled for.
 * Tests clear the ingest state or log rows they depend on first, so datasets dated today are not
 * taken as already ingested. Checks cover the source file, parsing of award amounts, watermarks
 * and rejection reasons, queue statuses of attachments, and office-location scoring.
 */
package com.calvitra.jobs;

import static com.calvitra.documentstore.db.Tables.DOCUMENT_QUEUE;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_INGEST_STATE;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_INGEST_LOG;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.SAM_GOV_INGEST_STATE;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.stubs.opportunitiesfetcher.OpportunitiesFetcherStubServer;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The opportunities-fetcher jobs against its stand-in: the SAM.gov active and archived loads,
 * the PIEE load and a tracked notice's attachment download. The loads run as Quartz's
 * Spring job factory runs them; the attachment jobs run through the scheduler.
 */
class OpportunitiesFetcherJobsTest extends IntegrationTest {

    /**
     * The stub is started with this key and the application is given the same value as its API
     * key.
     */
    private static final String KEY = "fetcher-test-key";
    /**
     * The 47 column names of the export; row and the tests address cells by index into this list,
     * for example 9 PostedDate, 20 PopCity, 24 Active, 27 Award$, 41 City and 46 Description.
     */
    private static final List<String> HEADER = List.of("NoticeId", "Title", "Sol#", "Department/Ind.Agency", "CGAC",
            "Sub-Tier", "FPDS Code", "Office", "AAC Code", "PostedDate", "Type", "BaseType", "ArchiveType", "ArchiveDate",
            "SetASideCode", "SetASide", "ResponseDeadLine", "NaicsCode", "ClassificationCode", "PopStreetAddress",
            "PopCity", "PopState", "PopZip", "PopCountry", "Active", "AwardNumber", "AwardDate", "Award$", "Awardee",
            "PrimaryContactTitle", "PrimaryContactFullname", "PrimaryContactEmail", "PrimaryContactPhone",
            "PrimaryContactFax", "SecondaryContactTitle", "SecondaryContactFullname", "SecondaryContactEmail",
            "SecondaryContactPhone", "SecondaryContactFax", "OrganizationType", "State", "City", "ZipCode",
            "CountryCode", "AdditionalInfoLink", "Link", "Description");

    /**
     * Created once and kept static, so every property lookup and test uses the same stub and port.
     */
    private static OpportunitiesFetcherStubServer fetcher;

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    /**
     * Points the application at the stub, enables the PIEE source, sets a two-year look-back for
     * archived data, and sets Quartz's idle wait to 1000 ms, so the scheduler checks for due
     * triggers every second and the attachment jobs start soon after tracking.
     */
    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) throws IOException {
        if (fetcher == null) {
            fetcher = OpportunitiesFetcherStubServer.start(0, KEY);
        }
        registry.add("opportunities-fetcher.base-url", fetcher::baseUrl);
        registry.add("opportunities-fetcher.api-key", () -> KEY);
        registry.add("opportunity.datasource.piee.enabled", () -> "true");
        registry.add("opportunity.datasource.sam-archived.lookback-years", () -> "2");
        registry.add("spring.quartz.properties.org.quartz.scheduler.idleWaitTime", () -> "1000");
    }

    @Test
    void theActiveSamGovDatasetAndThenTheArchivedYearsLandInTheSearchTable() throws Exception {
        String word = UUID.randomUUID().toString();
        LocalDate today = LocalDate.now();
        // Clearing the SAM.gov ingest state removes any stored dataset date, so today's dataset is
        // loaded and the watermark check below starts from empty.
        dsl.deleteFrom(SAM_GOV_INGEST_STATE).execute();
        List<String> awarded = new ArrayList<>(row("A-" + word, "SOL-A-" + word, "Yes", "AW-1"));
        // Award$ is index 27; "1.234.567" uses dots to group thousands and must be stored as
        // 1234567.
        awarded.set(27, "1.234.567");
        // One active row with an award and one inactive row; only the active one should reach the
        // search table.
        fetcher.putLatestDataset("sam-gov", today, csv(awarded, row("I-" + word, "SOL-I-" + word, "No", null)));
        // The federal fiscal year starts in October: 2025-10-03 gives FY2026, while 2025-09-30
        // gives FY2025.
        int fiscalYear = today.getMonthValue() >= 10 ? today.getYear() + 1 : today.getYear();
        String archivedFile = "FY" + fiscalYear + "_archived_opportunities.csv";
        // Removes any log entry for this fiscal year's archived file, so it is not found in the
        // log from an earlier run.
        dsl.deleteFrom(OPPORTUNITY_SEARCH_INGEST_LOG).where(OPPORTUNITY_SEARCH_INGEST_LOG.SOURCE_FILE.eq(archivedFile)).execute();
        fetcher.putArchivedDataset(fiscalYear, today, csv(row("X-" + word, "SOL-X-" + word, "No", null)));

        // The active load runs with empty job data, unlike the chained PIEE run below.
        run(OpportunitiesDownloaderJob.class, Map.of());
        assertThat(sourceFileOf("A-" + word)).isEqualTo("sam_gov_active.csv");
        assertThat(sourceFileOf("I-" + word)).as("inactive rows stay out of the active load").isNull();
        assertThat(dsl.fetchValue(OPPORTUNITY_SEARCH_SAM_GOV.AWARD_AMOUNT, OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID.eq("A-" + word)))
                .as("dots grouping thousands").isEqualByComparingTo("1234567");
        // After a successful load, the stored dataset date moves to the date the stub gave the
        // dataset.
        assertThat(dsl.fetchValue(SAM_GOV_INGEST_STATE.LAST_INGESTED_SAM_DATASET_DATE)).isEqualTo(today);

        // ArchivedJobChainer fires the archived job after the active one
        run(ArchivedOpportunitiesDownloaderJob.class, Map.of());
        assertThat(sourceFileOf("X-" + word)).isEqualTo(archivedFile);
        // The ingest log records a SHA-256 value for the archived file it loaded.
        assertThat(dsl.fetchValue(OPPORTUNITY_SEARCH_INGEST_LOG.SHA256, OPPORTUNITY_SEARCH_INGEST_LOG.SOURCE_FILE.eq(archivedFile)))
                .isNotBlank();
        // The notice appears exactly once in the combined view; the count comes back as a Long,
        // hence 1L.
        assertThat(dsl.fetchValue("select count(*) from opportunity_search_all_sam_gov where notice_id = ?", "A-" + word))
                .isEqualTo(1L);
    }

    @Test
    void thePieeDatasetLandsAfterASuccessfulSamGovRun() throws Exception {
        String word = UUID.randomUUID().toString();
        // Only the PIEE row of the ingest state is cleared, leaving other sources as they are.
        dsl.deleteFrom(OPPORTUNITY_INGEST_STATE).where(OPPORTUNITY_INGEST_STATE.SOURCE.eq("piee")).execute();
        fetcher.putLatestDataset("piee", LocalDate.now(), csv(row("P-" + word, "SOL-P-" + word, "Yes", null)));

        // PieeJobChainer fires the PIEE job with the active run's outcome
        run(PieeDownloaderJob.class, Map.of("chainedFromTrigger", "SAM.gov Opportunities Download Trigger",
                "activeSucceeded", true));
        // PIEE rows land in the same search table as SAM.gov rows and are told apart by origin.
        var piee = dsl.selectFrom(OPPORTUNITY_SEARCH_SAM_GOV).where(OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID.eq("P-" + word)).fetchOne();
        assertThat(piee).isNotNull();
        assertThat(piee.getOrigin()).isEqualTo("PIEE");
        // The Sol# cell of the row becomes the PIEE notice id.
        assertThat(piee.getPieeNoticeId()).isEqualTo("SOL-P-" + word);
        assertThat(piee.getSourceFile()).isEqualTo("piee_active.csv");
        assertThat(dsl.fetchValue(OPPORTUNITY_INGEST_STATE.LAST_INGESTED_DATASET_DATE,
                OPPORTUNITY_INGEST_STATE.SOURCE.eq("piee"))).isEqualTo(LocalDate.now());
    }

    @Test
    void anUnusableDatasetIsRecordedAsRejectedAndTheWatermarkStays() throws Exception {
        dsl.deleteFrom(SAM_GOV_INGEST_STATE).execute();
        fetcher.putLatestDataset("sam-gov", LocalDate.now(), "Id,Name\n1,Harbour\n".getBytes(StandardCharsets.UTF_8));
        // A header of "Id,Name" matches no known export layout, so the job fails with
        // JobExecutionException.
        assertThatThrownBy(() -> run(OpportunitiesDownloaderJob.class, Map.of())).isInstanceOf(JobExecutionException.class);
        // The rejection reason is stored as the exception's simple class name, while the dataset
        // date stays null because nothing was loaded.
        assertThat(dsl.fetchValue(SAM_GOV_INGEST_STATE.LAST_REJECTION_REASON)).isEqualTo("UnrecognizedOpportunityCsvHeaderException");
        assertThat(dsl.fetchValue(SAM_GOV_INGEST_STATE.LAST_INGESTED_SAM_DATASET_DATE)).isNull();

        LocalDate yesterday = LocalDate.now().minusDays(1);
        dsl.deleteFrom(OPPORTUNITY_INGEST_STATE).where(OPPORTUNITY_INGEST_STATE.SOURCE.eq("piee")).execute();
        // A PIEE watermark of yesterday is set first, so the check at the end can show that a
        // rejected dataset leaves it unchanged.
        dsl.insertInto(OPPORTUNITY_INGEST_STATE).set(OPPORTUNITY_INGEST_STATE.SOURCE, "piee")
                .set(OPPORTUNITY_INGEST_STATE.LAST_INGESTED_DATASET_DATE, yesterday).execute();
        List<String> undated = new ArrayList<>(row("U-" + UUID.randomUUID(), "SOL-U", "Yes", null));
        // Blanking PostedDate (index 9) in the only row leads to the dataset being rejected with
        // EmptyOpportunityCsvException.
        undated.set(9, "");
        fetcher.putLatestDataset("piee", LocalDate.now(), csv(undated));
        assertThatThrownBy(() -> run(PieeDownloaderJob.class, Map.of())).isInstanceOf(JobExecutionException.class);
        var piee = dsl.selectFrom(OPPORTUNITY_INGEST_STATE).where(OPPORTUNITY_INGEST_STATE.SOURCE.eq("piee")).fetchOne();
        assertThat(piee.getLastRejectionReason()).isEqualTo("EmptyOpportunityCsvException");
        // The watermark is still yesterday, not today's date of the rejected dataset.
        assertThat(piee.getLastIngestedDatasetDate()).isEqualTo(yesterday);
    }

    @Test
    void aTrackedNoticesAttachmentsAreDownloadedAndQueued() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        String word = UUID.randomUUID().toString();
        String noticeId = "T-" + word;
        // The notice is inserted directly rather than loaded from a dataset, with just the columns
        // this test needs.
        dsl.insertInto(OPPORTUNITY_SEARCH_SAM_GOV)
                .set(OPPORTUNITY_SEARCH_SAM_GOV.SOL_NUMBER, "SOL-" + noticeId).set(OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID, noticeId)
                .set(OPPORTUNITY_SEARCH_SAM_GOV.TITLE, "Harbour dredging").set(OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE, OffsetDateTime.now())
                .set(OPPORTUNITY_SEARCH_SAM_GOV.DEPARTMENT_AGENCY, "DEPT OF THE NAVY")
                .set(OPPORTUNITY_SEARCH_SAM_GOV.TYPE, "Solicitation").set(OPPORTUNITY_SEARCH_SAM_GOV.ACTIVE, true)
                .set(OPPORTUNITY_SEARCH_SAM_GOV.ORIGIN, "SAM_GOV").execute();
        // A PostgreSQL materialized view does not see new rows until refreshed, so the insert is
        // not visible through opportunity_search_all_sam_gov before this call.
        dsl.execute("REFRESH MATERIALIZED VIEW opportunity_search_all_sam_gov");
        // The ready attachment carries real docx content for the document pipeline to store.
        fetcher.putAttachment("sam-gov", noticeId, "a1", "sow.docx",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                docx("The contractor shall dredge the harbour."), "ready", null);
        // The skipped attachment has no content or content type, and its reason is "too large".
        fetcher.putAttachment("sam-gov", noticeId, "a2", "drawings.zip", null, new byte[0], "skipped", "too large");

        // Tracking by solicitation number answers with the new opportunity's id as plain text; the
        // scheduler then downloads its attachments.
        String opportunityId = mockMvc.perform(get("/nextgen/opportunitySearch/samgov/track").session(session)
                        .param("solNumber", "SOL-" + noticeId))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString().trim();

        Map<String, String> statuses = Map.of();
        // Polls at most 180 times, 500 ms apart (about 90 s), until both attachments have queue
        // rows and neither is still DOWNLOADING.
        for (int i = 0; i < 180; i++) {
            statuses = dsl.select(DOCUMENT_QUEUE.NAME, DOCUMENT_QUEUE.PROCESSING_STATUS).from(DOCUMENT_QUEUE)
                    .where(DOCUMENT_QUEUE.ENTITY_ID.eq(Integer.parseInt(opportunityId)))
                    .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                    .fetchMap(DOCUMENT_QUEUE.NAME, DOCUMENT_QUEUE.PROCESSING_STATUS);
            if (statuses.size() == 2 && !statuses.containsValue("DOWNLOADING")) {
                break;
            }
            Thread.sleep(500);
        }
        // The skipped attachment ends up as UNAVAILABLE rather than being downloaded.
        assertThat(statuses).containsEntry("drawings.zip", "UNAVAILABLE");
        // Any of three states is accepted, since processing of the document may already have moved
        // on by the time of the check.
        assertThat(statuses.get("sow.docx")).isIn("QUEUED", "PROCESSING", "COMPLETED");
        assertThat(dsl.fetchValue(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID, DOCUMENT_QUEUE.NAME.eq("sow.docx")
                .and(DOCUMENT_QUEUE.ENTITY_ID.eq(Integer.parseInt(opportunityId))))).as("the attachment is stored").isNotNull();
    }

    @Test
    void aTrackedNoticeGoneFromTheDatasetIsStillScoredOnItsOfficeLocation() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // The office location is saved asynchronously, with 202 Accepted, so the loop below waits
        // while the save status reports RUNNING, at most 50 × 100 ms.
        mockMvc.perform(put("/nextgen/organisation/samgov").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"officeLocation\":\"Norfolk\"}"))
                .andExpect(status().isAccepted());
        for (int i = 0; i < 50 && "RUNNING".equals(JsonPath.read(mockMvc.perform(get("/nextgen/organisation/samgov/save-status")
                .session(session)).andReturn().getResponse().getContentAsString(), "$.state")); i++) {
            Thread.sleep(100);
        }
        String word = UUID.randomUUID().toString();
        List<String> notice = new ArrayList<>(row("L-" + word, "SOL-L-" + word, "Yes", null));
        notice.set(20, "Honolulu");
        // Place-of-performance city (20) is Honolulu and office city (41) is Norfolk, so only the
        // office matches the saved location.
        notice.set(41, "Norfolk");
        ingestActive(csv(notice));
        int opportunityId = Integer.parseInt(mockMvc.perform(get("/nextgen/opportunitySearch/samgov/track").session(session)
                .param("solNumber", "SOL-L-" + word)).andReturn().getResponse().getContentAsString().trim());

        // the next dataset no longer holds the notice, so the sync scores the stored details
        ingestActive(csv(row("M-" + word, "SOL-M-" + word, "Yes", null)));
        // The notice is absent from the second dataset, yet the score is 1, so it was scored from
        // the details stored for the tracked opportunity.
        assertThat(dsl.fetchValue(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OFFICE_LOCATION_SCORE,
                OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID.eq(opportunityId))).isEqualTo(1);
    }

    /**
     * Clears the watermark on each call, so a second dataset with today's date is loaded again
     * instead of being skipped as already ingested.
     */
    private void ingestActive(byte[] dataset) throws Exception {
        dsl.deleteFrom(SAM_GOV_INGEST_STATE).execute();
        fetcher.putLatestDataset("sam-gov", LocalDate.now(), dataset);
        run(OpportunitiesDownloaderJob.class, Map.of());
    }

    /** Runs the job as Quartz's Spring job factory does: a new bean, then execute with the merged job data. */
    private void run(Class<? extends Job> jobClass, Map<String, Object> data) throws Exception {
        // Deep stubs let any getter chain on the context return a mock; only the merged job data
        // map is given real content.
        JobExecutionContext context = mock(JobExecutionContext.class, RETURNS_DEEP_STUBS);
        when(context.getMergedJobDataMap()).thenReturn(new JobDataMap(data));
        // A new bean is autowired for every run, so no job instance state is shared between runs.
        beanFactory.createBean(jobClass).execute(context);
    }

    /**
     * Returns null when no search row has the notice id, which is how the inactive row is shown to
     * be absent.
     */
    private String sourceFileOf(String noticeId) {
        return dsl.fetchValue(OPPORTUNITY_SEARCH_SAM_GOV.SOURCE_FILE, OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID.eq(noticeId));
    }

    /** A SAM.gov export row with every column, filled in for a Navy solicitation. */
    private static List<String> row(String noticeId, String sol, String active, String awardNumber) {
        // The cell array has one slot per header column, so every row has exactly as many cells as
        // the header.
        String[] cells = new String[HEADER.size()];
        // Blank cells rather than null, since csv calls replace on every cell and would fail on
        // null.
        Arrays.fill(cells, "");
        cells[0] = noticeId;
        cells[1] = "Harbour dredging " + noticeId;
        cells[2] = sol;
        cells[3] = "DEPT OF THE NAVY";
        cells[9] = "2025-11-03 10:15:00.000-05";
        cells[10] = "Solicitation";
        cells[16] = "2027-01-15T17:00:00-05:00";
        cells[17] = "237990";
        cells[18] = "Y1PZ";
        cells[24] = active;
        cells[25] = awardNumber == null ? "" : awardNumber;
        // The description holds a comma and double quotes, which exercises the quoting that csv
        // applies.
        cells[46] = "Dredging of the inner harbour, \"phase 2\".";
        // List.of returns an immutable list, which is why callers copy it into an ArrayList before
        // setting cells.
        return List.of(cells);
    }

    /**
     * The header goes out as plain names joined by commas, while every data cell is wrapped in
     * quotes with inner quotes doubled, so `"phase 2"` becomes `""phase 2""` inside the quoted
     * cell.
     */
    private static byte[] csv(List<String>... rows) {
        StringBuilder out = new StringBuilder(String.join(",", HEADER)).append('\n');
        for (List<String> row : rows) {
            out.append(String.join(",", row.stream().map(c -> "\"" + c.replace("\"", "\"\"") + "\"").toList())).append('\n');
        }
        // The CSV text is encoded as ISO-8859-1 bytes before being handed to the stub.
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
