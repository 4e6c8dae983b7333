/*
 * An in-memory MultipartFile, for content that did not arrive as an HTTP upload (e.g. a chunk
 * passed to an MCP tool) but goes through the upload services.
 */
package com.calvitra.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.springframework.web.multipart.MultipartFile;

/**
 * Serves one byte array through the MultipartFile accessors: the given file name answers both
 * getName and getOriginalFilename, size and emptiness come from the array length, and the content
 * is read as a copy, a fresh stream or a file write.
 */
public class ByteArrayMultipartFile implements MultipartFile {

    private final String fileName;
    private final String contentType;
    private final byte[] content;

    public ByteArrayMultipartFile(String fileName, String contentType, byte[] content) {
        this.fileName = fileName;
        this.contentType = contentType;
        // A null content becomes an empty array so the other methods never meet null; null content
        // gives getSize 0 and isEmpty true.
        this.content = content == null ? new byte[0] : content;
    }

    @Override
    public String getName() {
        return fileName;
    }

    @Override
    public String getOriginalFilename() {
        return fileName;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public boolean isEmpty() {
        return content.length == 0;
    }

    @Override
    public long getSize() {
        return content.length;
    }

    @Override
    public byte[] getBytes() {
        // The copy means writes to the returned array leave this file's content unchanged.
        return content.clone();
    }

    @Override
    public InputStream getInputStream() {
        // Each call starts a new stream at byte 0, so the content can be read any number of times.
        return new ByteArrayInputStream(content);
    }

    @Override
    public void transferTo(File dest) throws IOException {
        // With no options, Files.write creates the file or truncates an existing one before
        // writing every byte.
        Files.write(dest.toPath(), content);
    }
}
