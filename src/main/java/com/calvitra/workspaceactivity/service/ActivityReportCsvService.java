/*
 * Sends the workspace activity statistics as a CSV download named "Activity": date (in the
 * caller's zone), event, doc set and user, keeping only events that contain the filter text.
 */
package com.calvitra.workspaceactivity.service;

import com.calvitra.common.service.CsvService;
import com.calvitra.exception.CSVReportException;
import com.calvitra.workspaceactivity.dto.ActivityStatsResponse;
import com.calvitra.workspaceactivity.util.ActivityReportCsvContentDataHelper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.ZoneId;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ActivityReportCsvService {

    private static final String[] HEADER = {"Date/Time", "Event", "Doc Set", "User"};

    private final ActivityReportCsvContentDataHelper contentDataHelper;
    private final ActivityReportCsvExporter exporter;
    private final CsvService csvService;

    public void generateCsvReport(List<ActivityStatsResponse> activity, String filter, ZoneId zoneId,
                                  HttpServletRequest request, HttpServletResponse response)
            throws CSVReportException, IOException {
        String report = exporter.createReport(HEADER, contentDataHelper.getData(activity, filter == null ? "" : filter,
                zoneId));
        csvService.downloadCsv(report, "Activity", request, response);
    }
}
