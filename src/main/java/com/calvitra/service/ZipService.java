/*
 * Unpacks uploaded zip archives into temporary files, either as dictionary XML files or as
 * documents with an extension. Both extract methods stream entries in order, skip directories, cap
 * the number of file entries and keep only the last segment of each entry name. Each entry then
 * goes to copyEntryAndValidate, which writes it and returns the updated running byte total. That
 * total is passed through every call, so the size cap covers the whole archive rather than one
 * entry. Any breached limit throws IOException and ends extraction.
 */
package com.calvitra.service;

import com.calvitra.dictionary.dto.ImportedDictionary;
import com.calvitra.helper.FileRequestHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ZipService {

    // Hard cap on the number of entries we are willing to extract from a single archive.
    static final int MAX_ZIP_ENTRIES = 100;

    // Caps on the total uncompressed size of entries extracted from a single archive.
    static final long MAX_DICTIONARY_TOTAL_BYTES = 5L * 1024 * 1024;
    /**
     * Documents get a 100 MiB total, twenty times the 5 MiB dictionary cap.
     */
    private static final long MAX_DOCUMENT_TOTAL_BYTES = 100L * 1024 * 1024;

    // Maximum acceptable compression ratio for a single entry. A ratio above this
    // strongly suggests a zip-bomb style payload (highly-compressible filler bytes).
    private static final int MAX_COMPRESSION_RATIO = 100;

    public List<ImportedDictionary> extractDictionaryFromZip(MultipartFile multipartFile, Path tempDir) throws IOException {
        FileRequestHelper reqHelper = new FileRequestHelper();
        List<ImportedDictionary> filesToImport = new ArrayList<>();
        // The counters are local to each call, so the limits apply to one archive at a time.
        int entryCount = 0;
        long totalBytes = 0;

        try (ZipInputStream zis = new ZipInputStream(multipartFile.getInputStream())) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                entryCount++;
                // Only file entries count. The 101st file aborts the whole extraction, and the
                // earlier files have already been written.
                if (entryCount > MAX_ZIP_ENTRIES) {
                    throw new IOException("Archive contains too many entries");
                }
                // Keeps only the last path segment, so dicts/en.xml becomes en.xml. That name
                // serves both as the dictionary name and as the name passed to the temp file
                // helper.
                String newDictionaryName = FilenameUtils.getName(entry.getName());
                File file = reqHelper.createTempFileInDir(newDictionaryName, ".xml", tempDir);
                totalBytes = copyEntryAndValidate(zis, file, entry, totalBytes, MAX_DICTIONARY_TOTAL_BYTES);
                filesToImport.add(new ImportedDictionary(newDictionaryName, file));
            }
        }

        return filesToImport;
    }

    public Map<String, File> extractFilesFromZip(MultipartFile multipartFile) throws IOException {
        FileRequestHelper reqHelper = new FileRequestHelper();
        Map<String, File> filesToImport = new HashMap<>();
        int entryCount = 0;
        long totalBytes = 0;

        try (ZipInputStream zis = new ZipInputStream(multipartFile.getInputStream())) {

            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                entryCount++;
                if (entryCount > MAX_ZIP_ENTRIES) {
                    throw new IOException("Archive contains too many entries");
                }
                String safeName = FilenameUtils.getName(entry.getName());
                String baseName = FilenameUtils.getBaseName(safeName);
                String extension = FilenameUtils.getExtension(safeName);
                // An entry without an extension aborts the whole archive, so README fails while
                // notes.txt passes.
                if (extension.isEmpty()) {
                    throw new IOException("Zip entry has no file extension: " + safeName);
                }
                File file = reqHelper.createTempFile(baseName, "." + extension);
                // The map is keyed by the full entry name, so entries with the same file name in
                // different folders keep separate files.
                filesToImport.put(entry.getName(), file);
                totalBytes = copyEntryAndValidate(zis, file, entry, totalBytes);
            }
        } catch (IOException e) {
            for (File written : filesToImport.values()) {
                written.delete();
            }
            throw e;
        }

        return filesToImport;
    }

    /**
     * Copies a zip entry's contents to the target file, enforcing a cumulative size limit
     * as well as a compression-ratio check intended to stop zip-bomb style payloads.
     *
     * @return the new running total of uncompressed bytes written across all entries
     */
    private long copyEntryAndValidate(ZipInputStream zis, File file, ZipEntry entry,
                                      long totalBytes) throws IOException {
        // Applies the document cap; the dictionary path passes its own limit to the five-argument
        // form.
        return copyEntryAndValidate(zis, file, entry, totalBytes, MAX_DOCUMENT_TOTAL_BYTES);
    }

    /**
     * Copies a zip entry's contents to the target file, stopping as soon as the cumulative
     * size would exceed {@code maxTotalBytes}, and applies the compression-ratio check.
     *
     * @return the new running total of uncompressed bytes written across all entries
     */
    private long copyEntryAndValidate(ZipInputStream zis, File file, ZipEntry entry,
                                      long totalBytes, long maxTotalBytes) throws IOException {
        long bytesWritten = 0;
        // The limit is checked after each read of up to 8 KiB and before that chunk is written, so
        // no write takes the total past the limit.
        byte[] buffer = new byte[8192];
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            int read;
            while ((read = zis.read(buffer)) != -1) {
                bytesWritten += read;
                // With the 5 MiB cap, 4 MiB from earlier entries plus 1.5 MiB read from this one
                // exceeds the limit, and the throw happens partway through the entry.
                if (totalBytes + bytesWritten > maxTotalBytes) {
                    throw new IOException("Archive total uncompressed size exceeds the allowed limit");
                }
                out.write(buffer, 0, read);
            }
        }
        // The running total includes this entry before the ratio check below runs.
        totalBytes += bytesWritten;

        // getCompressedSize returns -1 when the size is unknown; the > 0 guard then skips the
        // ratio check and also rules out division by zero.
        long compressedSize = entry.getCompressedSize();
        // Integer division: 1,000,000 bytes from 9,000 compressed gives 111 and fails, while
        // 10,000 compressed gives exactly 100 and passes.
        if (compressedSize > 0 && bytesWritten / compressedSize > MAX_COMPRESSION_RATIO) {
            throw new IOException("Zip entry compression ratio too high");
        }

        return totalBytes;
    }
}
