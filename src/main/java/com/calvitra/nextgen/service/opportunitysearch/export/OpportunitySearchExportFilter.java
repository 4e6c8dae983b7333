package com.calvitra.nextgen.service.opportunitysearch.export;

/**
 * One label/value pair on the Export Details summary sheet, e.g.
 * ("Keywords", "Kettle Crane") or ("Exported At", "01 Jul 2026, 14:32 UTC").
 */
public record OpportunitySearchExportFilter(String label, String value) {
}
