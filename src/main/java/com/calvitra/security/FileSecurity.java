/*
 * Guards file names that come from users (uploads, chunk names, temp folders) before they touch
 * the file system: a name must be a single plain file name, and a resolved path must stay inside
 * the directory it was resolved against. Violations raise SecurityException.
 */
package com.calvitra.security;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

public final class FileSecurity {

    private FileSecurity() {
    }

    /**
     * Refuses names that are empty, contain a path separator, a NUL or other control character, or
     * are "." or "..".
     */
    public static void checkFilename(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            throw new SecurityException("File name is empty");
        }
        if (fileName.equals(".") || fileName.equals("..") || fileName.contains("/") || fileName.contains("\\")) {
            throw new SecurityException("Invalid file name: " + fileName);
        }
        for (int i = 0; i < fileName.length(); i++) {
            if (Character.isISOControl(fileName.charAt(i))) {
                throw new SecurityException("Invalid file name");
            }
        }
    }

    /**
     * Resolves the name against the base directory and returns the normalised path, refusing any
     * name that would land outside the base (absolute paths, ".." segments) or is not a single
     * plain name.
     */
    public static Path resolveWithin(Path baseDirectory, String fileName) {
        checkFilename(fileName);
        try {
            Path base = baseDirectory.toAbsolutePath().normalize();
            Path resolved = base.resolve(fileName).normalize();
            if (!resolved.startsWith(base) || resolved.equals(base)) {
                throw new SecurityException("Path escapes its directory: " + fileName);
            }
            return resolved;
        } catch (InvalidPathException e) {
            throw new SecurityException("Invalid file name: " + fileName, e);
        }
    }
}
