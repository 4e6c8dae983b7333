/*
 * Builds a stored acronym report through the HTTP API and then calls the acronym-report page's
 * Visi tools directly, as a chat turn would. FAA is first added to the workspace's default ignore
 * list, then a report is requested for a two-paragraph document and polled until it appears, and
 * PA is marked HIGH through lock and save. The tools are reached through turn(), which wraps the
 * registry and the page's catalogue entry in a page scope of owner type, owner id and report id.
 * Adding DOT to the ignore list afterwards makes a new turn refuse the report, so report creation
 * must come after the first list change and the refusal check after the second.
 */
package com.calvitra.visi.everywhere;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.visi.everywhere.service.VisiEverywhereToolRegistry;
import com.calvitra.visi.everywhere.service.VisiPageCatalog;
import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;

import org.jooq.JSONB;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/**
 * The acronym-report page's tools, resolved through the registry as a chat turn resolves them and called with the page
 * scope a turn carries, answer from a misc analysis's stored acronym report, and refuse it once the ignore list it was made
 * under has changed.
 */
class AcronymVisiToolsTest extends IntegrationTest {

    /**
     * Resolves tool names to implementations, as a chat turn does.
     */
    @Autowired
    VisiEverywhereToolRegistry registry;

    /**
     * Provides the "acronym-report" page definition whose tools are under test.
     */
    @Autowired
    VisiPageCatalog pageCatalog;

