/*
 * Drives the MCP shredding workflow end to end as a JWT caller. The caller adds a document and
 * lets the document queue process it, shreds it against a workspace dictionary, exports the shred,
 * and downloads the Excel file through its link. No scheduler triggers the workflow's Quartz jobs
 * here: awaitJob builds each job through the Spring bean factory, runs it, and then polls
 * get_job_status. The second test starts a combined shred-and-export before the document exists,
 * so the document check job must first see the document finish before the shred and export jobs
 * follow.
 */
package com.calvitra.mcp.tool;

import static com.calvitra.documentstore.db.Tables.DICTIONARY;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.common.ContextManager;
import com.calvitra.jobs.McpDocumentCheckJob;
import com.calvitra.jobs.McpExportJob;
import com.calvitra.jobs.McpShredJob;
import com.calvitra.mcp.config.McpJwtAuthenticationConverter;
import com.calvitra.mcp.dto.McpDocumentUploadResult;
import com.calvitra.mcp.dto.McpJobHandle;
import com.calvitra.mcp.dto.McpJobStatus;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.queue.service.DocumentQueuePollService;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jooq.JSONB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.test.context.TestPropertySource;

/**
 * An MCP client adds a document, which the NLP stand-in analyses through the document queue,
 * shreds it and exports the shred to Excel as workflow jobs, polls them with get_job_status and
 * fetches the Excel file through the download link. The three Quartz jobs (McpDocumentCheckJob,
 * McpShredJob, McpExportJob), polling every 5 s, carry a shred-and-export job from waiting for its
 * document to the export (the tests run them the way Quartz's Spring job factory runs them).
 */
@TestPropertySource(properties = {"spring.ai.mcp.server.enabled=true", "mcp.m365-copilot-da-oauth.client-secret=test-secret"})
class McpShredWorkflowTest extends IntegrationTest {

    @Autowired
    McpShreddingTools shreddingTools;

    @Autowired
    McpMiscellanyTools miscellanyTools;

    @Autowired
    McpCopilotTools copilotTools;

    @Autowired
    McpJwtAuthenticationConverter jwtConverter;

    @Autowired
    ContextManager contextManager;

    @Autowired
    ApplicationContext applicationContext;

    @Autowired
    DocumentQueuePollService queuePoll;

    // Both contexts are cleared so that the next test, which may run on the same thread, starts
    // with no signed-in user and no request context.
    @AfterEach
    void signOut() {
        contextManager.destroyContext();
        SecurityContextHolder.clearContext();
    }

    /**
     * A user of a new workspace, signed in as the MCP server signs in a JWT caller; returns the id
     * of a workspace dictionary that marks "shall".
     */
    private int signInAsMcpClient() {
        // The worker pool is started before any document is queued, so the later pollForWork call
        // has workers to hand the document to.
        startWorkerPool();
        int workspaceId = createWorkspace();
        // The dictionary holds one group with one STRING term "shall", whose id is a fresh UUID.
        // The generated row id is returned through RETURNING so that shredDocument can name it.
        int dictionaryId = dsl.insertInto(DICTIONARY).set(DICTIONARY.NAME, "Obligations").set(DICTIONARY.WORKSPACE_ID, workspaceId)
                .set(DICTIONARY.CONTENT, JSONB.jsonb("{\"dictionaryGroups\":[{\"name\":\"Obligations\",\"colour\":\"#ff0000\",\"dictionaryTerms\":"
                        + "[{\"id\":\"" + UUID.randomUUID() + "\",\"name\":\"shall\",\"dictionaryTermType\":\"STRING\"}]}]}"))
                .returning(DICTIONARY.ID).fetchOne(DICTIONARY.ID);
        String username = createUser(workspaceId, List.of("user"), List.of());
        // The JWT is built in memory and never signed or parsed. It is passed through the server's
        // own converter, so the authentication holds whatever that converter derives from the
        // subject and the mcp scope. The request context is set up only after the authentication.
        Jwt jwt = Jwt.withTokenValue("t").header("alg", "RS256").subject(username).claim("scope", "mcp")
                .issuedAt(Instant.now()).expiresAt(Instant.now().plusSeconds(300)).build();
        SecurityContextHolder.getContext().setAuthentication(jwtConverter.convert(jwt));
        contextManager.initializeDefaultContext(username);
        return dictionaryId;
    }

