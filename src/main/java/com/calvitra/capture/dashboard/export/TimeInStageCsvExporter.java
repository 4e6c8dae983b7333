/*
 * Renders the Time in Stage widget as CSV text: a header row, then one row per entry in the order
 * the response lists them, written through FormulaSafeCSVWriter into memory.
 */
package com.calvitra.capture.dashboard.export;

import com.calvitra.capture.dashboard.dto.TimeInStageResponse;
import com.calvitra.utils.FormulaSafeCSVWriter;

import java.io.IOException;
import java.io.StringWriter;

import org.springframework.stereotype.Component;

/**
 * Stateless like the other exporters, so one shared instance serves every export.
 */
@Component
public class TimeInStageCsvExporter {

    private static final String[] HEADER = {"Stage", "Opportunity", "Customer", "Days in Stage", "Stage Average Days"};

    /**
     * Writes one row per opportunity, not per stage; a stage with no opportunities produces no
     * row, so its name never appears.
     */
    public String toCsv(TimeInStageResponse data) throws IOException {
        try (StringWriter stringWriter = new StringWriter();
             FormulaSafeCSVWriter csvWriter = new FormulaSafeCSVWriter(stringWriter)) {
            csvWriter.writeNext(HEADER);
            // flatMap pairs each opportunity with its stage as a two-element array, stage first. A
            // stage with two opportunities gives two rows, both repeating that stage's name and
            // average days.
            for (Object[] row : data.stages().stream().flatMap(stage -> stage.opportunities().stream().map(o -> new Object[] {stage, o})).toList()) {
                csvWriter.writeNext(
                        stage(row).stageName(),
                        age(row).opportunityName(),
                        age(row).customerName(),
                        String.valueOf(age(row).daysInStage()),
                        String.valueOf(stage(row).averageDaysInStage()));
            }
            // Flushed before the StringWriter is read, since the writers close only after the
            // return value is taken.
            csvWriter.flush();
            return stringWriter.toString();
        }
    }

    /**
     * Depends on the pairing above putting the stage at index 0; swapping the order there makes
     * this cast throw ClassCastException.
     */
    private static TimeInStageResponse.StageDTO stage(Object[] row) {
        return (TimeInStageResponse.StageDTO) row[0];
    }

    /**
     * Index 1 holds the opportunity, which supplies its name, customer and days in stage for the
     * row.
     */
    private static TimeInStageResponse.OpportunityAgeDTO age(Object[] row) {
        return (TimeInStageResponse.OpportunityAgeDTO) row[1];
    }
}
