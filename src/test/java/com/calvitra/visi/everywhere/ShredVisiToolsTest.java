/*
 * Builds a reviewed shred through the shredding endpoints and checks the shred-detail page's Visi
 * Everywhere tools against it. The test creates a misc analysis, attaches a two-paragraph
 * document, and adds a one-term dictionary and a template with a Review select column and an Est.
 * Hours number column. It then starts shredding, polls until a report exists, and marks the
 * paragraph holding the term as High with 12.5 hours. Tools are called through the registry with
 * the page params. Two chat turns with the LLM stub then check that a row named by number is read
 * by its id.
 */
package com.calvitra.visi.everywhere;

import static com.calvitra.documentstore.db.Tables.DICTIONARY;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.stubs.llm.LlmStubServer;
import com.calvitra.visi.everywhere.service.VisiEverywhereToolRegistry;
import com.calvitra.visi.everywhere.service.VisiPageCatalog;
import com.jayway.jsonpath.JsonPath;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jooq.JSONB;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The Visi Everywhere tools of the shred-detail page, called through the registry with the page scope, answer from a
 * reviewed shred made through the shredding endpoints (listing every severity puts the highest first); in a chat on the
 * page, the row the user names by number is read by its id.
 */
class ShredVisiToolsTest extends IntegrationTest {

    @Autowired
    VisiEverywhereToolRegistry registry;

    /**
     * Supplies the shred-detail page definition; orElseThrow fails the test at once if the catalog
     * lacks that page.
     */
    @Autowired
    VisiPageCatalog pageCatalog;

    /**
     * Page-scoped tools, assigned only after the report is saved, because the params need the
     * report id.
     */
    private VisiPageTools tools;

