/*
 * Drives the prompt-categories endpoints as a workspace owner who holds system_admin. It saves a
 * shared category with a member share, a display context and a prompt, then lists it, takes and
 * releases the library lock, exports it as CSV and re-imports it. It also pins a prompt offered
 * for Visi and rejects a pin to an unknown category. One LlmStubServer runs for the whole class.
 * Before each test a new workspace and owner session are made, and the TEXT model "visi-chat" is
 * assigned at the server's endpoint.
 */
package com.calvitra.prompts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.stubs.llm.LlmStubServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** Curating the workspace prompt library and pinning prompts for Visi. */
class PromptCategoriesControllerTest extends IntegrationTest {

    static LlmStubServer llm;

    /**
     * Parses the /visi response so the category id can be read out and reused in the pin requests.
     */
    private final ObjectMapper json = new ObjectMapper();
    int workspaceId;
    MockHttpSession owner;

    @BeforeAll
    static void startLlm() throws Exception {
        llm = LlmStubServer.start(0);
    }

    @AfterAll
    static void stopLlm() {
        llm.close();
    }

    /**
     * Runs before each test, so workspaceId and owner are replaced for every test and neither test
     * sees the other's workspace or session.
     */
    @BeforeEach
    void offerVisiChat() throws Exception {
        workspaceId = createWorkspace();
        // The second role list grants system_admin to the owner only; the member created later
        // gets an empty second list.
        owner = login(createUser(workspaceId, List.of("user"), List.of("system_admin")), PASSWORD);
        assignLlm(owner, llm.endpoint(), "TEXT", "visi-chat");
    }

    @Test
    void savesListsLocksExportsAndImportsTheLibrary() throws Exception {
        String memberName = createUser(workspaceId, List.of("user"), List.of());
        // The body is a JSON array, so one request can save several categories. The shares list
        // holds the member's workspace-user id, not the user name. The response is also a list,
        // and a JSONPath filter finds Capture by name rather than by position.
        mockMvc.perform(post("/prompt-categories").session(owner).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"name\":\"Capture\",\"description\":\"Win work\",\"categoryType\":\"SHARED\","
                                + "\"shares\":[" + workspaceUserId(workspaceId, memberName) + "],"
                                + "\"displayContexts\":[\"PROPOSALS_WRITING_EDITING\"],"
                                + "\"prompts\":[{\"title\":\"Win themes\",\"prompt\":\"List the win themes\"}]}]"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.name=='Capture')].prompts[0].title").value("Win themes"));

        // The GET answers with an object whose categories array holds the saved category.
        mockMvc.perform(get("/prompt-categories").session(owner))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.categories[?(@.name=='Capture')]").exists());

        MockHttpSession member = login(memberName, PASSWORD);
        // The owner takes the lock, so the member's attempt while it is held gets 423 Locked. The
        // owner then frees it with a GET to /unlock.
        mockMvc.perform(get("/prompt-categories/lock").session(owner)).andExpect(status().isOk());
        mockMvc.perform(get("/prompt-categories/lock").session(member)).andExpect(status().isLocked());
        mockMvc.perform(get("/prompt-categories/unlock").session(owner)).andExpect(status().isOk());

        String csv = mockMvc.perform(get("/prompt-categories/export").session(owner))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The export starts with the byte order mark U+FEFF, followed by a header whose first
        // column is Category.
        assertThat(csv).startsWith("\uFEFFCategory,").contains("Capture", "Win themes");

        // Re-imports the exported text plus one appended row for a new category named Research.
        // With SKIP_DUPLICATES, the existing Capture is skipped and Research is created, giving
        // one of each. Plain concatenation works only because the export ends with a line break;
        // otherwise the new row would run into the last exported one.
        MockMultipartFile file = new MockMultipartFile("importedFile", "library.csv", "text/csv",
                (csv + "Research,,,Sources,Name the sources\n").getBytes(StandardCharsets.UTF_8));
        mockMvc.perform(multipart("/prompt-categories/import/csv").file(file).param("importMode", "SKIP_DUPLICATES")
                        .session(owner).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.categoriesCreated").value(1))
                .andExpect(jsonPath("$.categoriesSkipped").value(1));
    }

    @Test
    void pinsAPromptOfferedToVisi() throws Exception {
        // A private category carrying the same display context that the /visi query asks for
        // below.
        mockMvc.perform(post("/prompt-categories").session(owner).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"name\":\"Writing\",\"categoryType\":\"PRIVATE\","
                                + "\"displayContexts\":[\"PROPOSALS_WRITING_EDITING\"],"
                                + "\"prompts\":[{\"title\":\"Tighten\",\"prompt\":\"Make it shorter\"}]}]"))
                .andExpect(status().isOk());
        // /visi, filtered by displayContext, answers with a plain array. The test treats its first
        // entry as the Writing category just saved in this new workspace.
        JsonNode offered = json.readTree(mockMvc.perform(get("/prompt-categories/visi").session(owner)
                        .param("displayContext", "PROPOSALS_WRITING_EDITING"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        int categoryId = offered.get(0).get("id").asInt();
        assertThat(offered.get(0).get("prompts").get(0).get("title").asText()).isEqualTo("Tighten");

        // Pins are sent as an array of categoryId and prompt title. The response echoes the stored
        // pins, and the GET below returns them again.
        mockMvc.perform(put("/prompt-categories/pins").session(owner).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"categoryId\":" + categoryId + ",\"title\":\"Tighten\"}]"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].title").value("Tighten"));
        mockMvc.perform(get("/prompt-categories/pins").session(owner))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].categoryId").value(categoryId));
        // An id 100000 above the real one is taken to match no category, and the pin request is
        // rejected with 400.
        mockMvc.perform(put("/prompt-categories/pins").session(owner).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"categoryId\":" + (categoryId + 100000) + ",\"title\":\"Tighten\"}]"))
                .andExpect(status().isBadRequest());
    }
}
