/*
 * Downloads a library folder as a zip in two steps. downloadFolder packs the stored files of the
 * folder's documents, and of its sub-folders as zip directories, into a temporary zip and returns
 * the name it is known by; streamFile then sends that zip once to the browser as an attachment
 * named after the folder and deletes it. Only names this service made are accepted, so a client
 * cannot read other files.
 */
package com.calvitra.folder.download.service;

import static com.calvitra.documentstore.db.Tables.DOCUMENTS;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.Folder;
import com.calvitra.folder.FolderRepository;
import com.calvitra.folder.download.model.StreamFileResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

/**
 * Both steps share one directory under the JVM temp dir, and the download name is the only link
 * between them. downloadFolder must run first, in the caller's workspace, and streamFile later
 * finds the zip by that name. addFolder walks the folder tree depth first: a folder's documents,
 * then a directory entry and the contents of each sub-folder.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class FolderDownloadService {

    /**
     * Matches the names downloadFolder builds: a 36-character UUID, "__", then 1 to 200 characters
     * from the set the folder name is reduced to, and ".zip". A matching name has no path
     * separator, so it resolves to a file directly in the download directory.
     */
    private static final Pattern DOWNLOAD_NAME = Pattern.compile("[0-9a-f\\-]{36}__[\\w &()+.\\-]{1,200}\\.zip");
    private static final String DIRECTORY = "calvitra-folder-downloads";

    private final FolderRepository folderRepository;
    private final ContextManagerService contextManagerService;
    private final DSLContext dslContext;

    /** Packs the folder and returns the name to stream it by. */
    public String downloadFolder(int folderId) throws IOException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        Folder folder = folderRepository.getFolder(workspaceId, folderId);
        // Any character other than an ASCII letter, digit, underscore, space or &()+.- becomes
        // "_". For example, "Q3 bids/final" gives "Q3 bids_final".
        String safeFolderName = folder.getName().replaceAll("[^\\w &()+.\\-]", "_");
        String name = UUID.randomUUID() + "__" + safeFolderName + ".zip";
        Path zip = directory().resolve(name);
        // Closing the stream writes the zip's central directory, so the file is complete before
        // its name is returned.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip), StandardCharsets.UTF_8)) {
            addFolder(out, folder, "", new HashSet<>());
        }
        return name;
    }

    private void addFolder(ZipOutputStream out, Folder folder, String prefix, Set<Integer> visited) throws IOException {
        // visited holds the ids of folders already written, so a folder reached twice through
        // PARENT_ID is written only once and the walk ends.
        if (!visited.add(folder.getId())) {
            return;
        }
        Set<String> names = new HashSet<>();
        var documents = dslContext.select(DOCUMENTS.NAME, DOCUMENTS.FILE_CONTENT)
                .from(DOCUMENTS)
                .where(DOCUMENTS.FOLDER_ID.eq(folder.getId()))
                .orderBy(DOCUMENTS.POSITION, DOCUMENTS.ID)
                .fetch();
        for (var document : documents) {
            // Slashes and backslashes become "_" so that a document name adds no directory level.
            // Documents without stored content are skipped. When several documents in one folder
            // share a name, only the first in POSITION, ID order is written, because zip entry
            // names must be unique.
            String entryName = document.value1() == null ? null : document.value1().replaceAll("[/\\\\]", "_");
            if (document.value2() == null || !names.add(entryName)) {
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + entryName));
            out.write(document.value2());
            out.closeEntry();
        }
        for (Folder child : folderRepository.getSubFolders(folder.getId())) {
            String childPrefix = prefix + child.getName().replaceAll("[/\\\\]", "_") + "/";
            // The directory entry, ending in "/", makes an empty sub-folder appear in the zip too.
            out.putNextEntry(new ZipEntry(childPrefix));
            out.closeEntry();
            addFolder(out, child, childPrefix, visited);
        }
    }

    /** Sends a zip prepared by downloadFolder and deletes it. */
    public StreamFileResponse streamFile(String downloadName, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if (downloadName == null || !DOWNLOAD_NAME.matcher(downloadName).matches()) {
            return StreamFileResponse.failed(StreamFileResponse.Error.FOLDER_NAME_INVALID);
        }
        Path zip = directory().resolve(downloadName);
        if (!Files.isRegularFile(zip)) {
            return StreamFileResponse.failed(StreamFileResponse.Error.FILE_NOT_FOUND);
        }
        // The UUID contains no "__", so the first "__" is the separator: "…__Q3 bids_final.zip"
        // gives "Q3 bids_final.zip".
        String attachmentName = downloadName.substring(downloadName.indexOf("__") + 2);
        response.setContentType("application/zip");
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                ContentDisposition.attachment().filename(attachmentName, StandardCharsets.UTF_8).build().toString());
        response.setContentLengthLong(Files.size(zip));
        try (InputStream in = Files.newInputStream(zip); OutputStream out = response.getOutputStream()) {
            in.transferTo(out);
            out.flush();
            return StreamFileResponse.ok();
        } catch (IOException e) {
            log.warn("Folder download {} could not be sent: {}", downloadName, e.getMessage());
            return StreamFileResponse.failed(StreamFileResponse.Error.STREAM_FAILED);
        } finally {
            // The zip is deleted whether or not sending worked, so each name can be streamed only
            // once, and a failed send needs a new downloadFolder.
            Files.deleteIfExists(zip);
        }
    }

    private static Path directory() throws IOException {
        // Created if absent on every call, so both steps resolve the same directory.
        Path directory = new File(System.getProperty("java.io.tmpdir"), DIRECTORY).toPath();
        Files.createDirectories(directory);
        return directory;
    }
}
