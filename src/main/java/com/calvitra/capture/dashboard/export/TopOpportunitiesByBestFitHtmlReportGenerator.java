/*
 * Builds the Top Opportunities by Best Fit widget as a self-contained HTML page for PDF conversion: the shared
 * page shell with a title, a context line and one table row per entry.
 */
package com.calvitra.capture.dashboard.export;

import static com.calvitra.capture.dashboard.export.CaptureDashboardHtmlReportSupport.*;

import com.calvitra.capture.dashboard.dto.BestFitRankedOpportunitiesResponse;

import org.springframework.stereotype.Component;

/**
 * Writes one table row per ranked opportunity, in the order the response lists them, and passes
 * the table, title and context line to htmlDocument from CaptureDashboardHtmlReportSupport. Text
 * and score cells go through escape, while the rank is written with String.valueOf.
 */
@Component
public class TopOpportunitiesByBestFitHtmlReportGenerator {

    private static final String TITLE = "Top Opportunities by Best Fit";

    public String generate(BestFitRankedOpportunitiesResponse data) {
        StringBuilder rows = new StringBuilder();
        for (BestFitRankedOpportunitiesResponse.RankedOpportunityDTO row : data.opportunities()) {
            rows.append("<tr>" +
                    "<td>" + String.valueOf(row.rank()) + "</td>" +
                    "<td>" + escape(row.title()) + "</td>" +
                    "<td>" + escape(row.departmentAgency()) + "</td>" +
                    "<td>" + escape(row.type()) + "</td>" +
                    "<td>" + escape(text(row.overallFit())) + "</td>" +
                    "<td>" + escape(row.businessAlignmentScore()) + "</td>" +
                    "<td>" + escape(text(row.technicalAlignmentScore())) + "</td>" +
                    "</tr>");
        }
        // The header cells must stay in the same order as the seven cells each row appends above.
        String table = "<table><thead><tr><th>Rank</th><th>Opportunity</th><th>Department/Agency</th><th>Notice Type</th><th>Overall Fit</th><th>Business Alignment</th><th>Technical Alignment</th></tr></thead><tbody>" + rows + "</tbody></table>";
        return htmlDocument(TITLE, "Best fit opportunities ranked by overall fit", table);
    }

    /**
     * A missing score shows as "-" in the page, where the CSV exporter leaves the cell empty; for
     * example null gives "-" and 82 gives "82".
     */
    private static String text(Integer value) {
        return value == null ? "-" : String.valueOf(value);
    }
}
