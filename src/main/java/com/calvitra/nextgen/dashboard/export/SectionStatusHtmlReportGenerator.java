/*
 * Builds a self-contained HTML page with inline CSS that lists each proposal's due date, status
 * bar, section count and completion percentage, for PDF conversion by the caller. generate walks
 * the proposals and asks row for each table row. row formats the date and calls bar, which joins
 * one coloured cell per non-zero status from segment into a fixed-width inner table.
 */
package com.calvitra.nextgen.dashboard.export;

import com.calvitra.nextgen.dashboard.dto.SectionStatusResponse;
import com.calvitra.utils.DisplayDateFormats;

import java.time.format.DateTimeFormatter;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Component;

@Component
public class SectionStatusHtmlReportGenerator {

    private static final String TITLE = "Section Status";
    private static final String SUBTITLE = "Section completion by proposal";

    private static final DateTimeFormatter DUE_DATE_FORMAT = DisplayDateFormats.DATE;
    private static final String NO_DUE_DATE = "-";

    // Segment colours per section status.
    private static final String NOT_STARTED_COLOR = "#E6E6E6";
    private static final String DRAFTING_COLOR = "#F5A623";
    private static final String IN_REVIEW_COLOR = "#4A90D9";
    private static final String COMPLETE_COLOR = "#3EAF6D";

    /**
     * Placed in the head's style element, so the page references no external stylesheet.
     */
    private static final String BODY_STYLE =
            "body{font-family:Arial,Helvetica,sans-serif;color:#212529}\n" +
            "h1{font-size:20px;margin:0 0 12px;padding-bottom:12px;border-bottom:1px solid #dfe0e3}\n" +
            ".sub{color:#666;margin-top:0;margin-bottom:16px}\n" +
            "table{width:100%;border-collapse:collapse}\n" +
            "th,td{text-align:left;padding:6px 10px;border-bottom:1px solid #e4e1f5;font-size:12px}\n" +
            // The status bar is a fixed-size table whose cells carry explicit heights.
            ".barwrap{height:10px;width:160px;border-radius:4px;overflow:hidden}\n" +
            ".bar{width:100%;height:10px;border-collapse:collapse}\n" +
            ".bar td{height:10px;padding:0;line-height:0;font-size:0}\n";

    public String generate(SectionStatusResponse response) {
        StringBuilder rows = new StringBuilder();
        // Rows keep the order of response.proposals(); an empty list still produces the header
        // with an empty body.
        for (SectionStatusResponse.ProposalSectionStatusDTO proposal : response.proposals()) {
            rows.append(row(proposal));
        }
        String table = "<table><thead><tr><th>Proposal</th><th>Due</th><th>Section Status</th><th>Sections</th>" +
                "<th>Complete</th></tr></thead><tbody>" + rows + "</tbody></table>";

        return "<html><head><style>" + BODY_STYLE + "</style></head><body>" +
                "<h1>" + escape(TITLE) + "</h1><p class=\"sub\">" + escape(SUBTITLE) + "</p>" + table +
                "</body></html>";
    }

    private String row(SectionStatusResponse.ProposalSectionStatusDTO proposal) {
        String dueDate = proposal.dueDate() != null ? proposal.dueDate().format(DUE_DATE_FORMAT) : NO_DUE_DATE;
        int total = Math.max(proposal.totalSections(), 1); // avoid div-by-zero on an empty proposal
        // The bar gets the clamped total, while the Sections column shows the raw totalSections,
        // so an empty proposal still displays 0.
        return "<tr>" +
                "<td>" + escape(proposal.proposalName()) + "</td>" +
                "<td>" + dueDate + "</td>" +
                "<td>" + bar(proposal, total) + "</td>" +
                "<td>" + proposal.totalSections() + "</td>" +
                "<td>" + proposal.completionPercentage() + "%</td>" +
                "</tr>";
    }

    /** One segment per status, widths proportional to the section counts (rounded to 0.1%). */
    private String bar(SectionStatusResponse.ProposalSectionStatusDTO proposal, int total) {
        // Segments run left to right as complete, in review, drafting, not started. Widths are
        // shares of totalSections, so they add up to about 100% only when the four counts sum to
        // that total.
        String cells = segment(proposal.complete(), total, COMPLETE_COLOR)
                + segment(proposal.inReview(), total, IN_REVIEW_COLOR)
                + segment(proposal.drafting(), total, DRAFTING_COLOR)
                + segment(proposal.notStarted(), total, NOT_STARTED_COLOR);
        return "<div class=\"barwrap\"><table class=\"bar\"><tr>" + cells + "</tr></table></div>";
    }

    private String segment(int count, int total, String color) {
        // A zero count adds no cell at all, so the bar holds only the statuses that occur.
        if (count == 0) {
            return "";
        }
        // Scaling by 1000, rounding, then dividing by 10 keeps one decimal. For 1 of 3 sections,
        // round(333.33) = 333, giving 33.3%, and three such thirds sum to 99.9%.
        double widthPct = Math.round(count * 1000.0 / total) / 10.0;
        return "<td style=\"width:" + widthPct + "%;background:" + color + "\"></td>";
    }

    private String escape(String value) {
        // Escaping as XML handles proposal names containing markup characters; null becomes empty.
        return StringEscapeUtils.escapeXml10(value == null ? "" : value);
    }
}
