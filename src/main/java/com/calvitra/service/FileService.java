/*
 * Streams a folder prepared under the temporary directory (e.g. the server logs copied for the
 * system administrator) to the browser as a zip download named after the folder.
 */
package com.calvitra.service;

import com.calvitra.security.FileSecurity;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Service
public class FileService {

    /**
     * Fails with IOException before any header is written when the name cannot be resolved or is
     * not a directory. After the headers are sent, each file is copied into one zip entry.
     */
    public void streamZipFile(String folderName, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Path folder;
        try {
            // The name is resolved under the JVM temp directory through
            // FileSecurity.resolveWithin. Its SecurityException is rethrown as IOException, so
            // callers handle a single exception type.
            folder = FileSecurity.resolveWithin(Paths.get(System.getProperty("java.io.tmpdir")), folderName);
        } catch (SecurityException e) {
            throw new IOException("Invalid folder name", e);
        }
        if (!Files.isDirectory(folder)) {
            throw new IOException("Nothing to download: " + folderName);
        }
        List<Path> files;
        // The walk is collected into a list and closed before streaming starts. Only regular files
        // are kept, so empty subfolders add no entries and an empty folder gives an empty zip.
        // Sorting fixes the entry order.
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        response.setContentType("application/zip");
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                ContentDisposition.attachment().filename(folder.getFileName() + ".zip").build().toString());
        // Closing the ZipOutputStream writes the zip's central directory and also closes the
        // response stream.
        try (ZipOutputStream zip = new ZipOutputStream(response.getOutputStream())) {
            for (Path file : files) {
                // Entry names are relative to the folder and always use '/'. For example,
                // logs\app\a.log becomes "app/a.log".
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
