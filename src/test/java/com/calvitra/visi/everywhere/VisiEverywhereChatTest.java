/*
 * Drives Visi Everywhere chat turns over HTTP with the LLM stub on four pages and checks each
 * completed stream for a field of that page tool's result. After checking the page list and asking
 * on the boards, it enables the samgov integration setting. It then inserts one opportunity with a
 * unique word and refreshes the search view, so that a search and a follow-up read can find it. A
 * page summary is then requested, and the first board conversation is deleted and shown to be
 * gone. The flag override and the integration setting are undone in finally.
 */
package com.calvitra.visi.everywhere;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_SAM_GOV;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.stubs.llm.LlmStubServer;
import com.jayway.jsonpath.JsonPath;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Visi Everywhere turns on the proposals board, opportunity board, opportunity search and best-fit pages, where the LLM
 * (stand-in) calls the page's tool and answers from its result, the next turn reading one opportunity by the id a
 * search returned, and a page summary; the turn is listed among the user's conversations and deleted with its turns.
 */
class VisiEverywhereChatTest extends IntegrationTest {

    @Autowired
    FeatureFlagService featureFlags;

    @Test
    void boardQuestionIsAnsweredThroughThePageTool() throws Exception {
        // One system_admin session both assigns the LLM and asks every turn.
        MockHttpSession session = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        // Cleared in finally so other tests see the flag's normal value.
        featureFlags.setOverride("visi-everywhere", true, "test");
        try (LlmStubServer llm = LlmStubServer.start(0)) {
            assignLlm(session, llm.endpoint(), "TEXT", "visi-chat", "visi-everywhere");
            // The pages endpoint must list proposals-board before any turn on it.
            mockMvc.perform(get("/visi/everywhere/pages").session(session))
                    .andExpect(status().isOk()).andExpect(jsonPath("$[?(@.pageId == 'proposals-board')]").exists());

            // Each expected string is a field name from that page tool's result, showing the stub
            // called the tool and answered from it.
            assertThat(ask(session, "Describe the board", "proposals-board", "{}")).contains("proposalsOnTheBoard");
            assertThat(ask(session, "Describe the opportunity board", "opportunity-board", "{}")).contains("opportunitiesOnTheBoard");
            assertThat(ask(session, "List best fit opportunities", "opportunity-best-fit", "{}")).contains("totalMatched");
            // The samgov setting is enabled before any opportunity-search turn with source samGov,
            // and disabled again in finally.
            mockMvc.perform(post("/integration/settings/samgov").session(session).with(csrf())
                    .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":true}")).andExpect(status().isOk());
            assertThat(ask(session, "Describe the opportunity source", "opportunity-search", "{\"source\":\"samGov\"}"))
                    .contains("countsTheGridsFilters");
            // A random suffix without hyphens makes the solicitation number unique, so a hit can
            // only be this row.
            String word = "dredging" + UUID.randomUUID().toString().replace("-", "");
            dsl.insertInto(OPPORTUNITY_SEARCH_SAM_GOV).set(OPPORTUNITY_SEARCH_SAM_GOV.SOL_NUMBER, "SOL-" + word)
                    .set(OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID, "N-" + word).set(OPPORTUNITY_SEARCH_SAM_GOV.TITLE, "Harbour " + word)
                    .set(OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE, OffsetDateTime.now()).set(OPPORTUNITY_SEARCH_SAM_GOV.ACTIVE, true)
                    .set(OPPORTUNITY_SEARCH_SAM_GOV.RESPONSE_DEADLINE, OffsetDateTime.now().plusDays(30))
                    .set(OPPORTUNITY_SEARCH_SAM_GOV.SET_ASIDE, "Total Small Business").set(OPPORTUNITY_SEARCH_SAM_GOV.ORIGIN, "SAM_GOV").execute();
            // A PostgreSQL materialized view keeps its last snapshot until refreshed, so the new
            // row is not in it before this statement.
            dsl.execute("REFRESH MATERIALIZED VIEW opportunity_search_all_sam_gov");
            assertThat(ask(session, "Search opportunities", "opportunity-search", "{\"source\":\"samGov\"}")).contains("SOL-" + word);
            // the next turn reads one of them by the opportunityId the search returned
            assertThat(ask(session, "Read the opportunity in full", "opportunity-search", "{\"source\":\"samGov\"}", false))
                    .contains("SOL-" + word).contains("setAside");
            // the page summary, a JSON card written from what the page's tool read
            MvcResult summary = mockMvc.perform(post("/visi/everywhere/summary").session(session).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON)
                            .content("{\"pageContext\":{\"pageId\":\"proposals-board\",\"params\":{},\"state\":{\"visibleCount\":0}}}"))
                    .andExpect(request().asyncStarted()).andReturn();
            assertThat(completed(summary)).contains("event:visi-everywhere-summary-event").contains("summaryParagraphs")
                    .contains("totalMatched");

            // Filtering on firstPrompt picks the conversation opened by the first board turn; the
            // filter yields a list, so its first id is used.
            List<Integer> board = JsonPath.read(mockMvc.perform(get("/visi/everywhere/conversations").param("scope", "all")
                    .session(session)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(),
                    "$[?(@.firstPrompt == 'Describe the board')].id");
            mockMvc.perform(delete("/visi/everywhere/conversations/" + board.get(0)).session(session).with(csrf()))
                    .andExpect(status().isOk());
            // Once deleted, fetching the conversation gives 404.
            mockMvc.perform(get("/visi/everywhere/conversations/" + board.get(0)).session(session))
                    .andExpect(status().isNotFound());
        } finally {
            // Restores the integration setting whatever the outcome; its status is not checked.
            mockMvc.perform(post("/integration/settings/samgov").session(session).with(csrf())
                    .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":false}"));
            featureFlags.clearOverride("visi-everywhere");
        }
    }

    /** One chat turn on the page, in a new conversation; the stream once complete. */
    private String ask(MockHttpSession session, String prompt, String pageId, String params) throws Exception {
        // Defaults to starting a new conversation.
        return ask(session, prompt, pageId, params, true);
    }

    private String ask(MockHttpSession session, String prompt, String pageId, String params, boolean newConversation)
            throws Exception {
        // Prompt, page id and params are joined into the JSON unescaped, so params must already be
        // a JSON object and the prompt must hold no quotes.
        return completed(mockMvc.perform(post("/visi/everywhere/chat").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"userPrompt\":\"" + prompt + "\",\"startNewConversation\":" + newConversation
                                + ",\"pageContext\":{\"pageId\":\"" + pageId + "\",\"params\":" + params
                                + ",\"state\":{\"visibleCount\":0}}}"))
                .andExpect(request().asyncStarted())
                .andReturn());
    }

    private static String completed(MvcResult result) throws Exception {
        String stream = "";
        // Polls every 100 ms for up to 300 tries (about 30 seconds) until the body holds the
        // complete event; "event: " is folded into "event:" so both spellings match.
        for (int i = 0; i < 300 && !stream.contains("event:complete"); i++) {
            Thread.sleep(100);
            stream = result.getResponse().getContentAsString().replace("event: ", "event:");
        }
        assertThat(stream).contains("event:complete");
        return stream;
    }
}
