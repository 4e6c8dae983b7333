/*
 * Checks a file for an encrypted Office package before conversion, and builds the exception used
 * to report encrypted files.
 */
package com.calvitra.retrieval;

import java.io.File;
import java.io.IOException;

import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Detects encrypted Office packages.
 */
public final class EncryptedDocuments {

    private static final String ENCRYPTED_PACKAGE_ENTRY = "EncryptedPackage";

    private EncryptedDocuments() {
    }

    /**
     * Throws when the OOXML container is an encrypted package. Other content is left alone.
     */
    public static void rejectEncryptedOoxml(File source, String fileName) throws IOException {
        // Encrypted OOXML is wrapped in an OLE2 compound file, so plain ZIP-based OOXML and other
        // formats return here untouched.
        if (FileMagic.valueOf(source) != FileMagic.OLE2) {
            return;
        }
        // The file system is opened read-only, and try-with-resources closes it even when the
        // throw below fires.
        try (POIFSFileSystem fs = new POIFSFileSystem(source, true)) {
            // Only the EncryptedPackage entry marks encryption; other OLE2 files pass.
            if (fs.getRoot().hasEntry(ENCRYPTED_PACKAGE_ENTRY)) {
                throw encrypted(fileName, null);
            }
        }
    }

    /**
     * Builds the exception reporting that the named file is encrypted.
     */
    public static EncryptedDocumentConversionException encrypted(String fileName, Throwable cause) {
        return new EncryptedDocumentConversionException(
                fileName + " is encrypted and cannot be made searchable", cause);
    }
}
