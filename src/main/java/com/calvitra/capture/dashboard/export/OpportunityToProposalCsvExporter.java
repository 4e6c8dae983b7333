/*
 * Renders the Opportunity to Proposal widget as CSV text: a header row, then one row per entry in the order
 * the response lists them, written through FormulaSafeCSVWriter into memory.
 */
package com.calvitra.capture.dashboard.export;

import com.calvitra.capture.dashboard.dto.OpportunityToProposalResponse;
import com.calvitra.utils.FormulaSafeCSVWriter;

import java.io.IOException;
import java.io.StringWriter;

import org.springframework.stereotype.Component;

/**
 * Keeps no state between calls, so the one Spring instance can serve concurrent exports; each call
 * builds its own writers.
 */
@Component
public class OpportunityToProposalCsvExporter {

    private static final String[] HEADER = {"Opportunity", "Converted", "Documents", "Shreds", "Research Documents", "Compare Documents", "Technical Alignments"};

    /**
     * Rows follow the response's list order; an empty opportunities list yields the header row
     * alone.
     */
    public String toCsv(OpportunityToProposalResponse data) throws IOException {
        // Try-with-resources closes the CSV writer first and then the StringWriter, whose close
        // does nothing, so its text stays readable when the return value is taken.
        try (StringWriter stringWriter = new StringWriter();
             FormulaSafeCSVWriter csvWriter = new FormulaSafeCSVWriter(stringWriter)) {
            csvWriter.writeNext(HEADER);
            // Each row has seven cells in HEADER order: the converted flag becomes "Yes" or "No"
            // and the counts are decimal strings.
            for (OpportunityToProposalResponse.OpportunityDTO row : data.opportunities()) {
                csvWriter.writeNext(
                        row.opportunityName(),
                        row.converted() ? "Yes" : "No",
                        String.valueOf(row.documentCount()),
                        String.valueOf(row.shredCount()),
                        String.valueOf(row.researchDocCount()),
                        String.valueOf(row.compareDocCount()),
                        String.valueOf(row.technicalAlignmentCount()));
            }
            // The flush is needed because the text is read inside the try block, before closing
            // would push buffered output into stringWriter.
            csvWriter.flush();
            return stringWriter.toString();
        }
    }
}
