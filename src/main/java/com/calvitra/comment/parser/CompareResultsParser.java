/*
 * Reads one compared row of an amendment report from its stored JSON.
 */
package com.calvitra.comment.parser;

import com.calvitra.terms.ComparedParagraphInfo;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Component;

@Component
public class CompareResultsParser {

    /**
     * Unknown JSON properties are ignored, so a stored row that carries extra fields still maps
     * onto ComparedParagraphInfo.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public ComparedParagraphInfo parseRow(String rowJson) {
        try {
            return objectMapper.readValue(rowJson, ComparedParagraphInfo.class);
        } catch (Exception e) {
            // Any read failure, such as malformed JSON, becomes an unchecked
            // IllegalStateException, so callers declare no checked exception.
            throw new IllegalStateException("Stored compare row cannot be read", e);
        }
    }
}
