/*
 * Exercises the folder endpoints through MockMvc, using a session tied to a freshly created
 * workspace for each test. One test builds a small folder tree and renames, moves and deletes
 * folders and a document. Another streams an uploaded document back byte for byte, then downloads
 * a folder as a zip in two steps: a POST that returns a name, then a GET by that name. The last
 * asks for re-analysis and polls until nothing is reported as running. Session, workspace, folder,
 * upload and docx helpers come from LibraryTest, and startWorkerPool runs before every test.
 */
package com.calvitra.folder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.document.LibraryTest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Organising the library, streaming and downloading, and re-analysis. */
class LibraryFoldersTest extends LibraryTest {

    @BeforeEach
    void startWorkers() {
        // Called before every test, so each one starts with the worker pool running.
        startWorkerPool();
    }

    @Test
    void foldersAndDocumentsAreCreatedRenamedMovedAndDeleted() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int parent = createFolder(session, "Proposals", null);
        int child = createFolder(session, "Drafts", parent);
        int other = createFolder(session, "Archive", null);
        // A second "Drafts" under the same parent is refused, and the test checks only that the
        // body says "already exists", not the status code.
        mockMvc.perform(post("/folders/create").param("folderName", "Drafts").param("parentFolderId", "" + parent)
                .session(session).with(csrf()))
                .andExpect(content().string(org.hamcrest.Matchers.containsString("already exists")));
        // upload returns the ids of the uploaded documents in a list; with one file, element 0 is
        // the draft's id.
        int doc = upload(session, child, "d.docx", docx("A draft.")).get(0);

        // After the rename, the tree below should show "Final" and no longer contain "Drafts".
        mockMvc.perform(post("/folders/" + child + "/rename").param("folderName", "Final").session(session).with(csrf()))
                .andExpect(status().isOk());
        // Moves the renamed child folder from under "Proposals" to under "Archive".
        mockMvc.perform(post("/folders/" + child + "/move/" + other).session(session).with(csrf()))
                .andExpect(status().isOk());
        String tree = mockMvc.perform(get("/folders/list").session(session)).andReturn().getResponse().getContentAsString();
        assertThat(tree).contains("Final").contains("Archive").doesNotContain("Drafts");
        assertThat(mockMvc.perform(get("/folders/navigation").session(session)).andReturn().getResponse()
                .getContentAsString()).contains("Proposals");

        // The path names the source folder, the document and the target folder, so the draft
        // leaves the child folder and lands directly in "Proposals".
        mockMvc.perform(put("/folders/" + child + "/move/" + doc + "/to/" + parent).session(session).with(csrf()))
                .andExpect(status().isOk());
        // The parent now lists the moved document first; it had no documents of its own before.
        mockMvc.perform(get("/folders/" + parent).session(session))
                .andExpect(jsonPath("$.folderName").value("Proposals"))
                .andExpect(jsonPath("$.documents[0].docName").value("d.docx"));
        // Deleting the document through its folder leaves the parent's documents array empty,
        // which the next request checks by its length.
        mockMvc.perform(delete("/folders/" + parent + "/" + doc).session(session).with(csrf())).andExpect(status().isOk());
        mockMvc.perform(get("/folders/" + parent).session(session)).andExpect(jsonPath("$.documents.length()").value(0));
        // "Archive" holds the moved child folder; after the delete, the folder itself answers 404.
        mockMvc.perform(delete("/folders/" + other).session(session).with(csrf())).andExpect(status().isOk());
        mockMvc.perform(get("/folders/" + other).session(session)).andExpect(status().isNotFound());
    }

    @Test
    void aDocumentIsStreamedAndAFolderDownloadedAsZip() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Send", null);
        byte[] content = docx("Streamed text.");
        // Two name and content pairs go up in one call; element 0 is taken as the id of "s.docx",
        // whose bytes the stream must return unchanged.
        int doc = upload(session, folderId, "s.docx", content, "t.docx", docx("Second.")).get(0);

        byte[] streamed = mockMvc.perform(get("/folders/" + folderId + "/" + doc + "/stream").session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        assertThat(streamed).isEqualTo(content);

        // The name comes back as a JSON string.
        String name = new ObjectMapper().readValue(mockMvc.perform(post("/folders/downloadFolder").param("folderId", "" + folderId)
                .session(session).with(csrf())).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), String.class);
        // The GET uses the name returned by the POST above to fetch the zip bytes.
        byte[] zip = mockMvc.perform(get("/folders/downloadFolder").param("folderName", name).session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        // Reads every entry name out of the zip in memory, so the check below does not depend on
        // how entries are ordered.
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        // endsWith allows entry names to carry a folder prefix, as long as both uploaded files are
        // there.
        assertThat(entries).anyMatch(n -> n.endsWith("s.docx")).anyMatch(n -> n.endsWith("t.docx"));
        // The zip is sent once; asking again finds nothing to send.
        mockMvc.perform(get("/folders/downloadFolder").param("folderName", name).session(session))
                .andExpect(status().isNotFound());
        // A name with "../" segments is answered with 400 instead of being looked up like the name
        // returned above.
        mockMvc.perform(get("/folders/downloadFolder").param("folderName", "../etc/passwd").session(session))
                .andExpect(status().isBadRequest());
    }

    @Test
    void reanalysisRunsAndEndsWithNothingLeftToDo() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Again", null);
        int doc = upload(session, folderId, "a.docx", docx("Analysed twice.")).get(0);

        // Requests re-analysis of the folder; the work then runs asynchronously.
        mockMvc.perform(post("/folders/" + folderId + "/reanalyse").session(session).with(csrf())).andExpect(status().isOk());
        // Polls at most 100 times, 200 ms apart (about 20 s), while the reanalysing list still
        // names the folder "Again". If the list never empties, the loop simply stops and the
        // assertions below fail.
        for (int i = 0; i < 100 && mockMvc.perform(get("/folders/reanalysing").session(session))
                .andReturn().getResponse().getContentAsString().contains("Again"); i++) {
            Thread.sleep(200);
        }
        // Once polling ends, the reanalysing list must be empty for this workspace, not merely
        // free of this folder.
        mockMvc.perform(get("/folders/reanalysing").session(session)).andExpect(jsonPath("$.length()").value(0));
        // Both flags must be false at folder level, so no run is in progress and no further
        // re-analysis is pending.
        mockMvc.perform(get("/folders/" + folderId + "/analysis-state").session(session))
                .andExpect(jsonPath("$.running").value(false)).andExpect(jsonPath("$.reanalysisRequired").value(false));
        // The uploaded document's own state must also show no run in progress.
        mockMvc.perform(get("/folders/" + folderId + "/" + doc + "/analysis-state").session(session))
                .andExpect(jsonPath("$.running").value(false));
    }
}
