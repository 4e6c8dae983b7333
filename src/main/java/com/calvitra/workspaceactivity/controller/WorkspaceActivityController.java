/*
 * Spring MVC controller under /workspaceActivity serving JSON and CSV versions of folder vital
 * stats, activity stats, per-user usage stats, workspace activity over an interval and workspace
 * usage by license type. Each handler turns request parameters into sort columns, directions, date
 * filters or zones, and fetches rows from WorkspaceActivityService, FolderVitalStatsService or
 * UserManager. CSV handlers pass those rows with the servlet request and response to a CSV
 * service, which writes the report. Their own return value is an empty 200 or void.
 */
package com.calvitra.workspaceactivity.controller;

import com.calvitra.common.enums.SortDirection;
import com.calvitra.common.service.WorkspaceActivityCSVService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.docset.view.FolderVitalStatsService;
import com.calvitra.exception.CSVReportException;
import com.calvitra.license.entity.LicenseType;
import com.calvitra.usagedashboard.workspace.Column;
import com.calvitra.usagedashboard.workspace.DateFilter;
import com.calvitra.usermanagement.UserManager;
import com.calvitra.usermanagement.WorkspaceUsage;
import com.calvitra.workspaceactivity.WorkspaceActivity;
import com.calvitra.workspaceactivity.WorkspaceActivityColumn;
import com.calvitra.workspaceactivity.dto.ActivityStatsResponse;
import com.calvitra.workspaceactivity.dto.UserUsageStatsResponse;
import com.calvitra.workspaceactivity.service.ActivityReportCsvService;
import com.calvitra.workspaceactivity.service.UsageReportCSVService;
import com.calvitra.workspaceactivity.util.UserUsageAction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/workspaceActivity")
public class WorkspaceActivityController {
    private final WorkspaceActivityService workspaceActivityService;
    private final ActivityReportCsvService activityReportCsvService;
    private final FolderVitalStatsService folderVitalStatsService;
    private final UserManager userManager;

    private final UsageReportCSVService usageReportCSVService;
    private final WorkspaceActivityCSVService workspaceActivityCSVService;

    /**
     * Dependencies come only through this constructor, so Spring injects all six services.
     */
    public WorkspaceActivityController(WorkspaceActivityService workspaceActivityService, ActivityReportCsvService activityReportCsvService,
                                       FolderVitalStatsService folderVitalStatsService,
                                       UserManager userManager,
                                       UsageReportCSVService usageReportCSVService,
                                       WorkspaceActivityCSVService workspaceActivityCSVService) {
        this.workspaceActivityService = workspaceActivityService;
        this.activityReportCsvService = activityReportCsvService;
        this.folderVitalStatsService = folderVitalStatsService;
        this.userManager = userManager;
        this.usageReportCSVService = usageReportCSVService;
        this.workspaceActivityCSVService = workspaceActivityCSVService;
    }

    @GetMapping("/vitalStats")
    public ResponseEntity<Object> getVitalStats(@RequestParam(required = false) Integer docSetId) throws SQLException {
        // Without docSetId the service receives null.
        return ResponseEntity.ok(folderVitalStatsService.getVitalStats(docSetId).toList());
    }


    @GetMapping("/vitalStats/csv")
    public void getVitalStatsCSV(@RequestParam(required = false) Integer docSetId, HttpServletRequest request,
                                      HttpServletResponse response) throws SQLException, IOException, CSVReportException {
        // Runs the same query as the JSON endpoint and hands the result and servlet objects to the
        // service to write the file.
        folderVitalStatsService.exportCSV(folderVitalStatsService.getVitalStats(docSetId), request, response);
    }

    @GetMapping("/activityStats")
    public ResponseEntity<List<ActivityStatsResponse>> getActivityStats() throws SQLException {
        // The JSON view is always sorted newest first.
        List<ActivityStatsResponse> responseList = workspaceActivityService
                .getActivityStats(WorkspaceActivityColumn.EVENT_TIMESTAMP, SortDirection.DESC);
        return ResponseEntity.ok(responseList);
    }

