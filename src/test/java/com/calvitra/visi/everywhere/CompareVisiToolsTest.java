/*
 * Creates a comparison report of two versions of a contract document through the HTTP API, then
 * calls the compare-detail page's Visi tools directly with the scope a chat turn carries. The
 * versions share their first paragraph, change their second and the revised one adds a third, so
 * the stored comparison holds one identical row, one MODIFIED row and one ADDED row. After the
 * report is polled into existence, the changed row is marked HIGH through lock and save, and each
 * tool's answer is checked against those rows and that mark.
 */
package com.calvitra.visi.everywhere;

import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_DOCS;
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
 * The compare-detail page's tools, resolved through the registry as a chat turn resolves them and called with the page
 * scope a turn carries, answer from a contract's stored comparison of two document versions.
 */
class CompareVisiToolsTest extends IntegrationTest {

    /**
     * Resolves tool names to implementations, as a chat turn does.
     */
    @Autowired
    VisiEverywhereToolRegistry registry;

    /**
     * Provides the "compare-detail" page definition whose tools are under test.
     */
    @Autowired
    VisiPageCatalog pageCatalog;

    @Test
    void theCompareReportToolsAnswerFromTheStoredComparison() throws Exception {
        // The comparison is produced after the POST returns 202, so workers must be running first.
        startWorkerPool();
        int workspaceId = createWorkspace();
        String username = createUser(workspaceId, List.of("user"), List.of());
        MockHttpSession session = login(username, PASSWORD);
        int contractId = dsl.insertInto(CONTRACT).set(CONTRACT.WORKSPACE_ID, workspaceId).set(CONTRACT.NAME, "Harbour works")
                .returning(CONTRACT.ID).fetchOne(CONTRACT.ID);
        // The original version has two paragraphs: "Scope of works." and "Payment in 30 days."
        int original = document(contractId, "v1.docx", "Scope of works.", "Payment in 30 days.");
        // The revised version keeps paragraph 0, changes 30 to 60 days in paragraph 1 and adds a
        // third, giving 2 differences and 1 identical row.
        int revised = document(contractId, "v2.docx", "Scope of works.", "Payment in 60 days.", "Penalties apply.");
        // Both creation and listing use this path; listing is a GET on it.
        String base = "/nextgen/amendments/contract/" + contractId + "/compare-reports";
        mockMvc.perform(post(base).session(session).with(csrf()).param("originalDocumentId", "" + original)
                .param("revisedDocumentId", "" + revised).param("reportName", "Payment terms")).andExpect(status().isAccepted());
        // "[]" means no report yet and starts the loop.
        String reports = "[]";
        // Up to 50 polls of 200 ms, about 10 seconds; reading $[0].reportId fails if none arrives.
        for (int i = 0; i < 50 && reports.equals("[]"); i++) {
            Thread.sleep(200);
            reports = mockMvc.perform(get(base).session(session)).andReturn().getResponse().getContentAsString();
        }
        // Reports here are keyed "reportId", not "id" as in the acronym listing.
        int reportId = JsonPath.read(reports, "$[0].reportId");
        // a reviewer marks the payment change high
        mockMvc.perform(get(base + "/" + reportId + "/lock").session(session)).andExpect(status().isOk());
        // sheetIndex 0, paragraphIndex 1 addresses the payment row; the lock request above
        // precedes the save.
        mockMvc.perform(put(base + "/" + reportId + "/save").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"paragraphs\":[{\"sheetIndex\":0,\"paragraphIndex\":1,\"criticality\":\"HIGH\"}]}")).andExpect(status().isOk());

        // orElseThrow fails fast if the catalogue lacks "compare-detail"; the scope values are
        // strings.
        VisiPageTools tools = new VisiPageTools(registry, pageCatalog.find("compare-detail").orElseThrow(), username, workspaceId,
                Map.of("ownerType", "CONTRACT", "ownerId", "" + contractId, "reportId", "" + reportId));

        String overview = tools.call("get_comparison_overview", "{}");
        assertThat(JsonPath.<String>read(overview, "$.ownerType")).isEqualTo("contract");
        assertThat(JsonPath.<String>read(overview, "$.reportName")).isEqualTo("Payment terms");
        assertThat(JsonPath.<String>read(overview, "$.originalDocument")).isEqualTo("v1.docx");
        // Two differences (the change and the addition) and one identical row (the scope
        // paragraph).
        assertThat(JsonPath.<Integer>read(overview, "$.totalDifferences")).isEqualTo(2);
        assertThat(JsonPath.<Integer>read(overview, "$.identicalRows")).isEqualTo(1);
        // False means every row falls into some category.
        assertThat(JsonPath.<Boolean>read(overview, "$.someRowsAreCountedInNoCategory")).isFalse();

        // Filtering on ADDED returns only the new paragraph.
        String added = tools.call("list_differences", "{\"changeType\":\"ADDED\"}");
        assertThat(JsonPath.<List<String>>read(added, "$.rows[*].revisedText")).containsExactly("Penalties apply.");

        String whole = tools.call("read_comparison", "{}");
        // Rows come in document order and omit the identical row; the HIGH mark saved for
        // paragraph 1 appears on the MODIFIED row.
        assertThat(JsonPath.<List<String>>read(whole, "$.rows[*].changeType")).containsExactly("MODIFIED", "ADDED");
        assertThat(JsonPath.<String>read(whole, "$.rows[0].criticality")).isEqualTo("HIGH");

        // Lowercase "payment" finds the row whose text starts "Payment", and the returned rowId
        // feeds get_difference.
        String found = tools.call("find_difference", "{\"query\":\"payment\"}");
        assertThat(JsonPath.<String>read(found, "$.rows[0].originalText")).isEqualTo("Payment in 30 days.");
        String rowId = JsonPath.read(found, "$.rows[0].rowId");

        // Fetching by rowId returns the revised side of the same row, "Payment in 60 days."
        String one = tools.call("get_difference", "{\"rowId\":\"" + rowId + "\"}");
        assertThat(JsonPath.<String>read(one, "$.rows[0].revisedText")).isEqualTo("Payment in 60 days.");

        String review = tools.call("get_review_progress", "{}");
        assertThat(JsonPath.<Integer>read(review, "$.high")).isEqualTo(1);
        // One of the two differences is marked, leaving the ADDED row unmarked.
        assertThat(JsonPath.<Integer>read(review, "$.unmarked")).isEqualTo(1);
    }

    /**
     * Creates a named Word document linked to the contract, with one paragraph row per argument;
     * INDEX follows argument order.
     */
    private int document(int contractId, String name, String... paragraphs) {
        int id = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, name).set(NEXTGEN_DOCUMENT.FILE_TYPE, "Word")
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        dsl.insertInto(CONTRACT_DOCS).set(CONTRACT_DOCS.CONTRACT_ID, contractId).set(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID, id).execute();
        for (int i = 0; i < paragraphs.length; i++) {
            dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, id)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, i)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.jsonb("{\"text\":\"" + paragraphs[i] + "\"}")).execute();
        }
        // Returned so the comparison request can name it as original or revised.
        return id;
    }
}
