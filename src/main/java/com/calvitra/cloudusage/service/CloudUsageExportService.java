/*
 * Turns workspace usage data fetched from CloudUsageService into CSV, either as one in-memory
 * String with one row per workspace or as a deferred writer with one row per workspace-period.
 * Both paths resolve the detail flag, build the section column list with columnsFor, format the
 * report range once, and sort the workspaces with a comparator built from the request's sortBy and
 * sortDir. Each row is then assembled as leading cells, accountCells, sectionCells and the shared
 * range cells. That order must match what headerRow writes, so any column added to one side has to
 * be added to the other in the same position.
 */
package com.calvitra.cloudusage.service;

import com.calvitra.cloudusage.dto.CloudUsageExportRequest;
import com.calvitra.cloudusage.dto.CloudUsagePeriodsDto;
import com.calvitra.cloudusage.dto.CloudUsageResponseDto;
import com.calvitra.utils.CSVUtils;
import com.calvitra.utils.DisplayDateFormats;
import com.calvitra.utils.FormulaSafeCSVWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Builds the CSV exports for the workspace usage grid: a Totals / Detail export built
 * in memory, and a streamed per-period export. The Totals / Detail toggle drives the
 * column shape.
 */
@Service
public class CloudUsageExportService {

    /** An en dash, used as the placeholder for a missing date. */
    private static final String EN_DASH = "–";
    /** Separates the area label from the action label in a detailed column header. */
    private static final String DETAILED_HEADER_SEPARATOR = " — ";
    /**
     * The detailed-mode end-of-area subtotal header, written after the area's last
     * action column and prefixed with the area label.
     */
    private static final String AREA_TOTAL_LABEL = "Total";
    /** The sort direction that reverses the order; anything else sorts ascending. */
    private static final String DESCENDING = "desc";
    /** The sort column used when the request has no {@code sortBy}. */
    private static final String DEFAULT_SORT_BY = "totalActions";
    /** Separates the area from the action in a section key. */
    private static final String SECTION_KEY_DELIMITER = ":";
    /** The sort suffix for an area's combined total. */
    private static final String AREA_TOTAL_SUFFIX = SECTION_KEY_DELIMITER + "areaTotal";

    /** Leading header for the workspace's own name. */
    private static final String WORKSPACE_NAME = "Workspace Name";
    /**
     * The period-rollup columns — each streamed export row is one period, so it carries
     * the period's date range before its figures.
     */
    private static final String PERIOD_START = "Period Start";
    private static final String PERIOD_END = "Period End";

    /**
     * The workspace columns the export carries ahead of the section columns — licence
     * type, expiry and seat counts, then the event rollup, then the last-active
     * stamp.
     */
    private static final List<String> ACCOUNT_HEADERS = List.of(
            "Licence Type", "Expiry Date", "Total Licences",
            "Licences Used", "Sign Ins", "Last Active (All Time)", "Total Actions");

    /**
     * The trailing report-range columns — the date range of the
     * {@link CloudUsageResponseDto.CoverageDto}, carried on every row.
     */
    private static final List<String> RANGE_HEADERS = List.of("Range Start", "Range End");

    /** The UTF-8 byte order mark, so a spreadsheet opens the non-ASCII characters intact. */
    private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    /**
     * Source of the detail flag and of both queries; the export only reshapes what this service
     * returns.
     */
    private final CloudUsageService cloudUsageService;

    public CloudUsageExportService(CloudUsageService cloudUsageService) {
        this.cloudUsageService = cloudUsageService;
    }

    /**
     * Builds the CSV for the filtered Cloud workspace grid: one row per workspace. The
     * {@code detail} field on the request picks the column shape.
     */
    public String exportWorkspaces(CloudUsageExportRequest request) throws IOException {
        // resolveDetail turns the request's raw detail value into the boolean that picks totals
        // columns or detailed columns.
        return exportTotals(request, cloudUsageService.resolveDetail(request.detail()));
    }

