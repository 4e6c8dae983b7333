/*
 * Builds the Proposal Assignment widget as a self-contained HTML page with inline CSS for PDF
 * conversion: a title, a context line and one table row per entry.
 */
package com.calvitra.nextgen.dashboard.export;

import com.calvitra.nextgen.dashboard.dto.ProposalAssignmentResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Component;

/**
 * Holds no mutable state, so one instance can serve any number of exports; each generate call
 * builds a fresh string.
 */
@Component
public class ProposalAssignmentHtmlReportGenerator {

    private static final String TITLE = "Proposal Assignment";

    /**
     * All styling sits inline in the page head, so the page needs no external stylesheet; the
     * rules match those of the sections generator.
     */
    private static final String BODY_STYLE =
            "body{font-family:Arial,Helvetica,sans-serif;color:#212529}\n" +
            "h1{font-size:20px;margin:0 0 12px;padding-bottom:12px;border-bottom:1px solid #dfe0e3}\n" +
            ".sub{color:#666;margin-top:0;margin-bottom:16px}\n" +
            "table{width:100%;border-collapse:collapse}\n" +
            "th,td{text-align:left;padding:6px 10px;border-bottom:1px solid #e4e1f5;font-size:12px}\n";

    public String generate(ProposalAssignmentResponse data) {
        StringBuilder rows = new StringBuilder();
        for (ProposalAssignmentResponse.AssigneeDTO row : data.assignees()) {
            // The name goes through escape, so a name holding < or & stays text, and a null name
            // becomes an empty cell.
            rows.append("<tr>" + "<td>" + escape(row.name()) + "</td>" + "<td>" + escape(String.valueOf(row.proposalCount())) + "</td>" + "</tr>");
        }
        String table = "<table><thead><tr><th>Assignee</th><th>Proposals</th></tr></thead><tbody>" + rows + "</tbody></table>";
        // The subtitle shows totalProposals from the response, not the number of rows: counts of
        // 2, 2 and 1 give "(5 in total)".
        return "<html><head><style>" + BODY_STYLE + "</style></head><body>" +
                "<h1>" + escape(TITLE) + "</h1><p class=\"sub\">" + escape("Proposals per assignee (" + data.totalProposals() + " in total)") + "</p>" + table +
                "</body></html>";
    }

    /**
     * Turns null into an empty string before XML 1.0 escaping, which also drops characters that
     * XML 1.0 does not allow.
     */
    private String escape(String value) {
        return StringEscapeUtils.escapeXml10(value == null ? "" : value);
    }
}
