/*
 * Exercises the watchword endpoints through MockMvc as logged-in users holding the user and
 * watchword_lists roles. Each test makes its own workspace and sessions, then takes a list, or the
 * workspace's category set, through creation, editing, CSV export or import, locking and deletion,
 * checking the status code and JSON fields of every response. Variants of the shared LIST body
 * come from string replacement. The lock tests need two sessions in one workspace, because a lock
 * held by one user must turn the other away with 423 Locked.
 */
package com.calvitra.watchwords;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** Watchword lists and watchword list categories. */
class WatchwordListsTest extends IntegrationTest {

    /**
     * One list with one category holding one term. Tests derive variants with String.replace,
     * which swaps every occurrence, so adding "Plain words" or "utilise" elsewhere in this body
     * would change more than the list name or term.
     */
    private static final String LIST = """
            {"name": "Plain words", "description": "d",
             "categories": [{"name": "Jargon", "terms": [{"term": "utilise", "changeTo": ["use"], "language": "all"}]}]}""";

    /**
     * Each call creates and logs in a new user. The lock tests call it twice with one workspace id
     * to get two different users who can contend for the same lock. The second role list is left
     * empty.
     */
    private MockHttpSession session(int workspaceId) throws Exception {
        return login(createUser(workspaceId, List.of("user", "watchword_lists"), List.of()), PASSWORD);
    }

