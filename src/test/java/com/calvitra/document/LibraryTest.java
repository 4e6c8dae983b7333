/*
 * Helpers for legacy library tests that sign a user in to a workspace, create folders over HTTP
 * and bulk-upload files as one zip, then read the stored document ids back from the database. A
 * test usually gets a session, creates a folder with it and passes both to upload; the folder id
 * links the upload request to the later DOCUMENTS query.
 */
package com.calvitra.document;

import static com.calvitra.documentstore.db.Tables.DOCUMENTS;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** Legacy document library tests, whose NLP service is IntegrationTest's vtapi stand-in. */
public abstract class LibraryTest extends IntegrationTest {

    /**
     * Creates a member of the workspace with only the "user" role and no extra roles, then logs in
     * with the shared PASSWORD.
     */
    protected MockHttpSession session(int workspaceId) throws Exception {
        return login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
    }

    /**
     * A null parentId sends no parentFolderId, so the folder is created without a parent. The new
     * id is read from "$.id" in the response, and any status other than 200 fails the test.
     */
    protected int createFolder(MockHttpSession session, String name, Integer parentId) throws Exception {
        var request = post("/folders/create").param("folderName", name).session(session).with(csrf());
        if (parentId != null) {
            request.param("parentFolderId", parentId.toString());
        }
        String body = mockMvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.id");
    }

    /** Uploads the named files as one zip into the folder and returns the folder's document ids, by name. */
    protected List<Integer> upload(MockHttpSession session, int folderId, Object... namesAndContents) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the zip stream through try-with-resources finishes the archive before
        // toByteArray is read for the request.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // namesAndContents must alternate a String name and a byte[] content, so i steps by
            // two; any other shape fails on a cast or an index.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                out.write((byte[]) namesAndContents[i + 1]);
                out.closeEntry();
            }
        }
        mockMvc.perform(multipart("/document/bulkUpload").param("folderId", String.valueOf(folderId))
                        .file(new MockMultipartFile("importedZipFile", "docs.zip", "application/zip", zip.toByteArray()))
                        .session(session).with(csrf()))
                .andExpect(status().isOk());
        // Every document in the folder is selected, so documents that were already in it before
        // this upload are returned as well.
        return dsl.select(DOCUMENTS.ID).from(DOCUMENTS).where(DOCUMENTS.FOLDER_ID.eq(folderId))
                .orderBy(DOCUMENTS.NAME).fetch(DOCUMENTS.ID);
    }
}
