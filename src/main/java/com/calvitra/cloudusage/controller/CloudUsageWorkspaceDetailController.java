/*
 * Serves the Customer Success view of one workspace under /api/cloud-usage/workspaces/{workspaceId}:
 * the account header, the By Area and By User tiles, their CSV exports and the activity-log CSV,
 * through CloudUsageWorkspaceDetailService. Like that service it exists only in the cloud service,
 * and only holders of the customer_success role are let in. Every call takes the same range,
 * from, to and source filters as the workspace's own activity summary.
 */
package com.calvitra.cloudusage.controller;

import com.calvitra.activitylog.dto.ActivitySummaryByAreaResponseDto;
import com.calvitra.cloudusage.dto.CustomerSuccessActivitySummaryByUserResponseDto;
import com.calvitra.cloudusage.dto.WorkspaceAccountHeaderDto;
import com.calvitra.cloudusage.service.CloudUsageWorkspaceDetailService;
import com.calvitra.common.condition.CloudModeCondition;
import com.calvitra.common.service.CsvService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Conditional;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/cloud-usage/workspaces/{workspaceId}")
@PreAuthorize("hasAuthority('ROLE_CUSTOMER_SUCCESS')")
@Conditional(CloudModeCondition.class)
@RequiredArgsConstructor
public class CloudUsageWorkspaceDetailController {

    /**
     * Builds every tile and export; the controller only passes the filters through.
     */
    private final CloudUsageWorkspaceDetailService detailService;
    /**
     * Writes the tile exports' ready-made CSV text to the response under the given file name.
     */
    private final CsvService csvService;

    @GetMapping("/header")
    public ResponseEntity<WorkspaceAccountHeaderDto> getHeader(
            @PathVariable int workspaceId, @RequestParam(required = false) String range,
            @RequestParam(required = false) LocalDate from,
            @RequestParam(required = false) LocalDate to,
            @RequestParam(required = false) String source) {
        // The range, from, to and source values are passed in that order. Any conflict between a
        // range and explicit dates is resolved by the service, not here.
        return ResponseEntity.ok(detailService.getHeader(workspaceId, range, from, to, source));
    }

    @GetMapping("/by-area")
    public ResponseEntity<ActivitySummaryByAreaResponseDto> getByArea(
            @PathVariable int workspaceId, @RequestParam(required = false) String range,
            @RequestParam(required = false) LocalDate from,
            @RequestParam(required = false) LocalDate to,
            @RequestParam(required = false) String source) {
        return ResponseEntity.ok(detailService.getByArea(workspaceId, range, from, to, source));
    }

    @GetMapping("/by-user")
    public ResponseEntity<CustomerSuccessActivitySummaryByUserResponseDto> getByUser(
            @PathVariable int workspaceId, @RequestParam(required = false) String range,
            @RequestParam(required = false) LocalDate from,
            @RequestParam(required = false) LocalDate to,
            @RequestParam(required = false) String source) {
        return ResponseEntity.ok(detailService.getByUser(workspaceId, range, from, to, source));
    }

    @GetMapping("/by-area/export")
    public void exportByArea(
            @PathVariable int workspaceId, @RequestParam(required = false) String range,
            @RequestParam(required = false) LocalDate from,
            @RequestParam(required = false) LocalDate to,
            @RequestParam(required = false) String source,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The whole area CSV is built before downloadCsvAsUtf8 is called, so a failing export
        // raises before anything is written.
        csvService.downloadCsvAsUtf8(detailService.exportByArea(workspaceId, range, from, to, source),
                "Actions by area", request, response);
    }

    /** The By User CSV, limited to the users named in the users parameter (none: every user). */
    @GetMapping("/by-user/export")
    public void exportByUser(
            @PathVariable int workspaceId, @RequestParam(required = false) String range,
            @RequestParam(required = false) LocalDate from,
            @RequestParam(required = false) LocalDate to,
            @RequestParam(required = false) String source,
            @RequestParam(defaultValue = "") Set<String> users,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Spring binds users from repeated parameters or one comma-separated value, and the
        // empty-string default gives an empty set. Duplicates collapse because the target is a
        // Set.
        csvService.downloadCsvAsUtf8(detailService.exportByUser(workspaceId, range, from, to, source, users),
                "Actions by user", request, response);
    }

    /** The workspace's activity log in the range, streamed as CSV. */
    @GetMapping("/activity/export")
    public void exportActivity(
            @PathVariable int workspaceId, @RequestParam(required = false) String range,
            @RequestParam(required = false) LocalDate from,
            @RequestParam(required = false) LocalDate to,
            @RequestParam(required = false) String source,
            HttpServletResponse response) throws IOException {
        // The query is built before any header is set, so bad filters fail while the response is
        // still untouched.
        var query = detailService.activityExportQuery(workspaceId, range, from, to, source);
        response.setContentType("text/csv;charset=UTF-8");
        // The file name is given with a UTF-8 charset, so Spring encodes it in the
        // Content-Disposition header instead of writing it raw.
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                .filename("Activity log.csv", StandardCharsets.UTF_8).build().toString());
        // Rows go to the output stream as the service writes them, instead of being collected into
        // one string. Once bytes are sent, the status and headers can no longer change.
        detailService.streamActivity(query, response.getOutputStream());
        // Pushes out any buffered bytes; the stream is not closed here.
        response.getOutputStream().flush();
    }
}
