package com.calvitra.writing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.stubs.llm.LlmStubServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

/** Rephrase, streamed from the LLM stand-in, and readability scores from the NLP stand-in. */
class WritingControllerTest extends IntegrationTest {

    static LlmStubServer llm;

    @BeforeAll
    static void startLlm() throws Exception {
        llm = LlmStubServer.start(0);
    }

    @AfterAll
    static void stopStandIns() {
        llm.close();
    }

    @Test
    void rephraseStreamsSuggestionsUntilComplete() throws Exception {
        MockHttpSession session = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        assignLlm(session, llm.endpoint(), "TEXT", "visi-chat");
        // Rephrase answers asynchronously, so the body is not final when perform returns and is
        // read by polling below.
        MvcResult result = mockMvc.perform(post("/writing/rephrase").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"text\":\"The proposal was written by the team in a hurry.\",\"previousSuggestions\":[]}"))
                .andExpect(request().asyncStarted())
                .andReturn();
        String stream = "";
        // Polls up to 300 times at 100 ms, about 30 seconds, stopping as soon as the complete
        // event appears.
        for (int i = 0; i < 300 && !stream.contains("event:complete"); i++) {
            Thread.sleep(100);
            // Turns "event: " into "event:" so the checks match whether or not the stream puts a
            // space after the colon.
            stream = result.getResponse().getContentAsString().replace("event: ", "event:");
        }
        // Fails if the loop ran out without a complete event or no data line was sent.
        assertThat(stream).contains("event:complete").contains("data:");
    }

    @Test
    void scoresParagraphsAndRefusesAMissingList() throws Exception {
        MockHttpSession session = login(createLicensedUser(), PASSWORD);
        // The second paragraph uses long, formal words; the test expects its score to be greater
        // than that of the short first sentence.
        mockMvc.perform(post("/writing/scoreParagraphs").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("[\"The cat sat on the mat.\",\"Notwithstanding the aforementioned considerations, "
                                + "the contractor shall demonstrate comprehensive organisational capabilities.\"]"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(result -> assertThat(
                        Double.parseDouble(com.jayway.jsonpath.JsonPath.read(result.getResponse().getContentAsString(), "$[1]").toString()))
                        .isGreaterThan(Double.parseDouble(com.jayway.jsonpath.JsonPath.read(
                                result.getResponse().getContentAsString(), "$[0]").toString())));
        // A JSON null in place of the list is refused with 400.
        mockMvc.perform(post("/writing/scoreParagraphs").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("null"))
                .andExpect(status().isBadRequest());
    }
}
