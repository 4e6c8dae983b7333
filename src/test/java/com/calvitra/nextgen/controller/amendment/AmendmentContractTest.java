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
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jooq.JSONB;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * Comparing two versions of a contract's document, reading the compare report (J60) and exporting it, directly and by
 * the compare-Excel job (J61); the contract's deletion removes the report.
 */
class AmendmentContractTest extends IntegrationTest {

    @Test
    void twoVersionsOfAContractDocumentAreComparedParagraphByParagraph() throws Exception {
        startWorkerPool();
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        int contractId = dsl.insertInto(CONTRACT).set(CONTRACT.WORKSPACE_ID, workspaceId).set(CONTRACT.NAME, "Harbour works")
                .returning(CONTRACT.ID).fetchOne(CONTRACT.ID);
        int original = document(contractId, "v1.docx", "Scope of works.", "Payment in 30 days.");
        int revised = document(contractId, "v2.docx", "Scope of works.", "Payment in 60 days.", "Penalties apply.");

        String base = "/nextgen/amendments/contract/" + contractId + "/compare-reports";
        mockMvc.perform(post(base).session(session).with(csrf()).param("originalDocumentId", "" + original)
                        .param("revisedDocumentId", "" + revised).param("reportName", "Payment terms"))
                .andExpect(status().isAccepted());
        String reports = "[]";
        for (int i = 0; i < 50 && reports.equals("[]"); i++) {
            Thread.sleep(200);
            reports = mockMvc.perform(get(base).session(session)).andReturn().getResponse().getContentAsString();
        }
        Number reportId = JsonPath.read(reports, "$[0].reportId");

        mockMvc.perform(get(base + "/" + reportId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("Payment terms"))
                .andExpect(jsonPath("$.changeSummary.Document.identical").value(1))
                .andExpect(jsonPath("$.changeSummary.Document.modified").value(1))
                .andExpect(jsonPath("$.changeSummary.Document.added").value(1))
                .andExpect(jsonPath("$.compareResults.Document[1].newContent.content").value("Payment in 60 days."));
        // J61: the stored comparison exported as a workbook
        byte[] workbook = mockMvc.perform(get(base + "/" + reportId + "/export").session(session))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        try (var excel = new XSSFWorkbook(new ByteArrayInputStream(workbook))) {
            assertThat(excel.getSheetAt(0).getRow(2).getCell(0).getStringCellValue()).isEqualTo("Scope of works.");
        }
        // J61: the compare-Excel job's /report? link downloads the same workbook
        String job = mockMvc.perform(get("/nextgen/amendments/contract/" + contractId + "/compare-excel/" + reportId).session(session))
                .andExpect(status().isAccepted()).andReturn().getResponse().getContentAsString();
        String link = awaitJobFile(((Number) JsonPath.read(job, "$.jobId")).longValue());
        try (var excel = new XSSFWorkbook(new ByteArrayInputStream(downloadReport(session, link)))) {
            assertThat(excel.getSheetAt(0).getRow(2).getCell(0).getStringCellValue()).isEqualTo("Scope of works.");
        }

        // deleting the contract takes its compare reports with it
        mockMvc.perform(delete("/nextgen/contract/" + contractId).session(session).with(csrf())).andExpect(status().isOk());
        assertThat(dsl.fetchExists(AMENDMENT_REPORT, AMENDMENT_REPORT.ID.eq(reportId.intValue()))).isFalse();
    }

    private int document(int contractId, String name, String... paragraphs) {
        int id = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, name).set(NEXTGEN_DOCUMENT.FILE_TYPE, "Word")
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        dsl.insertInto(CONTRACT_DOCS).set(CONTRACT_DOCS.CONTRACT_ID, contractId).set(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID, id).execute();
        for (int i = 0; i < paragraphs.length; i++) {
            dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, id)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, i)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.jsonb("{\"text\":\"" + paragraphs[i] + "\"}")).execute();
        }
        return id;
    }
}
