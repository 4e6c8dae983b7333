package com.calvitra.report.helper;

import com.calvitra.report.ReportType;

/** Helpers of the report downloads. */
public final class ReportHelper {

    private ReportHelper() {
    }

    /** The user event recorded for an export of the report type, for example EXPORT_PLAIN_LANGUAGE_EXCEL. */
    public static String createIntercomExportEvent(ReportType reportType) {
        return "EXPORT_" + reportType.name();
    }
}
