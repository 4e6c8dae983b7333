/*
 * Parses RTF documents with the JDK's RTF editor kit; each line of the text is a paragraph.
 */
package com.calvitra.analysis.parser;

import com.calvitra.analysis.parser.exception.DocumentParseException;
import com.calvitra.analysis.parser.model.ParsedDocument;
import com.calvitra.analysis.parser.model.ParsedParagraph;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

public class RtfDocumentParser implements DocumentParser {

    @Override
    public ParsedDocument parse(File file, String filename) {
        List<ParsedParagraph> paragraphs = new ArrayList<>();
        try (InputStream in = new FileInputStream(file)) {
            DefaultStyledDocument document = new DefaultStyledDocument();
            // The editor kit loads the whole stream into the styled document from offset 0, and
            // the text is then read back as one plain string.
            new RTFEditorKit().read(in, document, 0);
            String text = document.getText(0, document.getLength());
            // Splitting on \r?\n handles both line-end styles. String.split drops trailing empty
            // strings, so blank lines at the end give no paragraphs, while inner blank lines
            // become empty paragraphs.
            for (String line : text.split("\\r?\\n")) {
                ParsedParagraph paragraph = ParsedParagraph.builder().text(line).build();
                // Indexes are 1-based: the first line gets 1 because the list is still empty.
                paragraph.setIndex(paragraphs.size() + 1);
                paragraphs.add(paragraph);
            }
        } catch (Exception e) {
            // Both I/O and RTF read failures end up here and are rethrown as the unchecked parse
            // exception.
            throw new DocumentParseException("Failed to parse RTF document: " + filename, e);
        }
        return ParsedDocument.builder()
                .paragraphs(paragraphs)
                .paragraphCount(paragraphs.size())
                .build();
    }

    @Override
    public boolean supports(String extension) {
        return "rtf".equalsIgnoreCase(extension);
    }
}
