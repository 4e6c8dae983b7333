/*
 * Renders the Top Opportunities by Best Fit widget as CSV text: a header row, then one row per entry in the order
 * the response lists them, written through FormulaSafeCSVWriter into memory.
 */
package com.calvitra.capture.dashboard.export;

import com.calvitra.capture.dashboard.dto.BestFitRankedOpportunitiesResponse;
import com.calvitra.utils.FormulaSafeCSVWriter;

import java.io.IOException;
import java.io.StringWriter;

import org.springframework.stereotype.Component;

@Component
public class TopOpportunitiesByBestFitCsvExporter {

    private static final String[] HEADER = {"Rank", "Opportunity", "Department/Agency", "Notice Type", "Overall Fit", "Business Alignment", "Technical Alignment"};

    public String toCsv(BestFitRankedOpportunitiesResponse data) throws IOException {
        try (StringWriter stringWriter = new StringWriter();
             FormulaSafeCSVWriter csvWriter = new FormulaSafeCSVWriter(stringWriter)) {
            csvWriter.writeNext(HEADER);
            for (BestFitRankedOpportunitiesResponse.RankedOpportunityDTO row : data.opportunities()) {
                csvWriter.writeNext(
                        String.valueOf(row.rank()),
                        row.title(),
                        row.departmentAgency(),
                        row.type(),
                        text(row.overallFit()),
                        row.businessAlignmentScore(),
                        text(row.technicalAlignmentScore()));
            }
            csvWriter.flush();
            return stringWriter.toString();
        }
    }

    private static String text(Integer value) {
        return value == null ? "" : String.valueOf(value);
    }
}
