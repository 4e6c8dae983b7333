/*
 * Adapts the eBuy opportunity search to the shared export engine by mapping each export-column id
 * to one extractor over an EbuyOpportunitySearch row. Results are paged through
 * EbuyOpportunitySearchService, and each row is keyed by its request id for de-duplication. The
 * engine calls hasCriteria, columns and countResults on the caller's thread before queueing. It
 * then calls fetchPage on the worker with page numbers 0, 1, 2 and so on until a short page comes
 * back.
 */
package com.calvitra.nextgen.service.opportunitysearch.export;

import static com.calvitra.nextgen.service.opportunitysearch.export.ExportField.asOnScreen;

import com.calvitra.ebuy.domain.EbuySearchRequest;
import com.calvitra.ebuy.dto.EbuyOpportunitySearch;
import com.calvitra.ebuy.service.EbuyOpportunitySearchService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class EbuyOpportunitySearchExportSource
		implements OpportunitySearchExportSource<EbuySearchRequest, EbuyOpportunitySearch> {

	/**
	 * Every id maps to a single asOnScreen field, so each selected column becomes exactly one
	 * spreadsheet column under its on-screen header. Timestamps are cut to their date part, and
	 * status is sentence-cased, e.g. "PUBLISHED" becomes "Published". An id missing from this map
	 * makes resolveFields reject the whole export.
	 */
	private static final Map<String, List<ExportField<EbuyOpportunitySearch>>> COLUMNS = Map.ofEntries(
			Map.entry("requestTitle",
					List.of(asOnScreen(EbuyOpportunitySearch::getRequestTitle))),
			Map.entry("vehicleName", List.of(asOnScreen(EbuyOpportunitySearch::getVehicleName))),
			Map.entry("contractVehicle", List.of(asOnScreen(EbuyOpportunitySearch::getContractVehicle))),
			Map.entry("businessAlignmentScore",
					List.of(asOnScreen(row -> ExportValues.businessAlignment(row.isProfileDefined(), row.getScore())))),
			Map.entry("postedDate", List.of(asOnScreen(row -> ExportValues.date(row.getPostedDate())))),
			Map.entry("lastUpdated", List.of(asOnScreen(row -> ExportValues.date(row.getLastUpdated())))),
			Map.entry("contactName", List.of(asOnScreen(EbuyOpportunitySearch::getContactName))),
			Map.entry("departmentAgency",
					List.of(asOnScreen(EbuyOpportunitySearch::getDepartmentAgency))),
			Map.entry("subTier", List.of(asOnScreen(EbuyOpportunitySearch::getSubTier))),
			Map.entry("dueDate", List.of(asOnScreen(row -> ExportValues.date(row.getDueDate())))),
			Map.entry("status",
					List.of(asOnScreen(row -> ExportValues.sentenceCase(row.getStatus())))));

	private final EbuyOpportunitySearchService ebuyOpportunitySearchService;

	@Override
	public String displayName() {
		return "eBuy";
	}

	@Override
	public List<EbuyOpportunitySearch> fetchPage(EbuySearchRequest search, int pageNumber, int pageSize) {
		// The paging values are written into the caller's request object itself. The engine passes
		// the same search on every call, so after a build it carries the last page number and size
		// requested.
		search.setPageNumber(pageNumber);
		search.setPageSize(pageSize);
		return ebuyOpportunitySearchService.getAllEbuyOpportunitySearch(search);
	}

	@Override
	public int countResults(EbuySearchRequest search) {
		return ebuyOpportunitySearchService.countAllEbuyOpportunitySearch(search);
	}

	@Override
	public String rowId(EbuyOpportunitySearch row) {
		// The request id is the de-duplication key, so a row with a null request id never reaches
		// the sheet.
		return row.getRequestId();
	}

	@Override
	public Map<String, List<ExportField<EbuyOpportunitySearch>>> columns() {
		return COLUMNS;
	}

	@Override
	public boolean hasCriteria(EbuySearchRequest search) {
		// One non-blank string, one non-empty list or one non-null date or relative due date is
		// enough. A search where all of these are blank or empty fails validation before any job
		// is queued.
		return OpportunitySearchExportSource.anyPresent(search.getKeywords(), search.getName(),
				search.getDepartmentAgencies(), search.getStatus(),
				search.getSubTier(), search.getVehicleName(), search.getContractVehicle(),
				search.getPostedFrom(), search.getPostedTo(),
				search.getDueFrom(), search.getDueTo(), search.getRelativeDueDate(),
				search.getLastUpdatedFrom(), search.getLastUpdatedTo());
	}
}
