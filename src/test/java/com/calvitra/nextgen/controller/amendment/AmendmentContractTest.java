/*
 * Three tests compare two versions of a contract's document through background jobs, so each first
 * starts the worker pool and polls until the report appears. The first inserts two Word-like
 * documents paragraph by paragraph, compares them, reads the change summary, exports the report
 * directly and through the compare-Excel job, then deletes the contract and checks the report went
 * with it. The second and third create the contract over HTTP, build workbooks in memory, upload
 * them through the document queue with uploadWorkbook, and compare them cell by cell with each
 * sheet as its own part. The third uses a streaming workbook so the compared text comes from
 * inline strings.
 */
package com.calvitra.nextgen.controller.amendment;

import static com.calvitra.documentstore.db.Tables.AMENDMENT_REPORT;
import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.queue.service.DocumentQueuePollService;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jooq.JSONB;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Comparing two versions of a contract's document, reading the compare report and exporting it, directly and by the
 * compare-Excel job; the contract's deletion removes the report; two uploaded versions of a workbook compared cell by
 * cell, sheet by sheet.
 */
class AmendmentContractTest extends IntegrationTest {

    /**
     * Polled by hand in uploadWorkbook so the queued upload is picked up at once.
     */
    @Autowired
    private DocumentQueuePollService pollService;

