/*
 * Serves the capture dashboard's widget data for the screen, at the paths the widget exports
 * extend: each endpoint turns the optional periodStart and periodEnd query dates into the period
 * through DashboardReportingUtils.parse, as CaptureDashboardExportController does, and returns its
 * widget's service response. Archived by reason also takes the kind of record it counts.
 */
package com.calvitra.capture.dashboard.controller;

import com.calvitra.archivestatus.ArchiveStatusEntityType;
import com.calvitra.capture.dashboard.dto.ArchivedByReasonResponse;
import com.calvitra.capture.dashboard.dto.BestFitRankedOpportunitiesResponse;
import com.calvitra.capture.dashboard.dto.OpportunityToProposalResponse;
import com.calvitra.capture.dashboard.dto.PipelineByOwnerRankedResponse;
import com.calvitra.capture.dashboard.dto.PipelineValueByCustomerResponse;
import com.calvitra.capture.dashboard.dto.TimeInStageResponse;
import com.calvitra.capture.dashboard.service.ArchivedByReasonService;
import com.calvitra.capture.dashboard.service.OpportunityToProposalService;
import com.calvitra.capture.dashboard.service.PipelineByOwnerService;
import com.calvitra.capture.dashboard.service.PipelineValueByCustomerService;
import com.calvitra.capture.dashboard.service.TimeInStageService;
import com.calvitra.capture.dashboard.service.TopOpportunitiesByBestFitService;
import com.calvitra.capture.dashboard.util.DashboardReportingUtils;

import java.sql.SQLException;
import java.time.LocalDate;

import lombok.AllArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/capture-dashboard/widgets")
@AllArgsConstructor
public class CaptureDashboardController {

    /**
     * Each service backs exactly one endpoint below, and none is shared between endpoints.
     */
    private final PipelineValueByCustomerService pipelineValueByCustomerService;
    private final TimeInStageService timeInStageService;
    private final TopOpportunitiesByBestFitService topOpportunitiesByBestFitService;
    private final PipelineByOwnerService pipelineByOwnerService;
    private final OpportunityToProposalService opportunityToProposalService;
    private final ArchivedByReasonService archivedByReasonService;

    /**
     * Both dates are optional ISO yyyy-MM-dd values: an absent one arrives as null and
     * DashboardReportingUtils.parse decides the period, while a malformed one fails binding, so
     * Spring answers 400 and the service is never called.
     */
    @GetMapping("/pipeline-value-by-customer")
    public ResponseEntity<PipelineValueByCustomerResponse> getPipelineValueByCustomer(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd) {
        // The service response goes out unchanged with status 200; this method does no filtering
        // or error mapping of its own.
        return ResponseEntity.ok(pipelineValueByCustomerService.getPipelineValueByCustomer(
                DashboardReportingUtils.parse(periodStart, periodEnd)));
    }

    /**
     * The SQLException the service declares is not caught here, so a database failure propagates
     * out of the handler to Spring's exception handling.
     */
    @GetMapping("/time-in-stage")
    public ResponseEntity<TimeInStageResponse> getTimeInStage(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd)
            throws SQLException {
        // Same period handling as the other widgets, so for the same query dates every widget
        // reports on the same range.
        return ResponseEntity.ok(timeInStageService.getTimeInStage(
                DashboardReportingUtils.parse(periodStart, periodEnd)));
    }

    /**
     * The list comes from getAllRankedOpportunities and is returned exactly as the service ranked
     * it; this handler does not cut it down to a top set.
     */
    @GetMapping("/top-opportunities-by-best-fit")
    public ResponseEntity<BestFitRankedOpportunitiesResponse> getTopOpportunitiesByBestFit(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd) {
        return ResponseEntity.ok(topOpportunitiesByBestFitService.getAllRankedOpportunities(
                DashboardReportingUtils.parse(periodStart, periodEnd)));
    }

    /**
     * Like time-in-stage, a SQLException from the service propagates uncaught.
     */
    @GetMapping("/pipeline-by-owner")
    public ResponseEntity<PipelineByOwnerRankedResponse> getPipelineByOwner(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd)
            throws SQLException {
        return ResponseEntity.ok(pipelineByOwnerService.getAllRankedPipelineByOwner(
                DashboardReportingUtils.parse(periodStart, periodEnd)));
    }

    /**
     * Gives the same response type that OpportunityToProposalCsvExporter and
     * OpportunityToProposalHtmlReportGenerator render.
     */
    @GetMapping("/opportunity-to-proposal")
    public ResponseEntity<OpportunityToProposalResponse> getOpportunityToProposal(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd) {
        return ResponseEntity.ok(opportunityToProposalService.getOpportunityToProposal(
                DashboardReportingUtils.parse(periodStart, periodEnd)));
    }

    /** entityType names the records counted: TRACKED_OPPORTUNITY, PROPOSAL, CONTRACT or MISC_ANALYSIS. */
    @GetMapping("/archived-by-reason")
    public ResponseEntity<ArchivedByReasonResponse> getArchivedByReason(
            @RequestParam ArchiveStatusEntityType entityType,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodStart,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate periodEnd) {
        // entityType is required and bound by constant name: a missing or unknown value fails
        // before the service is called, so the service always receives a valid kind along with the
        // parsed period.
        return ResponseEntity.ok(archivedByReasonService.getArchivedByReason(entityType,
                DashboardReportingUtils.parse(periodStart, periodEnd)));
    }
}
