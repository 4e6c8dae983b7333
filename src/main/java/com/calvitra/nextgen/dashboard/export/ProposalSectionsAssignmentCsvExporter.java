/*
 * Renders the Sections Assignment widget as CSV text: a header row, then one row per entry in the
 * response's order, written through FormulaSafeCSVWriter into memory.
 */
package com.calvitra.nextgen.dashboard.export;

import com.calvitra.nextgen.dashboard.dto.ProposalSectionsAssignmentResponse;
import com.calvitra.utils.FormulaSafeCSVWriter;

import java.io.IOException;
import java.io.StringWriter;

import org.springframework.stereotype.Component;

@Component
public class ProposalSectionsAssignmentCsvExporter {

    private static final String[] HEADER = {"Assignee", "Sections"};

    public String toCsv(ProposalSectionsAssignmentResponse data) throws IOException {
        try (StringWriter stringWriter = new StringWriter();
             FormulaSafeCSVWriter csvWriter = new FormulaSafeCSVWriter(stringWriter)) {
            csvWriter.writeNext(HEADER);
            for (ProposalSectionsAssignmentResponse.PersonDTO row : data.people()) {
                csvWriter.writeNext(row.name(), String.valueOf(row.sectionCount()));
            }
            csvWriter.flush();
            return stringWriter.toString();
        }
    }
}
