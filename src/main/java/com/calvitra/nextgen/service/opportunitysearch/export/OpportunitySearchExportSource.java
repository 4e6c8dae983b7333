/*
 * Defines what the export engine needs from each search entity: a display name, paged fetches, a
 * total count, a row id, a column catalogue keyed by export-column id and a criteria check. The
 * service calls hasCriteria, columns and countResults on the caller's thread before queueing, then
 * fetchPage and rowId on the worker. anyPresent gives implementations one shared rule for testing
 * criteria.
 */
package com.calvitra.nextgen.service.opportunitysearch.export;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * One opportunity-search entity's adapter to the shared export engine.
 * <p>
 * Re-serving a page the build has already seen is harmless — the engine de-dups by
 * {@link #rowId}.
 */
public interface OpportunitySearchExportSource<Q, R> {

	/** The source's display name, e.g. "eBuy". */
	String displayName();

	/**
	 * One page of results for the supplied criteria.
	 */
	List<R> fetchPage(Q search, int pageNumber, int pageSize) throws SQLException;

	/**
	 * Total result count for the supplied criteria — the engine checks this against
	 * {@link OpportunitySearchExportService#MAX_EXPORT_ROWS} before queueing, so a too-large
	 * export is rejected up front instead of failing in the background.
	 */
	int countResults(Q search) throws SQLException;

	/**
	 * A stable identity for a result row, for de-duplicating pages against each other (see
	 * {@link #fetchPage}). The engine skips rows whose id is null.
	 */
	String rowId(R row);

	/**
	 * The exportable columns this source's entity offers, keyed by the export-column id.
	 */
	Map<String, List<ExportField<R>>> columns();

	/**
	 * Whether the request carries any search criteria.
	 */
	boolean hasCriteria(Q search);

	/** True when any of the values is a non-blank string/collection or any non-null object. */
	static boolean anyPresent(Object... criteria) {
		// E.g. anyPresent(" ", List.of(), null) is false. anyPresent(" ", Boolean.FALSE) is true,
		// because any non-null value that is neither a string nor a collection counts as present.
		return Stream.of(criteria).anyMatch(OpportunitySearchExportSource::isPresent);
	}

	private static boolean isPresent(Object criterion) {
		if (criterion instanceof String text) {
			return !text.isBlank();
		}
		if (criterion instanceof Collection<?> values) {
			return !values.isEmpty();
		}
		return criterion != null;
	}
}
