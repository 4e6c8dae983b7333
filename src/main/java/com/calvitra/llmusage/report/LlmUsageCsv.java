/*
 * Renders an already-built LlmUsageReport as CSV. Rows are collected as string arrays in a fixed
 * section order: header, totals, by feature, by provider, and details. A blank row separates each
 * section, and the whole list is passed to CSVUtils once at the end. Every usage row ends with the
 * same four columns, so the rows line up with the headers that withUsageColumns produces. Token
 * counts that are null come out as empty cells, not zero.
 */
package com.calvitra.llmusage.report;

import com.calvitra.activitylog.dto.ActivityRangeDto;
import com.calvitra.llmusage.report.dto.LlmUsageSummaryResponseDto;
import com.calvitra.utils.CSVUtils;
import com.calvitra.utils.DisplayDateFormats;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.stream.Stream;

/**
 * The report's CSV export, in the stacked layout of {@link CSVUtils#formatToCSV(List)}.
 *
 * <p>Everything here derives from the already-built {@link LlmUsageReport}: a header with the
 * range and retention footnote, the totals, then the breakdowns by feature, by provider, and in
 * detail. The breakdowns list only attributed cells; System Health Check usage appears as its own
 * row in the totals when the viewer's scope includes it.
 */
public final class LlmUsageCsv {
    /**
     * A zero-length row that is shared as the section separator. It is never written to, so one
     * instance is enough.
     */
    private static final String[] BLANK_ROW = new String[0];
    /**
     * The trailing columns of every usage header, in the same order that usageRow writes its
     * values.
     */
    private static final String[] USAGE_COLUMNS =
            {"Input Tokens", "Output Tokens", "Measured Calls", "Unmeasured Calls"};
    private static final String USER = "User";
    private static final String FEATURE = "Feature";
    private static final String PROVIDER = "Provider";

    private LlmUsageCsv() {
    }

    public static String format(LlmUsageReport report) throws IOException {
        // The header rows are copied into a new list because every later section is appended to
        // it.
        List<String[]> rows = new ArrayList<>(header(report));

        rows.add(BLANK_ROW);
        rows.addAll(totals(report));

        rows.add(BLANK_ROW);
        // Both breakdowns use only attributed cells, so System Health Check usage never appears
        // here. tallyBy returns a TreeMap, so rows come out in key order.
        rows.addAll(tallies("By Feature", FEATURE,
                LlmUsageReport.tallyBy(report.attributedCells(), LlmUsageCell::feature)));

        rows.add(BLANK_ROW);
        rows.addAll(tallies("By Provider", PROVIDER,
                LlmUsageReport.tallyBy(report.attributedCells(), LlmUsageCell::provider)));

        rows.add(BLANK_ROW);
        rows.addAll(details(report));

        return CSVUtils.formatToCSV(rows);
    }

    private static List<String[]> header(LlmUsageReport report) {
        ActivityRangeDto range = report.range();
        LlmUsageSummaryResponseDto.RetentionDto retention = report.retention();
        List<String[]> rows = new ArrayList<>();

        rows.add(new String[] {"AI Usage"});
        rows.add(new String[] {"Scope", scopeLabel(report.viewer().scope())});
        // The User row is written only when the viewer carries a username.
        if (report.viewer().userName() != null) {
            rows.add(new String[] {USER, report.viewer().userName()});
        }
        rows.add(new String[] {"Range", range.label(),
                DisplayDateFormats.formatDate(range.from(), ""), DisplayDateFormats.formatDate(range.to(), "")});
        rows.add(new String[] {"Source", report.source()});
        rows.add(new String[] {"Retention Days", String.valueOf(retention.retentionDays())});
        rows.add(new String[] {"Retained Since", timestamp(retention.retainedSince())});
        rows.add(new String[] {"Covered From", timestamp(retention.coveredFrom())});
        rows.add(new String[] {"Covered To (Exclusive)", timestamp(retention.coveredToExclusive())});
        // This reports the retention footnote's own flag. It is not recomputed here.
        rows.add(new String[] {"Truncated By Retention", retention.truncated() ? "Yes" : "No"});

        return rows;
    }

