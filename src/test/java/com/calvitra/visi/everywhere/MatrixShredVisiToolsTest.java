/*
 * Runs a matrix shred over two documents of a misc analysis through the HTTP API and then calls
 * the matrix-shred-result page's Visi tools with a scope naming the analysis and the shred. A
 * dictionary with one group, "Hazards", holding the single term "risk" is matched against "Volume
 * 1", which says "risk" twice, and "Volume 2", which never does. The shred's progress is polled
 * until it finishes, and each tool's answer is then checked against those counts: 2 hits in total,
 * 2 and 0 per document, both in paragraph 0 of Volume 1.
 */
package com.calvitra.visi.everywhere;

import static com.calvitra.documentstore.db.Tables.DICTIONARY;
import static com.calvitra.documentstore.db.Tables.DOCUMENT_QUEUE;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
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

/** The Visi Everywhere tools of the matrix-shred-result page answer from a finished matrix shred. */
class MatrixShredVisiToolsTest extends IntegrationTest {

    /**
     * Resolves tool names to implementations, as a chat turn does.
     */
    @Autowired
    VisiEverywhereToolRegistry registry;

    /**
     * Provides the "matrix-shred-result" page definition.
     */
    @Autowired
    VisiPageCatalog pageCatalog;

    /**
     * Set once the shred has finished; JUnit's default of a fresh instance per test method keeps
     * it from carrying over between tests.
     */
    private VisiPageTools tools;

    @Test
    void matrixPageToolsReadTheFinishedMatrixShred() throws Exception {
        int workspaceId = createWorkspace();
        String username = createUser(workspaceId, List.of("user"), List.of());
        MockHttpSession user = login(username, PASSWORD);
        int analysisId = dsl.insertInto(MISC_ANALYSIS).set(MISC_ANALYSIS.WORKSPACE_ID, workspaceId).set(MISC_ANALYSIS.NAME, "Rail bid")
                .returning(MISC_ANALYSIS.ID).fetchOne(MISC_ANALYSIS.ID);
        // Two occurrences of "risk" in one paragraph yield 2 hits with ordinals 0 and 1.
        int first = document(workspaceId, analysisId, "Volume 1", "A risk register and a risk owner.");
        // Contains no dictionary term, so its hit count is 0 but it still counts as a document.
        int second = document(workspaceId, analysisId, "Volume 2", "No matching words here.");
        // One group with one plain-string term, so termCount is 1 and the term's index is 0.
        int dictionaryId = dsl.insertInto(DICTIONARY).set(DICTIONARY.WORKSPACE_ID, workspaceId).set(DICTIONARY.NAME, "Risk")
                .set(DICTIONARY.CONTENT, JSONB.valueOf("{\"dictionaryGroups\":[{\"name\":\"Hazards\",\"colour\":\"#0f0\",\"dictionaryTerms\":"
                        + "[{\"id\":\"1d6f0a8e-52c4-4d1f-a3a7-6c2b9e0f4d11\",\"name\":\"risk\",\"dictionaryTermType\":\"STRING\"}]}]}"))
                .returning(DICTIONARY.ID).fetchOne(DICTIONARY.ID);
        String base = "/api/matrix-shreds/misc-analysis/" + analysisId;
        // DICTIONARY_BY_DOCS orientation; the response's matrixShredId is the id used for polling
        // and in the tool scope.
        int id = JsonPath.read(mockMvc.perform(post(base).session(user).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Risk matrix\",\"dictionaryId\":" + dictionaryId + ",\"nextgenDocumentIds\":["
                                + first + "," + second + "],\"orientation\":\"DICTIONARY_BY_DOCS\"}"))
                .andExpect(status().isAccepted()).andReturn().getResponse().getContentAsString(), "$.matrixShredId");
        // An empty status starts the loop.
        String state = "";
        // Stops on COMPLETE or FAILED, or after 100 polls of 100 ms, about 10 seconds.
        for (int i = 0; i < 100 && !state.equals("COMPLETE") && !state.equals("FAILED"); i++) {
            Thread.sleep(100);
            state = JsonPath.read(mockMvc.perform(get(base + "/" + id + "/progress").session(user))
                    .andReturn().getResponse().getContentAsString(), "$.status");
        }
        // Any status but COMPLETE, including a timeout, fails here before the tools are used.
        assertThat(state).isEqualTo("COMPLETE");
        // This page's scope carries matrixShredId where the report pages carry reportId.
        tools = new VisiPageTools(registry, pageCatalog.find("matrix-shred-result").orElseThrow(), username, workspaceId,
                Map.of("ownerType", "MISC_ANALYSIS", "ownerId", "" + analysisId, "matrixShredId", "" + id));