    /**
     * Returns a streamed period-rollup CSV for {@code request}, or empty when the
     * breakdown is {@code NONE}. One row per workspace-period. The workspace and period
     * queries have already run by the time this returns; the returned stream only
     * writes the prepared data.
     */
    public Optional<CsvStream> streamedExport(CloudUsageExportRequest request) {
        // Returning empty here happens before any query runs, so a NONE breakdown never touches
        // the data layer.
        if (UsageBreakdown.of(request.breakdown()) == UsageBreakdown.NONE) {
            return Optional.empty();
        }
        boolean detailed = cloudUsageService.resolveDetail(request.detail());
        // The period query runs now, inside streamedExport, so a failure surfaces from this call
        // rather than later while the stream is being written.
        CloudUsagePeriodsDto data = cloudUsageService.getWorkspacePeriods(request);
        List<ExportColumn> columns = columnsFor(data.sectionColumns(), detailed);
        List<String> rangeCells = rangeCells(data.coverage());
        // Sorting also happens up front, leaving the returned lambda nothing to do but format and
        // write.
        List<CloudUsageResponseDto.WorkspaceRowDto> sortedRows =
                sortRows(data.workspaces(), request.sortBy(), request.sortDir(),
                        sectionKeys(data.sectionColumns()));
        // The lambda captures the prepared data, and each writeTo call writes the complete CSV
        // again, BOM included.
        return Optional.of(outputStream -> writePeriods(
                outputStream, data, sortedRows, columns, rangeCells));
    }

    /**
     * Writes the BOM, the header row and one row per workspace-period.
     */
    private static void writePeriods(OutputStream out, CloudUsagePeriodsDto data,
            List<CloudUsageResponseDto.WorkspaceRowDto> sortedRows,
            List<ExportColumn> columns, List<String> rangeCells) throws IOException {
        // The BOM bytes go straight to the raw stream before the writer wraps it, so they are the
        // first bytes and are not re-encoded through the writer.
        out.write(UTF8_BOM);
        FormulaSafeCSVWriter csv = new FormulaSafeCSVWriter(
                new OutputStreamWriter(out, StandardCharsets.UTF_8));
        // Three leading headers here match the three leading cells that periodCells puts before
        // the account cells.
        csv.writeNext(headerRow(List.of(WORKSPACE_NAME, PERIOD_START, PERIOD_END), columns));
        for (CloudUsageResponseDto.WorkspaceRowDto workspace : sortedRows) {
            // Rows follow the sorted workspace order, and within a workspace the order periodsOf
            // returns; a workspace with no periods contributes no rows.
            for (CloudUsagePeriodsDto.PeriodRowDto period : data.periodsOf(workspace)) {
                csv.writeNext(periodCells(workspace, period, columns, rangeCells));
            }
        }
        // Flushing pushes the writer's buffered text into the stream; the stream itself is never
        // closed here, so closing it stays with the caller.
        csv.flush();
    }

    private static String[] periodCells(CloudUsageResponseDto.WorkspaceRowDto workspace,
            CloudUsagePeriodsDto.PeriodRowDto period, List<ExportColumn> columns,
            List<String> rangeCells) {
        // A period row keeps the workspace name and adds the period's own start and end, with the
        // en dash standing in for a missing date.
        List<String> cells = new ArrayList<>(List.of(
                workspace.workspaceName(),
                DisplayDateFormats.formatDate(period.periodStart(), EN_DASH),
                DisplayDateFormats.formatDate(period.periodEnd(), EN_DASH)));
        // Licence type, expiry, total licences and last active come from the workspace, while
        // licences used, sign ins and total actions come from this period.
        cells.addAll(accountCells(workspace, period.licencesUsed(),
                period.signIns(), period.totalActions()));
        cells.addAll(sectionCells(period.sections(), columns));
        // The range cells are the same list for every row, formatted once from the coverage.
        cells.addAll(rangeCells);
        return cells.toArray(new String[0]);
    }

