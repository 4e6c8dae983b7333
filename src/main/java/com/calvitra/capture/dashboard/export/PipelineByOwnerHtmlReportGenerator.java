/*
 * Builds the Pipeline by Owner widget as a self-contained HTML page for PDF conversion: the shared
 * page shell with a title, a context line and one table row per entry.
 */
package com.calvitra.capture.dashboard.export;

import static com.calvitra.capture.dashboard.export.CaptureDashboardHtmlReportSupport.*;

import com.calvitra.capture.dashboard.dto.PipelineByOwnerRankedResponse;

import org.springframework.stereotype.Component;

@Component
public class PipelineByOwnerHtmlReportGenerator {

    private static final String TITLE = "Pipeline by Owner";

    public String generate(PipelineByOwnerRankedResponse data) {
        StringBuilder rows = new StringBuilder();
        for (PipelineByOwnerRankedResponse.OwnerDTO row : data.owners()) {
            rows.append("<tr>" +
                    "<td>" + String.valueOf(row.rank()) + "</td>" +
                    "<td>" + escape(row.ownerName()) + "</td>" +
                    "<td>" + String.valueOf(row.opportunityCount()) + "</td>" +
                    "<td>" + escape(formatCompactCurrency(row.value(), data.currency())) + "</td>" +
                    "</tr>");
        }
        String table = "<table><thead><tr><th>Rank</th><th>Owner</th><th>Opportunities</th><th>Value</th></tr></thead><tbody>" + rows + "</tbody></table>";
        return htmlDocument(TITLE, "Tracked opportunity value per owner (" + data.currency() + ")", table);
    }
}