    @Test
    void theAcronymReportToolsAnswerFromTheStoredReportUntilTheIgnoreListChanges() throws Exception {
        // The report is built after the POST returns 202 Accepted, so workers must be running or
        // the polling loop finds nothing.
        startWorkerPool();
        int workspaceId = createWorkspace();
        // "acronym_settings" is included with "user" because the test edits the ignore list.
        String username = createUser(workspaceId, List.of("user", "acronym_settings"), List.of());
        MockHttpSession session = login(username, PASSWORD);
        // the workspace's style guide ignores FAA
        String lists = mockMvc.perform(get("/api/acronym-ignore-lists").session(session)).andReturn().getResponse().getContentAsString();
        // Picks the id of the list flagged as default; get(0) throws if no default list exists.
        String defaultList = JsonPath.<List<String>>read(lists, "$[?(@.defaultList == true)].id").get(0);
        // FAA must be ignored before the report is made, so the report is generated under a list
        // that includes it.
        mockMvc.perform(post("/api/acronym-ignore-lists/" + defaultList + "/terms").session(session).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("{\"term\":\"FAA\"}")).andExpect(status().isOk());
        int analysisId = JsonPath.read(mockMvc.perform(post("/api/nextgen/misc-analysis").session(session).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Port study\"}")).andReturn().getResponse()
                .getContentAsString(), "$.id");
        // Paragraph one defines PA as Port Authority and paragraph two uses PA again, giving 2
        // occurrences; DOT is never defined; FAA is ignored, so the report should hold exactly DOT
        // and PA.
        int docId = document(analysisId, "The Port Authority (PA) runs the harbour.", "The PA owns the basin, the FAA inspects it and the DOT funds it.");
        String base = "/nextgen/acronym/misc-analysis/" + analysisId;
        // Accepted (202), not OK: generation continues in the background.
        mockMvc.perform(post(base).session(session).with(csrf()).param("nextgenDocumentId", "" + docId).param("reportName", "Harbour acronyms"))
                .andExpect(status().isAccepted());
        // "[]" starts the loop and marks that no report exists yet.
        String reports = "[]";
        // Up to 50 polls of 200 ms, about 10 seconds; if none appears, reading $[0].id below
        // fails.
        for (int i = 0; i < 50 && reports.equals("[]"); i++) {
            Thread.sleep(200);
            reports = mockMvc.perform(get(base + "/reports").session(session)).andReturn().getResponse().getContentAsString();
        }
        int reportId = JsonPath.read(reports, "$[0].id");
        String report = mockMvc.perform(get(base + "/report/" + reportId).session(session)).andReturn().getResponse().getContentAsString();
        // The save below addresses acronyms by their position in the report, so PA's index is
        // looked up by name; indexOf gives -1 if PA is missing.
        int paIndex = JsonPath.<List<String>>read(report, "$.acronymResults.acronyms[*].name").indexOf("PA");
        // a reviewer marks PA high
        mockMvc.perform(get(base + "/report/" + reportId + "/lock").session(session)).andExpect(status().isOk());
        // The lock request precedes the save; the HIGH mark is what get_review_status later
        // counts.
        mockMvc.perform(put(base + "/report/" + reportId + "/save").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"acronymUpdates\":[{\"acronymIndex\":" + paIndex + ",\"criticality\":\"HIGH\"}]}")).andExpect(status().isOk());

        // One page scope serves every call until the ignore list changes.
        VisiPageTools tools = turn(username, workspaceId, analysisId, reportId);

        String overview = tools.call("get_report_overview", "{}");
        assertThat(JsonPath.<String>read(overview, "$.ownerType")).isEqualTo("misc analysis");
        assertThat(JsonPath.<String>read(overview, "$.reportName")).isEqualTo("Harbour acronyms");
        // Defined 1 and notDefined 1 are PA and DOT, and no finding has an unrecognised status.
        assertThat(JsonPath.<Integer>read(overview, "$.defined")).isEqualTo(1);
        assertThat(JsonPath.<Integer>read(overview, "$.notDefined")).isEqualTo(1);
        assertThat(JsonPath.<Integer>read(overview, "$.unrecognisedStatus")).isZero();

        // The status filter uses the spaced wording "not defined"; only DOT qualifies.
        String undefined = tools.call("list_acronym_findings", "{\"status\":\"not defined\"}");
        assertThat(JsonPath.<List<String>>read(undefined, "$.rows[*].acronym")).containsExactly("DOT");

        String whole = tools.call("read_acronym_report", "{}");
        // FAA is absent from the whole report, showing the ignore list was applied when it was
        // generated.
        assertThat(JsonPath.<List<String>>read(whole, "$.rows[*].acronym")).containsExactly("DOT", "PA");

        String detail = tools.call("get_acronym_detail", "{\"acronym\":\"PA\"}");
        assertThat(JsonPath.<String>read(detail, "$.meaning")).isEqualTo("DEFINED");
        assertThat(JsonPath.<String>read(detail, "$.findings.rows[0].definition")).isEqualTo("Port Authority");
        // Two occurrences: the definition in paragraph one and the use in paragraph two.
        assertThat(JsonPath.<Integer>read(detail, "$.occurrences")).isEqualTo(2);

        String ignored = tools.call("check_ignored_word", "{\"word\":\"FAA\"}");
        assertThat(JsonPath.<Boolean>read(ignored, "$.matchesAnIgnoreRule")).isTrue();
        // The rule that matched is returned as well as the yes/no answer; PA, not on the list,
        // gets false.
        assertThat(JsonPath.<String>read(ignored, "$.matchedRule")).isEqualTo("FAA");
        assertThat(JsonPath.<Boolean>read(tools.call("check_ignored_word", "{\"word\":\"PA\"}"), "$.matchesAnIgnoreRule")).isFalse();

        String review = tools.call("get_review_status", "{}");
        assertThat(JsonPath.<Integer>read(review, "$.high")).isEqualTo(1);
        // Only PA was marked, so every finding but one is unmarked.
        assertThat(JsonPath.<Integer>read(review, "$.unmarked")).isEqualTo(JsonPath.<Integer>read(review, "$.findingCount") - 1);

        // once the ignore list changes, a later turn is refused the report until it is regenerated
        mockMvc.perform(post("/api/acronym-ignore-lists/" + defaultList + "/terms").session(session).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("{\"term\":\"DOT\"}")).andExpect(status().isOk());
        // A new turn is built after the change; the refusal comes from the changed list, not from
        // earlier state.
        assertThat(turn(username, workspaceId, analysisId, reportId).call("get_report_overview", "{}")).contains("cannot be shown until it is regenerated");
    }

    /** The page's tools as one turn on the report's page gets them. */
    private VisiPageTools turn(String username, int workspaceId, int analysisId, int reportId) {
        // orElseThrow fails fast if the catalogue has no "acronym-report" page; the scope values
        // are passed as strings, ids included.
        return new VisiPageTools(registry, pageCatalog.find("acronym-report").orElseThrow(), username, workspaceId,
                Map.of("ownerType", "MISC_ANALYSIS", "ownerId", "" + analysisId, "reportId", "" + reportId));
    }

    /**
     * Creates a Word document, links it to the analysis and stores each paragraph as JSON text, in
     * argument order.
     */
    private int document(int analysisId, String... paragraphs) {
        int id = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, "study.docx").set(NEXTGEN_DOCUMENT.FILE_TYPE, "Word")
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        dsl.insertInto(MISC_ANALYSIS_DOCS).set(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, analysisId).set(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID, id).execute();
        // Paragraph INDEX follows argument order, so the first argument is paragraph 0.
        for (int i = 0; i < paragraphs.length; i++) {
            dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, id)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, i)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.jsonb("{\"text\":\"" + paragraphs[i] + "\"}")).execute();
        }
        // The id is what the report request names as nextgenDocumentId.
        return id;
    }
}
