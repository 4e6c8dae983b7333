/*
 * Runs one contract document through the document endpoints. Rows for a contract, a stored text
 * document, its link to the contract, a completed queue entry, a draft version and a
 * PROPOSAL_WRITING type are written directly. The document is then listed by entity and by
 * workspace, retyped to RESEARCH, seen under that type in the contract's summary, downloaded,
 * streamed two ways, and deleted. The entity-workspace call checks that a contract link resolves
 * to the user's own workspace.
 */
package com.calvitra.nextgen.records;

import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_DOCS;
import static com.calvitra.documentstore.db.Tables.DOCUMENT_QUEUE;
import static com.calvitra.documentstore.db.Tables.DOCUMENT_TYPE;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_TYPES;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_VERSION;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.documentstore.db.enums.DocumentEditorStatusType;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Documents of a record, the record's summary and the workspace of a deep link. */
class NextgenDocumentsTest extends IntegrationTest {

    @Test
    void aContractDocumentIsListedRetypedSummarisedDownloadedAndDeleted() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        int contractId = dsl.insertInto(CONTRACT).set(CONTRACT.WORKSPACE_ID, workspaceId).set(CONTRACT.NAME, "Harbour works")
                .returning(CONTRACT.ID).fetchOne(CONTRACT.ID);
        // The content is the UTF-8 bytes of one fixed sentence. The download and both stream calls
        // must return exactly that text.
        int docId = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, "brief.txt").set(NEXTGEN_DOCUMENT.FILE_TYPE, "Text")
                .set(NEXTGEN_DOCUMENT.SOURCE, "LOCAL").set(NEXTGEN_DOCUMENT.WORKSPACE_ID, workspaceId)
                .set(NEXTGEN_DOCUMENT.CONTENT, "Dredge the basin.".getBytes(StandardCharsets.UTF_8))
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        // Links the document to the contract. The listing by entity type CONTRACT and the contract
        // summary below both expect to find the document.
        dsl.insertInto(CONTRACT_DOCS).set(CONTRACT_DOCS.CONTRACT_ID, contractId).set(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID, docId).execute();
        dsl.insertInto(DOCUMENT_QUEUE).set(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID, docId).set(DOCUMENT_QUEUE.WORKSPACE_ID, workspaceId)
                .set(DOCUMENT_QUEUE.PROCESSING_STATUS, "COMPLETED").execute();
        dsl.insertInto(NEXTGEN_DOCUMENT_VERSION).set(NEXTGEN_DOCUMENT_VERSION.DOC_ID, docId).set(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER, 1)
                .set(NEXTGEN_DOCUMENT_VERSION.STATUS, DocumentEditorStatusType.DRAFT).execute();
        // The type id is looked up by name, so DOCUMENT_TYPE must already hold a PROPOSAL_WRITING
        // row; otherwise fetchOne returns null.
        dsl.insertInto(NEXTGEN_DOCUMENT_TYPES).set(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID, docId)
                .set(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID, dsl.select(DOCUMENT_TYPE.ID).from(DOCUMENT_TYPE)
                        .where(DOCUMENT_TYPE.NAME.eq("PROPOSAL_WRITING")).fetchOne(DOCUMENT_TYPE.ID)).execute();

        mockMvc.perform(get("/nextgen/document").session(session).param("entityType", "CONTRACT").param("entityId", "" + contractId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].name").value("brief.txt"));
        mockMvc.perform(get("/nextgen/workspace/documents").session(session)).andExpect(jsonPath("$[*].id", hasItem(docId)));
        // The list of type names must include RESEARCH, the type the PATCH then assigns.
        mockMvc.perform(get("/nextgen/document/types").session(session)).andExpect(jsonPath("$", hasItem("RESEARCH")));
        // PATCH with the id and a type name changes the document's type. The summary then groups
        // documents by type, so the brief must appear under RESEARCH at index 0.
        mockMvc.perform(patch("/nextgen/document").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + docId + ",\"type\":\"RESEARCH\"}"))
                .andExpect(status().isOk());
        mockMvc.perform(get("/api/entity-summaries/contract/" + contractId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.documents.RESEARCH[0].title").value("brief.txt"));
        // For a member of the contract's workspace, the answer must be ACCESSIBLE with that
        // workspace id.
        mockMvc.perform(get("/nextgen/entity-workspace").session(session).param("entityType", "CONTRACT").param("entityId", "" + contractId))
                .andExpect(jsonPath("$.status").value("ACCESSIBLE"))
                .andExpect(jsonPath("$.workspaceId").value(workspaceId));

        mockMvc.perform(get("/nextgen/document/" + docId + "/download").session(session))
                .andExpect(status().isOk())
                .andExpect(content().string("Dredge the basin."));
        // The plain stream returns the same bytes as the download; only the content is asserted
        // here.
        mockMvc.perform(get("/nextgen/document/" + docId + "/stream").session(session))
                .andExpect(content().string("Dredge the basin."));
        // The contract-scoped stream path names both the contract and the document, and must yield
        // the same text.
        mockMvc.perform(get("/nextgen/contract/" + contractId + "/document/" + docId + "/stream").session(session))
                .andExpect(status().isOk())
                .andExpect(content().string("Dredge the basin."));
        // delete-check runs before the delete, and only its 200 status is asserted.
        mockMvc.perform(get("/nextgen/document/" + docId + "/delete-check").session(session)).andExpect(status().isOk());
        mockMvc.perform(delete("/nextgen/document/" + docId).session(session).with(csrf())).andExpect(status().isOk());
        // Checks the database directly: the document row must be gone.
        assertThat(dsl.fetchExists(NEXTGEN_DOCUMENT, NEXTGEN_DOCUMENT.ID.eq(docId))).isFalse();
    }
}