    /**
     * Resolves the filtered result set once and writes it out in the requested shape:
     * one column per section, or ({@code detailed}) every action column plus a
     * per-area total.
     */
    private String exportTotals(CloudUsageExportRequest request, boolean detailed) throws IOException {
        // No breakdown is passed to this query, so the result holds one row per workspace and no
        // periods.
        CloudUsageResponseDto data = cloudUsageService.getAllWorkspaces(
                request.range(), request.from(), request.to(), request.source(),
                request.accountType(), request.detail(), request.search());
        List<ExportColumn> columns = columnsFor(data.sectionColumns(), detailed);
        List<String> rangeCells = rangeCells(data.coverage());
        // Same order the grid shows.
        List<CloudUsageResponseDto.WorkspaceRowDto> sortedRows =
                sortRows(data.rows(), request.sortBy(), request.sortDir(), sectionKeys(data.sectionColumns()));
        List<String[]> rows = new ArrayList<>();
        // The single leading header matches the single workspace-name cell each data row starts
        // with.
        rows.add(headerRow(List.of(WORKSPACE_NAME), columns));
        for (CloudUsageResponseDto.WorkspaceRowDto row : sortedRows) {
            List<String> cells = new ArrayList<>(List.of(row.workspaceName()));
            // The account cells are the row's own values in either mode.
            cells.addAll(accountCells(
                    row, row.licencesUsed(), row.signIns(), row.totalActions()));
            cells.addAll(sectionCells(row.sections(), columns));
            cells.addAll(rangeCells);
            rows.add(cells.toArray(new String[0]));
        }

        // CSVUtils receives every row at once, so the whole export is held in memory as a list of
        // arrays and then as one String.
        return CSVUtils.formatToCSV(rows);
    }

    private static List<ExportColumn> columnsFor(List<CloudUsageResponseDto.SectionColumnDto> sectionColumns,
            boolean detailed) {
        return detailed ? detailedColumns(sectionColumns) : totalsColumns(sectionColumns);
    }

    private static List<String> sectionKeys(List<CloudUsageResponseDto.SectionColumnDto> sectionColumns) {
        // Keys keep column order; sectionComparator uses this list only to recognise a sortBy
        // value as a section key.
        return sectionColumns.stream().map(CloudUsageResponseDto.SectionColumnDto::key).toList();
    }

    /** The report range's start and end, formatted for the trailing range columns. */
    private static List<String> rangeCells(CloudUsageResponseDto.CoverageDto coverage) {
        // Both ends share the en dash placeholder, so a missing coverage date prints the same as
        // any other missing date.
        return List.of(DisplayDateFormats.formatDate(coverage.from(), EN_DASH),
                DisplayDateFormats.formatDate(coverage.to(), EN_DASH));
    }

    /**
     * Writes a workspace export to a stream. Returned by {@link #streamedExport} in
     * place of a built {@code String}, so the export is written as it is formatted
     * rather than being held in memory first.
     */
    @FunctionalInterface
    public interface CsvStream {
        /**
         * May be called after streamedExport returns, and write failures surface here as
         * IOException.
         */
        void writeTo(OutputStream outputStream) throws IOException;
    }

    /**
     * One column the export carries between the leading cells and the trailing range
     * cells. Its value is the sum of {@code sectionKeys}: a per action column sums just
     * its own key; an area total sums every action column inside its area.
     */
    private record ExportColumn(String header, List<String> sectionKeys) {
    }

    /** Totals mode — one column per section, header is the section label alone. */
    private static List<ExportColumn> totalsColumns(List<CloudUsageResponseDto.SectionColumnDto> sectionColumns) {
        // Each section yields exactly one column, so three sections give three columns, each
        // summing one key.
        return sectionColumns.stream()
                .map(section -> new ExportColumn(section.label(), List.of(section.key())))
                .toList();
    }

