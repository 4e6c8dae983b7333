package com.calvitra.nextgen.service.opportunitysearch.export;

/**
 * One column the user chose to export: its id and the header shown on screen, e.g.
 * ("businessAlignmentScore", "Business Alignment"). The export resolves the id against the
 * search source's columns.
 */
public record OpportunitySearchExportColumn(String id, String header) {
}
