/*
 * Sends the per-user usage statistics as a CSV download named "UserUsage": one row per user with
 * name and counts.
 */
package com.calvitra.workspaceactivity.service;

import com.calvitra.common.service.CsvService;
import com.calvitra.exception.CSVReportException;
import com.calvitra.workspaceactivity.dto.UserUsageStatsResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Spring creates one instance, and Lombok's constructor fills the two final collaborators below.
 */
@Service
@RequiredArgsConstructor
public class UsageReportCSVService {

    /**
     * The headings must stay in the same order as the six cells built for each user below; adding
     * a column means changing both.
     */
    private static final String[] HEADER = {"User", "First Name", "Last Name", "Files Uploaded", "Files Analysed",
            "Files Downloaded"};

    private final ActivityReportCsvExporter exporter;
    private final CsvService csvService;

    public void generateCsvReport(UserUsageStatsResponse usage, HttpServletRequest request,
                                  HttpServletResponse response) throws CSVReportException, IOException {
        // A response with no user list is handled as an empty one, so the report is still built,
        // just with no data rows.
        List<UserUsageStatsResponse.UserUsage> users = usage.getUsers() == null ? List.of() : usage.getUsers();
        // A null first or last name becomes an empty cell, and each count is written as decimal
        // text, so 12 uploads gives "12".
        List<String[]> rows = users.stream()
                .map(user -> new String[] {
                        user.getUsername(),
                        Objects.toString(user.getFirstName(), ""),
                        Objects.toString(user.getLastName(), ""),
                        String.valueOf(user.getFilesUploaded()),
                        String.valueOf(user.getFilesAnalysed()),
                        String.valueOf(user.getFilesDownloaded())})
                .toList();
        // The exporter turns the headings and rows into the report, and csvService writes it to
        // the response under the base name "UserUsage"; CSVReportException and IOException pass to
        // the caller.
        csvService.downloadCsv(exporter.createReport(HEADER, rows), "UserUsage", request, response);
    }
}
