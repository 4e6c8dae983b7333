/*
 * Pairs the sections assignment query with its CSV exporter and HTML generator, so a reporting
 * period becomes export text in one call. Both methods call getSectionsAssignment anew and render
 * the result immediately; no data is kept between calls. Only toCsv declares IOException, which it
 * passes up from the exporter.
 */
package com.calvitra.nextgen.dashboard.export;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.nextgen.dashboard.dto.ProposalSectionsAssignmentResponse;
import com.calvitra.nextgen.dashboard.service.ProposalSectionsAssignmentService;

import java.io.IOException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ProposalSectionsAssignmentExportFacade {

    private final ProposalSectionsAssignmentService proposalSectionsAssignmentService;
    private final ProposalSectionsAssignmentCsvExporter csvExporter;
    private final ProposalSectionsAssignmentHtmlReportGenerator htmlReportGenerator;

    public String toCsv(DashboardReportingPeriod period) throws IOException {
        ProposalSectionsAssignmentResponse data = proposalSectionsAssignmentService.getSectionsAssignment(period);
        return csvExporter.toCsv(data);
    }

    public String toHtml(DashboardReportingPeriod period) {
        ProposalSectionsAssignmentResponse data = proposalSectionsAssignmentService.getSectionsAssignment(period);
        return htmlReportGenerator.generate(data);
    }
}
