package com.calvitra.report;

/** Anchor of the report resources (report.properties) in this package. */
public final class Report {

    private Report() {
    }
}
