/*
 * Renders the Pipeline by Owner widget as CSV text: a header row, then one row per entry in the order
 * the response lists them, written through FormulaSafeCSVWriter into memory.
 */
package com.calvitra.capture.dashboard.export;

import com.calvitra.capture.dashboard.dto.PipelineByOwnerRankedResponse;
import com.calvitra.utils.FormulaSafeCSVWriter;

import java.io.IOException;
import java.io.StringWriter;

import org.springframework.stereotype.Component;

@Component
public class PipelineByOwnerCsvExporter {

    private static final String[] HEADER = {"Rank", "Owner", "Opportunities", "Value"};

    public String toCsv(PipelineByOwnerRankedResponse data) throws IOException {
        try (StringWriter stringWriter = new StringWriter();
             FormulaSafeCSVWriter csvWriter = new FormulaSafeCSVWriter(stringWriter)) {
            csvWriter.writeNext(HEADER);
            for (PipelineByOwnerRankedResponse.OwnerDTO row : data.owners()) {
                csvWriter.writeNext(
                        String.valueOf(row.rank()),
                        row.ownerName(),
                        String.valueOf(row.opportunityCount()),
                        plain(row.value()));
            }
            csvWriter.flush();
            return stringWriter.toString();
        }
    }

    private static String plain(java.math.BigDecimal value) {
        return value == null ? "" : value.toPlainString();
    }
}
