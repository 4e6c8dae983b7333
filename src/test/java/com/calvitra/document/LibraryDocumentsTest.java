package com.calvitra.document;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Bulk upload, readability review and document activity. */
class LibraryDocumentsTest extends LibraryTest {

    private static final String PASSIVE_LONG = "The proposal was reviewed by the committee and the final decision "
            + "regarding the allocation of the remaining funds was postponed by the board until the auditors had "
            + "completed their examination of every account that had been opened during the previous financial year.";

    @Test
    void bulkUploadAnalysesTheSupportedFilesOfTheZip() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Bids", null);
        List<Integer> ids = upload(session, folderId,
                "a/plan.docx", docx("Our plan is simple.", "We deliver on time."),
                "notes.exe", "not a document".getBytes(StandardCharsets.UTF_8));

        assertThat(ids).hasSize(1);
        mockMvc.perform(get("/folders/" + folderId + "/" + ids.get(0)).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.docName").value("plan.docx"))
                .andExpect(jsonPath("$.wordCount").value(greaterThan(5)))
                .andExpect(jsonPath("$.paragraphCount").value(2));
    }

    @Test
    void bulkUploadAnalysesAWorkbook() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Prices", null);
        ByteArrayOutputStream workbook = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            book.createSheet("Prices").createRow(0).createCell(0).setCellValue("Dredging");
            book.write(workbook);
        }
        assertThat(upload(session, folderId, "prices.xlsx", workbook.toByteArray())).hasSize(1);
    }

    @Test
    void readabilityReviewFindsTheLongPassiveSentence() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Review", null);
        int documentId = upload(session, folderId, "r.docx", docx("Short and clear.", PASSIVE_LONG)).get(0);

        mockMvc.perform(get("/document/readability/summary/" + folderId).session(session))
                .andExpect(jsonPath("$.thresholdSettings").isNotEmpty());
        mockMvc.perform(get("/document/readability/summary/" + folderId + "/" + documentId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.issuesCount").value(1));
        mockMvc.perform(get("/document/readability/paragraphs/" + documentId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].index").value(2))
                .andExpect(jsonPath("$[0].issues").isNotEmpty());
        mockMvc.perform(get("/document/readability/paragraphs/" + documentId).param("allIssues", "true").session(session))
                .andExpect(jsonPath("$.length()").value(2));
    }

    @Test
    void readabilityMarksEachLongWordOnce() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Words", null);
        int documentId = upload(session, folderId, "w.docx",
                docx("The implementation team reviews the implementation of the plan every week.")).get(0);

        mockMvc.perform(get("/document/readability/paragraphs/" + documentId).param("allIssues", "true").session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].issues[?(@.issueType == 'longWords')].hits.length()").value(2));
    }

    @Test
    void documentActivityListsTheUploadAsJsonAndCsv() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "History", null);
        int documentId = upload(session, folderId, "h.docx", docx("Some text here.")).get(0);

        mockMvc.perform(get("/document/documentActivity").param("folderId", "" + folderId)
                        .param("documentId", "" + documentId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].event", hasItem(org.hamcrest.Matchers.containsString("h.docx"))));
        String csv = mockMvc.perform(get("/document/documentActivity/csv").param("folderId", "" + folderId)
                        .param("documentId", "" + documentId).param("filter", "").param("column", "EVENT_TIMESTAMP")
                        .param("order", "DESC").param("timezone", "Europe/Dublin").session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(csv).contains("h.docx");
        mockMvc.perform(get("/folders/folderActivity").param("folderId", "" + folderId).session(session))
                .andExpect(jsonPath("$[*].event", hasItem(org.hamcrest.Matchers.containsString("h.docx"))));
    }
}
