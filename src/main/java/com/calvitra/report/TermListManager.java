/*
 * Per-request helper of the legacy document library and its reports, bound to the user it works
 * for. It streams files to the browser: a library document's stored file (shown inline), and
 * generated report files (downloaded as attachments) whose temporary file is deleted once sent.
 */
package com.calvitra.report;

import com.calvitra.common.ContextManager;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.entity.Context;
import com.calvitra.exception.GenericNotFoundException;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.FileSystemUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;

@Slf4j
public class TermListManager {

    /** The user the manager works for. */
    public String username;

    /** A manager for the user of the current request context. */
    public TermListManager(HttpServletRequest request) {
        Context context = ContextManager.getContext();
        this.username = context != null ? context.getUsername()
                : request.getUserPrincipal() != null ? request.getUserPrincipal().getName() : null;
    }

    public TermListManager(String username) {
        this.username = username;
    }

    /**
     * Streams the stored file of a library document inline, under its own name and content type.
     * The document must be in the folder and in the current workspace.
     */
    public void streamDocument(Integer documentId, Integer folderId, HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
        int workspaceId = ContextManager.getContext().getWorkspaceId();
        VTDocument document;
        try {
            document = ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class)
                    .getDocument(workspaceId, documentId);
        } catch (SQLException e) {
            throw new IOException(e);
        }
        if (!folderId.equals(document.getFolderId())) {
            throw new GenericNotFoundException("Document not found");
        }
        File file = FileSystemUtils.proxy(folderId, documentId);
        try {
            streamDocument(document.getName(), file, false, request, response);
        } finally {
            FileSystemUtils.release(file);
        }
    }

    /** Sends a generated report file as a download and deletes it. */
    public void streamDocument(String fileName, File file, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            streamDocument(fileName, file, true, request, response);
        } finally {
            FileSystemUtils.delete(file);
        }
    }

    /** Sends a file under the given name, as a download (attachment) or inline (shown by the browser). */
    public void streamDocument(String fileName, File file, boolean isDownload, HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
        MediaType mediaType = MediaTypeFactory.getMediaType(fileName).orElse(MediaType.APPLICATION_OCTET_STREAM);
        response.setContentType(mediaType.toString());
        ContentDisposition disposition = (isDownload ? ContentDisposition.attachment() : ContentDisposition.inline())
                .filename(fileName, StandardCharsets.UTF_8)
                .build();
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, disposition.toString());
        response.setContentLengthLong(file.length());
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = response.getOutputStream()) {
            in.transferTo(out);
            out.flush();
        }
    }
}
