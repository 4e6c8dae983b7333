/*
 * Carries the export inputs to the export service, which validates search and columns before
 * queueing and reads filterSummary and timeZone later on the worker. The lists start empty, but
 * the setters can replace them with null, which the service also handles.
 */
package com.calvitra.nextgen.service.opportunitysearch.export;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An export request: the search criteria, the columns to export as shown on screen, the
 * label/value lines for the Export Details sheet, and the caller's time zone used for the
 * Exported At line and the download filename.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OpportunitySearchExportRequest<T> {

	private T search;
	private List<OpportunitySearchExportColumn> columns = new ArrayList<>();
	private List<OpportunitySearchExportFilter> filterSummary = new ArrayList<>();
	private String timeZone;
}