    /**
     * Detail mode — every action column, each area's block closed by that area's
     * {@code Total}. Headers name the area: every action column reads
     * {@code "<Area> — <Action>"} and the subtotal reads {@code "<Area> — Total"}.
     */
    private static List<ExportColumn> detailedColumns(List<CloudUsageResponseDto.SectionColumnDto> sectionColumns) {
        List<ExportColumn> columns = new ArrayList<>();
        // Accumulate a block's action keys and flush them behind one subtotal when the
        // next column's area differs or the list ends.
        List<String> blockKeys = new ArrayList<>();
        // Example: sections a1 and a2 in area A, then b1 in area B, give "A — a1", "A — a2", "A —
        // Total" summing a1 and a2, then "B — b1" and "B — Total" summing b1.
        for (int i = 0; i < sectionColumns.size(); i++) {
            CloudUsageResponseDto.SectionColumnDto section = sectionColumns.get(i);
            columns.add(new ExportColumn(
                    section.areaLabel() + DETAILED_HEADER_SEPARATOR + section.label(),
                    List.of(section.key())));
            blockKeys.add(section.key());
            // Blocks break only where adjacent columns change area, so an area that appears again
            // after another area opens a second block with its own Total column.
            boolean endsBlock = i == sectionColumns.size() - 1
                    || !sectionColumns.get(i + 1).area().equals(section.area());
            if (endsBlock) {
                columns.add(new ExportColumn(
                        section.areaLabel() + DETAILED_HEADER_SEPARATOR + AREA_TOTAL_LABEL,
                        List.copyOf(blockKeys)));
                blockKeys.clear();
            }
        }
        return columns;
    }

    /**
     * Orders the export rows by the requested column: a fixed grid column, a section
     * key, or an area total ({@code :areaTotal} suffix). The order is ascending unless
     * the direction is {@code desc}.
     */
    private List<CloudUsageResponseDto.WorkspaceRowDto> sortRows(
            List<CloudUsageResponseDto.WorkspaceRowDto> rows, String sortBy, String sortDir,
            List<String> sectionKeys) {
        // Stream sorting of a list is stable, so rows that tie on the chosen column keep the order
        // the service returned.
        return rows.stream().sorted(rowComparator(sortBy, sortDir, sectionKeys)).toList();
    }

    private Comparator<CloudUsageResponseDto.WorkspaceRowDto> rowComparator(String sortBy, String sortDir,
                                                                            List<String> sectionKeys) {
        Comparator<CloudUsageResponseDto.WorkspaceRowDto> byColumn = comparatorFor(sortBy, sectionKeys);
        // Any value other than desc, including null, sorts ascending; reversing also flips
        // nullsLast, so a descending sort on a date column puts missing dates first.
        return DESCENDING.equalsIgnoreCase(sortDir) ? byColumn.reversed() : byColumn;
    }

    private Comparator<CloudUsageResponseDto.WorkspaceRowDto> comparatorFor(String sortBy, List<String> sectionKeys) {
        // A null sortBy falls back to totalActions, the same column used for unknown section keys.
        String column = sortBy == null ? DEFAULT_SORT_BY : sortBy;
        return switch (column) {
            case "workspaceName" -> Comparator.comparing(
                    CloudUsageResponseDto.WorkspaceRowDto::workspaceName, String.CASE_INSENSITIVE_ORDER);
            // A null label sorts as an empty string, so it comes first ascending; unlike
            // workspaceName this comparison is case-sensitive.
            case "licenseType" -> Comparator.comparing(
                    row -> row.licenseTypeLabel() == null
                            ? "" : row.licenseTypeLabel());
            case "expiryDate" -> Comparator.comparing(
                    CloudUsageResponseDto.WorkspaceRowDto::expiryDate,
                    Comparator.nullsLast(Comparator.naturalOrder()));
            case "totalLicences" -> Comparator.comparingInt(CloudUsageResponseDto.WorkspaceRowDto::totalLicences);
            case "licencesUsed" -> Comparator.comparingInt(CloudUsageResponseDto.WorkspaceRowDto::licencesUsed);
            case "signIns" -> Comparator.comparingInt(CloudUsageResponseDto.WorkspaceRowDto::signIns);
            case "lastActive" -> Comparator.comparing(
                    CloudUsageResponseDto.WorkspaceRowDto::lastActive, Comparator.nullsLast(Comparator.naturalOrder()));
            case "totalActions" -> Comparator.comparingInt(CloudUsageResponseDto.WorkspaceRowDto::totalActions);
            // Any name not listed above is treated as a section key or an area-total key.
            default -> sectionComparator(column, sectionKeys);
        };
    }

