/*
 * Manages dictionaries through /dictionary as a user with the dictionary role: create, list, read,
 * update, delete, and re-analyse a folder's documents after a change. Re-analysis is checked in
 * the documents table: the stored dictionary hash and the term ids in the analysis JSON must
 * follow the latest version. A second test shows that a user with only the "user" role can list
 * and read dictionaries but gets 403 on create, update and delete.
 */
package com.calvitra.dictionary;

import static com.calvitra.documentstore.db.Tables.DOCUMENTS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.document.LibraryTest;

import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Dictionaries listed, created, changed and deleted, and a folder's documents re-analysed after a change. */
class DictionaryTest extends LibraryTest {

    @Test
    void aDictionaryIsCreatedChangedAppliedToAFolderAndDeleted() throws Exception {
        // The dictionary role, on top of "user", is what allows changes in the later requests.
        MockHttpSession editor = login(createUser(createWorkspace(), List.of("user", "dictionary"), List.of()), PASSWORD);
        String created = mockMvc.perform(post("/dictionary").session(editor).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content(dictionary("basin")))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        int dictionaryId = JsonPath.read(created, "$.id");
        mockMvc.perform(get("/dictionary/list").session(editor)).andExpect(jsonPath("$[0].name").value("Harbour terms"));
        int folderId = createFolder(editor, "Harbour", null);
        // The document contains both terms, basin and quay, so the analysis shows which version of
        // the dictionary was applied.
        int documentId = upload(editor, folderId, "works.docx", docx("The basin is dredged.", "The quay is repaired.")).get(0);

        String changed = mockMvc.perform(put("/dictionary/" + dictionaryId).session(editor).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(dictionary("quay")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.dictionaryContent.dictionaryGroups[0].dictionaryTerms[0].name").value("quay"))
                .andReturn().getResponse().getContentAsString();
        // The returned hash changes with the content: replacing basin with quay gives a different
        // hash from the one at creation.
        String hash = JsonPath.read(changed, "$.hash");
        assertThat(hash).isNotEqualTo(JsonPath.read(created, "$.hash"));

        // Re-analysing the folder stores the dictionary's current hash on the document and lists
        // the matched dictionary terms in its analysis.
        mockMvc.perform(post("/dictionary/reanalyse/folder/" + folderId).session(editor).with(csrf())).andExpect(status().isOk());
        var document = dsl.select(DOCUMENTS.GOOD_LANG_DICT_HASH, DOCUMENTS.ANALYSIS).from(DOCUMENTS).where(DOCUMENTS.ID.eq(documentId)).fetchOne();
        assertThat(document.value1()).isEqualTo(hash);
        // Term ids are name-based UUIDs built from the term's bytes, so exactly one id, the one
        // for quay, means basin from the old version is no longer applied.
        assertThat(JsonPath.<List<String>>read(document.value2(), "$.folderDictionaryTerms.folderDictionaryTerm[*].id"))
                .containsExactly(UUID.nameUUIDFromBytes("quay".getBytes()).toString());

        // The delete returns 204, and a later read of the same id returns 404.
        mockMvc.perform(delete("/dictionary/" + dictionaryId).session(editor).with(csrf())).andExpect(status().isNoContent());
        mockMvc.perform(get("/dictionary/" + dictionaryId).session(editor)).andExpect(status().isNotFound());
    }

    @Test
    void onlyTheDictionaryRoleChangesDictionaries() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession editor = login(createUser(workspaceId, List.of("user", "dictionary"), List.of()), PASSWORD);
        MockHttpSession reader = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        String created = mockMvc.perform(post("/dictionary").session(editor).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content(dictionary("basin")))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        String path = "/dictionary/" + JsonPath.read(created, "$.id");

        mockMvc.perform(get("/dictionary/list").session(reader)).andExpect(jsonPath("$[0].name").value("Harbour terms"));
        mockMvc.perform(post("/dictionary").session(reader).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(dictionary("quay")))
                .andExpect(status().isForbidden());
        mockMvc.perform(put(path).session(reader).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(dictionary("quay")))
                .andExpect(status().isForbidden());
        mockMvc.perform(delete(path).session(reader).with(csrf())).andExpect(status().isForbidden());
        // After the refused update, the dictionary still holds basin, so the 403 left its content
        // unchanged.
        mockMvc.perform(get(path).session(reader)).andExpect(jsonPath("$.dictionaryContent.dictionaryGroups[0].dictionaryTerms[0].name").value("basin"));
    }

    /**
     * Builds a dictionary named "Harbour terms" with one group holding a single STRING term; only
     * the term text changes between calls.
     */
    private static String dictionary(String term) {
        return "{\"name\":\"Harbour terms\",\"dictionaryContent\":{\"dictionaryGroups\":[{\"name\":\"Places\",\"colour\":\"#336699\","
                + "\"dictionaryTerms\":[{\"name\":\"" + term + "\",\"dictionaryTermType\":\"STRING\"}]}]}}";
    }
}