    @GetMapping("/activityStats/csv")
    public ResponseEntity<String> downloadActivityStats(@RequestParam String filter, @RequestParam String column,
                                                        @RequestParam String order, @RequestParam String timezone,
                                                        HttpServletRequest request, HttpServletResponse response) throws SQLException, CSVReportException, IOException {
        // All four parameters are required, so Spring rejects a request that omits one before this
        // method runs.
        WorkspaceActivityColumn columnSort = column != null ? WorkspaceActivityColumn.from(column) :
                WorkspaceActivityColumn.EVENT_TIMESTAMP;
        SortDirection sortOrder = order != null ? SortDirection.valueOf(order) : SortDirection.DESC;
        // ZoneId.of throws DateTimeException for an unknown zone id, so a bad timezone fails the
        // request. Otherwise the zone is passed to the CSV service with the filter.
        ZoneId zoneId = timezone != null ? ZoneId.of(timezone) : ZoneId.systemDefault();
        List<ActivityStatsResponse> responseList = workspaceActivityService.getActivityStats(columnSort, sortOrder);
        activityReportCsvService.generateCsvReport(responseList, filter, zoneId, request, response);
        return ResponseEntity.ok().build();
    }

    @GetMapping("/userUsageStats")
    public ResponseEntity<UserUsageStatsResponse> getUserUsageStats(String action, String column, String order,
                                                                    String filter) throws SQLException {
        // These parameters have no annotation, so Spring binds them as optional request parameters
        // by name; absent ones are null and fall back to files uploaded, descending and all time.
        Column columnSort = column != null ? Column.from(column) :
                Column.FILES_UPLOADED;
        SortDirection sortOrder = order != null ? SortDirection.valueOf(order) : SortDirection.DESC;
        DateFilter resultFilter = filter != null ? DateFilter.from(filter) : DateFilter.ALL_TIME;
        // Unlike the other parameters, action has no default; a null is passed straight to
        // UserUsageAction.from.
        UserUsageAction actionType = UserUsageAction.from(action);

        UserUsageStatsResponse userUsageStatsResponse =
                workspaceActivityService.getUserUsage(actionType, columnSort, sortOrder, resultFilter);
        return ResponseEntity.ok(userUsageStatsResponse);
    }

    @GetMapping("/userUsageStats/csv")
    public void getUserUsageStatsCSV( String action, String column, String order, String filter,
                                      HttpServletRequest request, HttpServletResponse response)
            throws SQLException, CSVReportException, IOException {
        // Same parameter handling as the JSON endpoint, so the CSV matches what that view shows
        // for the same query string.
        Column columnSort = column != null ? Column.from(column) :
                Column.FILES_UPLOADED;
        SortDirection sortOrder = order != null ? SortDirection.valueOf(order) : SortDirection.DESC;
        DateFilter resultFilter = filter != null ? DateFilter.from(filter) : DateFilter.ALL_TIME;
        UserUsageAction actionType = UserUsageAction.from(action);

        UserUsageStatsResponse userUsageStatsResponse =
                workspaceActivityService.getUserUsage(actionType, columnSort, sortOrder, resultFilter);

        // The whole response object, not just its rows, goes to the CSV service.
        usageReportCSVService.generateCsvReport(userUsageStatsResponse, request, response);
    }

    @GetMapping("/tracking/activity/csv")
    protected ResponseEntity<String> getActivityCSVReport(@RequestParam("workspaceId") int workspaceId,
                                                          @RequestParam("start") Date start,
                                                          @RequestParam("end") Date end,
                                                          HttpServletRequest request,
                                                          HttpServletResponse response) throws CSVReportException, IOException {
        // Spring must convert the start and end request strings to Date before this runs; a value
        // it cannot convert fails the request here.
        List<WorkspaceActivity> trackingData = workspaceActivityService.getActivityInterval(workspaceId, start, end);
        workspaceActivityCSVService.generateCsvWorkspaceActivityReport(trackingData, request, response);
        // The CSV is already in the response; this only signals success with no body.
        return ResponseEntity.ok().build();
    }

    @GetMapping("/tracking/workspaces/csv")
    protected ResponseEntity<String> getWorkspaceCSVReport(@RequestParam("licenseType") LicenseType licenseType, HttpServletRequest request, HttpServletResponse response) throws SQLException, CSVReportException, IOException {
            // Same data the POST endpoint below returns as JSON, exported as CSV.
            List<WorkspaceUsage> trackingData = userManager.getUsage(licenseType);
            workspaceActivityCSVService.generateCsvUsageReport(trackingData,request, response);
            return ResponseEntity.ok().build();
    }

    @PostMapping("/tracking/workspaces")
    public ResponseEntity<List<WorkspaceUsage>> getWorkspaceUsage(LicenseType licenseType) throws SQLException {
            // Returns the usage list for the given license type directly as the JSON body.
            return ResponseEntity.ok(userManager.getUsage(licenseType));
    }



}
