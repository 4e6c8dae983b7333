/*
 * The document queue: a client upload of two files into an opportunity is initialised, one
 * is sent as one chunk and queued; their progress and the finished item's status are read
 * back; the scheduled poll claims it for processing, and the error sweep fails a document
 * stuck in processing; the flow's events reach its stream once.
 */
package com.calvitra.queue.controller;

import static com.calvitra.documentstore.db.Tables.DOCUMENT_QUEUE;
import static com.calvitra.documentstore.db.Tables.DOCUMENT_QUEUE_STATUS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.STYLE_GUIDE;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.queue.service.DocumentQueuePollService;
import com.calvitra.sse.service.EnhancedSseService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Relies on the IntegrationTest base for mockMvc, dsl, the workspace and user helpers, and logging
 * in.
 */
class DocumentQueueControllerTest extends IntegrationTest {

    /**
     * Its byte length is sent as fileSize and its SHA-256 as hash, so the single chunk uploaded
     * later matches what the initialize call declared.
     */
    private static final byte[] CONTENT = "The contractor shall deliver the plan.\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Called directly, so the test does not wait for the scheduled run.
     */
    @Autowired
    private DocumentQueuePollService pollService;

    /**
     * Its pending-message sweep is run by hand, twice, to check that events are not delivered
     * twice.
     */
    @Autowired
    private EnhancedSseService sseService;

    /**
     * These three fields are set afresh before each test, so no test sees another's workspace or
     * opportunity.
     */
    private int workspaceId;
    private MockHttpSession session;
    private int opportunityId;