    /**
     * Orders by a section column. When the key carries the {@code :areaTotal} suffix,
     * order by that area's combined total; when it is a known section key, order by
     * that section's count; otherwise fall back to total actions.
     */
    private static Comparator<CloudUsageResponseDto.WorkspaceRowDto> sectionComparator(String sortBy,
                                                                                       List<String> sectionKeys) {
        if (sortBy.endsWith(AREA_TOTAL_SUFFIX)) {
            // Example: "X:areaTotal" strips the suffix to "X" and re-adds the delimiter, giving
            // the prefix "X:" that areaTotal matches against section keys.
            String areaPrefix = sortBy.substring(
                    0, sortBy.length() - AREA_TOTAL_SUFFIX.length()) + SECTION_KEY_DELIMITER;
            return Comparator.comparingInt(row -> areaTotal(row, areaPrefix));
        }
        // An unrecognised key falls back to total actions instead of failing, so a stale sort
        // column still yields a deterministic order.
        return sectionKeys.contains(sortBy)
                ? Comparator.comparingInt(row -> sectionValueOrZero(row, sortBy))
                : Comparator.comparingInt(CloudUsageResponseDto.WorkspaceRowDto::totalActions);
    }

    private static int areaTotal(CloudUsageResponseDto.WorkspaceRowDto row, String areaPrefix) {
        // Sums every entry whose key starts with the prefix, counting a null value as zero; a row
        // with no matching keys totals zero.
        return row.sections().entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(areaPrefix))
                .mapToInt(entry -> entry.getValue() == null ? 0 : entry.getValue())
                .sum();
    }

    /**
     * Reads one workspace's count for a section column, treating a missing count as
     * zero.
     */
    private static int sectionValueOrZero(CloudUsageResponseDto.WorkspaceRowDto row, String key) {
        return valueOrZero(row.sections(), key);
    }

    private static int valueOrZero(Map<String, Integer> sections, String key) {
        // A missing key and a key mapped to null both read as zero.
        Integer value = sections.get(key);
        return value == null ? 0 : value;
    }

    private static String[] headerRow(List<String> leadingHeaders, List<ExportColumn> columns) {
        List<String> header = new ArrayList<>(leadingHeaders);
        // The account fields follow the leading headers in the grid's own order
        // (licence type, expiry, licence and seat counts, the event rollup, then the
        // last-active stamp), then the section block.
        header.addAll(ACCOUNT_HEADERS);
        // One header per export column, in the same order that sectionCells emits its values.
        columns.forEach(column -> header.add(column.header()));
        // The report range trails every row.
        header.addAll(RANGE_HEADERS);
        return header.toArray(new String[0]);
    }

    private static List<String> accountCells(CloudUsageResponseDto.WorkspaceRowDto workspace, int licencesUsed,
                                             int signIns, int totalActions) {
        // Licence type, expiry and seat count come from the workspace; the usage
        // figures are passed in so a period row can supply its own.
        return List.of(
                workspace.licenseTypeLabel(),
                DisplayDateFormats.formatDate(workspace.expiryDate(), EN_DASH),
                String.valueOf(workspace.totalLicences()),
                String.valueOf(licencesUsed),
                String.valueOf(signIns),
                DisplayDateFormats.formatDateTime(workspace.lastActive(), EN_DASH),
                String.valueOf(totalActions));
    }

    /**
     * Emits exactly one cell per export column, in column order — each cell the sum of
     * the column's section keys, missing counts read as zero — to match the headers
     * {@link #headerRow} writes.
     */
    private static List<String> sectionCells(Map<String, Integer> sections, List<ExportColumn> columns) {
        // An area Total cell sums the same keys as the action cells in its block, so it always
        // equals their sum; for example, counts 3, missing and 2 give 5.
        return columns.stream()
                .map(column -> String.valueOf(column.sectionKeys().stream()
                        .mapToInt(key -> valueOrZero(sections, key))
                        .sum()))
                .toList();
    }

}
