/*
 * Uploads a two-paragraph document that defines FAA and uses it again, then reads GET /acronyms
 * for that folder and document. The report must carry the document's name, list FAA among the
 * acronym names and count 1 unique acronym.
 */
package com.calvitra.controller;

import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.document.LibraryTest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** The acronym report of a legacy library document (GET /acronyms). */
class AcronymControllerTest extends LibraryTest {

    @Test
    void reportListsTheDefinedAcronymOfTheDocument() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Acronyms", null);
        // FAA appears twice, once where it is defined and once in use, yet uniqueCount must be 1:
        // repeats of one acronym count once.
        int documentId = upload(session, folderId, "faa.docx", docx(
                "The Federal Aviation Administration (FAA) regulates civil aviation.",
                "Every airline reports incidents to the FAA within one day.")).get(0);

        mockMvc.perform(get("/acronyms").param("folderId", String.valueOf(folderId))
                        .param("documentId", String.valueOf(documentId)).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.docName").value("faa.docx"))
                .andExpect(jsonPath("$.acronyms[*].name", hasItem("FAA")))
                .andExpect(jsonPath("$.uniqueCount").value(1));
    }
}
