/*
 * Reads stored workbook-row analysis JSON through the shared mapper of
 * DocumentAnalysisJsonEventParser, which ignores unknown properties, and streams one row at a
 * time.
 */
package com.calvitra.parse.parsers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.calvitra.analysisschema.entity.ExcelRow;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads the stored analysis of workbook rows: one row object or an array of rows, as a list. */
public final class ExcelAnalysisJsonEventParser {

    private ExcelAnalysisJsonEventParser() {
    }

    public static List<ExcelRow> parse(InputStream in) throws IOException {
        List<ExcelRow> rows = new ArrayList<>();
        try (JsonParser parser = DocumentAnalysisJsonEventParser.OBJECT_MAPPER.createParser(in)) {
            // Empty input (a null token) or a top-level scalar matches neither branch, so an empty
            // list is returned.
            JsonToken first = parser.nextToken();
            if (first == JsonToken.START_ARRAY) {
                // readValue leaves the parser on the row's END_OBJECT, so nextToken reaches the
                // next element; END_ARRAY or any element that is not an object ends the loop.
                while (parser.nextToken() == JsonToken.START_OBJECT) {
                    rows.add(DocumentAnalysisJsonEventParser.OBJECT_MAPPER.readValue(parser, ExcelRow.class));
                }
            } else if (first == JsonToken.START_OBJECT) {
                rows.add(DocumentAnalysisJsonEventParser.OBJECT_MAPPER.readValue(parser, ExcelRow.class));
            }
        }
        return rows;
    }
}
