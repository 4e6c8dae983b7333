/*
 * Runs one technical alignment analysis through HTTP and checks what it stores. It creates an
 * opportunity and a contract whose documents both hold TEXT, routes the analysis features to the
 * shared LLM server, and opens an event stream. It passes that stream's connectionId as the
 * operationId when starting the analysis, then waits for the completion event and polls the status
 * row until it is COMPLETED. After that it checks the stored name, replays the stream, and
 * compares the extracted terms, their counts and contract hits against TEXT and against the terms
 * and categories endpoints. streamed() and the status loop bound the waiting time.
 */
package com.calvitra.technicalalignment;

import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.TA_ANALYSES;
import static com.calvitra.documentstore.db.Tables.TA_ANALYSIS_STATUS;
import static com.calvitra.documentstore.db.Tables.TA_CONTRACT_HITS;
import static com.calvitra.documentstore.db.Tables.TA_EXTRACTED_TERMS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.documentstore.db.tables.records.TaExtractedTermsRecord;

import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Locale;

import org.jooq.JSONB;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

/**
 * An analysis of an opportunity's documents started over HTTP with the caller's stream, followed
 * on it to its end and its terms and categories read; its Quartz job runs it to COMPLETED, with the
 * terms, counts and hits of the opportunity and contract documents stored.
 */
class TechnicalAlignmentJobTest extends AnalysisLlmTest {

    /**
     * Shared by the opportunity and the contract document, so every term found in one is also
     * found in the other; it contains no double quotes, so document() can paste it into JSON.
     */
    private static final String TEXT = "The contractor shall integrate phased array radar with Kubernetes clusters. "
            + "Kubernetes operators monitor the radar.";

    private static final String BASE = "/api/v1/technical-alignment";

    /**
     * The name holds a quote, a semicolon and a double dash, and it must be stored exactly as
     * given.
     */
    private static final String NAME = "Radar fit 'update; select' -- draft";

    @Test
    void runsAnAnalysisToItsEnd() throws Exception {
        int workspaceId = createWorkspace();
        // Holds the username, which the session is logged in with below.
        String admin = createUser(workspaceId, List.of("user"), List.of("system_admin"));
        int opportunityId = dsl.insertInto(OPPORTUNITY).set(OPPORTUNITY.WORKSPACE_ID, workspaceId).set(OPPORTUNITY.TITLE, "Radar upgrade")
                .returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);
        dsl.insertInto(OPPORTUNITY_DOCS).set(OPPORTUNITY_DOCS.OPPORTUNITY_ID, opportunityId)
                .set(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID, document(workspaceId, "Requirements")).execute();
        int contractId = dsl.insertInto(CONTRACT).set(CONTRACT.WORKSPACE_ID, workspaceId).set(CONTRACT.NAME, "Past radar work")
                .returning(CONTRACT.ID).fetchOne(CONTRACT.ID);
        // The contract gets its own document with the same text, and its hits are counted later.
        int contractDocumentId = document(workspaceId, "Past performance");
        dsl.insertInto(CONTRACT_DOCS).set(CONTRACT_DOCS.CONTRACT_ID, contractId).set(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID, contractDocumentId).execute();
        MockHttpSession session = login(admin, PASSWORD);
        routeAnalysisToTheProvider(session);