    private static List<String[]> totals(LlmUsageReport report) {
        List<String[]> rows = new ArrayList<>();

        rows.add(new String[] {"Totals"});
        rows.add(withUsageColumns("Usage"));
        rows.add(usageRow(report.totalTally().toDto(), "Total"));
        // Without System Health in scope, only the Total row appears. With it, the Total is split
        // into a User Attributed row and a System Health Checks row, and those two add up to it.
        if (report.viewer().scope().includesSystemHealth()) {
            rows.add(usageRow(report.attributedTally().toDto(), "User Attributed"));
            rows.add(usageRow(report.systemHealthTally().toDto(), "System Health Checks"));
        }

        return rows;
    }

    private static List<String[]> tallies(
            String title, String keyColumn, SortedMap<String, LlmUsageTally> tallies) {
        List<String[]> rows = new ArrayList<>();

        rows.add(new String[] {title});
        rows.add(withUsageColumns(keyColumn));
        for (Map.Entry<String, LlmUsageTally> tally : tallies.entrySet()) {
            rows.add(usageRow(tally.getValue().toDto(), tally.getKey()));
        }

        return rows;
    }

    private static List<String[]> details(LlmUsageReport report) {
        // The user column appears only in the workspace admin view. Other scopes omit it from both
        // the heading row and each data row.
        boolean perUser = report.viewer().scope().isWorkspaceAdminView();
        List<String[]> rows = new ArrayList<>();

        rows.add(new String[] {perUser ? "By User, Feature And Provider" : "By Feature And Provider"});
        rows.add(perUser
                ? withUsageColumns(USER, FEATURE, PROVIDER)
                : withUsageColumns(FEATURE, PROVIDER));
        // Cells are written in the report's stored order. Unlike the breakdowns, they are not
        // sorted.
        for (LlmUsageCell cell : report.attributedCells()) {
            LlmUsageSummaryResponseDto.TotalsDto usage = cell.tally().toDto();
            rows.add(perUser
                    ? usageRow(usage, cell.userName(), cell.feature(), cell.provider())
                    : usageRow(usage, cell.feature(), cell.provider()));
        }

        return rows;
    }

    private static String[] withUsageColumns(String... leadingColumns) {
        // For example, withUsageColumns("Feature") gives Feature, Input Tokens, Output Tokens,
        // Measured Calls, Unmeasured Calls.
        return Stream.concat(Stream.of(leadingColumns), Stream.of(USAGE_COLUMNS)).toArray(String[]::new);
    }

    /** One usage row. Null tokens leave their column empty. */
    private static String[] usageRow(LlmUsageSummaryResponseDto.TotalsDto usage, String... leadingCells) {
        // For example, leading cell "Total" with input null, output 40, 3 measured and 1
        // unmeasured gives Total, "", 40, 3, 1.
        return Stream.concat(Stream.of(leadingCells), Stream.of(
                tokens(usage.inputTokens()), tokens(usage.outputTokens()),
                String.valueOf(usage.measuredCalls()), String.valueOf(usage.unmeasuredCalls())))
                .toArray(String[]::new);
    }

    private static String tokens(Long tokens) {
        // Null becomes "" while a measured 0 becomes "0", which keeps no tokens reported
        // distinguishable from zero in the export.
        return tokens == null ? "" : String.valueOf(tokens);
    }

    private static String timestamp(OffsetDateTime value) {
        return DisplayDateFormats.formatDateTime(value, "");
    }

    private static String scopeLabel(LlmUsageViewScope scope) {
        // The switch is an exhaustive switch expression over the enum, so adding a scope value
        // will not compile until a label is given here.
        return switch (scope) {
            case OWN -> "Your Usage";
            case WORKSPACE -> "Workspace Usage";
            case WORKSPACE_USER -> "Workspace User Usage";
        };
    }
}
