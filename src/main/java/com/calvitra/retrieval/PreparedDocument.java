/*
 * Holds a document ready for retrieval: its file name, the file to read, and whether that file
 * came from conversion. Closing deletes the file only when converted is true, so an unconverted
 * source file is never removed.
 */
package com.calvitra.retrieval;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record PreparedDocument(String fileName, File file, boolean converted) implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(PreparedDocument.class);

    @Override
    public void close() {
        if (converted) {
            deleteConvertedFile(file);
        }
    }

    /**
     * Deletes a converted file; a failure to delete is logged rather than thrown.
     */
    static void deleteConvertedFile(File file) {
        try {
            // A file that is already gone is not an error.
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            LOG.warn("Could not delete converted retrieval file {}: {}", file, e.getMessage());
        }
    }
}
