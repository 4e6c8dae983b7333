/*
 * Creates legacy reports for one uploaded library document and downloads them, using the folder,
 * upload and job helpers of LibraryTest. Each report is started by POST /report, which answers
 * with a job id; the job is awaited for its /report? link, and the file is fetched from that link.
 * The acronym workbook must list FAA with its expansion, and the annotated Word file must carry
 * comments, one of which mentions a long sentence. A second test sends a download file name that
 * leads out of the report directory and expects 400 with the file left in place.
 */
package com.calvitra.report;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.document.LibraryTest;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** A legacy report created as a background job (POST /report) and downloaded by its /report? link. */
class LegacyReportTest extends LibraryTest {

    @Test
    void theAcronymAndClearLanguageReportsOfALibraryDocumentAreCreatedAndDownloaded() throws Exception {
        // Uses a fresh workspace, so no other test's folders or documents are present.
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Reports", null);
        // The four paragraphs give an acronym with its expansion, a later use of that acronym, a
        // wordy sentence, and a long sentence that closes a paragraph after a short one; get(0)
        // takes the id of the single uploaded document.
        int documentId = upload(session, folderId, "faa.docx", docx(
                "The Federal Aviation Administration (FAA) regulates civil aviation.",
                "Every airline reports incidents to the FAA within one day.",
                "The contractor shall utilize resources in order to facilitate the implementation of the aforementioned requirements.",
                "Scope is set. The contractor shall provide all labour, materials, plant and supervision that are needed to dredge"
                        + " the outer basin of the harbour to the depth shown on the drawings before the end of the first season.")).get(0);

        // The downloaded bytes are parsed as an XLSX workbook, and the extractor flattens every
        // cell to plain text for the contains check.
        try (var workbook = new XSSFExcelExtractor(new XSSFWorkbook(new ByteArrayInputStream(
                downloadReport(session, report(session, "excelAcronyms", folderId, documentId)))))) {
            assertThat(workbook.getText()).contains("FAA", "Federal Aviation Administration");
        }
        // the clear-language comments of the document, long words among them, and the long sentence closing a paragraph
        try (var word = new XWPFDocument(new ByteArrayInputStream(
                downloadReport(session, report(session, "annotatedDocxClearLanguage", folderId, documentId))))) {
            // The annotated document must carry at least one comment.
            assertThat(word.getComments()).isNotEmpty();
            // At least one comment must mention a long sentence, which is meant to come from the
            // final paragraph.
            assertThat(Arrays.stream(word.getComments()).map(XWPFComment::getText)).anyMatch(text -> text.contains("long sentence"));
        }
    }

    /** Asks for the report and returns the /report? link its job completed with. */
    private String report(MockHttpSession session, String reportType, int folderId, int documentId) throws Exception {
        // The POST only starts a background job, and its response holds nothing but the job id.
        String accepted = mockMvc.perform(post("/report").session(session).with(csrf()).param("reportType", reportType)
                        .param("folderId", "" + folderId).param("docId", "" + documentId))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // jobId is read as a string and parsed to a long; awaitJobFile waits for the job and
        // returns the link it completed with.
        return awaitJobFile(Long.parseLong(JsonPath.read(accepted, "$.jobId")));
    }

    @Test
    void aReportFileNameOutsideTheReportDirectoryIsRefused() throws Exception {
        MockHttpSession session = session(createWorkspace());
        // The file lies in the system temp directory, outside the report directory.
        Path outside = Files.createTempFile(Path.of(System.getProperty("java.io.tmpdir")), "outside", ".xlsx");

        // A file name beginning with ".." and the platform separator points one level up; the
        // server answers 400 instead of serving the file.
        mockMvc.perform(get("/report").session(session).param("filename", ".." + File.separator + outside.getFileName())
                        .param("downloadFilename", "stolen.xlsx"))
                .andExpect(status().isBadRequest());
        // The file is checked to be still there and is then removed by the test itself.
        assertThat(outside).exists();
        Files.delete(outside);
    }
}
