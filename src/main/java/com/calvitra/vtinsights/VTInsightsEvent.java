package com.calvitra.vtinsights;

/** The usage events recorded for VT insights, and their names as stored. */
public enum VTInsightsEvent {

    DOCUMENT_UPLOADED,
    DOCUMENT_REANALYSED,
    DOCUMENT_ANALYSED;

    /** The insights event recorded for an analysis event (1 upload, 10 re-analysis, others analysis). */
    public static String getVTInsightsEventNameBasedOnAnalysisEventId(int analysisEventId) {
        return switch (analysisEventId) {
            case 1 -> DOCUMENT_UPLOADED.name();
            case 10 -> DOCUMENT_REANALYSED.name();
            default -> DOCUMENT_ANALYSED.name();
        };
    }
}
