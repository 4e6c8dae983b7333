/*
 * The file-system calls the upload storage makes, as a bean over java.nio.file.Files so they can
 * be replaced in tests.
 */
package com.calvitra.queue.service.wrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

/**
 * Each method passes its arguments unchanged to the java.nio.file.Files method of the same name
 * and returns its result, so exceptions and option handling are those of Files.
 */
@Component
public class FileSystemWrapper {

    /**
     * Throws FileAlreadyExistsException when the target exists, unless REPLACE_EXISTING is among
     * the options.
     */
    public long copy(InputStream in, Path target, CopyOption... options) throws IOException {
        return Files.copy(in, target, options);
    }

    public boolean exists(Path path) {
        return Files.exists(path);
    }

    public Path createDirectories(Path dir) throws IOException {
        return Files.createDirectories(dir);
    }

    public boolean isRegularFile(Path path) {
        return Files.isRegularFile(path);
    }

    /**
     * The stream holds open directory handles until it is closed, so callers must close it, for
     * example with try-with-resources.
     */
    public Stream<Path> walk(Path start) throws IOException {
        return Files.walk(start);
    }

    public FileTime getLastModifiedTime(Path path) throws IOException {
        return Files.getLastModifiedTime(path);
    }

    /**
     * Throws NoSuchFileException for a missing path; deleteIfExists below returns false instead.
     */
    public void delete(Path path) throws IOException {
        Files.delete(path);
    }

    public boolean deleteIfExists(Path path) throws IOException {
        return Files.deleteIfExists(path);
    }

    /**
     * With no options the file is created, or truncated if it already exists.
     */
    public OutputStream newOutputStream(Path path, OpenOption... options) throws IOException {
        return Files.newOutputStream(path, options);
    }

    public InputStream newInputStream(Path path, OpenOption... options) throws IOException {
        return Files.newInputStream(path, options);
    }

    public Path write(Path path, byte[] bytes, OpenOption... options) throws IOException {
        return Files.write(path, bytes, options);
    }
}
