/*
 * Serves CSV and PDF downloads for five capture dashboard widgets. Every endpoint turns the
 * optional periodStart and periodEnd query dates into the service argument via
 * DashboardReportingUtils.parse and then loads that widget's response from its service. CSV
 * endpoints build a string with the widget's exporter and pass it to CsvService together with the
 * servlet request and response. PDF endpoints build HTML with the widget's generator and hand it
 * to pdfResponse, which converts it and returns the bytes as an attachment. Each widget has its
 * own service, exporter and generator, while CsvService and HtmlToPdfConverter are shared.
 */
package com.calvitra.capture.dashboard.controller;

import com.calvitra.capture.dashboard.dto.BestFitRankedOpportunitiesResponse;
import com.calvitra.capture.dashboard.dto.OpportunityToProposalResponse;
import com.calvitra.capture.dashboard.dto.PipelineByOwnerRankedResponse;
import com.calvitra.capture.dashboard.dto.PipelineValueByCustomerResponse;
import com.calvitra.capture.dashboard.dto.TimeInStageResponse;
import com.calvitra.capture.dashboard.export.OpportunityToProposalCsvExporter;
import com.calvitra.capture.dashboard.export.OpportunityToProposalHtmlReportGenerator;
import com.calvitra.capture.dashboard.export.PipelineByOwnerCsvExporter;
import com.calvitra.capture.dashboard.export.PipelineByOwnerHtmlReportGenerator;
import com.calvitra.capture.dashboard.export.PipelineValueByCustomerCsvExporter;
import com.calvitra.capture.dashboard.export.PipelineValueByCustomerHtmlReportGenerator;
import com.calvitra.capture.dashboard.export.TimeInStageCsvExporter;
import com.calvitra.capture.dashboard.export.TimeInStageHtmlReportGenerator;
import com.calvitra.capture.dashboard.export.TopOpportunitiesByBestFitCsvExporter;
import com.calvitra.capture.dashboard.export.TopOpportunitiesByBestFitHtmlReportGenerator;
import com.calvitra.capture.dashboard.service.OpportunityToProposalService;
import com.calvitra.capture.dashboard.service.PipelineByOwnerService;
import com.calvitra.capture.dashboard.service.PipelineValueByCustomerService;
import com.calvitra.capture.dashboard.service.TimeInStageService;
import com.calvitra.capture.dashboard.service.TopOpportunitiesByBestFitService;
import com.calvitra.capture.dashboard.util.DashboardReportingUtils;
import com.calvitra.common.service.CsvService;
import com.calvitra.common.util.HtmlToPdfConverter;
import com.calvitra.exception.CSVReportException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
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
@RequestMapping("/api/capture-dashboard")
@AllArgsConstructor
public class CaptureDashboardExportController {

    private final PipelineValueByCustomerService pipelineValueByCustomerService;
    private final PipelineValueByCustomerCsvExporter pipelineValueByCustomerCsvExporter;
    private final PipelineValueByCustomerHtmlReportGenerator pipelineValueByCustomerHtmlReportGenerator;

    private final TimeInStageService timeInStageService;
    private final TimeInStageCsvExporter timeInStageCsvExporter;
    private final TimeInStageHtmlReportGenerator timeInStageHtmlReportGenerator;

    private final TopOpportunitiesByBestFitService topOpportunitiesByBestFitService;
    private final TopOpportunitiesByBestFitCsvExporter topOpportunitiesByBestFitCsvExporter;
    private final TopOpportunitiesByBestFitHtmlReportGenerator topOpportunitiesByBestFitHtmlReportGenerator;

    private final PipelineByOwnerService pipelineByOwnerService;
    private final PipelineByOwnerCsvExporter pipelineByOwnerCsvExporter;
    private final PipelineByOwnerHtmlReportGenerator pipelineByOwnerHtmlReportGenerator;

    private final OpportunityToProposalService opportunityToProposalService;
    private final OpportunityToProposalCsvExporter opportunityToProposalCsvExporter;
    private final OpportunityToProposalHtmlReportGenerator opportunityToProposalHtmlReportGenerator;

