/*
 * Serves file downloads for three proposal dashboard widgets, each as CSV or PDF, over a reporting
 * window given by two optional ISO dates (yyyy-MM-dd). Every endpoint first turns the dates into a
 * reporting period with DashboardReportingUtils.parse and then gets the export text. For proposal
 * and sections assignment, a facade fetches and renders in one call; for section status, the data
 * is fetched through SectionStatusService and handed to a separate CSV exporter or HTML generator.
 * CSV text goes out through CsvService with the servlet request and response, while HTML is turned
 * into PDF bytes by the shared pdfResponse helper.
 */
package com.calvitra.nextgen.dashboard.controller;

import com.calvitra.capture.dashboard.util.DashboardReportingUtils;
import com.calvitra.common.service.CsvService;
import com.calvitra.common.util.HtmlToPdfConverter;
import com.calvitra.exception.CSVReportException;
import com.calvitra.nextgen.dashboard.dto.SectionStatusResponse;
import com.calvitra.nextgen.dashboard.export.ProposalAssignmentExportFacade;
import com.calvitra.nextgen.dashboard.export.ProposalSectionsAssignmentExportFacade;
import com.calvitra.nextgen.dashboard.export.SectionStatusCsvExporter;
import com.calvitra.nextgen.dashboard.export.SectionStatusHtmlReportGenerator;
import com.calvitra.nextgen.dashboard.service.SectionStatusService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.LocalDate;

import lombok.AllArgsConstructor;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/proposal-dashboard")
@AllArgsConstructor
public class ProposalDashboardExportController {

    /**
     * Injected through the Lombok all-args constructor; the controller keeps no other state, so
     * concurrent requests share only these collaborators.
     */
    private final ProposalAssignmentExportFacade proposalAssignmentExportFacade;
    private final ProposalSectionsAssignmentExportFacade proposalSectionsAssignmentExportFacade;
    private final SectionStatusService sectionStatusService;
    private final SectionStatusCsvExporter sectionStatusCsvExporter;
    private final SectionStatusHtmlReportGenerator sectionStatusHtmlReportGenerator;
    private final CsvService csvService;
    private final HtmlToPdfConverter htmlToPdfConverter;

    /**
     * An absent date parameter reaches parse as null, and how a null bound is treated is decided
     * there. The returned entity is an empty 200, so the file reaches the client only through
     * downloadCsv using the servlet response. An exception from the facade or from downloadCsv
     * propagates before that 200 is built.
     */
    @GetMapping("/widgets/proposal-assignment/export/csv")
    public ResponseEntity<String> exportProposalAssignmentCsv(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd,
            HttpServletRequest request, HttpServletResponse response) throws CSVReportException, IOException {
        String csv = proposalAssignmentExportFacade.toCsv(DashboardReportingUtils.parse(periodStart, periodEnd));
        csvService.downloadCsv(csv, "Proposal Assignment", request, response);
        return ResponseEntity.ok().build();
    }

    /**
     * Uses the same period handling as the CSV variant, but converts the facade's HTML to PDF and
     * returns it as the body under an attachment filename.
     */
    @GetMapping("/widgets/proposal-assignment/export/pdf")
    public ResponseEntity<Resource> exportProposalAssignmentPdf(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd) throws IOException {
        String html = proposalAssignmentExportFacade.toHtml(DashboardReportingUtils.parse(periodStart, periodEnd));
        return pdfResponse(html, "Proposal Assignment.pdf");
    }

    /**
     * Mirrors the proposal-assignment CSV endpoint; only the facade and the download name differ.
     */
    @GetMapping("/widgets/sections-assignment/export/csv")
    public ResponseEntity<String> exportSectionsAssignmentCsv(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd,
            HttpServletRequest request, HttpServletResponse response) throws CSVReportException, IOException {
        String csv = proposalSectionsAssignmentExportFacade.toCsv(DashboardReportingUtils.parse(periodStart, periodEnd));
        csvService.downloadCsv(csv, "Proposal Sections Assignment", request, response);
        return ResponseEntity.ok().build();
    }

    /**
     * Sections-assignment counterpart of the proposal-assignment PDF endpoint, with its own
     * download name.
     */
    @GetMapping("/widgets/sections-assignment/export/pdf")
    public ResponseEntity<Resource> exportSectionsAssignmentPdf(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd) throws IOException {
        String html = proposalSectionsAssignmentExportFacade.toHtml(DashboardReportingUtils.parse(periodStart, periodEnd));
        return pdfResponse(html, "Proposal Sections Assignment.pdf");
    }

    /**
     * Section status has no facade, so the data is fetched here and passed to the exporter; this
     * endpoint and the PDF one each query the service separately.
     */
    @GetMapping("/widgets/section-status/export/csv")
    public ResponseEntity<String> exportSectionStatusCsv(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd,
            HttpServletRequest request, HttpServletResponse response) throws CSVReportException, IOException {
        SectionStatusResponse data = sectionStatusService.getSectionStatus(DashboardReportingUtils.parse(periodStart, periodEnd));
        String csv = sectionStatusCsvExporter.toCsv(data);
        csvService.downloadCsv(csv, "Section Status", request, response);
        return ResponseEntity.ok().build();
    }

    /**
     * Fetches the same section status data as the CSV endpoint but renders it with the HTML
     * generator before PDF conversion.
     */
    @GetMapping("/widgets/section-status/export/pdf")
    public ResponseEntity<Resource> exportSectionStatusPdf(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd) throws IOException {
        SectionStatusResponse data = sectionStatusService.getSectionStatus(DashboardReportingUtils.parse(periodStart, periodEnd));
        String html = sectionStatusHtmlReportGenerator.generate(data);
        return pdfResponse(html, "Section Status.pdf");
    }

    /**
     * Shared by the three PDF endpoints. Conversion runs before any header is set, so an
     * IOException from it leaves no response built here. Content-Length comes from the byte count:
     * a 2048-byte PDF gives 2048. ContentDisposition builds the attachment header rather than
     * string concatenation, so names with spaces are formatted by Spring.
     */
    private ResponseEntity<Resource> pdfResponse(String html, String filename) throws IOException {
        byte[] pdf = htmlToPdfConverter.convert(html);
        ContentDisposition disposition = ContentDisposition.attachment().filename(filename).build();
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, disposition.toString())
                .contentType(MediaType.APPLICATION_PDF)
                .contentLength(pdf.length)
                .body(new ByteArrayResource(pdf));
    }
}