    @BeforeEach
    void userWithOpportunity() throws Exception {
        // The pool is started first so that a queue item claimed by the poll can leave PROCESSING;
        // the wait loop in the first test depends on that.
        startWorkerPool();
        workspaceId = createWorkspace();
        session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // The opportunity takes the workspace's default style guide through a subselect, and
        // returning with fetchOne yields the generated id.
        opportunityId = dsl.insertInto(OPPORTUNITY).set(OPPORTUNITY.WORKSPACE_ID, workspaceId)
                .set(OPPORTUNITY.TITLE, "Queue target")
                .set(OPPORTUNITY.STYLE_GUIDE_ID, dsl.select(STYLE_GUIDE.ID).from(STYLE_GUIDE)
                        .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId)).and(STYLE_GUIDE.IS_DEFAULT))
                .returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);
    }

    @Test
    void uploadIsQueuedTrackedAndClaimed() throws Exception {
        String hash = DigestUtils.sha256Hex(CONTENT);
        // Two files are declared, each with one chunk; later.txt is declared as 3 bytes with the
        // hash of "abc" but is never sent, so it keeps the UPLOADING status.
        String request = "{\"entityId\":" + opportunityId + ",\"entityType\":\"OPPORTUNITY\",\"files\":[{"
                + "\"fileName\":\"plan.txt\",\"fileSize\":" + CONTENT.length + ",\"totalChunks\":1,"
                + "\"hash\":\"" + hash + "\",\"fileSourceEnum\":\"LOCAL\"},{\"fileName\":\"later.txt\",\"fileSize\":3,"
                + "\"totalChunks\":1,\"hash\":\"" + DigestUtils.sha256Hex("abc") + "\",\"fileSourceEnum\":\"LOCAL\"}]}";
        // plan.txt appearing first in filesToBeUploadedFromLocal means the server does not already
        // hold a file with that hash.
        JsonNode initialized = new ObjectMapper().readTree(mockMvc.perform(post("/document/queue/initialize")
                        .session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(request))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.filesToBeUploadedFromLocal[0]").value("plan.txt"))
                .andReturn().getResponse().getContentAsString());
        // The first entry is plan.txt: its upload id goes with the chunk, its queue id names the
        // database row, and the flow id ties the event stream to this upload.
        long fileUploadId = initialized.path("documents").path("files").get(0).path("id").asLong();
        long queueId = initialized.path("documents").path("files").get(0).path("documentQueueId").asLong();
        String flowId = initialized.path("flowId").asText();

        // Before any chunk is sent, the in-progress view shows this flow with both files still
        // UPLOADING.
        mockMvc.perform(get("/document/queue/status/in-progress").session(session))
                .andExpect(jsonPath("$.flowId").value(flowId))
                .andExpect(jsonPath("$.files[0].status").value("UPLOADING"))
                .andExpect(jsonPath("$.files[1].status").value("UPLOADING"));
        // The stream is connected before the chunk is sent, so the flow's events have an open
        // receiver; asyncStarted shows that the response stays open.
        MvcResult stream = mockMvc.perform(get("/document/queue/stream/connect").param("flowId", flowId).session(session))
                .andExpect(request().asyncStarted()).andReturn();

        // Because totalChunks is 1, chunk 0 carries the whole file, and the server assembles it
        // and queues it on receipt.
        mockMvc.perform(multipart("/document/queue/upload/chunk")
                        .file(new MockMultipartFile("file", "plan.txt", "text/plain", CONTENT))
                        .param("fileHash", hash).param("fileName", "plan.txt").param("chunkIndex", "0")
                        .param("fileUploadId", String.valueOf(fileUploadId))
                        .param("entityId", String.valueOf(opportunityId)).param("entityType", "OPPORTUNITY")
                        .session(session).with(csrf()))
                .andExpect(status().isOk());
        // assembled and queued; the scheduled poll may already have claimed it
        assertThat(processingStatus(queueId)).isIn("QUEUED", "PROCESSING", "COMPLETED", "FAILED");
        // The single-item status endpoint finds the row by its queue id and reports the file name.
        mockMvc.perform(get("/document/queue/status/" + queueId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("plan.txt"));

        // Once the poll has run, the item can no longer be QUEUED.
        pollService.pollForWork();
        assertThat(processingStatus(queueId)).isIn("PROCESSING", "COMPLETED", "FAILED");
        // A PROCESSING entry must remain in the status history even when the item has already
        // finished.
        assertThat(dsl.fetchExists(DOCUMENT_QUEUE_STATUS, DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID.eq(queueId)
                .and(DOCUMENT_QUEUE_STATUS.STATUS.eq("PROCESSING")))).isTrue();
        // The loop waits at most 100 × 100 ms, that is 10 s, for COMPLETED or FAILED; if neither
        // comes, the next check compares against whatever the row then holds.
        for (int i = 0; i < 100 && !List.of("COMPLETED", "FAILED").contains(processingStatus(queueId)); i++) {
            Thread.sleep(100);
        }
        // The status the endpoint reports must equal the processing_status column of the row.
        mockMvc.perform(get("/document/queue/status/" + queueId).session(session))
                .andExpect(jsonPath("$.status").value(processingStatus(queueId)));

        // the flow's stored events reach the stream once, however often the pending sweep runs
        sseService.deliverPendingMessages();
        // A second sweep straight after the first would resend any event not marked as delivered,
        // and that would show up as a repeated id line.
        sseService.deliverPendingMessages();
        // Each event delivered on the stream carries an "id:" line, and only those lines are kept.
        List<String> ids = stream.getResponse().getContentAsString().lines().filter(l -> l.startsWith("id:")).toList();
        assertThat(ids).isNotEmpty().doesNotHaveDuplicates();
    }

    @Test
    void aChangedFileOfTheSameNameIsUploadedAgain() throws Exception {
        // The %s placeholder takes the hash, so both calls describe plan.txt with the same size
        // but different content.
        String request = "{\"entityId\":" + opportunityId + ",\"entityType\":\"OPPORTUNITY\",\"files\":[{"
                + "\"fileName\":\"plan.txt\",\"fileSize\":3,\"totalChunks\":1,\"hash\":\"%s\",\"fileSourceEnum\":\"LOCAL\"}]}";
        // The first initialization, with the hash of "abc", yields the queue id of plan.txt.
        long queueId = new ObjectMapper().readTree(mockMvc.perform(post("/document/queue/initialize").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(request.formatted(DigestUtils.sha256Hex("abc"))))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString())
                .path("documents").path("files").get(0).path("documentQueueId").asLong();
        // Marking every status row of that item COMPLETED makes it look as if the first version
        // was fully processed.
        dsl.update(DOCUMENT_QUEUE_STATUS).set(DOCUMENT_QUEUE_STATUS.STATUS, "COMPLETED")
                .where(DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID.eq(queueId)).execute();

        // The hash of "abd" differs from the first, so plan.txt is listed for upload again; a
        // known name alone does not mark a file as done.
        mockMvc.perform(post("/document/queue/initialize").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(request.formatted(DigestUtils.sha256Hex("abd"))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.filesToBeUploadedFromLocal[0]").value("plan.txt"));
    }

    @Test
    void documentsStuckInProcessingAreFailed() {
        // The row is written straight in PROCESSING, without any upload behind it.
        long stuck = dsl.insertInto(DOCUMENT_QUEUE).set(DOCUMENT_QUEUE.NAME, "stuck.txt")
                .set(DOCUMENT_QUEUE.HASH, "abc").set(DOCUMENT_QUEUE.USER_ID, "someone@example.com")
                .set(DOCUMENT_QUEUE.WORKSPACE_ID, workspaceId).set(DOCUMENT_QUEUE.FILE_SOURCE, "LOCAL")
                .set(DOCUMENT_QUEUE.PROCESSING_STATUS, "PROCESSING")
                .returning(DOCUMENT_QUEUE.ID).fetchOne(DOCUMENT_QUEUE.ID);
        // Its PROCESSING status entry is dated 45 minutes back, which is old enough that the error
        // sweep treats it as stuck.
        dsl.insertInto(DOCUMENT_QUEUE_STATUS).set(DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID, stuck)
                .set(DOCUMENT_QUEUE_STATUS.STATUS, "PROCESSING")
                .set(DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP, LocalDateTime.now().minusMinutes(45)).execute();

        // Runs the error sweep directly rather than waiting for its schedule.
        pollService.pollForErrors();

        assertThat(processingStatus(stuck)).isEqualTo("FAILED");
    }

    /**
     * Reads the processing_status column of one queue row; fetchOne gives null when there is no
     * row with that id.
     */
    private String processingStatus(long queueId) {
        return dsl.select(DOCUMENT_QUEUE.PROCESSING_STATUS).from(DOCUMENT_QUEUE)
                .where(DOCUMENT_QUEUE.ID.eq(queueId)).fetchOne(DOCUMENT_QUEUE.PROCESSING_STATUS);
    }
}
