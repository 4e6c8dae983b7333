/*
 * Reads the rows of an acronym report from its stored results JSON (the serialized report); a
 * report without rows gives an empty list.
 */
package com.calvitra.comment.parser;

import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.dto.AcronymReport;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AcronymResultsParser {

    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public List<AcronymTableRow> parseAcronyms(String resultsJson) {
        try {
            AcronymReport report = objectMapper.readValue(resultsJson, AcronymReport.class);
            return report == null || report.getAcronyms() == null ? List.of() : report.getAcronyms();
        } catch (Exception e) {
            throw new IllegalStateException("Stored acronym results cannot be read", e);
        }
    }
}
