/*
 * Builds the Pipeline Value by Customer widget as a self-contained HTML page for PDF conversion: the shared
 * page shell with a title, a context line and one table row per entry.
 */
package com.calvitra.capture.dashboard.export;

import static com.calvitra.capture.dashboard.export.CaptureDashboardHtmlReportSupport.*;

import com.calvitra.capture.dashboard.dto.PipelineValueByCustomerResponse;

import org.springframework.stereotype.Component;

@Component
public class PipelineValueByCustomerHtmlReportGenerator {

    private static final String TITLE = "Pipeline Value by Customer";

    public String generate(PipelineValueByCustomerResponse data) {
        StringBuilder rows = new StringBuilder();
        for (PipelineValueByCustomerResponse.CustomerValueDTO row : data.customers()) {
            rows.append("<tr>" +
                    "<td>" + escape(row.customerName()) + "</td>" +
                    "<td>" + String.valueOf(row.opportunityCount()) + "</td>" +
                    "<td>" + escape(formatCompactCurrency(row.value(), data.currency())) + "</td>" +
                    "<td>" + bar(row.sharePercent()) + " " + row.sharePercent() + "%" + "</td>" +
                    "</tr>");
        }
        String table = "<table><thead><tr><th>Customer</th><th>Opportunities</th><th>Value</th><th>Share %</th></tr></thead><tbody>" + rows + "</tbody></table>";
        return htmlDocument(TITLE, "Tracked opportunity value per customer (" + data.currency() + ")", table);
    }
}
