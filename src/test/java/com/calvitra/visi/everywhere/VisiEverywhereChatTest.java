package com.calvitra.visi.everywhere;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.stubs.llm.LlmStubServer;
import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

/**
 * J126: Visi Everywhere turns on the proposals board, opportunity board, opportunity search and best-fit pages, where the LLM
 * (stand-in) calls the page's tool (J132-J135) and answers from its result; J127: the turn is listed among the user's conversations
 * and deleted with its turns.
 */
class VisiEverywhereChatTest extends IntegrationTest {

    @Autowired
    FeatureFlagService featureFlags;

    @Test
    void boardQuestionIsAnsweredThroughThePageTool() throws Exception {
        MockHttpSession session = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        featureFlags.setOverride("llm-per-feature-routing", false, "test");
        featureFlags.setOverride("visi-everywhere", true, "test");
        String veProvider = null;
        try (LlmStubServer llm = LlmStubServer.start(0)) {
            String provider = "{\"framework\":\"OPENAI\",\"enabled\":true,\"streaming\":true,\"settings\":{\"endpoint\":\""
                    + llm.endpoint() + "\",\"model\":\"stub-model\",\"apiKey\":\"sk\"}}";
            mockMvc.perform(post("/genAiSettings/ai/save").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                    .content(provider)).andExpect(status().isOk());
            veProvider = JsonPath.read(mockMvc.perform(post("/genAiSettings/ai/visi-everywhere/provider/save").session(session)
                    .with(csrf()).contentType(MediaType.APPLICATION_JSON).content(provider)).andReturn().getResponse()
                    .getContentAsString(), "$.id").toString();
            mockMvc.perform(put("/genAiSettings/ai/visi-everywhere/enabled").session(session).with(csrf())
                    .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":true}")).andExpect(status().is2xxSuccessful());
            mockMvc.perform(get("/visi/everywhere/pages").session(session))
                    .andExpect(status().isOk()).andExpect(jsonPath("$[?(@.pageId == 'proposals-board')]").exists());

            assertThat(ask(session, "Describe the board", "proposals-board", "{}")).contains("proposalsOnTheBoard");
            assertThat(ask(session, "Describe the opportunity board", "opportunity-board", "{}")).contains("opportunitiesOnTheBoard");
            assertThat(ask(session, "List best fit opportunities", "opportunity-best-fit", "{}")).contains("totalMatched");
            mockMvc.perform(post("/integration/settings/samgov").session(session).with(csrf())
                    .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":true}")).andExpect(status().isOk());
            assertThat(ask(session, "Describe the opportunity source", "opportunity-search", "{\"source\":\"samGov\"}"))
                    .contains("countsTheGridsFilters");

            List<Integer> board = JsonPath.read(mockMvc.perform(get("/visi/everywhere/conversations").param("scope", "all")
                    .session(session)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(),
                    "$[?(@.firstPrompt == 'Describe the board')].id");
            mockMvc.perform(delete("/visi/everywhere/conversations/" + board.get(0)).session(session).with(csrf()))
                    .andExpect(status().isOk());
            mockMvc.perform(get("/visi/everywhere/conversations/" + board.get(0)).session(session))
                    .andExpect(status().isNotFound());
        } finally {
            mockMvc.perform(delete("/genAiSettings/ai/visi-everywhere/provider").param("id", veProvider).session(session).with(csrf()))
                    .andExpect(status().is2xxSuccessful());
            mockMvc.perform(post("/integration/settings/samgov").session(session).with(csrf())
                    .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":false}"));
            featureFlags.clearOverride("visi-everywhere");
            featureFlags.clearOverride("llm-per-feature-routing");
        }
    }

    /** One chat turn on the page; the stream once complete. */
    private String ask(MockHttpSession session, String prompt, String pageId, String params) throws Exception {
        MvcResult result = mockMvc.perform(post("/visi/everywhere/chat").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"userPrompt\":\"" + prompt + "\",\"startNewConversation\":true,\"pageContext\":{\"pageId\":\""
                                + pageId + "\",\"params\":" + params + ",\"state\":{\"visibleCount\":0}}}"))
                .andExpect(request().asyncStarted())
                .andReturn();
        String stream = "";
        for (int i = 0; i < 300 && !stream.contains("event:complete"); i++) {
            Thread.sleep(100);
            stream = result.getResponse().getContentAsString().replace("event: ", "event:");
        }
        assertThat(stream).contains("event:complete");
        return stream;
    }
}