    /**
     * Shared by all five widgets: csvService sends every CSV download, and htmlToPdfConverter
     * turns every HTML report into PDF bytes inside pdfResponse.
     */
    private final CsvService csvService;
    private final HtmlToPdfConverter htmlToPdfConverter;

    /* ----------------- Pipeline Value by Customer ----------------- */

    @GetMapping(value = "/widgets/pipeline-value-by-customer/export/csv")
    public ResponseEntity<String> exportPipelineValueByCustomerCsv(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws CSVReportException, IOException {

        // Both dates are optional and arrive as null when absent. DashboardReportingUtils.parse
        // turns them into the service's period argument, including any handling of a missing or
        // partial range. Every endpoint repeats the same call, so all exports read the period the
        // same way.
        PipelineValueByCustomerResponse data =
                pipelineValueByCustomerService.getPipelineValueByCustomer(
                        DashboardReportingUtils.parse(periodStart, periodEnd)
                );

        // The exporter only builds the CSV text in memory; nothing reaches the client until
        // downloadCsv.
        String csv = pipelineValueByCustomerCsvExporter.toCsv(data);
        // downloadCsv receives the raw request and response along with the title, so the file goes
        // out through the servlet response, not through the value this method returns.
        csvService.downloadCsv(csv, "Pipeline Value by Customer", request, response);

        // An empty 200 entity; the ResponseEntity<String> is never filled with the CSV text.
        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/widgets/pipeline-value-by-customer/export/pdf")
    public ResponseEntity<Resource> exportPipelineValueByCustomerPdf(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd
    ) throws IOException {

        // The PDF path loads the same response object as the CSV path, so for the same dates both
        // formats show the same data.
        PipelineValueByCustomerResponse data =
                pipelineValueByCustomerService.getPipelineValueByCustomer(
                        DashboardReportingUtils.parse(periodStart, periodEnd)
                );

        // Only the HTML is built here; conversion, headers and the attachment name are left to
        // pdfResponse.
        String html = pipelineValueByCustomerHtmlReportGenerator.generate(data);

        // Unlike the CSV title, the PDF filename carries its .pdf extension, because pdfResponse
        // puts it verbatim into the Content-Disposition header.
        return pdfResponse(html, "Pipeline Value by Customer.pdf");
    }

    /* ----------------- Time in Stage ----------------- */

    @GetMapping(value = "/widgets/time-in-stage/export/csv")
    public ResponseEntity<String> exportTimeInStageCsv(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws CSVReportException, IOException, SQLException {

        // A checked SQLException on this path is declared, not caught, so it leaves the handler as
        // it does in the PDF variant.
        TimeInStageResponse data =
                timeInStageService.getTimeInStage(
                        DashboardReportingUtils.parse(periodStart, periodEnd)
                );

        String csv = timeInStageCsvExporter.toCsv(data);
        // As with every CSV export, the title is passed without an extension and is the only name
        // downloadCsv is given.
        csvService.downloadCsv(csv, "Time in Stage", request, response);

        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/widgets/time-in-stage/export/pdf")
    public ResponseEntity<Resource> exportTimeInStagePdf(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd
    ) throws SQLException, IOException {

        // The data call is the same as in the CSV variant; if it throws, no HTML is generated and
        // no attachment is sent.
        TimeInStageResponse data =
                timeInStageService.getTimeInStage(
                        DashboardReportingUtils.parse(periodStart, periodEnd)
                );

        String html = timeInStageHtmlReportGenerator.generate(data);

        return pdfResponse(html, "Time in Stage.pdf");
    }

    /* ----------------- Top Opportunities by Best Fit ----------------- */

    @GetMapping(value = "/widgets/top-opportunities-by-best-fit/export/csv")
    public ResponseEntity<String> exportTopOpportunitiesByBestFitCsv(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws CSVReportException, IOException {

        // Nothing in this controller trims or reorders the ranked result. It goes to the exporter
        // exactly as the service returns it.
        BestFitRankedOpportunitiesResponse data =
                topOpportunitiesByBestFitService.getAllRankedOpportunities(
                        DashboardReportingUtils.parse(periodStart, periodEnd)
                );

        String csv = topOpportunitiesByBestFitCsvExporter.toCsv(data);
        csvService.downloadCsv(csv, "Top Opportunities by Best Fit", request, response);

        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/widgets/top-opportunities-by-best-fit/export/pdf")
    public ResponseEntity<Resource> exportTopOpportunitiesByBestFitPdf(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd
    ) throws IOException {

        // The PDF report is generated from the same ranked result, so its rows come in the same
        // order the service gave the CSV for the same period.
        BestFitRankedOpportunitiesResponse data =
                topOpportunitiesByBestFitService.getAllRankedOpportunities(
                        DashboardReportingUtils.parse(periodStart, periodEnd)
                );

        String html = topOpportunitiesByBestFitHtmlReportGenerator.generate(data);

        return pdfResponse(html, "Top Opportunities by Best Fit.pdf");
    }

    /* ----------------- Pipeline by Owner ----------------- */

    @GetMapping(value = "/widgets/pipeline-by-owner/export/csv")
    public ResponseEntity<String> exportPipelineByOwnerCsv(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws CSVReportException, IOException, SQLException {

        // Like Time in Stage, this export declares SQLException and lets it propagate uncaught.
        PipelineByOwnerRankedResponse data =
                pipelineByOwnerService.getAllRankedPipelineByOwner(
                        DashboardReportingUtils.parse(periodStart, periodEnd)
                );

        String csv = pipelineByOwnerCsvExporter.toCsv(data);
        csvService.downloadCsv(csv, "Pipeline by Owner", request, response);

        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/widgets/pipeline-by-owner/export/pdf")
    public ResponseEntity<Resource> exportPipelineByOwnerPdf(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd
    ) throws SQLException, IOException {

        // The ranked result goes straight to the HTML generator, which decides the layout; the
        // ranking itself comes only from the service.
        PipelineByOwnerRankedResponse data =
                pipelineByOwnerService.getAllRankedPipelineByOwner(
                        DashboardReportingUtils.parse(periodStart, periodEnd)
                );

        String html = pipelineByOwnerHtmlReportGenerator.generate(data);

        return pdfResponse(html, "Pipeline by Owner.pdf");
    }

    /* ----------------- Opportunity to Proposal ----------------- */

    @GetMapping(value = "/widgets/opportunity-to-proposal/export/csv")
    public ResponseEntity<String> exportOpportunityToProposalCsv(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws CSVReportException, IOException {

        // This pair declares no SQLException, so by Java's checked-exception rules neither the
        // service call nor the exporter here can throw one.
        OpportunityToProposalResponse data =
                opportunityToProposalService.getOpportunityToProposal(
                        DashboardReportingUtils.parse(periodStart, periodEnd)
                );

        String csv = opportunityToProposalCsvExporter.toCsv(data);
        csvService.downloadCsv(csv, "Opportunity to Proposal", request, response);

        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/widgets/opportunity-to-proposal/export/pdf")
    public ResponseEntity<Resource> exportOpportunityToProposalPdf(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd
    ) throws IOException {

        // The data and date handling are the same as in the CSV export above; only the rendering
        // differs.
        OpportunityToProposalResponse data =
                opportunityToProposalService.getOpportunityToProposal(
                        DashboardReportingUtils.parse(periodStart, periodEnd)
                );

        String html = opportunityToProposalHtmlReportGenerator.generate(data);

        return pdfResponse(html, "Opportunity to Proposal.pdf");
    }

    /* ----------------- PDF helper ----------------- */

    private ResponseEntity<Resource> pdfResponse(String html, String filename) throws IOException {
        // The whole document is converted into one in-memory byte array. An IOException from the
        // converter ends the request before any header is built.
        byte[] pdf = htmlToPdfConverter.convert(html);

        // An attachment disposition makes the browser download the file rather than display it
        // inline. Spring's ContentDisposition quotes the filename, so the spaces in names such as
        // "Time in Stage.pdf" survive in the header.
        ContentDisposition disposition =
                ContentDisposition.attachment()
                        .filename(filename)
                        .build();

        // Content-Length is exact because the full PDF is already buffered; for example, a
        // 48213-byte array yields Content-Length: 48213. ByteArrayResource wraps those same bytes
        // as the body.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, disposition.toString())
                .contentType(MediaType.APPLICATION_PDF)
                .contentLength(pdf.length)
                .body(new ByteArrayResource(pdf));
    }
}
