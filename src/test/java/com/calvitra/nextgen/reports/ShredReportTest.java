/*
 * Drives the shredding feature over HTTP with MockMvc, with the database rows it reads inserted
 * directly through jOOQ. Each test creates a workspace and a logged-in user, a misc analysis
 * holding one document and its paragraphs, a dictionary with the single term "shall" and a
 * shredding template. It then starts a shred and polls the analysis's report list until background
 * work has produced a report. The first test takes that report through review, sections, lock,
 * rename, Excel export and delete; the second exports with a phrase to ignore and checks the
 * workbook's sheets.
 */
package com.calvitra.nextgen.reports;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static org.assertj.core.api.Assertions.assertThat;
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

/** Shred reports of a misc analysis: create, list, rename, delete, review and the Excel export. */
class ShredReportTest extends IntegrationTest {

    /**
     * The shred list has to be polled and the export answers 202 with a job id, so both tests
     * depend on background processing; the worker pool is started before each test for that.
     */
    @BeforeEach
    void startWorkers() {
        startWorkerPool();
    }

    @Test
    void aDocumentIsShreddedWithADictionaryReviewedExportedAndDeleted() throws Exception {
        int workspaceId = createWorkspace();
        // The user gets the roles "user" and "dictionary" and an empty second list, and the
        // returned session is passed to every request that follows, so all of them run as this
        // user.
        MockHttpSession session = login(createUser(workspaceId, List.of("user", "dictionary"), List.of()), PASSWORD);
        String created = mockMvc.perform(post("/api/nextgen/misc-analysis").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Tender review\"}"))
                .andReturn().getResponse().getContentAsString();
        // The id of the new analysis, read from the JSON response, is both the key of the link row
        // below and part of every shredding URL.
        int analysisId = JsonPath.read(created, "$.id");
        // The document row is inserted directly with an empty JSON analysis object, and its
        // generated id comes back through the RETURNING clause.
        int docId = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, "tender.docx").set(NEXTGEN_DOCUMENT.FILE_TYPE, "Word")
                .set(NEXTGEN_DOCUMENT.WORKSPACE_ID, workspaceId).set(NEXTGEN_DOCUMENT.ANALYSIS, JSONB.jsonb("{}"))
                .set(NEXTGEN_DOCUMENT.WORD_COUNT, 12).returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        // The join row puts the document under the analysis whose id appears in the shredding URL.
        dsl.insertInto(MISC_ANALYSIS_DOCS).set(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, analysisId).set(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID, docId).execute();
        // Only the first sentence contains the dictionary term "shall", which is why the review
        // below expects the first term instance at paragraph 0 and the export to contain that
        // sentence.
        String[] paragraphs = {"The contractor shall dredge the basin.", "Payment follows in 30 days."};
        for (int i = 0; i < paragraphs.length; i++) {
            // Each paragraph gets INDEX i (0, then 1) and its text under "text" in the STATS JSON;
            // the text is concatenated into the JSON unescaped, which stays valid only because
            // these sentences contain no quote or backslash.
            dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, docId)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, i)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.jsonb("{\"text\":\"" + paragraphs[i] + "\"}")).execute();
        }
        // the dictionary as a client that knows only the README sends it: terms without ids
        int dictionaryId = JsonPath.read(mockMvc.perform(post("/dictionary").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Obligations\",\"dictionaryContent\":{\"dictionaryGroups\":"
                                + "[{\"name\":\"Obligations\",\"colour\":\"#ff0000\",\"dictionaryTerms\":[{\"name\":\"shall\",\"dictionaryTermType\":\"STRING\"}]}]}}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString(), "$.id");
        // A template with nothing but a name; only its id is used, as the templateId of the shred
        // request.
        String template = mockMvc.perform(post("/api/shredding-templates").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Grid\"}"))
                .andReturn().getResponse().getContentAsString();

        String base = "/nextgen/shredding/misc-analysis/" + analysisId;
        // Starting the shred answers 200 at once; the report shows up in the list only after
        // background processing.
        mockMvc.perform(post(base).session(session).with(csrf()).param("nextgenDocumentId", "" + docId)
                        .param("dictionaryId", "" + dictionaryId).param("shredName", "Obligations")
                        .param("templateId", "" + JsonPath.read(template, "$.id")))
                .andExpect(status().isOk());
        // Polls the report list up to 50 times, 200 ms apart, about 10 seconds in all, and stops
        // as soon as the body is no longer an empty JSON array; if it is still "[]" after the last
        // try, reading $[0].reportId below fails.
        String reports = "[]";
        for (int i = 0; i < 50 && reports.equals("[]"); i++) {
            Thread.sleep(200);
            reports = mockMvc.perform(get(base).session(session)).andReturn().getResponse().getContentAsString();
        }
        // Every later call addresses this first report by appending its reportId to the analysis
        // base path.
        String report = base + "/report/" + JsonPath.read(reports, "$[0].reportId");

        // Posting options with byParagraph true returns the report's review data; the expectations
        // check the dictionary name and that the first paragraph term instance points at paragraph
        // 0, which the JSON carries as the string "0".
        mockMvc.perform(post(report).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON).content("{\"byParagraph\":true}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.report.dictionaryName").value("Obligations"))
                .andExpect(jsonPath("$.paragraphTermInstances[0].paragraphIndex").value("0"));
        // Sections, lock and unlock are each checked for a 200 status only; their bodies are not
        // inspected.
        mockMvc.perform(get(report + "/sections").session(session)).andExpect(status().isOk());
        mockMvc.perform(get(report + "/lock").session(session)).andExpect(status().isOk());
        mockMvc.perform(get(report + "/unlock").session(session)).andExpect(status().isOk());
        // The rename answers with the report's data, whose name must already be the new one.
        mockMvc.perform(put(report + "/name").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Duties\"}"))
                .andExpect(jsonPath("$.name").value("Duties"));

        // The export options are an empty JSON object here, and the call answers 202 Accepted with
        // a job id instead of the file.
        String export = mockMvc.perform(post(report + "/export/simpleShred").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isAccepted())
                .andReturn().getResponse().getContentAsString();
        // JsonPath yields a small number as Integer and a large one as Long, so the job id is read
        // as Number and widened with longValue(); awaitJobFile turns it into a link that
        // downloadReport fetches as the workbook's bytes.
        String link = awaitJobFile(((Number) JsonPath.read(export, "$.jobId")).longValue());
        // XSSFExcelExtractor joins the text of all sheets, so the assertion holds whichever sheet
        // carries the shredded paragraph; try-with-resources closes the extractor afterwards.
        try (var workbook = new XSSFExcelExtractor(new XSSFWorkbook(new ByteArrayInputStream(downloadReport(session, link))))) {
            assertThat(workbook.getText()).contains("The contractor shall dredge the basin.");
        }

        // Once the report is deleted, the analysis's report list must be an empty JSON array.
        mockMvc.perform(delete(report).session(session).with(csrf())).andExpect(status().is2xxSuccessful());
        mockMvc.perform(get(base).session(session)).andExpect(jsonPath("$").isEmpty());
    }

    @Test
    void anIgnoredPhraseEndingInAFullStopMovesItsParagraphToTheExcludedSheet() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user", "dictionary"), List.of()), PASSWORD);
        int analysisId = JsonPath.read(mockMvc.perform(post("/api/nextgen/misc-analysis").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Tender review\"}"))
                .andReturn().getResponse().getContentAsString(), "$.id");
        int docId = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, "tender.docx").set(NEXTGEN_DOCUMENT.FILE_TYPE, "Word")
                .set(NEXTGEN_DOCUMENT.WORKSPACE_ID, workspaceId).set(NEXTGEN_DOCUMENT.ANALYSIS, JSONB.jsonb("{}"))
                .set(NEXTGEN_DOCUMENT.WORD_COUNT, 8).returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        dsl.insertInto(MISC_ANALYSIS_DOCS).set(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, analysisId).set(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID, docId).execute();
        // A single paragraph at index 0 whose text holds both the term "shall" and "e.g.", the
        // phrase the export below is told to ignore.
        dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, docId)
                .set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, 0)
                .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.jsonb("{\"text\":\"The contractor shall, e.g. dredge the basin.\"}")).execute();
        int dictionaryId = JsonPath.read(mockMvc.perform(post("/dictionary").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Obligations\",\"dictionaryContent\":{\"dictionaryGroups\":"
                                + "[{\"name\":\"Obligations\",\"colour\":\"#ff0000\",\"dictionaryTerms\":[{\"name\":\"shall\",\"dictionaryTermType\":\"STRING\"}]}]}}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString(), "$.id");
        String template = mockMvc.perform(post("/api/shredding-templates").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Grid\"}"))
                .andReturn().getResponse().getContentAsString();
        String base = "/nextgen/shredding/misc-analysis/" + analysisId;
        mockMvc.perform(post(base).session(session).with(csrf()).param("nextgenDocumentId", "" + docId)
                        .param("dictionaryId", "" + dictionaryId).param("shredName", "Obligations")
                        .param("templateId", "" + JsonPath.read(template, "$.id")))
                .andExpect(status().isOk());
        // Same bounded wait as in the first test: at most 50 polls, 200 ms apart.
        String reports = "[]";
        for (int i = 0; i < 50 && reports.equals("[]"); i++) {
            Thread.sleep(200);
            reports = mockMvc.perform(get(base).session(session)).andReturn().getResponse().getContentAsString();
        }

        // This test skips review and rename and exports straight away, passing "e.g." as
        // textToIgnore in the options body.
        String export = mockMvc.perform(post(base + "/report/" + JsonPath.read(reports, "$[0].reportId") + "/export/simpleShred")
                        .session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON).content("{\"textToIgnore\":\"e.g.\"}"))
                .andExpect(status().isAccepted())
                .andReturn().getResponse().getContentAsString();
        String link = awaitJobFile(((Number) JsonPath.read(export, "$.jobId")).longValue());
        // Only the sheet structure is checked: getSheet returns null unless a sheet has exactly
        // this name, "(1)" included.
        try (var workbook = new XSSFWorkbook(new ByteArrayInputStream(downloadReport(session, link)))) {
            assertThat(workbook.getSheet("Excluded Paragraphs (1)")).isNotNull();
        }
    }
}
