/*
 * Renders the section status response as CSV text: a fixed header row, then one row per proposal
 * in the order the response lists them. Rows are written through FormulaSafeCSVWriter into an
 * in-memory StringWriter whose content is returned.
 */
package com.calvitra.nextgen.dashboard.export;

import com.calvitra.nextgen.dashboard.dto.SectionStatusResponse;
import com.calvitra.utils.DisplayDateFormats;
import com.calvitra.utils.FormulaSafeCSVWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Component;

@Component
public class SectionStatusCsvExporter {

    private static final String[] HEADER = {
            "Proposal", "Due Date", "Not Started", "Drafting", "In Review", "Complete", "Sections", "Complete %"
    };

    private static final DateTimeFormatter DUE_DATE_FORMAT = DisplayDateFormats.DATE;
    private static final String NO_DUE_DATE = "-";

    public String toCsv(SectionStatusResponse response) throws IOException {
        try (StringWriter stringWriter = new StringWriter();
             FormulaSafeCSVWriter csvWriter = new FormulaSafeCSVWriter(stringWriter)) {

            csvWriter.writeNext(HEADER);

            // response.proposals() must be non-null, and an empty list yields only the header. A
            // missing due date becomes "-", and the percentage gets a trailing "%", so 40 becomes
            // "40%". Values follow HEADER's column order.
            for (SectionStatusResponse.ProposalSectionStatusDTO proposal : response.proposals()) {
                csvWriter.writeNext(
                        proposal.proposalName(),
                        proposal.dueDate() != null ? proposal.dueDate().format(DUE_DATE_FORMAT) : NO_DUE_DATE,
                        String.valueOf(proposal.notStarted()),
                        String.valueOf(proposal.drafting()),
                        String.valueOf(proposal.inReview()),
                        String.valueOf(proposal.complete()),
                        String.valueOf(proposal.totalSections()),
                        proposal.completionPercentage() + "%"
                );
            }

            // Flush before reading the buffer, because try-with-resources closes the writers only
            // after the return value has been taken.
            csvWriter.flush();
            return stringWriter.toString();
        }
    }
}