        // The stream request starts asynchronously and stays open; its content grows as events
        // arrive.
        MvcResult stream = mockMvc.perform(get(BASE + "/analysis/stream/connect").session(session))
                .andExpect(request().asyncStarted()).andReturn();
        // (?s) lets .* run across line breaks in the event text, so the regex keeps only the first
        // connectionId value.
        String connectionId = streamed(stream, "connectionId").replaceFirst("(?s).*\"connectionId\":\"([^\"]+)\".*", "$1");
        // Passing the connectionId as operationId ties the analysis's events to the stream opened
        // above.
        String started = mockMvc.perform(post(BASE + "/analysis").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"ownerType\":\"opportunity\",\"ownerId\":" + opportunityId + ",\"name\":\"" + NAME + "\","
                                + "\"contractIds\":[" + contractId + "],\"operationId\":\"" + connectionId + "\"}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // JsonPath returns the number as an Integer here, which unboxes into the int.
        int analysisId = JsonPath.read(started, "$.data.analysisId");
        // the name is stored as given
        assertThat(dsl.select(TA_ANALYSES.NAME).from(TA_ANALYSES).where(TA_ANALYSES.ID.eq(analysisId)).fetchOne().value1())
                .isEqualTo(NAME);

        // Waits up to a minute for the completion event before the database is checked.
        assertThat(streamed(stream, "event:analysis_completed")).contains("event:analysis_completed");
        // Polls up to 50 times, 100 ms apart, which is about 5 seconds, because the job may finish
        // writing its status after the event is sent.
        String state = "";
        for (int i = 0; i < 50 && !state.equals("COMPLETED"); i++) {
            Thread.sleep(100);
            // Reads by analysis id; the status row has its own id.
            state = dsl.select(TA_ANALYSIS_STATUS.PROCESSING_STATUS).from(TA_ANALYSIS_STATUS)
                    .where(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(analysisId)).fetchOne().value1();
        }
        assertThat(state).isEqualTo("COMPLETED");
        // reconnecting to the finished analysis's stream replays the events broadcast to its flow
        MvcResult replay = mockMvc.perform(get(BASE + "/analysis/" + analysisId + "/stream/connect").session(session))
                .andExpect(request().asyncStarted()).andReturn();
        assertThat(streamed(replay, "event:analysis_completed")).contains("event:analysis_completed");
        // The checks below assume at least one term was extracted.
        List<TaExtractedTermsRecord> terms = dsl.selectFrom(TA_EXTRACTED_TERMS).where(TA_EXTRACTED_TERMS.TA_ANALYSES_ID.eq(analysisId)).fetch();
        assertThat(terms).isNotEmpty().allSatisfy(term -> {
            // Each term must occur in TEXT regardless of case.
            assertThat(TEXT.toLowerCase(Locale.ROOT)).contains(term.getTerm().toLowerCase(Locale.ROOT));
            // The stored count must equal the case-insensitive occurrences in TEXT; for "radar",
            // which TEXT holds twice, that is 2.
            assertThat(term.getFrequencyCount()).isEqualTo(occurrences(term.getTerm()));
            // The expected text has a space after the colon, which matches how the stored JSONB
            // value is rendered as text.
            assertThat(term.getHitDetails().data()).contains("\"searchedText\": \"" + term.getTerm() + "\"");
        });
        // Since the contract document repeats TEXT, each term is expected to give at least one hit
        // there.
        assertThat(dsl.fetchCount(TA_CONTRACT_HITS, TA_CONTRACT_HITS.TA_ANALYSES_ID.eq(analysisId)
                .and(TA_CONTRACT_HITS.CONTRACT_DOCUMENT_ID.eq(contractDocumentId)))).isGreaterThanOrEqualTo(terms.size());

        // Any stored term is enough to check the two read endpoints.
        TaExtractedTermsRecord term = terms.get(0);
        // The terms endpoint must list the stored term.
        mockMvc.perform(get(BASE + "/analysis/" + analysisId + "/terms").session(session))
                .andExpect(jsonPath("$.data[*].term", hasItem(term.getTerm())));
        // The categories endpoint maps each category to its number of terms; the expected count is
        // recomputed from the stored rows.
        mockMvc.perform(get(BASE + "/analysis/" + analysisId + "/categories").session(session))
                .andExpect(jsonPath("$.data['" + term.getCategory() + "']").value(
                        (int) terms.stream().filter(t -> t.getCategory().equals(term.getCategory())).count()));
    }

    /** The stream's content once it holds the text (or after a minute). */
    private static String streamed(MvcResult stream, String text) throws Exception {
        // Polls up to 600 times, 100 ms apart, which is about a minute, and returns the content
        // either way, so the caller's assertion is what fails on a timeout.
        for (int i = 0; i < 600 && !stream.getResponse().getContentAsString().contains(text); i++) {
            Thread.sleep(100);
        }
        return stream.getResponse().getContentAsString();
    }

    /**
     * Creates a named document with one paragraph holding TEXT at index 0 and returns the document
     * id.
     */
    private int document(int workspaceId, String name) {
        int documentId = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, name).set(NEXTGEN_DOCUMENT.WORKSPACE_ID, workspaceId)
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, documentId).set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, 0)
                .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.valueOf("{\"text\":\"" + TEXT + "\"}")).execute();
        return documentId;
    }

    /**
     * Counts occurrences that do not overlap by how much the text shrinks when the term is
     * removed, divided by the term length; for "radar", two removals shorten TEXT by 10, and 10 /
     * 5 gives 2.
     */
    private static int occurrences(String term) {
        String text = TEXT.toLowerCase(Locale.ROOT);
        return (text.length() - text.replace(term.toLowerCase(Locale.ROOT), "").length()) / term.length();
    }
}
