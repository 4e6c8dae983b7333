/*
 * Tests acronym reports built for a misc analysis. A document with paragraphs is attached
 * directly, and the report request is accepted with 202. The test then polls the report list until
 * it is no longer empty, with the work done on a worker pool started before each test. The report
 * is then opened, renamed, locked, regenerated, unlocked, exported to Excel and deleted. A second
 * test stores an acronym result straight on a document version and reads it back through the
 * document-editor endpoint.
 */
package com.calvitra.nextgen.reports;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_VERSION;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jooq.JSONB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Acronym reports of a misc analysis: create, list, open, rename, lock, regenerate, unlock, delete and the Excel export; a document-editor version's acronyms. */
class AcronymReportTest extends IntegrationTest {

    @BeforeEach
    void startWorkers() {
        // The worker pool must be running before any request, since generation and regeneration
        // answer 202 and finish later.
        startWorkerPool();
    }

    @Test
    void anAcronymReportFindsTheDefinedAcronymAndIsManagedAndExported() throws Exception {
        MockHttpSession session = login(createLicensedUser(), PASSWORD);
        String created = mockMvc.perform(post("/api/nextgen/misc-analysis").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Port study\"}"))
                .andReturn().getResponse().getContentAsString();
        int analysisId = JsonPath.read(created, "$.id");
        // The first paragraph defines PA in parentheses after Port Authority, and the second only
        // uses it; the report must list PA.
        int docId = document(analysisId, "The Port Authority (PA) runs the harbour.", "The PA also owns the basin.");

        String base = "/nextgen/acronym/misc-analysis/" + analysisId;
        mockMvc.perform(post(base).session(session).with(csrf()).param("nextgenDocumentId", "" + docId).param("reportName", "Acronyms"))
                .andExpect(status().isAccepted());
        // Polls up to 50 times at 200 ms, about 10 s in all, until the list is no longer the empty
        // JSON array. If it stays empty, the read of $[0].id below fails.
        String reports = "[]";
        for (int i = 0; i < 50 && reports.equals("[]"); i++) {
            Thread.sleep(200);
            reports = mockMvc.perform(get(base + "/reports").session(session)).andReturn().getResponse().getContentAsString();
        }
        // The report URL is built from the id of the first report in the list.
        String report = base + "/report/" + JsonPath.read(reports, "$[0].id");

        mockMvc.perform(get(report).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.acronymResults.acronyms[*].name", hasItem("PA")));
        mockMvc.perform(put(report + "/name").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Harbour acronyms\"}"))
                .andExpect(status().isOk());
        mockMvc.perform(get(report + "/lock").session(session)).andExpect(status().isOk());
        // regenerating takes the held lock and leaves the report unlocked
        mockMvc.perform(post(report + "/regenerate").session(session).with(csrf())).andExpect(status().isAccepted());
        // locked starts true, so the loop runs at least once. It polls the report's locked flag
        // for up to about 10 s, until regeneration has released the lock.
        boolean locked = true;
        for (int i = 0; i < 50 && locked; i++) {
            Thread.sleep(200);
            // Boolean.TRUE.equals counts a null flag as unlocked.
            locked = Boolean.TRUE.equals(JsonPath.read(
                    mockMvc.perform(get(report).session(session)).andReturn().getResponse().getContentAsString(), "$.locked"));
        }
        assertThat(locked).isFalse();
        // Once regeneration is done, the lock can be taken and released again, and each call
        // answers 200.
        mockMvc.perform(get(report + "/lock").session(session)).andExpect(status().isOk());
        mockMvc.perform(get(report + "/unlock").session(session)).andExpect(status().isOk());
        // The excel endpoint answers a JSON string holding a link, read at $ and handed to
        // downloadReport to get the workbook bytes.
        String link = JsonPath.read(mockMvc.perform(get(report + "/excel").session(session)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(), "$");
        try (var workbook = new XSSFExcelExtractor(new XSSFWorkbook(new ByteArrayInputStream(downloadReport(session, link))))) {
            assertThat(workbook.getText()).contains("Port Authority");
        }
        // The rename has persisted: the list shows Harbour acronyms.
        mockMvc.perform(get(base + "/reports").session(session)).andExpect(jsonPath("$[0].name").value("Harbour acronyms"));
        mockMvc.perform(delete(report).session(session).with(csrf())).andExpect(status().is2xxSuccessful());
        // Deleting the only report leaves the list empty.
        mockMvc.perform(get(base + "/reports").session(session)).andExpect(jsonPath("$").isEmpty());
    }

    @Test
    void theStoredAcronymsOfADocumentEditorVersionAreShown() throws Exception {
        MockHttpSession session = login(createLicensedUser(), PASSWORD);
        String created = mockMvc.perform(post("/api/nextgen/misc-analysis").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Port study\"}"))
                .andReturn().getResponse().getContentAsString();
        int analysisId = JsonPath.read(created, "$.id");
        // The document gets no paragraphs here, because the acronyms come from the result stored
        // on the version.
        int docId = document(analysisId);
        // The stored result holds one acronym, PA, defined as Port Authority, with empty statuses,
        // occurrences and expansions, and failed set to false.
        int versionId = dsl.insertInto(NEXTGEN_DOCUMENT_VERSION).set(NEXTGEN_DOCUMENT_VERSION.DOC_ID, docId).set(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER, 1)
                .set(NEXTGEN_DOCUMENT_VERSION.ACRONYM_RESULT, JSONB.jsonb("{\"ignoredCount\":0,\"failed\":false,\"acronyms\":[{\"acronym\":\"PA\","
                        + "\"definition\":\"Port Authority\",\"statuses\":[],\"occurrences\":[],\"expansions\":[]}]}"))
                .returning(NEXTGEN_DOCUMENT_VERSION.ID).fetchOne(NEXTGEN_DOCUMENT_VERSION.ID);
        // The path names the analysis, the document and the version. available must be true and
        // the stored definition must be read back.
        mockMvc.perform(get("/nextgen/document-editors/misc-analysis/" + analysisId + "/" + docId + "/acronyms/" + versionId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.available").value(true))
                .andExpect(jsonPath("$.acronyms[0].definition").value("Port Authority"));
    }

    /**
     * Inserts a Word document, links it to the analysis, and writes one paragraph row per string,
     * with index i counting from 0 and the text in the STATS JSON. The text is placed into that
     * JSON as it is, so a paragraph must hold no double quote or backslash.
     */
    private int document(int analysisId, String... paragraphs) {
        int id = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, "study.docx").set(NEXTGEN_DOCUMENT.FILE_TYPE, "Word")
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        dsl.insertInto(MISC_ANALYSIS_DOCS).set(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, analysisId).set(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID, id).execute();
        for (int i = 0; i < paragraphs.length; i++) {
            dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, id)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, i)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.jsonb("{\"text\":\"" + paragraphs[i] + "\"}")).execute();
        }
        return id;
    }
}
