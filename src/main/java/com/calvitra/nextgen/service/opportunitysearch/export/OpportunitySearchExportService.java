/*
 * Validation runs synchronously inside export: the criteria check, column resolution and a row
 * count against the sheet limit each throw before any job exists. Only then is a job created and a
 * task handed to the worker pool, capturing the resolved fields, username and workspace id. On the
 * worker, buildExport pages the source under a deadline and maps each row to cells. It passes
 * those rows and the summary lines to OpportunitySearchWorkbookWriter, then turns the written file
 * into the /report URL that completes the job.
 */
package com.calvitra.nextgen.service.opportunitysearch.export;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.nextgen.exception.OpportunitySearchExportException;
import com.calvitra.nextgen.exception.OpportunitySearchExportTimeoutException;
import com.calvitra.nextgen.exception.OpportunitySearchExportValidationException;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Builds a spreadsheet export of an opportunity search outside the web request: the caller
 * passes an {@link OpportunitySearchExportSource} plus an {@link OpportunitySearchExportRequest},
 * the build runs on a worker thread, and the finished file is handed back as a report URL.
 * Each submission is one async job of type REPORT — queued, set RUNNING when the worker picks
 * it up, then completed with the URL on success or failed with the reason.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class OpportunitySearchExportService {

	/** Rows per fetchPage() call. */
	static final int PAGE_SIZE = 1_000;

	/** Largest row count written as one sheet: the .xlsx row limit minus the header row. */
	static final int MAX_EXPORT_ROWS = SpreadsheetVersion.EXCEL2007.getMaxRows() - 1;

	/** Time budget for a build, measured from its start; a longer build is stopped. */
	static final Duration MAX_EXPORT_DURATION = Duration.ofMinutes(30);

	/** The job failure message when the budget is spent. */
	static final String EXPORT_TIMED_OUT_MESSAGE = "This export took longer than "
			+ MAX_EXPORT_DURATION.toMinutes() + " minutes and was stopped. Narrow your search and try again.";

	/** Local export time on the Exported At line, e.g. "13 Aug 2026, 18:38 MDT" — no comma before the zone. */
	private static final DateTimeFormatter EXPORTED_AT_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm z", Locale.ENGLISH);

	/** The download filename's date, e.g. "2026-07-01". */
	private static final DateTimeFormatter FILE_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	private final ContextManagerService contextManagerService;
	private final UserRepository userRepository;
	private final OpportunitySearchWorkbookWriter workbookWriter;

	/** Swappable so tests can make the time budget deterministic. */
	private Clock clock = Clock.systemUTC();

	/**
	 * Validates the request on the caller's thread (throwing for bad input), then queues the
	 * build on the shared worker pool. The caller's user and workspace are carried into the worker
	 * thread's context.
	 */
	public <Q, R> JobStoreStatus export(AsyncJobStore jobStore,
			OpportunitySearchExportRequest<Q> request, OpportunitySearchExportSource<Q, R> source)
			throws OpportunitySearchExportValidationException, SQLException {
		// The null check comes first, so hasCriteria is never called with a null search.
		if (request.getSearch() == null || !source.hasCriteria(request.getSearch())) {
			throw new OpportunitySearchExportValidationException("Export request has no search criteria");
		}
		// Columns are resolved before counting, so a bad column fails without a count query. The
		// resolved list is captured by the task, so the header order and the cell order both come
		// from this one list.
		List<ResolvedField<R>> fields = resolveFields(request.getColumns(), source);
		// EXCEL2007 allows 1,048,576 rows, so MAX_EXPORT_ROWS is 1,048,575. A count of exactly
		// 1,048,575 passes, and 1,048,576 is rejected.
		requireFitsInOneSheet(source.countResults(request.getSearch()));

		// The user and workspace are read here on the caller's thread and captured by the task,
		// which replays them through initContext on the worker.
		String username = contextManagerService.getContext().getUsername();
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		// The job is stored as queued before the task is submitted, so the id returned below
		// already names a real job.
		AsyncJob job = AsyncJobHelper.createJob(jobStore, username, workspaceId, AsyncJob.JobType.REPORT, "Job queued.");
		WorkerThreadPool.runTask(() -> {
			// The job is marked running as soon as a worker picks the task up, before the context
			// is set or any fetch runs.
			job.setStatus(AsyncJob.JobStatus.RUNNING);
			jobStore.updateJob(job);
			try {
				// Sets the worker thread's context from the captured user and workspace before any
				// source call in the build.
				contextManagerService.initContext(username, workspaceId);
				String fileUrl = buildExport(request, source, fields, username);
				// If storing the completion itself throws, the catch below still marks the job
				// failed.
				AsyncJobHelper.updateCompletedJob(jobStore, job, fileUrl);
			} catch (Exception | OutOfMemoryError failure) {
				// The worker's last resort: no matter what threw out of the build, mark the job failed.
				log.error("Opportunity search export job {} failed", job.getJobId(), failure);
				// The metaInfo gets a user-facing message only for a time-out; any other failure
				// leaves it empty.
				AsyncJobHelper.updateFailedJob(jobStore, job, failureMetaInfoOf(failure));
			}
		});
		// The returned status carries only the job id; the file URL reaches the job store later,
		// when the task finishes.
		return new JobStoreStatus(job.getJobId(), "success");
	}

	/**
	 * Turns the requested columns into the writer's ordered fields. Each column expands into its
	 * source's fields, each headed by the field's own header or else the column's on-screen header
	 * (the column id when that is blank). A column the source does not know fails the whole submit.
	 */
	<Q, R> List<ResolvedField<R>> resolveFields(List<OpportunitySearchExportColumn> columns,
			OpportunitySearchExportSource<Q, R> source) throws OpportunitySearchExportValidationException {
		// A null or empty column list is rejected here, so the writer never gets a sheet with no
		// headers.
		if (columns == null || columns.isEmpty()) {
			throw new OpportunitySearchExportValidationException("Export request has no columns");
		}
		List<ResolvedField<R>> fields = new ArrayList<>();
		for (OpportunitySearchExportColumn column : columns) {
			// E.g. column ("status", " ") is headed "status", while ("status", "Status") is headed
			// "Status".
			String onScreenHeader = StringUtils.defaultIfBlank(column.header(), column.id());
			// A source that maps one id to several fields adds several headers in that list's
			// order. A column requested twice is added twice rather than merged.
			exportFieldsOf(column, source).forEach(field -> fields.add(
					new ResolvedField<>(field.headerOr(onScreenHeader), field.value())));
		}
		return fields;
	}

	/**
	 * The async build: page the search, de-dup by row id, stream each row to the writer, then
	 * return the file as a report URL. Each page fetch is checked against the deadline, so a slow
	 * build fails as a time-out instead of pinning a worker.
	 */
	<Q, R> String buildExport(OpportunitySearchExportRequest<Q> request, OpportunitySearchExportSource<Q, R> source,
			List<ResolvedField<R>> fields, String username) throws OpportunitySearchExportException {
		// The budget is measured with the swappable clock and starts here on the worker, so time
		// spent queued does not count against the 30 minutes.
		Instant deadline = clock.instant().plus(MAX_EXPORT_DURATION);
		// Nothing is fetched yet: the writer later calls this row source, which pages the search
		// and pushes each distinct row's cells straight into the sheet writer.
		OpportunitySearchWorkbookWriter.Results results = new OpportunitySearchWorkbookWriter.Results(
				fields.stream().map(ResolvedField::header).toList(),
				rowWriter -> forEachDistinctRow(request.getSearch(), source, deadline,
						row -> rowWriter.accept(valuesOf(row, fields))));
		// The row count is only known after the rows are streamed — so the summary lines are
		// supplied as a function of the count.
		ZonedDateTime exportedAt = ZonedDateTime.now(zoneOf(request.getTimeZone()));
		// The name is looked up before the workbook is written; a lookup failure falls back to the
		// username instead of failing the build.
		String exportedBy = displayNameOf(username);
		// The lambda gets the number of rows actually written after de-duplication, e.g. 2,431
		// rows give "Results Exported" as "2431", with no digit grouping.
		File reportFile = workbookWriter.write(results, rowCount -> List.of(
				new OpportunitySearchExportFilter("Source", source.displayName()),
				new OpportunitySearchExportFilter("Exported At", EXPORTED_AT_FORMAT.format(exportedAt)),
				new OpportunitySearchExportFilter("Exported By", exportedBy),
				new OpportunitySearchExportFilter("Results Exported", String.valueOf(rowCount))),
				filtersOf(request));
		return reportUrl(reportFile, source, exportedAt);
	}

	/** Tests swap in a fixed/shifted clock to exercise the budget deterministically. */
	void setClock(Clock clock) {
		this.clock = clock;
	}

	/** Resolves a requested column to its exportable fields via the source's column catalogue. */
	private static <R> List<ExportField<R>> exportFieldsOf(OpportunitySearchExportColumn column,
			OpportunitySearchExportSource<?, R> source) throws OpportunitySearchExportValidationException {
		// A null id is rejected without calling get, so a source map that refuses null keys is
		// never asked.
		List<ExportField<R>> exportFields = column.id() == null ? null : source.columns().get(column.id());
		if (exportFields == null) {
			// The message names the id, e.g. "Unknown export column: foo", and a null id shows as
			// "null".
			throw new OpportunitySearchExportValidationException("Unknown export column: " + column.id());
		}
		return exportFields;
	}

	/**
	 * Rejects an export larger than {@link #MAX_EXPORT_ROWS} before the build queues.
	 */
	private static void requireFitsInOneSheet(int resultCount) throws OpportunitySearchExportValidationException {
		if (resultCount > MAX_EXPORT_ROWS) {
			// %,d with Locale.ENGLISH groups digits with commas, e.g. 2,000,000 results read
			// "2,000,000" whatever the server locale.
			throw new OpportunitySearchExportValidationException(String.format(Locale.ENGLISH,
					"This search has %,d results, more than the %,d rows an Excel sheet can hold. "
							+ "Narrow your search and try again.", resultCount, MAX_EXPORT_ROWS));
		}
	}

	/**
	 * The job's failure metaInfo. When the time budget stopped the build, its message is included.
	 */
	private static HashMap<String, String> failureMetaInfoOf(Throwable failure) {
		HashMap<String, String> metaInfo = new HashMap<>();
		// indexOfThrowable searches the whole cause chain. A time-out thrown during the row walk
		// arrives wrapped in the writer's OpportunitySearchExportException and still gets the
		// message.
		if (ExceptionUtils.indexOfThrowable(failure, OpportunitySearchExportTimeoutException.class) >= 0) {
			metaInfo.put("message", EXPORT_TIMED_OUT_MESSAGE);
		}
		return metaInfo;
	}

	/**
	 * Walks the source one page at a time; a page shorter than PAGE_SIZE ends the walk. A row whose
	 * id was already seen is dropped.
	 */
	private <Q,R> void forEachDistinctRow(Q search, OpportunitySearchExportSource<Q, R> source, Instant deadline,
			Consumer<R> rowConsumer) throws SQLException {
		// Holds one id per distinct row for the whole build, across all pages.
		Set<String> seenIds = new HashSet<>();
		int pageNumber = 0;
		List<R> page;
		// E.g. 2,500 results: pages 0 and 1 return 1,000 each, and page 2 returns 500, which ends
		// the walk. Exactly 2,000 results need a third fetch that comes back empty before the walk
		// stops.
		do {
			// The deadline is checked only before each fetch, so one slow fetch, or writing one
			// page's rows, can run past the budget until the next check.
			requireBefore(deadline);
			page = source.fetchPage(search, pageNumber++, PAGE_SIZE);
			for (R row : page) {
				String id = source.rowId(row);
				// seenIds.add returns false for a repeat, so a row served again on a later page is
				// written only once.
				if (id != null && seenIds.add(id)) { // rows without an id are skipped
					rowConsumer.accept(row);
				}
			}
		} while (page.size() == PAGE_SIZE);
	}

	private void requireBefore(Instant deadline) {
		// isAfter is strict, so a check at exactly the deadline still passes.
		if (clock.instant().isAfter(deadline)) {
			// The exception is unchecked, so it passes through the Consumer and RowSource lambdas
			// without being declared.
			throw new OpportunitySearchExportTimeoutException(EXPORT_TIMED_OUT_MESSAGE);
		}
	}

	/**
	 * One cell per field for a row, matching the header row resolveFields built.
	 */
	private static <R> List<Object> valuesOf(R row, List<ResolvedField<R>> fields) {
		// The list has one entry per resolved field, in header order. Every value goes through
		// blankIfPlaceholder, so no source can write the placeholder text into a cell.
		return fields.stream().map(field -> ExportValues.blankIfPlaceholder(field.value().apply(row))).toList();
	}

	/** The filters applied at export time, rendered verbatim as the Export Details label/value lines. */
	private List<OpportunitySearchExportFilter> filtersOf(OpportunitySearchExportRequest<?> request) {
		// Null entries are dropped and order is kept. A null or empty list leaves only the filters
		// heading on the details sheet.
		return request.getFilterSummary() == null
				? List.of()
				: request.getFilterSummary().stream().filter(Objects::nonNull).toList();
	}

	/** The caller's wall-clock zone, or UTC when none was sent or it cannot be resolved. */
	private ZoneId zoneOf(String timeZone) {
		if (timeZone == null || timeZone.isBlank()) {
			return ZoneOffset.UTC;
		}
		try {
			// Region ids such as "America/Denver" and offsets such as "+02:00" resolve. Anything
			// else, such as "Mars/Base", throws a DateTimeException and falls back to UTC.
			return ZoneId.of(timeZone);
		} catch (DateTimeException invalid) {
			return ZoneOffset.UTC;
		}
	}

	/**
	 * The caller's display name for the Exported By line. Falls back to the username when no name
	 * is on the profile or the lookup fails.
	 */
	private String displayNameOf(String username) {
		try {
			String[] names = userRepository.getFirstAndLastName(username);
			// E.g. {" First ", null} gives "First", while {"", " "} gives a blank string and so
			// falls back to the username.
			String displayName = Stream.of(names)
					.filter(name -> name != null && !name.isBlank())
					.map(String::trim)
					.collect(Collectors.joining(" "));
			return displayName.isBlank() ? username : displayName;
		} catch (SQLException lookupFailure) {
			log.warn("Could not resolve display name for {}, using username", username, lookupFailure);
			return username;
		}
	}

	/**
	 * The deliverable's relative URL on the {@code /report} endpoint: the written file's name plus
	 * a readable download filename.
	 */
	private String reportUrl(File reportFile, OpportunitySearchExportSource<?,?> source, ZonedDateTime exportedAt) {
		// The date is the caller's local date, matching the Exported At line.
		String downloadFilename = "Opportunity Search - " + source.displayName() + " - "
				+ FILE_DATE_FORMAT.format(exportedAt) + ".xlsx";
		// URLEncoder turns spaces into '+', so "Opportunity Search - eBuy - 2026-07-01.xlsx" is
		// sent as "Opportunity+Search+-+eBuy+-+2026-07-01.xlsx".
		return "/report?filename=" + reportFile.getName()
				+ "&downloadFilename=" + URLEncoder.encode(downloadFilename, StandardCharsets.UTF_8);
	}

	/** One resolved export column: its output header plus the row's value extractor. */
	record ResolvedField<R>(String header, Function<R, Object> value) {
	}
}
