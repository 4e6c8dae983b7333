/*
 * Renders the Proposal Assignment widget as CSV text: a header row, then one row per entry in the
 * response's order, written through FormulaSafeCSVWriter into memory.
 */
package com.calvitra.nextgen.dashboard.export;

import com.calvitra.nextgen.dashboard.dto.ProposalAssignmentResponse;
import com.calvitra.utils.FormulaSafeCSVWriter;

import java.io.IOException;
import java.io.StringWriter;

import org.springframework.stereotype.Component;

@Component
public class ProposalAssignmentCsvExporter {

    private static final String[] HEADER = {"Assignee", "Proposals"};

    public String toCsv(ProposalAssignmentResponse data) throws IOException {
        try (StringWriter stringWriter = new StringWriter();
             FormulaSafeCSVWriter csvWriter = new FormulaSafeCSVWriter(stringWriter)) {
            csvWriter.writeNext(HEADER);
            for (ProposalAssignmentResponse.AssigneeDTO row : data.assignees()) {
                csvWriter.writeNext(row.name(), String.valueOf(row.proposalCount()));
            }
            csvWriter.flush();
            return stringWriter.toString();
        }
    }
}
