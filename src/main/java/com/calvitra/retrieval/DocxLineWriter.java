package com.calvitra.retrieval;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Writes each accepted line as one paragraph of a .docx file, the searchable copy the RAG service
 * indexes. The document is written to the target when the writer is closed.
 */
final class DocxLineWriter implements LineSink, AutoCloseable {

    private final File target;
    private final XWPFDocument document = new XWPFDocument();
    private int lineCount;
    private boolean closed;

    DocxLineWriter(File target) {
        this.target = target;
    }

    @Override
    public void accept(String line) throws IOException {
        if (closed) {
            throw new IOException("The searchable copy is already written");
        }
        document.createParagraph().createRun().setText(line == null ? "" : line);
        lineCount++;
    }

    /** The number of lines accepted so far. */
    int lineCount() {
        return lineCount;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try (XWPFDocument doc = document; OutputStream out = Files.newOutputStream(target.toPath())) {
            doc.write(out);
        }
    }
}