        String overview = tools.call("get_matrix_overview", "{}");
        // Name, dictionary name, 2 documents, 1 term and 2 total hits, all checked in one ordered
        // list.
        assertThat(List.of(JsonPath.read(overview, "$.name"), JsonPath.read(overview, "$.dictionary"),
                JsonPath.read(overview, "$.documentCount"), JsonPath.read(overview, "$.termCount"),
                JsonPath.read(overview, "$.totalHitsByCategoryPlacement")))
                .containsExactly("Risk matrix", "Risk", 2, 1, 2);
        String documents = tools.call("list_documents", "{}");
        assertThat((List<Object>) JsonPath.read(documents, "$.rows[*].name")).containsExactly("Volume 1", "Volume 2");
        // Per-document hits follow document order: 2 for Volume 1, 0 for Volume 2.
        assertThat((List<Object>) JsonPath.read(documents, "$.rows[*].hits")).containsExactly(2, 0);
        // The term is reported with its index and the category it sits in.
        assertThat(tools.call("list_matrix_terms", "{}")).contains("{\"termIndex\":0,\"term\":\"risk\",\"categories\":[\"Hazards\"]}");
        // Only the Volume 1 cell appears among the rows; Volume 2's zero-hit cell does not.
        assertThat(tools.call("read_matrix", "{}"))
                .contains("\"rows\":[{\"documentPosition\":0,\"document\":\"Volume 1\",\"termIndex\":0,\"term\":\"risk\",\"hits\":2}]");
        // termIndexes is passed as the string "0"; both hits share one paragraph, so every row's
        // text is the same.
        String hits = tools.call("list_hits", "{\"position\":0,\"termIndexes\":\"0\"}");
        assertThat((List<Object>) JsonPath.read(hits, "$.rows[*].ordinal")).containsExactly(0, 1);
        assertThat((List<Object>) JsonPath.read(hits, "$.rows[*].text"))
                .containsOnly("A risk register and a risk owner.");
        // aroundOrdinal 1 reads the context of the second hit, which lies in the only paragraph.
        assertThat((List<Object>) JsonPath.read(tools.call("read_matrix_document", "{\"position\":0,\"aroundOrdinal\":1}"), "$.rows[*].text"))
                .containsExactly("A risk register and a risk owner.");
        // A document with no hits can still be read by position.
        assertThat((List<Object>) JsonPath.read(tools.call("read_matrix_document", "{\"position\":1}"), "$.rows[*].text"))
                .containsExactly("No matching words here.");
    }

    /** A processed document of the analysis with one paragraph. */
    private int document(int workspaceId, int analysisId, String name, String text) {
        // Unlike the other tests' helpers, this one sets the document's workspace and adds a
        // COMPLETED queue row, marking the document as processed.
        int id = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, name).set(NEXTGEN_DOCUMENT.WORKSPACE_ID, workspaceId)
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        dsl.insertInto(MISC_ANALYSIS_DOCS).set(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, analysisId).set(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID, id).execute();
        dsl.insertInto(DOCUMENT_QUEUE).set(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID, id).set(DOCUMENT_QUEUE.PROCESSING_STATUS, "COMPLETED").execute();
        dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, id)
                .set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, 0).set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.valueOf("{\"text\":\"" + text + "\"}"))
                .execute();
        // The id is listed in nextgenDocumentIds when the shred is requested.
        return id;
    }
}
