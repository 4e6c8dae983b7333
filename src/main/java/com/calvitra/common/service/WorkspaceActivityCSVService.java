/*
 * CSV downloads of the tracking reports: a workspace's activity over a period (one row per event)
 * and the licence usage of every workspace (written formula-safe by CSVUtils.formatToCSV).
 */
package com.calvitra.common.service;

import com.calvitra.exception.CSVReportException;
import com.calvitra.usermanagement.WorkspaceUsage;
import com.calvitra.utils.CSVUtils;
import com.calvitra.workspaceactivity.WorkspaceActivity;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class WorkspaceActivityCSVService {

    /**
     * Column order here must match the order of the cells passed to safe(...) in each generator
     * below, because formatToCSV receives only positional arrays; the activity header has three
     * columns for the three cells built per event.
     */
    private static final String[] ACTIVITY_HEADER = {"Date", "User", "Activity"};
    private static final String[] USAGE_HEADER = {"Workspace", "License Type", "Licenses", "Licensed Users",
            "Total Users", "Expiry Date", "Last Sign In"};

    private final CsvService csvService;

    public WorkspaceActivityCSVService(CsvService csvService) {
        this.csvService = csvService;
    }

    public void generateCsvWorkspaceActivityReport(List<WorkspaceActivity> activities, HttpServletRequest request,
                                                   HttpServletResponse response) throws CSVReportException, IOException {
        // The header is always the first row, so an empty list of activities still produces a file
        // containing only the column names.
        List<String[]> rows = new ArrayList<>();
        rows.add(ACTIVITY_HEADER);
        for (WorkspaceActivity activity : activities) {
            rows.add(safe(activity.getTimeAsFormattedString(), activity.getUserName(), activity.getActivityDescription()));
        }
        // The second argument is the base name of the download.
        csvService.downloadCsv(CSVUtils.formatToCSV(rows), "WorkspaceActivity", request, response);
    }

    public void generateCsvUsageReport(List<WorkspaceUsage> usage, HttpServletRequest request,
                                       HttpServletResponse response) throws CSVReportException, IOException {
        List<String[]> rows = new ArrayList<>();
        rows.add(USAGE_HEADER);
        for (WorkspaceUsage workspace : usage) {
            // Missing values become empty cells: a null licence type, expiry date or last sign-in
            // is written as "", while the three counts are always written as numbers through
            // String.valueOf.
            rows.add(safe(workspace.getWorkspaceName(),
                    workspace.getLicenseType() == null ? "" : workspace.getLicenseType().toString(),
                    String.valueOf(workspace.getNumberOfLicenses()),
                    String.valueOf(workspace.getLicensedUsers()),
                    String.valueOf(workspace.getTotalUsers()),
                    Objects.toString(workspace.getExpiryDate(), ""),
                    Objects.toString(workspace.getLastSignIn(), "")));
        }
        csvService.downloadCsv(CSVUtils.formatToCSV(rows), "WorkspaceUsage", request, response);
    }

    /**
     * Copies the cells into a new row and turns each null into "", so formatToCSV never receives a
     * null cell; for example, ("x", null, "y") becomes ["x", "", "y"].
     */
    private static String[] safe(String... cells) {
        String[] row = new String[cells.length];
        for (int i = 0; i < cells.length; i++) {
            row[i] = cells[i] == null ? "" : cells[i];
        }
        return row;
    }
}
