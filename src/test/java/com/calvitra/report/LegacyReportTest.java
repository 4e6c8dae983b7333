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

import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** J152: a legacy report created as a background job (POST /report) and downloaded by its /report? link. */
class LegacyReportTest extends LibraryTest {

    @Test
    void theAcronymExcelReportOfALibraryDocumentIsCreatedAndDownloaded() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Reports", null);
        int documentId = upload(session, folderId, "faa.docx", docx(
                "The Federal Aviation Administration (FAA) regulates civil aviation.",
                "Every airline reports incidents to the FAA within one day.")).get(0);

        String accepted = mockMvc.perform(post("/report").session(session).with(csrf()).param("reportType", "excelAcronyms")
                        .param("folderId", "" + folderId).param("docId", "" + documentId))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        String link = awaitJobFile(Long.parseLong(JsonPath.read(accepted, "$.jobId")));

        try (var workbook = new XSSFExcelExtractor(new XSSFWorkbook(new ByteArrayInputStream(downloadReport(session, link))))) {
            assertThat(workbook.getText()).contains("FAA", "Federal Aviation Administration");
        }
    }

    @Test
    void aReportFileNameOutsideTheReportDirectoryIsRefused() throws Exception {
        MockHttpSession session = session(createWorkspace());
        Path outside = Files.createTempFile(Path.of(System.getProperty("java.io.tmpdir")), "outside", ".xlsx");

        mockMvc.perform(get("/report").session(session).param("filename", ".." + File.separator + outside.getFileName())
                        .param("downloadFilename", "stolen.xlsx"))
                .andExpect(status().isBadRequest());
        assertThat(outside).exists();
        Files.delete(outside);
    }
}
