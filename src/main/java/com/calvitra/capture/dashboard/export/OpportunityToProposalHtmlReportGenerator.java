/*
 * Builds the Opportunity to Proposal widget as a self-contained HTML page for PDF conversion: the shared
 * page shell with a title, a context line and one table row per entry.
 */
package com.calvitra.capture.dashboard.export;

import static com.calvitra.capture.dashboard.export.CaptureDashboardHtmlReportSupport.*;

import com.calvitra.capture.dashboard.dto.OpportunityToProposalResponse;

import org.springframework.stereotype.Component;

/**
 * Holds no state, so the one instance can serve concurrent exports; escape and htmlDocument come
 * from the shared CaptureDashboardHtmlReportSupport.
 */
@Component
public class OpportunityToProposalHtmlReportGenerator {

    private static final String TITLE = "Opportunity to Proposal";

    /**
     * Only the opportunity name passes through escape; the other cells are "Yes", "No" or integers
     * built here.
     */
    public String generate(OpportunityToProposalResponse data) {
        StringBuilder rows = new StringBuilder();
        for (OpportunityToProposalResponse.OpportunityDTO row : data.opportunities()) {
            // Cells are appended in the same order as the header cells built below and as the CSV
            // exporter's HEADER.
            rows.append("<tr>" +
                    "<td>" + escape(row.opportunityName()) + "</td>" +
                    "<td>" + (row.converted() ? "Yes" : "No") + "</td>" +
                    "<td>" + String.valueOf(row.documentCount()) + "</td>" +
                    "<td>" + String.valueOf(row.shredCount()) + "</td>" +
                    "<td>" + String.valueOf(row.researchDocCount()) + "</td>" +
                    "<td>" + String.valueOf(row.compareDocCount()) + "</td>" +
                    "<td>" + String.valueOf(row.technicalAlignmentCount()) + "</td>" +
                    "</tr>");
        }
        // The row markup is placed into tbody, under a header row with seven cells, one for each
        // cell of a data row.
        String table = "<table><thead><tr><th>Opportunity</th><th>Converted</th><th>Documents</th><th>Shreds</th><th>Research Documents</th><th>Compare Documents</th><th>Technical Alignments</th></tr></thead><tbody>" + rows + "</tbody></table>";
        // The context line prints the response's figures without recomputing them: convertedCount
        // 3, totalOpportunities 12 and a rate of 25.00 give "3 of 12 tracked opportunities
        // converted (25.00%)".
        return htmlDocument(TITLE, data.convertedCount() + " of " + data.totalOpportunities() + " tracked opportunities converted (" + data.conversionRatePercent() + "%)", table);
    }
}
