/*
 * Pairs the proposal assignment query with its two renderers, so the controller gets CSV or HTML
 * from a reporting period in one call. Each method queries ProposalAssignmentService afresh and
 * passes the result straight to the CSV exporter or HTML generator. Nothing is cached, so a CSV
 * request and a PDF request each hit the service.
 */
package com.calvitra.nextgen.dashboard.export;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.nextgen.dashboard.dto.ProposalAssignmentResponse;
import com.calvitra.nextgen.dashboard.service.ProposalAssignmentService;

import java.io.IOException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ProposalAssignmentExportFacade {

    private final ProposalAssignmentService proposalAssignmentService;
    private final ProposalAssignmentCsvExporter csvExporter;
    private final ProposalAssignmentHtmlReportGenerator htmlReportGenerator;

    public String toCsv(DashboardReportingPeriod period) throws IOException {
        ProposalAssignmentResponse data = proposalAssignmentService.getProposalAssignment(period);
        return csvExporter.toCsv(data);
    }

    public String toHtml(DashboardReportingPeriod period) {
        ProposalAssignmentResponse data = proposalAssignmentService.getProposalAssignment(period);
        return htmlReportGenerator.generate(data);
    }
}
