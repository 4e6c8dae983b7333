/*
 * Seeds a proposal linked to one document of two paragraphs, plus a workspace dictionary with one
 * STRING term, "safety plan". It then reads three views under the outline owner's documents path:
 * the document list, the document's paragraphs, and the dictionary hits for that dictionary. Only
 * the second paragraph contains the term, so the hits hold one paragraph, index 1, with a hit
 * starting at the term's offset in that text. No outline is created first; the path is keyed by
 * the proposal.
 */
package com.calvitra.proposaloutline;

import static com.calvitra.documentstore.db.Tables.DICTIONARY;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;
import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import java.util.List;

import org.jooq.JSONB;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** An outline owner's source documents, a document's paragraphs and the dictionary phrases found in them. */
class OutlineSourceDocumentsTest extends IntegrationTest {

    @Test
    void listsDocumentsParagraphsAndDictionaryHits() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession editor = login(createUser(workspaceId, List.of("user", "proposal_outlines"), List.of()), PASSWORD);
        int proposalId = dsl.insertInto(PROPOSAL).set(PROPOSAL.WORKSPACE_ID, workspaceId).set(PROPOSAL.TITLE, "Tunnel bid")
                .returning(PROPOSAL.ID).fetchOne(PROPOSAL.ID);
        int documentId = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, "Statement of work")
                .set(NEXTGEN_DOCUMENT.WORKSPACE_ID, workspaceId).set(NEXTGEN_DOCUMENT.SOURCE, "VT_EDITOR")
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        // The PROPOSAL_DOCS row is the only link made between proposal and document, and the
        // document is listed through it.
        dsl.insertInto(PROPOSAL_DOCS).set(PROPOSAL_DOCS.PROPOSAL_ID, proposalId).set(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID, documentId).execute();
        String[] texts = {"Scope of work", "The contractor shall deliver a safety plan."};
        // Paragraph INDEX values equal array positions (0 and 1), so $[1] and hit index 1 both
        // refer to texts[1].
        for (int i = 0; i < texts.length; i++) {
            dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, documentId)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, i)
                    .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.valueOf("{\"text\":\"" + texts[i] + "\"}")).execute();
        }
        // The content JSON has one group, HSE, with one term "safety plan" of type STRING, under a
        // fixed id string.
        int dictionaryId = dsl.insertInto(DICTIONARY).set(DICTIONARY.WORKSPACE_ID, workspaceId).set(DICTIONARY.NAME, "Safety")
                .set(DICTIONARY.CONTENT, JSONB.valueOf("{\"dictionaryGroups\":[{\"name\":\"HSE\",\"colour\":\"#f00\",\"dictionaryTerms\":"
                        + "[{\"id\":\"7b4c3c52-7f6e-4a59-9d0c-2f1d3b5a6c01\",\"name\":\"safety plan\",\"dictionaryTermType\":\"STRING\"}]}]}"))
                .returning(DICTIONARY.ID).fetchOne(DICTIONARY.ID);
        String documents = "/api/proposal-outlines/owner/PROPOSAL/" + proposalId + "/documents";

        // The list holds this one document as its first entry, with its id and name.
        mockMvc.perform(get(documents).session(editor))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].id").value(documentId))
                .andExpect(jsonPath("$[0].name").value("Statement of work"));
        mockMvc.perform(get(documents + "/" + documentId + "/paragraphs").session(editor))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[1].text").value(texts[1]));
        // dictionaryId is sent as a request parameter, turned into text by concatenation with "".
        mockMvc.perform(get(documents + "/" + documentId + "/dictionary-hits").param("dictionaryId", "" + dictionaryId).session(editor))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.paragraphs.length()").value(1))
                .andExpect(jsonPath("$.paragraphs[0].index").value(1))
                .andExpect(jsonPath("$.paragraphs[0].hits[0].start").value(texts[1].indexOf("safety plan")));
    }
}