    @Test
    void twoVersionsOfAContractDocumentAreComparedParagraphByParagraph() throws Exception {
        // Started before any compare request, since comparisons, exports and uploads run as
        // background work.
        startWorkerPool();
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        int contractId = dsl.insertInto(CONTRACT).set(CONTRACT.WORKSPACE_ID, workspaceId).set(CONTRACT.NAME, "Harbour works")
                .returning(CONTRACT.ID).fetchOne(CONTRACT.ID);
        // Two paragraphs; v2 keeps the first, changes the second and adds a third.
        int original = document(contractId, "v1.docx", "Scope of works.", "Payment in 30 days.");
        // Against v1 this gives one identical, one modified and one added paragraph, the 1, 1, 1
        // checked below.
        int revised = document(contractId, "v2.docx", "Scope of works.", "Payment in 60 days.", "Penalties apply.");

        // Create, list, read and export of compare reports all hang off this path.
        String base = "/nextgen/amendments/contract/" + contractId + "/compare-reports";
        // 202 means the comparison runs in the background and must be polled for.
        mockMvc.perform(post(base).session(session).with(csrf()).param("originalDocumentId", "" + original)
                        .param("revisedDocumentId", "" + revised).param("reportName", "Payment terms"))
                .andExpect(status().isAccepted());
        // Starting from "[]" forces at least one poll.
        String reports = "[]";
        // Up to 50 polls 200 ms apart, about ten seconds; an empty list after that makes the read
        // of $[0] fail.
        for (int i = 0; i < 50 && reports.equals("[]"); i++) {
            Thread.sleep(200);
            reports = mockMvc.perform(get(base).session(session)).andReturn().getResponse().getContentAsString();
        }
        // Held as a Number because JsonPath may return Integer or Long; it is used as text in URLs
        // and via intValue for the database check.
        Number reportId = JsonPath.read(reports, "$[0].reportId");

        // Document is the part name for paragraph text; entry [1] is the modified pair, whose new
        // side is the 60-day payment term.
        mockMvc.perform(get(base + "/" + reportId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("Payment terms"))
                .andExpect(jsonPath("$.changeSummary.Document.identical").value(1))
                .andExpect(jsonPath("$.changeSummary.Document.modified").value(1))
                .andExpect(jsonPath("$.changeSummary.Document.added").value(1))
                .andExpect(jsonPath("$.compareResults.Document[1].newContent.content").value("Payment in 60 days."));
        // the stored comparison exported as a workbook
        byte[] workbook = mockMvc.perform(get(base + "/" + reportId + "/export").session(session))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        // Row index 2, column 0 of the first sheet must hold the first compared paragraph, "Scope
        // of works.".
        try (var excel = new XSSFWorkbook(new ByteArrayInputStream(workbook))) {
            assertThat(excel.getSheetAt(0).getRow(2).getCell(0).getStringCellValue()).isEqualTo("Scope of works.");
        }
        // the compare-Excel job's /report? link downloads the same workbook
        String job = mockMvc.perform(get("/nextgen/amendments/contract/" + contractId + "/compare-excel/" + reportId).session(session))
                .andExpect(status().isAccepted()).andReturn().getResponse().getContentAsString();
        // The job id from the 202 body is waited on until the job yields a link, which
        // downloadReport then fetches with the session.
        String link = awaitJobFile(((Number) JsonPath.read(job, "$.jobId")).longValue());
        // The job's workbook must match the direct export at the same cell.
        try (var excel = new XSSFWorkbook(new ByteArrayInputStream(downloadReport(session, link)))) {
            assertThat(excel.getSheetAt(0).getRow(2).getCell(0).getStringCellValue()).isEqualTo("Scope of works.");
        }

        // deleting the contract takes its compare reports with it
        mockMvc.perform(delete("/nextgen/contract/" + contractId).session(session).with(csrf())).andExpect(status().isOk());
        // AMENDMENT_REPORT is keyed by int, hence intValue on the JSON number.
        assertThat(dsl.fetchExists(AMENDMENT_REPORT, AMENDMENT_REPORT.ID.eq(reportId.intValue()))).isFalse();
    }

    @Test
    void twoUploadedVersionsOfAContractWorkbookAreComparedCellByCell() throws Exception {
        // Each test starts the pool itself, since none relies on another running first.
        startWorkerPool();
        MockHttpSession session = login(createUser(createWorkspace(), List.of("user"), List.of()), PASSWORD);
        // Created over HTTP (201), unlike the first test's database insert, and its id is read
        // back from the JSON.
        int contractId = JsonPath.read(mockMvc.perform(post("/nextgen/contract").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"contractName\":\"Harbour works\",\"contractId\":\"HW-2\"}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString(), "$.id");
        // v1 holds Prices rows Item/Price, Dredging 1000, Piling 2000 and Survey 300 with no fifth
        // row, and one term.
        int original = uploadWorkbook(session, contractId, "prices-v1.xlsx", workbook("2000", List.of("Payment in 30 days.")));
        // v2 raises Piling to 2500 (cell B3), adds Fencing 700 as a fifth row and a second term.
        int revised = uploadWorkbook(session, contractId, "prices-v2.xlsx",
                workbook("2500", List.of("Payment in 60 days.", "Retention 5%."), "Fencing", "700"));

        // Upload, compare and report routes for this contract share this prefix.
        String base = "/nextgen/amendments/contract/" + contractId;
        // The compare-Excel request names the two uploaded documents and the report name.
        mockMvc.perform(post(base + "/compare-excel").session(session).with(csrf()).param("originalDocumentId", "" + original)
                        .param("revisedDocumentId", "" + revised).param("reportName", "Prices"))
                .andExpect(status().isAccepted());
        // Same polling as the first test, at most about ten seconds.
        String reports = "[]";
        for (int i = 0; i < 50 && reports.equals("[]"); i++) {
            Thread.sleep(200);
            reports = mockMvc.perform(get(base + "/compare-reports").session(session)).andReturn().getResponse().getContentAsString();
        }
        // Expected counts: Prices has one modified cell (B3, 2000 to 2500) and two added cells (A5
        // Fencing, B5 700); Terms has A1 modified (30 to 60 days) and A2 added; no Document part
        // appears.
        Number reportId = JsonPath.read(reports, "$[0].reportId");
        // each sheet is a part, its changed cells named by their references; a row added at the end of the last sheet is in that sheet
        mockMvc.perform(get(base + "/compare-reports/" + reportId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.changeSummary.Prices.modified").value(1))
                .andExpect(jsonPath("$.changeSummary.Prices.added").value(2))
                .andExpect(jsonPath("$.changeSummary.Terms.modified").value(1))
                .andExpect(jsonPath("$.changeSummary.Terms.added").value(1))
                .andExpect(jsonPath("$.changeSummary.Document").doesNotExist())
                .andExpect(jsonPath("$.compareResults.Prices[?(@.status == 'MODIFIED')].newLocation").value("B3"))
                .andExpect(jsonPath("$.compareResults.Prices[?(@.status == 'MODIFIED')].oldContent.content").value("2000"))
                .andExpect(jsonPath("$.compareResults.Prices[?(@.status == 'MODIFIED')].newContent.content").value("2500"))
                .andExpect(jsonPath("$.compareResults.Terms[0].newContent.content").value("Payment in 60 days."));
        // the compare-Excel job's workbook holds a sheet of each, the changed cell marked
        String job = mockMvc.perform(get(base + "/compare-excel/" + reportId).session(session))
                .andExpect(status().isAccepted()).andReturn().getResponse().getContentAsString();
        // The job id is waited on and the resulting link downloaded as in the first test.
        String link = awaitJobFile(((Number) JsonPath.read(job, "$.jobId")).longValue());
        try (var excel = new XSSFWorkbook(new ByteArrayInputStream(downloadReport(session, link)))) {
            // The exported workbook is expected to keep the sheet name Prices.
            XSSFSheet prices = excel.getSheet("Prices");
            // Row index 7 of the Prices sheet carries the new piling price in column 1.
            assertThat(prices.getRow(7).getCell(1).getStringCellValue()).isEqualTo("2500");
            // Column 2 of that row marks the change as MODIFIED.
            assertThat(prices.getRow(7).getCell(2).getStringCellValue()).isEqualTo("MODIFIED");
            // The Terms sheet must be present as well.
            assertThat(excel.getSheet("Terms")).isNotNull();
        }
    }

    @Test
    void workbooksWrittenWithInlineStringsAreComparedByTheirText() throws Exception {
        // The pool is started here too, before the upload and the compare.
        startWorkerPool();
        MockHttpSession session = login(createUser(createWorkspace(), List.of("user"), List.of()), PASSWORD);
        int contractId = JsonPath.read(mockMvc.perform(post("/nextgen/contract").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"contractName\":\"Quay works\",\"contractId\":\"QW-1\"}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString(), "$.id");
        // The two versions differ only in the text of cell A1 on the Terms sheet.
        int original = uploadWorkbook(session, contractId, "terms-v1.xlsx", inlineStringWorkbook("Payment in 30 days."));
        // Only the term text differs from the first workbook.
        int revised = uploadWorkbook(session, contractId, "terms-v2.xlsx", inlineStringWorkbook("Payment in 60 days."));

        // Same route prefix as the previous test.
        String base = "/nextgen/amendments/contract/" + contractId;
        // Compared by the same compare-Excel request as the previous test.
        mockMvc.perform(post(base + "/compare-excel").session(session).with(csrf()).param("originalDocumentId", "" + original)
                        .param("revisedDocumentId", "" + revised).param("reportName", "Terms"))
                .andExpect(status().isAccepted());
        // Polls up to 50 times 200 ms apart, as in the other tests.
        String reports = "[]";
        for (int i = 0; i < 50 && reports.equals("[]"); i++) {
            Thread.sleep(200);
            reports = mockMvc.perform(get(base + "/compare-reports").session(session)).andReturn().getResponse().getContentAsString();
        }
        // Seeing the revised text as new content shows the inline-string cells were read as text.
        mockMvc.perform(get(base + "/compare-reports/" + JsonPath.read(reports, "$[0].reportId")).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.compareResults.Terms[0].newContent.content").value("Payment in 60 days."));
    }

    /** A streaming workbook, which writes its text as inline strings, with the term given on a sheet "Terms". */
    private static byte[] inlineStringWorkbook(String term) throws Exception {
        // try-with-resources closes the workbook and the stream once the bytes are taken.
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // One sheet, one row, one cell holding the term.
            workbook.createSheet("Terms").createRow(0).createCell(0).setCellValue(term);
            // Writing into the in-memory stream gives the bytes that are uploaded.
            workbook.write(out);
            return out.toByteArray();
        }
    }

    /** A workbook with a price list (the piling price given, and extra rows) and a sheet of the terms given. */
    private static byte[] workbook(String pilingPrice, List<String> terms, String... extraRow) throws Exception {
        // Both resources close after the bytes are copied out.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The first sheet of the workbook.
            XSSFSheet prices = workbook.createSheet("Prices");
            // extraRow is varargs, so with no arguments the fifth entry is a zero-length array and
            // no fifth row is created; the price sheet then has four rows.
            String[][] rows = {{"Item", "Price"}, {"Dredging", "1000"}, {"Piling", pilingPrice}, {"Survey", "300"}, extraRow};
            for (int r = 0; r < rows.length; r++) {
                // Column 0 creates the row and later columns fetch it, so every row must have a
                // first cell; an empty extraRow adds no cells.
                for (int c = 0; c < rows[r].length; c++) {
                    (c == 0 ? prices.createRow(r) : prices.getRow(r)).createCell(c).setCellValue(rows[r][c]);
                }
            }
            // The terms go one per row in column A, so the list size is the row count.
            XSSFSheet termsSheet = workbook.createSheet("Terms");
            for (int r = 0; r < terms.size(); r++) {
                termsSheet.createRow(r).createCell(0).setCellValue(terms.get(r));
            }
            // The whole workbook is written to memory for upload.
            workbook.write(out);
            return out.toByteArray();
        }
    }

    /** Uploads a file to the contract through the document queue and returns its document once analysed. */
    private int uploadWorkbook(MockHttpSession session, int contractId, String name, byte[] content) throws Exception {
        // The SHA-256 hex is sent both at initialize and with the chunk, so both must be taken
        // from the same bytes.
        String hash = DigestUtils.sha256Hex(content);
        // Declares one local file for the CONTRACT entity, with its size as the byte length and a
        // single chunk.
        String initialized = mockMvc.perform(post("/document/queue/initialize").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"entityId\":" + contractId + ",\"entityType\":\"CONTRACT\",\"files\":[{\"fileName\":\"" + name
                                + "\",\"fileSize\":" + content.length + ",\"totalChunks\":1,\"hash\":\"" + hash
                                + "\",\"fileSourceEnum\":\"LOCAL\"}]}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The queue id is used to poll status; the file's own id, files[0].id, is sent separately
        // as fileUploadId.
        int queueId = JsonPath.read(initialized, "$.documents.files[0].documentQueueId");
        // the web app follows the upload's progress on its stream
        mockMvc.perform(get("/document/queue/stream/connect").param("flowId", (String) JsonPath.read(initialized, "$.flowId"))
                .session(session)).andExpect(request().asyncStarted());
        // With totalChunks 1 the whole content goes as chunk 0, carrying the same name, hash and
        // entity as initialize.
        mockMvc.perform(multipart("/document/queue/upload/chunk")
                        .file(new MockMultipartFile("file", name, "application/octet-stream", content))
                        .param("fileHash", hash).param("fileName", name).param("chunkIndex", "0")
                        .param("fileUploadId", "" + JsonPath.read(initialized, "$.documents.files[0].id"))
                        .param("entityId", "" + contractId).param("entityType", "CONTRACT")
                        .session(session).with(csrf()))
                .andExpect(status().isOk());
        // Triggers the queue poll once so processing starts without waiting for a schedule.
        pollService.pollForWork();
        // Starting empty makes the loop poll at least once.
        String queued = "";
        // Up to 100 polls 200 ms apart, about twenty seconds; the match is on the exact JSON text
        // with no spaces.
        for (int i = 0; i < 100 && !queued.contains("\"status\":\"COMPLETED\""); i++) {
            // Pause before each status read.
            Thread.sleep(200);
            // Status is read through the API by queue id.
            queued = mockMvc.perform(get("/document/queue/status/" + queueId).session(session)).andReturn().getResponse().getContentAsString();
        }
        // If the upload never completed, this field is missing and the read fails the test.
        return JsonPath.read(queued, "$.document.nextgenDocumentId");
    }

    /**
     * Inserts a Word document with the given paragraphs straight into the database and links it to
     * the contract, bypassing upload; each paragraph is spliced into JSON unescaped, so it must
     * contain no quote or backslash.
     */
    private int document(int contractId, String name, String... paragraphs) {
        // The document row itself, returning its generated id.
        int id = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, name).set(NEXTGEN_DOCUMENT.FILE_TYPE, "Word")
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        // CONTRACT_DOCS makes the document belong to the contract, so compare requests under that
        // contract can use it.
        dsl.insertInto(CONTRACT_DOCS).set(CONTRACT_DOCS.CONTRACT_ID, contractId).set(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID, id).execute();
        // Each paragraph's INDEX is its position in the argument list, which fixes the order
        // compared.
        for (int i = 0; i < paragraphs.length; i++) {
            dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, id)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, i)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.jsonb("{\"text\":\"" + paragraphs[i] + "\"}")).execute();
        }
        // The id passed back is what the compare request names as original or revised.
        return id;
    }
}
