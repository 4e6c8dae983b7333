/*
 * Drives the contract document editor's HTTP endpoints through MockMvc as logged-in workspace
 * members and checks the JSON, status codes and bytes they return. Each test builds its own
 * workspace, users and contract through createContract. Ids read from one response feed the next
 * request, so the steps inside a test must run in the order written. The first test follows one
 * document from a Word upload through a revision, a lock seen from a second session, a Word export
 * and the asynchronous scan recorded in the version table. The other two tests cover editing
 * presence, lock refusals, an unknown export template and the converter recorded when a document's
 * source is switched.
 */
package com.calvitra.nextgen.documenteditor;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_VERSION;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.document.LibraryTest;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.UUID;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** Writing and editing a contract's documents in the in-app editor; the NLP scan is the vtapi stand-in. */
class ContractDocumentEditorTest extends LibraryTest {

    /**
     * Every editor request in this class is built on this prefix. The contract kind sits in the
     * path, while the contract id travels as a request parameter or in the JSON body.
     */
    private static final String BASE = "/nextgen/document-editors/contract";

    @Test
    void aContractDocumentIsUploadedRevisedLockedAndExported() throws Exception {
        // The pool is started before any upload. Of the three tests, only this one waits on the
        // scan status that the final loop polls in the version table.
        startWorkerPool();
        int workspaceId = createWorkspace();
        // The returned name is used both to log in and as the value expected later in isLockedBy,
        // so the lock must report the same string the user logs in with.
        String writer = createUser(workspaceId, List.of("user"), List.of());
        MockHttpSession session = login(writer, PASSWORD);
        // A second member of the same workspace, whose session views the document while the writer
        // holds the lock.
        MockHttpSession colleague = login(createMember(workspaceId, "Cara", "Colleague"), PASSWORD);
        int contractId = createContract(session);

        // Uploads a Word file built from two paragraphs. The response must report VT_EDITOR as the
        // source and must include the second paragraph's text, so the conversion has to keep the
        // paragraph wording.
        String created = mockMvc.perform(multipart(BASE + "/upload").session(session).with(csrf())
                        .file(new MockMultipartFile("file", "scope.docx", "application/octet-stream",
                                docx("Scope of works.", "Payment in 30 days.")))
                        .param("contractId", "" + contractId).param("title", "Scope"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Scope"))
                .andExpect(jsonPath("$.source").value("VT_EDITOR"))
                .andExpect(jsonPath("$.content").value(containsString("Payment in 30 days.")))
                .andReturn().getResponse().getContentAsString();
        // Both ids come from the upload response. The document id is reused by every later call,
        // and the first version id is sent as basedOnVersionId of the revision, then compared with
        // the revision's own version.
        int docId = JsonPath.read(created, "$.id");
        int firstVersion = JsonPath.read(created, "$.versionId");

        // The list must hold exactly this one document, which only holds if a new contract starts
        // with no documents.
        mockMvc.perform(get(BASE).session(session).param("contractId", "" + contractId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].id").value(docId));
        // Before any revision, fetching by id still returns the version created by the upload.
        mockMvc.perform(get(BASE + "/" + docId).session(session).param("contractId", "" + contractId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.versionId").value(firstVersion));

        // The revision body names the version it was edited from. The response must carry the new
        // title and the new content.
        String revised = mockMvc.perform(post(BASE + "/create-revision").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"contractId\":" + contractId + ",\"documentId\":" + docId + ",\"title\":\"Scope v2\","
                                + "\"content\":\"<p>Payment in 60 days.</p>\",\"versionComment\":\"terms\","
                                + "\"basedOnVersionId\":" + firstVersion + "}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Scope v2"))
                .andExpect(jsonPath("$.content").value(containsString("Payment in 60 days.")))
                .andReturn().getResponse().getContentAsString();
        // A revision adds a version rather than overwriting the first one, so its versionId must
        // differ.
        assertThat((Integer) JsonPath.read(revised, "$.versionId")).isNotEqualTo(firstVersion);

        // Lock and unlock are plain GET requests that take the document id as docId and need no
        // CSRF token.
        mockMvc.perform(get(BASE + "/document/lock").session(session).param("docId", "" + docId)).andExpect(status().isOk());
        // Seen from the colleague's session, the writer's lock shows as lockedByAnotherUser, with
        // the writer's name in isLockedBy.
        mockMvc.perform(get(BASE + "/" + docId).session(colleague).param("contractId", "" + contractId))
                .andExpect(jsonPath("$.lockedByAnotherUser").value(true))
                .andExpect(jsonPath("$.isLockedBy").value(writer));
        // After the unlock, the same view from the colleague must report the document as free
        // again.
        mockMvc.perform(get(BASE + "/document/unlock").session(session).param("docId", "" + docId)).andExpect(status().isOk());
        mockMvc.perform(get(BASE + "/" + docId).session(colleague).param("contractId", "" + contractId))
                .andExpect(jsonPath("$.lockedByAnotherUser").value(false));

        // The export posts the HTML and the document and contract ids as form parameters, and the
        // response body is read as raw bytes.
        byte[] exported = mockMvc.perform(post(BASE + "/export").session(session).with(csrf())
                        .param("title", "Scope v2").param("html", "<p>Payment in 60 days.</p>")
                        .param("documentId", "" + docId).param("entityId", "" + contractId))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        // Apache POI parses the bytes as a .docx, so the export must be a valid Word document that
        // contains the exported paragraph text.
        try (var word = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(exported)))) {
            assertThat(word.getText()).contains("Payment in 60 days.");
        }

        // the NLP scan scores the latest version
        String scan = null;
        // Polls at most 100 times, 300 ms apart (about 30 seconds), and stops early on COMPLETE or
        // FAILED. Either FAILED or a timeout leaves scan different from COMPLETE, and the
        // assertion below then fails.
        for (int i = 0; i < 100 && !"COMPLETE".equals(scan) && !"FAILED".equals(scan); i++) {
            Thread.sleep(300);
            // Orders by version number descending and takes one row, so only the newest version is
            // checked, which here is the revision rather than the upload.
            scan = dsl.select(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS).from(NEXTGEN_DOCUMENT_VERSION)
                    .where(NEXTGEN_DOCUMENT_VERSION.DOC_ID.eq(docId)).orderBy(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER.desc())
                    .limit(1).fetchOne(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS);
        }
        assertThat(scan).isEqualTo("COMPLETE");
        // Once the scan is complete, the document view must report that scoring data exists.
        mockMvc.perform(get(BASE + "/" + docId).session(session).param("contractId", "" + contractId))
                .andExpect(jsonPath("$.hasScoringData").value(true));
    }

    /**
     * Checks that the colleague's presence alone marks the document as locked for the writer, and
     * that the colleague's explicit lock refuses the writer's source change with a message naming
     * the colleague.
     */
    @Test
    void anotherEditorIsShownByPresenceAndNamedWhenHisLockRefusesAWrite() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        String other = createMember(workspaceId, "Cara", "Colleague");
        MockHttpSession colleague = login(other, PASSWORD);
        int contractId = createContract(session);
        // A document can also be created without a file, by posting JSON with HTML content to the
        // base path.
        String created = mockMvc.perform(post(BASE).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"contractId\":" + contractId + ",\"title\":\"Plan\",\"html\":\"<p>Dredge the basin.</p>\"}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Kept as a string because it is only concatenated into paths and parameters.
        String docId = "" + JsonPath.<Integer>read(created, "$.id");
        String presence = BASE + "/" + docId + "/editing-presence";
        // Identifies this one editor instance. The same value must be sent again when the presence
        // is removed, so it is kept in a variable.
        UUID instance = UUID.randomUUID();

        mockMvc.perform(post(presence).session(colleague).with(csrf()).param("workspaceId", "" + workspaceId)
                        .param("contractId", "" + contractId).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"instanceId\":\"" + instance + "\"}"))
                .andExpect(status().isOk());
        // The colleague never called lock, yet the writer sees the colleague as the first active
        // editor and the document as locked by another user.
        mockMvc.perform(get(BASE + "/" + docId).session(session).param("contractId", "" + contractId))
                .andExpect(jsonPath("$.activeEditors[0].email").value(other))
                .andExpect(jsonPath("$.lockedByAnotherUser").value(true));
        // Removing the presence with the same instance id answers 204 No Content, and the writer's
        // view then lists no active editors.
        mockMvc.perform(delete(presence).session(colleague).with(csrf()).param("workspaceId", "" + workspaceId)
                        .param("contractId", "" + contractId).param("instanceId", instance.toString()))
                .andExpect(status().isNoContent());
        mockMvc.perform(get(BASE + "/" + docId).session(session).param("contractId", "" + contractId))
                .andExpect(jsonPath("$.activeEditors.length()").value(0));

        // An explicit lock from the colleague makes the writer's source change fail with 423
        // Locked, and the body names the colleague.
        mockMvc.perform(get(BASE + "/document/lock").session(colleague).param("docId", docId)).andExpect(status().isOk());
        mockMvc.perform(put(BASE + "/" + docId + "/source").session(session).with(csrf())
                        .param("contractId", "" + contractId).param("source", "ADDIN"))
                .andExpect(status().isLocked())
                .andExpect(content().string(containsString("locked by " + other)));

        // The export names a template id that must not exist in the new workspace and sends no
        // document id. The request answers 404.
        mockMvc.perform(post(BASE + "/export").session(session).with(csrf()).param("title", "Plan")
                        .param("html", "<p>Dredge the basin.</p>").param("templateId", "999999"))
                .andExpect(status().isNotFound());
    }

    /**
     * Checks that switching a document to ADDIN and back to VT_EDITOR records the switching user
     * as convertedBy.
     */
    @Test
    void aConversionToTheEditorNamesItsConverter() throws Exception {
        int workspaceId = createWorkspace();
        String writer = createUser(workspaceId, List.of("user"), List.of());
        MockHttpSession session = login(writer, PASSWORD);
        int contractId = createContract(session);
        String created = mockMvc.perform(post(BASE).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"contractId\":" + contractId + ",\"title\":\"Plan\",\"html\":\"<p>Dredge the basin.</p>\"}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        String docId = "" + JsonPath.<Integer>read(created, "$.id");
        // With no competing lock or presence, the writer's own source change succeeds.
        mockMvc.perform(put(BASE + "/" + docId + "/source").session(session).with(csrf())
                        .param("contractId", "" + contractId).param("source", "ADDIN"))
                .andExpect(status().isOk());
        // Only this switch back to VT_EDITOR is checked for convertedBy. It must be the writer,
        // the user who made the change.
        mockMvc.perform(put(BASE + "/" + docId + "/source").session(session).with(csrf())
                        .param("contractId", "" + contractId).param("source", "VT_EDITOR"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.convertedBy").value(writer));
    }

    /**
     * Creates a contract through the contract endpoint and returns the numeric id from the 201
     * response. The body's contractId field is a text reference, separate from that numeric id.
     */
    private int createContract(MockHttpSession session) throws Exception {
        return JsonPath.read(mockMvc.perform(post("/nextgen/contract").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"contractName\":\"Harbour works\",\"contractId\":\"HW-1\",\"customer\":\"Port authority\","
                                + "\"type\":\"FFP\",\"contractStartDate\":\"2026-01-01\",\"contractEndDate\":\"2027-01-01\"}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString(), "$.id");
    }
}
