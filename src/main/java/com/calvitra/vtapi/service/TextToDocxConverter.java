package com.calvitra.vtapi.service;

import java.io.ByteArrayOutputStream;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.springframework.stereotype.Component;

/**
 * Wraps raw text in a minimal .docx so it can be submitted to the documents endpoint, which only
 * accepts files. Each line of the text becomes one paragraph; blank lines are kept as empty
 * paragraphs so paragraph positions match the input lines.
 */
@Component
public class TextToDocxConverter {

    public byte[] convert(String text) throws Docx4JException {
        WordprocessingMLPackage wordPackage = WordprocessingMLPackage.createPackage();
        MainDocumentPart mainDocumentPart = wordPackage.getMainDocumentPart();
        for (String line : text.split("\\r?\\n")) {
            mainDocumentPart.addParagraphOfText(line);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wordPackage.save(out);
        return out.toByteArray();
    }
}
