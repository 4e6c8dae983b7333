/*
 * Checks that a document recorded as processed for a misc analysis, but unknown to the configured
 * RAG service, is reported by /visi/documents as being re-indexed. The test inserts the analysis,
 * a Word document and a COMPLETED queue row tying them together, then starts a RAG server and
 * saves collection settings pointing at it. The request lists the analysis's documents with each
 * one's hash and index status, and the first entry must carry the inserted hash and RE_INDEXING.
 */
package com.calvitra.visi;

import static com.calvitra.documentstore.db.tables.DocumentQueue.DOCUMENT_QUEUE;
import static com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.llmconfig.model.StoredCollectionsSettings;
import com.calvitra.llmconfig.repository.CollectionsSettingsRepository;
import com.calvitra.stubs.vtrag.VtragStubServer;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

/** The record documents Visi can search, checked against the RAG service (stand-in). */
class VisiDocumentsTest extends IntegrationTest {

    /**
     * Used to point the collection settings at the RAG server started inside the test.
     */
    @Autowired
    CollectionsSettingsRepository collectionsSettings;

    @Test
    void aRecordDocumentTheRagServiceLacksIsReindexed() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        int analysisId = dsl.insertInto(MISC_ANALYSIS).set(MISC_ANALYSIS.WORKSPACE_ID, workspaceId).set(MISC_ANALYSIS.NAME, "Bid")
                .returning(MISC_ANALYSIS.ID).fetchOne(MISC_ANALYSIS.ID);
        int documentId = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, "Scope.docx").set(NEXTGEN_DOCUMENT.FILE_TYPE, "Word")
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        // A fresh random hash each run, so the entry found in the response is surely the one
        // inserted here.
        String hash = UUID.randomUUID().toString();
        // The queue row is what ties the document to the analysis: COMPLETED status, entity type
        // MISC_ANALYSIS, the analysis id and the workspace.
        dsl.insertInto(DOCUMENT_QUEUE).set(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID, documentId).set(DOCUMENT_QUEUE.HASH, hash)
                .set(DOCUMENT_QUEUE.PROCESSING_STATUS, "COMPLETED").set(DOCUMENT_QUEUE.ENTITY_TYPE, DocumentEntityType.MISC_ANALYSIS)
                .set(DOCUMENT_QUEUE.ENTITY_ID, analysisId).set(DOCUMENT_QUEUE.WORKSPACE_ID, workspaceId)
                .set(DOCUMENT_QUEUE.CREATION_DATE, LocalDateTime.now()).execute();
        // The server closes when the block ends, after the settings that name its endpoint have
        // been used.
        try (VtragStubServer rag = VtragStubServer.start(0, "local-rag-key")) {
            // Must run before the GET, since the documents endpoint checks against whatever
            // endpoint is saved.
            collectionsSettings.save(new StoredCollectionsSettings(true, rag.endpoint(), 5, true), "test");
            // RE_INDEXING is expected because the document is complete locally yet the RAG service
            // does not have it.
            mockMvc.perform(get("/visi/documents").param("entityType", "MISC_ANALYSIS").param("entityId", String.valueOf(analysisId))
                            .session(session))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$[0].hash").value(hash))
                    .andExpect(jsonPath("$[0].indexStatus").value("RE_INDEXING"));
        }
    }
}
