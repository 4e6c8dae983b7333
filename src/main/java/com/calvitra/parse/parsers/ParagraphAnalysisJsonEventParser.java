package com.calvitra.parse.parsers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.calvitra.analysisschema.entity.Paragraph;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the stored analysis of a paragraph row: one paragraph object, or an array of them (the
 * form some rows hold), always as a list.
 */
public final class ParagraphAnalysisJsonEventParser {

    private ParagraphAnalysisJsonEventParser() {
    }

    public static List<Paragraph> parse(InputStream in) throws IOException {
        List<Paragraph> paragraphs = new ArrayList<>();
        try (JsonParser parser = DocumentAnalysisJsonEventParser.OBJECT_MAPPER.createParser(in)) {
            JsonToken first = parser.nextToken();
            if (first == JsonToken.START_ARRAY) {
                while (parser.nextToken() == JsonToken.START_OBJECT) {
                    paragraphs.add(DocumentAnalysisJsonEventParser.OBJECT_MAPPER.readValue(parser, Paragraph.class));
                }
            } else if (first == JsonToken.START_OBJECT) {
                paragraphs.add(DocumentAnalysisJsonEventParser.OBJECT_MAPPER.readValue(parser, Paragraph.class));
            }
        }
        return paragraphs;
    }
}
