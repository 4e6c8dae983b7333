package com.calvitra.docx;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;

/** Writes the opening paragraphs of a Word report. */
public interface AcronymWordHeader {

    MainDocumentPart addHeader(MainDocumentPart document);
}
