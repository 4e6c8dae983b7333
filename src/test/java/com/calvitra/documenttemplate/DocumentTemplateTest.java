/*
 * Checks that a Word template is stored for a workspace, either through a local upload
 * (initialize, then numbered chunks) or through an initialize call that names a remote file, and
 * that a contract export then keeps the template's header while replacing its body with the
 * exported HTML. letterhead builds the .docx in memory, initialize and chunk wrap the two upload
 * endpoints, and exportUsesTheLetterhead finds the stored template by workspace and name before
 * exporting with it. A payload that is not a Word file is answered with 400 and leaves no template
 * row.
 */
package com.calvitra.documenttemplate;

import static com.calvitra.documentstore.db.Tables.DOCUMENT_TEMPLATE;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

/** A Word template uploaded in chunks or from SharePoint (the Microsoft stand-in), then used by a document export. */
class DocumentTemplateTest extends IntegrationTest {

    /**
     * Shared prefix of the initialize and chunk endpoints.
     */
    private static final String BASE = "/api/document-templates";

    @Test
    void aTemplateUploadedInChunksIsUsedByADocumentExport() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        byte[] template = letterhead();
        // Two chunks are declared for the full size. The split is at length / 2 with an exclusive
        // upper bound, so a 9-byte file would go as bytes 0–3 in chunk 0 and bytes 4–8 in chunk 1,
        // covering every byte once.
        long uploadId = initialize(session, "letterhead.docx", template.length, 2);
        chunk(session, uploadId, "letterhead.docx", 0, Arrays.copyOfRange(template, 0, template.length / 2)).andExpect(status().isOk());
        chunk(session, uploadId, "letterhead.docx", 1, Arrays.copyOfRange(template, template.length / 2, template.length))
                .andExpect(status().isOk());
        exportUsesTheLetterhead(session, workspaceId, "letterhead.docx");
    }

    @Test
    void aTemplateFromSharepointIsUsedByADocumentExport() throws Exception {
        int workspaceId = createWorkspace();
        // This user also holds system_admin, and the session is signed in to the remote file
        // source before initialize is called.
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of("system_admin")), PASSWORD);
        signInToSharepoint(session);
        // The initialize body holds a remote file entry built from the letterhead bytes instead of
        // LOCAL chunk metadata.
        mockMvc.perform(post(BASE + "/upload/initialize").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("[" + sharepointFile("letterhead-sp.docx", letterhead()) + "]"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$").isEmpty());
        exportUsesTheLetterhead(session, workspaceId, "letterhead-sp.docx");
    }

    private void exportUsesTheLetterhead(MockHttpSession session, int workspaceId, String templateName) throws Exception {
        // fetchOne gives null when no template row matches, and unboxing that null into int fails
        // the test here.
        int templateId = dsl.select(DOCUMENT_TEMPLATE.ID).from(DOCUMENT_TEMPLATE).where(DOCUMENT_TEMPLATE.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENT_TEMPLATE.NAME.eq(templateName)).fetchOne(DOCUMENT_TEMPLATE.ID);

        // The template id is sent as a string request parameter together with the title and the
        // HTML body.
        byte[] exported = mockMvc.perform(post("/nextgen/document-editors/contract/export").session(session).with(csrf())
                        .param("title", "Scope").param("html", "<p>Payment in 60 days.</p>").param("templateId", "" + templateId))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        try (var word = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(exported)))) {
            // The header text proves the template was used, the HTML sentence proves the body was
            // exported, and the absence of "Sample body" proves the template's own body was
            // replaced.
            assertThat(word.getText()).contains("Harbour Co. letterhead", "Payment in 60 days.").doesNotContain("Sample body");
        }
    }

    @Test
    void aFileThatIsNotAWordDocumentIsRefusedAndNotStored() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        byte[] text = "not a document".getBytes();

        // A single chunk holds the whole text, and its upload id comes from an initialize call
        // made inline.
        chunk(session, initialize(session, "notes.docx", text.length, 1), "notes.docx", 0, text)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error", containsString("not a valid Word document")));
        // A count of zero shows that the refused upload left no template row in the workspace.
        assertThat(dsl.fetchCount(DOCUMENT_TEMPLATE, DOCUMENT_TEMPLATE.WORKSPACE_ID.eq(workspaceId))).isZero();
    }

    /**
     * Sends a one-entry JSON array with the LOCAL source. The name is concatenated without
     * escaping, so it must not contain quotes.
     */
    private long initialize(MockHttpSession session, String name, int size, int chunks) throws Exception {
        String pending = mockMvc.perform(post(BASE + "/upload/initialize").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"fileName\":\"" + name + "\",\"fileSize\":" + size + ",\"totalChunks\":" + chunks
                                + ",\"fileSourceEnum\":\"LOCAL\"}]"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // JsonPath may return Integer or Long, so the id is read as Number and widened to long.
        return ((Number) JsonPath.read(pending, "$[0].id")).longValue();
    }

    /**
     * Returns the unchecked ResultActions so each caller can assert its own status. The bytes are
     * sent as the "file" part, and the chunk index and upload id travel as request parameters.
     */
    private ResultActions chunk(MockHttpSession session, long uploadId, String name, int index, byte[] bytes) throws Exception {
        return mockMvc.perform(multipart(BASE + "/upload/chunk").file(new MockMultipartFile("file", "blob", "application/octet-stream", bytes))
                .param("fileName", name).param("chunkIndex", "" + index).param("fileUploadId", "" + uploadId)
                .session(session).with(csrf()));
    }

    /**
     * Builds a minimal .docx whose header text should survive an export and whose body paragraph
     * should not.
     */
    private static byte[] letterhead() throws Exception {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.createStyles();
            // The DEFAULT header policy places the text in the header, apart from the body
            // paragraph added next.
            document.createHeaderFooterPolicy().createHeader(XWPFHeaderFooterPolicy.DEFAULT)
                    .createParagraph().createRun().setText("Harbour Co. letterhead");
            document.createParagraph().createRun().setText("Sample body");
            document.write(out);
            return out.toByteArray();
        }
    }
}