    @Test
    void shredPageToolsReadTheReviewedShred() throws Exception {
        // The shred is produced asynchronously (its report is polled for below), so the worker
        // pool must run before the shred POST.
        startWorkerPool();
        int workspaceId = createWorkspace();
        String username = createUser(workspaceId, List.of("user"), List.of());
        MockHttpSession session = login(username, PASSWORD);
        // The analysis id from the response becomes ownerId in the page params.
        int analysisId = JsonPath.read(mockMvc.perform(post("/api/nextgen/misc-analysis").session(session).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Harbour works\"}"))
                .andReturn().getResponse().getContentAsString(), "$.id");
        // The document row is inserted directly with empty analysis JSON and a word count; its
        // text comes only from the paragraph rows added next.
        int docId = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, "harbour.docx").set(NEXTGEN_DOCUMENT.FILE_TYPE, "Word")
                .set(NEXTGEN_DOCUMENT.WORKSPACE_ID, workspaceId).set(NEXTGEN_DOCUMENT.ANALYSIS, JSONB.jsonb("{}"))
                .set(NEXTGEN_DOCUMENT.WORD_COUNT, 14).returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        dsl.insertInto(MISC_ANALYSIS_DOCS).set(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, analysisId)
                .set(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID, docId).execute();
        // Only the first paragraph contains the term shall, so there is one term instance, and the
        // two rows later split as one High and one unmarked.
        String[] paragraphs = {"The contractor shall dredge the basin.", "Payment follows in 30 days."};
        for (int i = 0; i < paragraphs.length; i++) {
            // Each paragraph's text goes into its STATS JSON at its position index; these texts
            // hold no quotes, so plain concatenation yields valid JSON.
            dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, docId)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, i)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.jsonb("{\"text\":\"" + paragraphs[i] + "\"}")).execute();
        }
        // One group, Duties, with one STRING term, shall; list_dictionary_terms later reports it
        // with category Duties and one occurrence.
        int dictionaryId = dsl.insertInto(DICTIONARY).set(DICTIONARY.NAME, "Obligations").set(DICTIONARY.WORKSPACE_ID, workspaceId)
                .set(DICTIONARY.CONTENT, JSONB.jsonb("{\"dictionaryGroups\":[{\"name\":\"Duties\",\"colour\":\"#ff0000\",\"dictionaryTerms\":"
                        + "[{\"id\":\"" + UUID.randomUUID() + "\",\"name\":\"shall\",\"dictionaryTermType\":\"STRING\"}]}]}"))
                .returning(DICTIONARY.ID).fetchOne(DICTIONARY.ID);
        int templateId = JsonPath.read(mockMvc.perform(post("/api/shredding-templates").session(session).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Review grid\"}"))
                .andReturn().getResponse().getContentAsString(), "$.id");
        // The template is locked before the PUT below replaces its columns.
        mockMvc.perform(post("/api/shredding-templates/" + templateId + "/lock").session(session).with(csrf())).andExpect(status().isOk());
        // Builds the five option objects of the Review select column, one per mark, all with the
        // same colour.
        String marks = Arrays.stream(new String[] {"High", "Medium", "Low", "Ignore", "Unmarked"})
                .map(mark -> "{\"value\":\"" + mark + "\",\"color\":\"#cccccc\"}").collect(Collectors.joining(","));
        mockMvc.perform(put("/api/shredding-templates/" + templateId).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Review grid\",\"pageHidden\":false,\"paraHidden\":false,\"groups\":[],\"columns\":["
                                + "{\"key\":\"r\",\"name\":\"Review\",\"type\":\"select\",\"values\":[" + marks + "]},"
                                + "{\"key\":\"h\",\"name\":\"Est. Hours\",\"type\":\"number\",\"values\":[]}]}"))
                .andExpect(status().isOk());

        String base = "/nextgen/shredding/misc-analysis/" + analysisId;
        // Starts the shred of the document with this dictionary and template; the response carries
        // no report id, so the report list is polled next.
        mockMvc.perform(post(base).session(session).with(csrf()).param("nextgenDocumentId", "" + docId)
                        .param("dictionaryId", "" + dictionaryId).param("shredName", "Dredging duties")
                        .param("templateId", "" + templateId))
                .andExpect(status().isOk());
        String reports = "[]";
        // Polls every 200 ms, up to 50 times (about 10 seconds), until the report list is no
        // longer the empty array.
        for (int i = 0; i < 50 && reports.equals("[]"); i++) {
            Thread.sleep(200);
            reports = mockMvc.perform(get(base).session(session)).andReturn().getResponse().getContentAsString();
        }
        int reportId = JsonPath.read(reports, "$[0].reportId");
        String report = base + "/report/" + reportId;
        // Reads the report by paragraph to learn the generated column, option and paragraph ids
        // that the save needs.
        String read = mockMvc.perform(post(report).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"byParagraph\":true}")).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // A JsonPath filter returns a list, so the single matching id is taken with get(0); the
        // hours column and the High option are found the same way.
        int reviewColumn = (Integer) ((List<?>) JsonPath.read(read, "$.report.template.columns[?(@.name == 'Review')].id")).get(0);
        int hoursColumn = (Integer) ((List<?>) JsonPath.read(read, "$.report.template.columns[?(@.name == 'Est. Hours')].id")).get(0);
        int high = (Integer) ((List<?>) JsonPath.read(read,
                "$.report.template.columns[?(@.name == 'Review')].values[?(@.value == 'High')].id")).get(0);
        // The first term instance lies in the paragraph holding shall, the dredging sentence.
        int dredging = JsonPath.read(read, "$.paragraphTermInstances[0].paragraphId");
        // The report is locked before its cells are saved.
        mockMvc.perform(get(report + "/lock").session(session)).andExpect(status().isOk());
        // Column refs take the form c: plus the column id; the Review cell gets the High option's
        // id and the hours cell 12.5, both on the dredging paragraph.
        mockMvc.perform(put(report + "/save").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"byParagraph\":true,\"cellChanges\":[{\"columnRef\":\"c:" + reviewColumn + "\",\"paragraphId\":" + dredging
                                + ",\"value\":" + high + "},{\"columnRef\":\"c:" + hoursColumn + "\",\"paragraphId\":" + dredging
                                + ",\"value\":12.5}]}"))
                .andExpect(status().isOk());

        // Params as strings, including reportId, alongside the owner pair the chat turns also
        // send.
        tools = new VisiPageTools(registry, pageCatalog.find("shred-detail").orElseThrow(), username, workspaceId,
                Map.of("ownerType", "MISC_ANALYSIS", "ownerId", "" + analysisId, "reportId", "" + reportId));

        String overview = tools.call("get_shred_overview", "{}");
        // Two rows: the dredging paragraph marked High and the payment paragraph with no mark,
        // hence 2, 1, 1.
        assertThat(List.of(JsonPath.read(overview, "$.ownerType"), JsonPath.read(overview, "$.reportName"),
                JsonPath.read(overview, "$.documentName"), JsonPath.read(overview, "$.dictionaryName"),
                JsonPath.read(overview, "$.templateName"), JsonPath.read(overview, "$.totalRows"),
                JsonPath.read(overview, "$.high"), JsonPath.read(overview, "$.unmarked")))
                .containsExactly("misc analysis", "Dredging duties", "harbour.docx", "Obligations", "Review grid", 2, 1, 1);
        // every severity, the highest first
        String bySeverity = tools.call("list_requirements_by_severity", "{}");
        // Medium, Low and Ignore have no rows and do not appear; HIGH comes before UNMARKED.
        assertThat((List<Object>) JsonPath.read(bySeverity, "$.rows[*].severity")).containsExactly("HIGH", "UNMARKED");
        // A lower-case query still finds the capitalised sentence.
        assertThat(tools.call("find_sentences", "{\"query\":\"payment\"}")).contains("\"text\":\"Payment follows in 30 days.\"");
        assertThat((List<Object>) JsonPath.read(tools.call("read_document", "{}"), "$.rows[*].text")).containsExactly(paragraphs[0], paragraphs[1]);
        // rows[0] is the High row, the dredging paragraph.
        String rowId = JsonPath.read(bySeverity, "$.rows[0].rowId");
        // Naming one column returns only that column's value, here 12.5 as text.
        String row = tools.call("get_shred_row", "{\"rowId\":\"" + rowId + "\",\"column\":\"Est. Hours\"}");
        assertThat(List.of(JsonPath.read(row, "$.rows[0].text"), JsonPath.read(row, "$.rows[0].columnValues[0].value")))
                .containsExactly(paragraphs[0], "12.5");
        String columns = tools.call("list_shred_columns", "{}");
        assertThat((List<Object>) JsonPath.read(columns, "$.rows[*].name")).containsExactly("Review", "Est. Hours");
        // Each column has a value on one row, the dredging paragraph.
        assertThat((List<Object>) JsonPath.read(columns, "$.rows[*].rowsWithValue")).containsExactly(1, 1);
        assertThat((List<Object>) JsonPath.read(tools.call("list_rows_by_column", "{\"column\":\"Est. Hours\",\"value\":\"12.5\"}"),
                "$.rows[*].text")).containsExactly(paragraphs[0]);
        // The lower-case name still matches Est. Hours; the total 12.5 comes from the single
        // filled row, and the payment row counts as the one without a value.
        String summary = tools.call("summarise_column", "{\"column\":\"est. hours\"}");
        assertThat(List.of(JsonPath.read(summary, "$.total"), JsonPath.read(summary, "$.rowsWithoutValue"))).containsExactly(12.5, 1);
        // shall occurs once, in the first paragraph.
        assertThat(tools.call("list_dictionary_terms", "{}")).contains("{\"term\":\"shall\",\"category\":\"Duties\",\"occurrences\":1}");

        // in a Visi Everywhere chat on the page, the LLM (stand-in) lists the rows, then reads the row the user names by number
        MockHttpSession admin = login(createUser(workspaceId, List.of("user"), List.of("system_admin")), PASSWORD);
        // Port 0 lets the stub take any free port; try-with-resources stops it after both turns.
        try (LlmStubServer llm = LlmStubServer.start(0)) {
            // The LLM is assigned through a separate system_admin session in the same workspace,
            // while both turns below run under the first user's session.
            assignLlm(admin, llm.endpoint(), "TEXT", "visi-chat", "visi-everywhere");
            // Same params as the VisiPageTools above, with visibleCount 0 as the page state.
            String page = "{\"pageId\":\"shred-detail\",\"params\":{\"ownerType\":\"MISC_ANALYSIS\",\"ownerId\":\"" + analysisId
                    + "\",\"reportId\":\"" + reportId + "\"},\"state\":{\"visibleCount\":0}}";
            // A new conversation whose reply carries the High row's id.
            assertThat(ask(session, "List the requirements by severity", page, true)).contains(rowId);
            String second = JsonPath.read(bySeverity, "$.rows[1].rowId");
            // Continues the same conversation: row 2 is the second listed row, rows[1], so only
            // its id appears and the first row's does not.
            assertThat(ask(session, "Show row 2", page, false)).contains(second).doesNotContain(rowId);
        }
    }

    /** One chat turn on the page; the stream once complete. */
    private String ask(MockHttpSession session, String prompt, String page, boolean newConversation) throws Exception {
        // The prompt is placed into the JSON unescaped, so it must not contain quotes or
        // backslashes.
        MvcResult result = mockMvc.perform(post("/visi/everywhere/chat").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"userPrompt\":\"" + prompt + "\",\"startNewConversation\":" + newConversation + ",\"pageContext\":" + page + "}"))
                .andExpect(request().asyncStarted())
                .andReturn();
        String stream = "";
        // Polls every 100 ms for up to 300 tries (about 30 seconds), folding "event: " into
        // "event:" so both spellings match.
        for (int i = 0; i < 300 && !stream.contains("event:complete"); i++) {
            Thread.sleep(100);
            stream = result.getResponse().getContentAsString().replace("event: ", "event:");
        }
        assertThat(stream).contains("event:complete");
        return stream;
    }

}
