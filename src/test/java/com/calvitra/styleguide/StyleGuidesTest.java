/*
 * Exercises the style-guide API, signing in one new user per test with the user and style_guides
 * roles. Every guide body here is built from the blank template the server offers, so the
 * language, thresholds and list ids sent are ones the server itself produced. The tests cover the
 * guide life cycle and default flag, turning one proofing check off and back on under the edit
 * lock, attaching a guide to a record, and a readability ignore list going through CSV export,
 * import and deletion with a replacement.
 */
package com.calvitra.styleguide;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** Style guides, assigning a guide to a record, and term lists. */
class StyleGuidesTest extends IntegrationTest {

    /**
     * Shared static mapper, used both to read responses and to build request bodies as object
     * nodes.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private MockHttpSession session(int workspaceId) throws Exception {
        return login(createUser(workspaceId, List.of("user", "style_guides"), List.of()), PASSWORD);
    }

    /** A create/save body made from the blank template: its language, thresholds and default lists. */
    private String guideRequest(MockHttpSession session, String name) throws Exception {
        JsonNode blank = JSON.readTree(mockMvc.perform(get("/api/style-guides/new").session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        // The language is sent as the plain value taken from the blank's language object, not as
        // the whole object.
        ObjectNode request = JSON.createObjectNode().put("name", name)
                .put("language", blank.path("language").path("value").asText());
        request.set("thresholds", blank.get("thresholds"));
        ObjectNode lists = request.putObject("lists");
        // Groups list ids by list type. For example, blank lists of type T with ids x and y, plus
        // one of type U with id z, become {"T":["x","y"],"U":["z"]}, because withArray creates the
        // array on first use and later calls append to it.
        for (JsonNode list : blank.path("lists")) {
            lists.withArray(list.get("type").asText()).add(list.get("id").asText());
        }
        return request.toString();
    }

    private String createGuide(MockHttpSession session, String name) throws Exception {
        String body = mockMvc.perform(post("/api/style-guides").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(guideRequest(session, name)))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.name").value(name))
                .andReturn().getResponse().getContentAsString();
        // The id is read into a String, so the JSON id must be a string; later URLs and the
        // styleGuideId field use it as text.
        return JsonPath.read(body, "$.id");
    }

    @Test
    void styleGuideIsCreatedListedCopiedMadeDefaultAndDeleted() throws Exception {
        MockHttpSession session = session(createWorkspace());
        String id = createGuide(session, "House style");

        mockMvc.perform(get("/api/style-guides").session(session))
                .andExpect(jsonPath("$[*].name", hasItem("House style")));
        // The copy is fetched with GET, and only its proposed name is checked.
        mockMvc.perform(get("/api/style-guides/" + id + "/copy").session(session))
                .andExpect(jsonPath("$.name").value("Copy of House style"));
        // The same name padded with spaces is still refused, so names are compared after trimming.
        mockMvc.perform(post("/api/style-guides").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(guideRequest(session, " House style ")))
                .andExpect(status().is4xxClientError());

        mockMvc.perform(post("/api/style-guides/" + id + "/default").session(session).with(csrf()))
                .andExpect(status().isOk()).andExpect(jsonPath("$.defaultGuide").value(true));
        // Making the second guide the default before deleting the first means the deleted guide no
        // longer holds the default flag.
        String other = createGuide(session, "Second");
        mockMvc.perform(post("/api/style-guides/" + other + "/default").session(session).with(csrf()))
                .andExpect(status().isOk());
        mockMvc.perform(delete("/api/style-guides/" + id).session(session).with(csrf()))
                .andExpect(status().isNoContent());
        mockMvc.perform(get("/api/style-guides/" + id).session(session)).andExpect(status().isNotFound());
    }

    @Test
    void aProofingCheckIsSwitchedOffAndOnAgain() throws Exception {
        MockHttpSession session = session(createWorkspace());
        // Starts from a valid blank-based body and adds a checks map that turns spelling-variants
        // off at creation.
        ObjectNode request = (ObjectNode) JSON.readTree(guideRequest(session, "Checked style"));
        request.putObject("checks").put("spelling-variants", false);
        String id = JsonPath.read(mockMvc.perform(post("/api/style-guides").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(request.toString()))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString(), "$.id");

        // putObject replaces the checks node, so the reused request now carries only
        // spelling-variants set to true.
        request.putObject("checks").put("spelling-variants", true);
        // The guide's edit lock is taken before the update is sent.
        mockMvc.perform(post("/api/style-guides/" + id + "/lock").session(session).with(csrf())).andExpect(status().isOk());
        // Checks come back as a list of objects with an id and an enabled flag. The filter
        // therefore yields a list, and hasItem looks for true in it.
        mockMvc.perform(put("/api/style-guides/" + id).session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(request.toString()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.checks[?(@.id == 'spelling-variants')].enabled", hasItem(true)));
    }

    @Test
    void aGuideIsAssignedToARecord() throws Exception {
        MockHttpSession session = session(createWorkspace());
        String guide = createGuide(session, "Record guide");
        // A misc analysis record serves as the record the guide is attached to, and its id comes
        // back as a number.
        int recordId = JsonPath.read(mockMvc.perform(post("/api/nextgen/misc-analysis").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\": \"Analysis\"}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString(), "$.id");

        // The assignment endpoints sit under /nextgen without the /api prefix used to create the
        // record.
        mockMvc.perform(put("/nextgen/misc-analysis/" + recordId + "/style-guide").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"styleGuideId\": \"" + guide + "\"}"))
                .andExpect(status().isOk());
        mockMvc.perform(get("/nextgen/misc-analysis/" + recordId + "/style-guide").session(session))
                .andExpect(jsonPath("$.styleGuide.name").value("Record guide"));
    }

    @Test
    void readabilityIgnoreListIsCreatedExportedImportedAndDeletedWithAReplacement() throws Exception {
        MockHttpSession session = session(createWorkspace());
        String base = "/api/readability-ignore-lists";
        String body = mockMvc.perform(post(base).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\": \"Product names\", \"terms\": [{\"term\": \"Calvitra\"}]}"))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.termCount").value(1))
                .andReturn().getResponse().getContentAsString();
        String id = JsonPath.read(body, "$.id");

        String csv = mockMvc.perform(get(base + "/" + id + "/export").session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The export is CSV with an Ignore Term header row followed by the terms.
        assertThat(csv).contains("Ignore Term").contains("Calvitra");

        // The imported file has the header row and two terms, so termCount is 2. It reuses the
        // existing list's name, so the new list must come back under a different name.
        String imported = mockMvc.perform(multipart(base + "/import").param("name", "Product names")
                        .file(new MockMultipartFile("importedFile", "list.csv", "text/csv",
                                "Ignore Term\nAcme\nWidget\n".getBytes(StandardCharsets.UTF_8)))
                        .session(session).with(csrf()))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.termCount").value(2))
                .andExpect(jsonPath("$.name").value(org.hamcrest.Matchers.not("Product names")))
                .andReturn().getResponse().getContentAsString();

        // The first list is deleted with the imported list named as its replacement, then a GET
        // expects 404 for it.
        mockMvc.perform(delete(base + "/" + id).param("replacementId", JsonPath.<String>read(imported, "$.id"))
                        .session(session).with(csrf()))
                .andExpect(status().isNoContent());
        mockMvc.perform(get(base + "/" + id).session(session)).andExpect(status().isNotFound());
    }
}
