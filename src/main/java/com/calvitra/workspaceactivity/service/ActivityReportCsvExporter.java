/*
 * Writes an activity report (header row, then data rows) as formula-safe CSV text.
 */
package com.calvitra.workspaceactivity.service;

import com.calvitra.exception.CSVReportException;
import com.calvitra.utils.CSVUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ActivityReportCsvExporter {

    /**
     * The header goes first, then the data rows in order, and the list is sized for both. An
     * IOException from formatting is rethrown as CSVReportException carrying only its message.
     */
    public String createReport(String[] header, List<String[]> data) throws CSVReportException {
        List<String[]> rows = new ArrayList<>(data.size() + 1);
        rows.add(header);
        rows.addAll(data);
        try {
            return CSVUtils.formatToCSV(rows);
        } catch (IOException e) {
            throw new CSVReportException(e.getMessage());
        }
    }
}
