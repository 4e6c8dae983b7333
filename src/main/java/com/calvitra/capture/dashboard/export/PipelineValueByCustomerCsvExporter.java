/*
 * Renders the Pipeline Value by Customer widget as CSV text: a header row, then one row per entry in the order
 * the response lists them, written through FormulaSafeCSVWriter into memory.
 */
package com.calvitra.capture.dashboard.export;

import com.calvitra.capture.dashboard.dto.PipelineValueByCustomerResponse;
import com.calvitra.utils.FormulaSafeCSVWriter;

import java.io.IOException;
import java.io.StringWriter;

import org.springframework.stereotype.Component;

@Component
public class PipelineValueByCustomerCsvExporter {

    private static final String[] HEADER = {"Customer", "Opportunities", "Value", "Share %"};

    public String toCsv(PipelineValueByCustomerResponse data) throws IOException {
        try (StringWriter stringWriter = new StringWriter();
             FormulaSafeCSVWriter csvWriter = new FormulaSafeCSVWriter(stringWriter)) {
            csvWriter.writeNext(HEADER);
            for (PipelineValueByCustomerResponse.CustomerValueDTO row : data.customers()) {
                csvWriter.writeNext(
                        row.customerName(),
                        String.valueOf(row.opportunityCount()),
                        plain(row.value()),
                        plain(row.sharePercent()));
            }
            csvWriter.flush();
            return stringWriter.toString();
        }
    }

    private static String plain(java.math.BigDecimal value) {
        return value == null ? "" : value.toPlainString();
    }
}