    @Test
    void createReadUpdateExportAndDeleteAList() throws Exception {
        MockHttpSession session = session(createWorkspace());
        String body = mockMvc.perform(post("/watchwords").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(LIST))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.categories[0].terms[0].term").value("utilise"))
                .andReturn().getResponse().getContentAsString();
        // The id is read as a String, so the create response must carry it as a JSON string for
        // this cast to hold.
        String id = JsonPath.read(body, "$.id");

        // hasItem only checks that the new list is among those returned, so other lists in the
        // response do not break it.
        mockMvc.perform(get("/watchwords/list").session(session))
                .andExpect(jsonPath("$[*].name", hasItem("Plain words")));
        // PUT sends the whole list body again, renamed and with its term swapped, and the response
        // must show both changes.
        mockMvc.perform(put("/watchwords/" + id).session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content(LIST.replace("utilise", "leverage").replace("Plain words", "Renamed")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("Renamed"))
                .andExpect(jsonPath("$.categories[0].terms[0].term").value("leverage"));

        // Export runs after the update, so finding "leverage" proves the CSV is built from the
        // saved list rather than the created one.
        String csv = mockMvc.perform(get("/watchwords/" + id + "/export/csv").session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(csv).contains("Category").contains("Jargon").contains("leverage");

        // The GET returning 404 afterwards confirms the delete removed the list rather than only
        // reporting success.
        mockMvc.perform(delete("/watchwords/" + id).session(session).with(csrf())).andExpect(status().isOk());
        mockMvc.perform(get("/watchwords/" + id).session(session)).andExpect(status().isNotFound());
    }

    @Test
    void csvImportCreatesAListWithAUniqueName() throws Exception {
        MockHttpSession session = session(createWorkspace());
        // Header plus one row. The language column holds "English US", which the import must turn
        // into the code "en-US" checked below.
        byte[] csv = ("Category,Watchword,Description,Change To,Case Sensitive,Language\n"
                + "Tone,in order to,Wordy,to,false,English US\n").getBytes(StandardCharsets.UTF_8);
        // The same file and listName are posted twice. The first import takes "Imported", so the
        // second must get "Imported (1)"; reordering these names would break the test.
        for (String expectedName : List.of("Imported", "Imported (1)")) {
            mockMvc.perform(multipart("/watchwords/import/csv")
                            .file(new MockMultipartFile("importedFile", "list.csv", "text/csv", csv))
                            .param("listName", "Imported").session(session).with(csrf()))
                    .andExpect(status().isCreated())
                    .andExpect(jsonPath("$.name").value(expectedName))
                    .andExpect(jsonPath("$.categories[0].terms[0].changeTo[0]").value("to"))
                    .andExpect(jsonPath("$.categories[0].terms[0].language").value("en-US"));
        }
    }

    @Test
    void invalidNamesAndOtherUsersLocksAreRefused() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession owner = session(workspaceId);
        MockHttpSession other = session(workspaceId);
        // A slash in the name is refused with 400 before anything is stored.
        mockMvc.perform(post("/watchwords").session(owner).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content(LIST.replace("Plain words", "bad/name")))
                .andExpect(status().isBadRequest());
        // Status is not checked here; the test only needs the id of a list created under a valid
        // name.
        String id = JsonPath.read(mockMvc.perform(post("/watchwords").session(owner).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content(LIST)).andReturn().getResponse().getContentAsString(), "$.id");

        // Owner locks, then the other user is refused both the lock and a delete with 423. Once
        // the owner unlocks, the other user can take the lock.
        mockMvc.perform(post("/watchwords/lock/" + id).session(owner).with(csrf())).andExpect(status().isOk());
        mockMvc.perform(post("/watchwords/lock/" + id).session(other).with(csrf())).andExpect(status().isLocked());
        mockMvc.perform(delete("/watchwords/" + id).session(other).with(csrf())).andExpect(status().isLocked());
        mockMvc.perform(post("/watchwords/unlock/" + id).session(owner).with(csrf())).andExpect(status().isOk());
        mockMvc.perform(post("/watchwords/lock/" + id).session(other).with(csrf())).andExpect(status().isOk());
    }

    @Test
    void categoriesAreEditedUnderTheEditingLock() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession editor = session(workspaceId);
        MockHttpSession other = session(workspaceId);

        mockMvc.perform(post("/watchwords/categories/lock").session(editor).with(csrf())).andExpect(status().isOk());
        // New categories are sent without ids. The response must list both and still name a lock
        // holder, showing that saving does not release the editing lock.
        String body = mockMvc.perform(patch("/watchwords/categories/edit").session(editor).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"name\": \"Legal\"}, {\"name\": \"Marketing\"}]"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.categories.length()").value(2))
                .andExpect(jsonPath("$.lockedBy").isNotEmpty())
                .andReturn().getResponse().getContentAsString();
        // Taking index 0 as Legal assumes the response keeps the order of the request.
        String legalId = JsonPath.read(body, "$.categories[0].id");

        // The category lock covers the whole workspace, so a second user is refused while the
        // editor holds it.
        mockMvc.perform(post("/watchwords/categories/lock").session(other).with(csrf())).andExpect(status().isLocked());
        // A save from a user without the lock comes back as 400, not 423, even with an empty
        // array.
        mockMvc.perform(patch("/watchwords/categories/edit").session(other).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("[]"))
                .andExpect(status().isBadRequest());
        // Renaming Legal to "Legal review" while adding "legal REVIEW" is refused, so category
        // names must be unique when case is ignored.
        mockMvc.perform(patch("/watchwords/categories/edit").session(editor).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"id\": \"" + legalId + "\", \"name\": \"Legal review\"}, {\"name\": \"legal REVIEW\"}]"))
                .andExpect(status().isBadRequest());
        mockMvc.perform(post("/watchwords/categories/unlock").session(editor).with(csrf())).andExpect(status().isOk());

        // After unlocking, the other user sees the set as unlocked and the earlier save kept
        // "Marketing".
        mockMvc.perform(get("/watchwords/categories").session(other))
                .andExpect(jsonPath("$.locked").value(false))
                .andExpect(jsonPath("$.categories[*].name", hasItem("Marketing")));

        // Saving an empty set keeps the editor's lock.
        mockMvc.perform(post("/watchwords/categories/lock").session(editor).with(csrf())).andExpect(status().isOk());
        // The same empty array refused from the other user at the earlier save is accepted from
        // the lock holder.
        mockMvc.perform(patch("/watchwords/categories/edit").session(editor).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("[]")).andExpect(status().isOk());
        mockMvc.perform(post("/watchwords/categories/lock").session(other).with(csrf())).andExpect(status().isLocked());
    }
}
