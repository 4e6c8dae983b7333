/*
 * Builds the Time in Stage widget as a self-contained HTML page for PDF conversion: the shared
 * page shell with a title, a context line and one table row per entry.
 */
package com.calvitra.capture.dashboard.export;

import static com.calvitra.capture.dashboard.export.CaptureDashboardHtmlReportSupport.*;

import com.calvitra.capture.dashboard.dto.TimeInStageResponse;

import org.springframework.stereotype.Component;

/**
 * Turns the response into one table row per opportunity and passes the finished table, the title
 * and a context line to htmlDocument from CaptureDashboardHtmlReportSupport. Text cells go through
 * escape, while day counts are written with String.valueOf.
 */
@Component
public class TimeInStageHtmlReportGenerator {

    private static final String TITLE = "Time in Stage";

    public String generate(TimeInStageResponse data) {
        StringBuilder rows = new StringBuilder();
        // Pairs each stage with each of its opportunities, in stage order first. A stage without
        // opportunities adds no row, and its name and average repeat on each of its rows.
        for (Object[] row : data.stages().stream().flatMap(stage -> stage.opportunities().stream().map(o -> new Object[] {stage, o})).toList()) {
            rows.append("<tr>" +
                    "<td>" + escape(stage(row).stageName()) + "</td>" +
                    "<td>" + escape(age(row).opportunityName()) + "</td>" +
                    "<td>" + escape(age(row).customerName()) + "</td>" +
                    "<td>" + String.valueOf(age(row).daysInStage()) + "</td>" +
                    "<td>" + String.valueOf(stage(row).averageDaysInStage()) + "</td>" +
                    "</tr>");
        }
        String table = "<table><thead><tr><th>Stage</th><th>Opportunity</th><th>Customer</th><th>Days in Stage</th><th>Stage Average Days</th></tr></thead><tbody>" + rows + "</tbody></table>";
        return htmlDocument(TITLE, "Days tracked opportunities have spent in their current stage", table);
    }

    /**
     * Slot 0 holds the stage and slot 1 the opportunity, as paired on the loop line.
     */
    private static TimeInStageResponse.StageDTO stage(Object[] row) {
        return (TimeInStageResponse.StageDTO) row[0];
    }

    private static TimeInStageResponse.OpportunityAgeDTO age(Object[] row) {
        return (TimeInStageResponse.OpportunityAgeDTO) row[1];
    }
}
