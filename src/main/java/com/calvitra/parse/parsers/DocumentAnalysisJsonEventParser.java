/*
 * Reads stored document analysis JSON with Jackson's streaming parser, so large analyses are read
 * without building a tree first. parse reads a whole analysis; parseHeadings and parseDocumentInfo
 * read one block at the parser's current value, for callers that walk the stream themselves.
 */
package com.calvitra.parse.parsers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.DocumentInfo;
import com.calvitra.analysisschema.entity.Heading;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class DocumentAnalysisJsonEventParser {

    static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private DocumentAnalysisJsonEventParser() {
    }

    public static DocumentAnalysis parse(InputStream in) throws IOException {
        try (JsonParser parser = OBJECT_MAPPER.createParser(in)) {
            DocumentAnalysis analysis = OBJECT_MAPPER.readValue(parser, DocumentAnalysis.class);
            if (analysis == null) {
                analysis = new DocumentAnalysis();
            }
            if (analysis.getDocumentInfo() == null) {
                analysis.setDocumentInfo(new DocumentInfo());
            }
            return analysis;
        }
    }

    /** The headings block at the parser's current value; its list is always an ArrayList. */
    public static DocumentAnalysis.Headings parseHeadings(JsonParser parser) throws IOException {
        DocumentAnalysis.Headings headings = OBJECT_MAPPER.readValue(parser, DocumentAnalysis.Headings.class);
        if (headings == null) {
            headings = new DocumentAnalysis.Headings();
        }
        headings.setHeading(headings.getHeading() == null ? new ArrayList<Heading>() : new ArrayList<>(headings.getHeading()));
        return headings;
    }

    /** The documentInfo block at the parser's current value. */
    public static DocumentInfo parseDocumentInfo(JsonParser parser) throws IOException {
        DocumentInfo info = OBJECT_MAPPER.readValue(parser, DocumentInfo.class);
        return info == null ? new DocumentInfo() : info;
    }
}
