/*
 * Serves the Customer Success cloud usage dashboard under /api/cloud-usage: the per-workspace usage
 * table, one workspace's per-period breakdown and the table's CSV export, through CloudUsageService
 * and CloudUsageExportService. Only holders of the customer_success role are let in. The filters
 * (range, from, to, source, accountType, detail, search, breakdown, sortBy, sortDir) are bound as
 * query parameters into a CloudUsageExportRequest; the services validate them.
 */
package com.calvitra.cloudusage.controller;

import com.calvitra.cloudusage.dto.CloudUsageExportRequest;
import com.calvitra.cloudusage.dto.CloudUsagePeriodsDto;
import com.calvitra.cloudusage.dto.CloudUsageResponseDto;
import com.calvitra.cloudusage.exception.WorkspaceNotFoundException;
import com.calvitra.cloudusage.service.CloudUsageExportService;
import com.calvitra.cloudusage.service.CloudUsageService;
import com.calvitra.common.service.CsvService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/cloud-usage")
@PreAuthorize("hasAuthority('ROLE_CUSTOMER_SUCCESS')")
@RequiredArgsConstructor
public class CloudUsageController {

    private static final String EXPORT_FILE_NAME = "Cloud usage";

    private final CloudUsageService cloudUsageService;
    private final CloudUsageExportService cloudUsageExportService;
    private final CsvService csvService;

    @GetMapping("/workspaces")
    public ResponseEntity<CloudUsageResponseDto> getWorkspaces(@ModelAttribute CloudUsageExportRequest request) {
        return ResponseEntity.ok(cloudUsageService.getAllWorkspaces(request.range(), request.from(), request.to(),
                request.source(), request.accountType(), request.detail(), request.search()));
    }

    /** The per-period breakdown (breakdown parameter) of one workspace listed in the table. */
    @GetMapping("/workspaces/{workspaceId}/periods")
    public ResponseEntity<List<CloudUsagePeriodsDto.PeriodRowDto>> getWorkspacePeriods(
            @PathVariable int workspaceId, @ModelAttribute CloudUsageExportRequest request) {
        CloudUsagePeriodsDto periods = cloudUsageService.getWorkspacePeriods(request);
        return periods.workspaces().stream()
                .filter(row -> row.workspaceId() == workspaceId)
                .findFirst()
                .map(row -> ResponseEntity.ok(periods.periodsOf(row)))
                .orElseThrow(() -> new WorkspaceNotFoundException(workspaceId));
    }

    /** The table as CSV: one row per workspace, or per workspace and period when a breakdown is asked for. */
    @GetMapping("/workspaces/export")
    public void exportWorkspaces(@ModelAttribute CloudUsageExportRequest request,
                                 HttpServletRequest httpRequest, HttpServletResponse response) throws IOException {
        Optional<CloudUsageExportService.CsvStream> periods = cloudUsageExportService.streamedExport(request);
        if (periods.isEmpty()) {
            csvService.downloadCsvAsUtf8(cloudUsageExportService.exportWorkspaces(request), EXPORT_FILE_NAME,
                    httpRequest, response);
            return;
        }
        response.setContentType("text/csv;charset=UTF-8");
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                .filename(EXPORT_FILE_NAME + ".csv", StandardCharsets.UTF_8).build().toString());
        periods.get().writeTo(response.getOutputStream());
        response.getOutputStream().flush();
    }
}
