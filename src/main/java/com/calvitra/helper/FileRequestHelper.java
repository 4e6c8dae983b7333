/*
 * Temporary files for the entries of an uploaded zip (dictionary imports and bulk uploads).
 */
package com.calvitra.helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileRequestHelper {

    private static final int MIN_PREFIX_LENGTH = 3;

    /** A new temporary file whose name starts with the given base name. */
    public File createTempFile(String baseName, String suffix) throws IOException {
        return Files.createTempFile(prefix(baseName), suffix).toFile();
    }

    /** A new temporary file in the given directory whose name starts with the given base name. */
    public File createTempFileInDir(String baseName, String suffix, Path directory) throws IOException {
        return Files.createTempFile(directory, prefix(baseName), suffix).toFile();
    }

    /** The base name without path separators, padded to the length temp-file names need. */
    private static String prefix(String baseName) {
        String prefix = baseName == null ? "" : baseName.replaceAll("[\\\\/:*?\"<>|]", "_");
        while (prefix.length() < MIN_PREFIX_LENGTH) {
            prefix = prefix + "_";
        }
        return prefix;
    }
}
