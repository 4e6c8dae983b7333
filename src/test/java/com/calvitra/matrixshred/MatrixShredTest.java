/*
 * Seeds a workspace, an analysis with two processed documents and a one-term dictionary straight
 * into the database. It then drives the matrix shred API as a user: create (202), poll progress,
 * read totals, fetch the hit rows of the first document, rename, list and delete. The document
 * helper writes each document, its link to the analysis, a COMPLETED queue entry and one
 * paragraph.
 */
package com.calvitra.matrixshred;

import static com.calvitra.documentstore.db.Tables.DICTIONARY;
import static com.calvitra.documentstore.db.Tables.DOCUMENT_QUEUE;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.jooq.JSONB;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Running a matrix shred and following its progress, and reviewing, renaming and deleting its result. */
class MatrixShredTest extends IntegrationTest {

    @Test
    void runsAShredAcrossTwoDocumentsThenReviewsRenamesAndDeletesIt() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession user = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // The analysis id returned here forms the base URL, so every shred call below is scoped to
        // this analysis.
        int analysisId = dsl.insertInto(MISC_ANALYSIS).set(MISC_ANALYSIS.WORKSPACE_ID, workspaceId).set(MISC_ANALYSIS.NAME, "Rail bid")
                .returning(MISC_ANALYSIS.ID).fetchOne(MISC_ANALYSIS.ID);
        // Only the first text contains the term risk, and it has it twice. So the totals below
        // expect 2 for the first document and 0 for the second.
        int first = document(workspaceId, analysisId, "Volume 1", "A risk register and a risk owner.");
        int second = document(workspaceId, analysisId, "Volume 2", "No matching words here.");
        // The dictionary content is one group holding one STRING term, risk, stored as JSONB from
        // the literal as written.
        int dictionaryId = dsl.insertInto(DICTIONARY).set(DICTIONARY.WORKSPACE_ID, workspaceId).set(DICTIONARY.NAME, "Risk")
                .set(DICTIONARY.CONTENT, JSONB.valueOf("{\"dictionaryGroups\":[{\"name\":\"Risk\",\"colour\":\"#0f0\",\"dictionaryTerms\":"
                        + "[{\"id\":\"1d6f0a8e-52c4-4d1f-a3a7-6c2b9e0f4d11\",\"name\":\"risk\",\"dictionaryTermType\":\"STRING\"}]}]}"))
                .returning(DICTIONARY.ID).fetchOne(DICTIONARY.ID);
        String base = "/api/matrix-shreds/misc-analysis/" + analysisId;

        String created = mockMvc.perform(post(base).session(user).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Risk matrix\",\"dictionaryId\":" + dictionaryId + ",\"nextgenDocumentIds\":["
                                + first + "," + second + "],\"orientation\":\"DICTIONARY_BY_DOCS\"}"))
                .andExpect(status().isAccepted())
                .andReturn().getResponse().getContentAsString();
        int id = JsonPath.read(created, "$.matrixShredId");
        String state = "";
        // Polls up to 100 times at 100 ms, about 10 seconds, and stops on COMPLETE or FAILED. The
        // loop itself never fails, so a shred that never finished is caught by the later checks,
        // including the list's COMPLETE status.
        for (int i = 0; i < 100 && !state.equals("COMPLETE") && !state.equals("FAILED"); i++) {
            Thread.sleep(100);
            state = JsonPath.read(mockMvc.perform(get(base + "/" + id + "/progress").session(user))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$.status");
        }

        // The total of 2 is the sum of 2 hits in Volume 1 and 0 in Volume 2. The documents are
        // expected in the order their ids were posted.
        mockMvc.perform(get(base + "/" + id).session(user))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalHits").value(2))
                .andExpect(jsonPath("$.documents[0].totalHits").value(2))
                .andExpect(jsonPath("$.documents[1].totalHits").value(0));
        // The 0 in the path picks the first document of the result rather than a database id. The
        // expected row text is the paragraph stored for Volume 1.
        mockMvc.perform(post(base + "/" + id + "/documents/0/hits").session(user).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.rows[0].text").value("A risk register and a risk owner."));
        // Rename answers 204; the listing below checks the new name along with the COMPLETE
        // status.
        mockMvc.perform(put(base + "/" + id + "/name").session(user).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Risks\"}"))
                .andExpect(status().isNoContent());
        mockMvc.perform(get(base).session(user))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].name").value("Risks"))
                .andExpect(jsonPath("$[0].status").value("COMPLETE"));
        // After deletion the analysis lists no shreds at all, so length() is 0.
        mockMvc.perform(delete(base + "/" + id).session(user).with(csrf()))
                .andExpect(status().isNoContent());
        mockMvc.perform(get(base).session(user))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(0));
    }

    /** A processed document of the analysis with one paragraph. */
    private int document(int workspaceId, int analysisId, String name, String text) {
        // Returns the generated document id so the caller can post it in nextgenDocumentIds.
        int id = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, name).set(NEXTGEN_DOCUMENT.WORKSPACE_ID, workspaceId)
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        dsl.insertInto(MISC_ANALYSIS_DOCS).set(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, analysisId).set(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID, id).execute();
        dsl.insertInto(DOCUMENT_QUEUE).set(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID, id).set(DOCUMENT_QUEUE.PROCESSING_STATUS, "COMPLETED").execute();
        // Stores the paragraph at index 0 with its text under the text key of STATS; the hits row
        // text checked above is this value.
        dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, id)
                .set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, 0).set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.valueOf("{\"text\":\"" + text + "\"}"))
                .execute();
        return id;
    }
}