    @Test
    void addedDocumentIsShreddedAndExportedToAnExcelDownload() throws Exception {
        int dictionaryId = signInAsMcpClient();

        McpDocumentUploadResult added = shreddingTools.addDocumentContent("Scope of work",
                "<p>The contractor shall deliver the monthly report.</p><p>Payment follows in 30 days.</p>", null, null, null);
        assertThat(added.entityType()).isEqualTo(EntityTypeEnum.MISC_ANALYSIS);
        // pollForWork runs on a pool thread, and get() blocks until it returns. The status is then
        // read up to 150 times at 200 ms intervals, about 30 s in all, and the loop stops early on
        // COMPLETED or FAILED.
        CompletableFuture.runAsync(queuePoll::pollForWork).get();
        String documentStatus = "QUEUED";
        for (int i = 0; i < 150 && !documentStatus.equals("COMPLETED") && !documentStatus.equals("FAILED"); i++) {
            Thread.sleep(200);
            documentStatus = shreddingTools.getDocumentStatus(added.documentId()).status();
        }
        assertThat(documentStatus).isEqualTo("COMPLETED");

        // Only the document id, the dictionary id and the name "Duties" are given. A shred-only
        // job ends with a report id but no file URL, unlike the export below.
        McpJobHandle shred = shreddingTools.shredDocument(added.documentId(), null, dictionaryId, null, null, "Duties");
        McpJobStatus shredded = awaitJob(shred.jobId());
        assertThat(shredded.status()).as(shredded.message()).isEqualTo("COMPLETE");
        assertThat(shredded.reportId()).isNotNull();
        assertThat(shredded.file().url()).isNull();

        // The export uses the report id from the finished shred, together with the entity type and
        // entity id returned when the document was added.
        McpJobHandle export = shreddingTools.exportShredExcel(shredded.reportId(), EntityTypeEnum.MISC_ANALYSIS, added.entityId(), null);
        McpJobStatus exported = awaitJob(export.jobId());
        assertThat(exported.status()).as(exported.message()).isEqualTo("COMPLETE");
        assertThat(exported.file().url()).startsWith("http://127.0.0.1:8080/mcp/support/report-download?token=");

        // The security context is cleared before the download, so the request carries no signed-in
        // authentication and relies only on the token in the link.
        SecurityContextHolder.clearContext();
        String link = exported.file().url().substring("http://127.0.0.1:8080".length());
        byte[] excel = mockMvc.perform(get(link)).andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", containsString("attachment")))
                .andReturn().getResponse().getContentAsByteArray();
        // The bytes are parsed as an XLSX workbook and all cell text is extracted, so the test
        // passes only if the shredded sentence reached a sheet.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(excel))) {
            assertThat(new XSSFExcelExtractor(workbook).getText()).contains("The contractor shall deliver the monthly report.");
        }
        // a link works once
        mockMvc.perform(get(link)).andExpect(status().isNotFound());
    }

    @Test
    void aShredAndExportWaitsForItsDocumentAndRunsThroughTheThreeJobs() throws Exception {
        int dictionaryId = signInAsMcpClient();

        // The combined job is created before the document has been analysed, so it starts in
        // WAITING_FOR_DOCUMENT. The single queue poll that follows lets the document be processed
        // while awaitJob drives the three jobs.
        McpJobHandle started = copilotTools.startDocumentShredExport("Statement of work",
                "The supplier shall keep the site safe.", null, dictionaryId, null, null, null);
        assertThat(started.status()).isEqualTo("WAITING_FOR_DOCUMENT");
        CompletableFuture.runAsync(queuePoll::pollForWork).get();
        McpJobStatus done = awaitJob(started.jobId());
        assertThat(done.status()).as(done.message()).isEqualTo("COMPLETE");
        assertThat(done.reportId()).isNotNull();
        assertThat(done.file().url()).contains("/mcp/support/report-download?token=");
    }

    /** Runs the workflow's Quartz jobs as Quartz's Spring job factory does, until the job ends. */
    private McpJobStatus awaitJob(String jobId) throws Exception {
        // The loop continues only while get_job_status reports RUNNING, and any other status
        // returns at once. Each of up to 150 rounds runs McpDocumentCheckJob, McpShredJob and
        // McpExportJob in that order, so a job can move through all three stages in one round, and
        // then sleeps 200 ms.
        McpJobStatus status = miscellanyTools.getJobStatus(jobId);
        for (int i = 0; i < 150 && status.status().equals("RUNNING"); i++) {
            for (Class<? extends Job> job : List.of(McpDocumentCheckJob.class, McpShredJob.class, McpExportJob.class)) {
                // createBean autowires a fresh instance of each job class on every round, and
                // execute receives a null JobExecutionContext.
                applicationContext.getAutowireCapableBeanFactory().createBean(job).execute(null);
            }
            Thread.sleep(200);
            status = miscellanyTools.getJobStatus(jobId);
        }
        return status;
    }
}
