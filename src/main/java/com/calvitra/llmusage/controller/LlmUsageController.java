/*
 * Serves the AI token-usage report of the signed-in user's workspace: whether the view is offered,
 * the summary and the per-person timeline, each also as a CSV download. The services decide from
 * the caller's roles whether the workspace or only the caller's own usage is shown, and resolve
 * the range (an id such as last30, or custom with from and to).
 */
package com.calvitra.llmusage.controller;

import com.calvitra.common.service.CsvService;
import com.calvitra.llmusage.report.LlmUsageAvailabilityService;
import com.calvitra.llmusage.report.LlmUsageReportService;
import com.calvitra.llmusage.report.LlmUsageTimelineService;
import com.calvitra.llmusage.report.dto.LlmUsageAvailabilityDto;
import com.calvitra.llmusage.report.dto.LlmUsageSummaryResponseDto;
import com.calvitra.llmusage.report.dto.LlmUsageTimelineResponseDto;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.LocalDate;

import lombok.RequiredArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no logic of its own: each route passes its query parameters unchanged to one service and
 * returns or writes the result, so filters, defaults and access scope are decided there.
 */
@RestController
@RequestMapping("/api/llm-usage")
@RequiredArgsConstructor
public class LlmUsageController {

    private final LlmUsageReportService llmUsageReportService;
    private final LlmUsageTimelineService llmUsageTimelineService;
    private final LlmUsageAvailabilityService llmUsageAvailabilityService;
    /**
     * Shared by both CSV routes; it turns a service's exported result into a download.
     */
    private final CsvService csvService;

    /**
     * Takes no parameters, so whatever availability depends on is read by the service itself.
     */
    @GetMapping("/availability")
    public ResponseEntity<LlmUsageAvailabilityDto> getAvailability() {
        return ResponseEntity.ok(llmUsageAvailabilityService.getAvailability());
    }

    /**
     * Every parameter is optional and arrives as null when absent; from and to must be ISO dates
     * (yyyy-MM-dd), and a value in another form fails binding before the method runs.
     */
    @GetMapping("/summary")
    public ResponseEntity<LlmUsageSummaryResponseDto> getSummary(
            @RequestParam(required = false) String range,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(required = false) String source,
            @RequestParam(required = false) String user) {
        // source and user narrow the summary; how a null range, from or to is resolved is left
        // wholly to the service.
        return ResponseEntity.ok(llmUsageReportService.getSummary(range, from, to, source, user));
    }

    /**
     * Takes the same parameters as getSummary, so one query string serves both the view and the
     * download; the CSV is written straight to the servlet response, hence the void return.
     */
    @GetMapping("/summary/csv")
    public void exportSummary(
            @RequestParam(required = false) String range,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(required = false) String source,
            @RequestParam(required = false) String user,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The result of exportCsv goes to CsvService with the base name ai-usage, and an
        // IOException while writing propagates out of the handler.
        csvService.downloadCsvAsUtf8(llmUsageReportService.exportCsv(range, from, to, source, user),
                "ai-usage", request, response);
    }

    /**
     * Takes granularity instead of source and user, so the timeline cannot be filtered by them
     * here.
     */
    @GetMapping("/timeline")
    public ResponseEntity<LlmUsageTimelineResponseDto> getTimeline(
            @RequestParam(required = false) String range,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(required = false) String granularity) {
        return ResponseEntity.ok(llmUsageTimelineService.getTimeline(range, from, to, granularity));
    }

    /**
     * Same parameters as getTimeline, written as CSV under the base name ai-usage-timeline rather
     * than returned as JSON.
     */
    @GetMapping("/timeline/csv")
    public void exportTimeline(
            @RequestParam(required = false) String range,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(required = false) String granularity,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        csvService.downloadCsvAsUtf8(llmUsageTimelineService.exportCsv(range, from, to, granularity),
                "ai-usage-timeline", request, response);
    }
}
