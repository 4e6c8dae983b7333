/*
 * Turns a built usage timeline into CSV text. A header block comes first: a title row, a period
 * row and a granularity row, then an empty row. After it comes a column-header row and one row per
 * person, in the order the timeline already holds. Bucket columns get labels from the granularity
 * and from the bucket's own bounds, and share is the person's tokens as a percentage of the
 * timeline's total. All methods are static and hold no state, so the output depends only on the
 * timeline passed in.
 */
package com.calvitra.llmusage.report;

import com.calvitra.activitylog.dto.ActivityRangeDto;
import com.calvitra.utils.CSVUtils;
import com.calvitra.utils.DisplayDateFormats;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The timeline's CSV export; the pivot table flattened into a spreadsheet.
 *
 * <p>A header block names the period and granularity, followed by one row per person with their
 * tokens per bucket, their total, their share of the workspace total and their unmeasured calls.
 */
public final class LlmUsageTimelineCsv {

    /**
     * Reuses the application's display date format, so bucket labels read like dates shown
     * elsewhere.
     */
    private static final DateTimeFormatter DAY = DisplayDateFormats.DATE;
    /**
     * Month spelled out with its year, e.g. "March 2024".
     */
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH);
    /**
     * Scale factor that turns the tokens-to-total ratio into a percentage.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private LlmUsageTimelineCsv() {
    }

    /**
     * Renders the timeline as CSV.
     */
    public static String format(LlmUsageTimeline timeline) throws IOException {
        ActivityRangeDto range = timeline.range();
        List<String[]> rows = new ArrayList<>();
        // The rows are built in spreadsheet order, because the list order is the output order.
        rows.add(new String[]{"Token Usage"});
        rows.add(new String[]{
                "Period", range.label(),
                DisplayDateFormats.formatDate(range.from(), ""),
                DisplayDateFormats.formatDate(range.to(), "")});
        rows.add(new String[]{"Granularity", timeline.granularity().label()});
        // An empty row separates the descriptive header block from the table itself.
        rows.add(new String[0]);
        rows.add(header(timeline));

        // The total is read once and passed to every row, so every share is measured against the
        // same denominator.
        long workspaceTotal = timeline.totalTokens();
        timeline.people().forEach(person -> rows.add(personRow(timeline, person, workspaceTotal)));
        return CSVUtils.formatToCSV(rows);
    }

    private static String[] header(LlmUsageTimeline timeline) {
        List<String> header = new ArrayList<>();
        header.add("Person");
        // One column per bucket, in bucket order, between the Person column and the three trailing
        // summary columns.
        timeline.buckets().forEach(bucket -> header.add(bucketLabel(timeline.granularity(), bucket)));
        header.add("Total Tokens");
        header.add("Share");
        header.add("Unmeasured Calls");
        return header.toArray(String[]::new);
    }

    private static String[] personRow(LlmUsageTimeline timeline, LlmUsageTimelinePerson person, long workspaceTotal) {
        List<String> row = new ArrayList<>();
        row.add(person.displayName());
        // The loop runs over the timeline's bucket count, so each person's token grid must have at
        // least that many bucket rows; the service sizes every grid to the bucket list.
        for (int i = 0; i < timeline.buckets().size(); i++) {
            row.add(String.valueOf(person.bucketTokens(i)));
        }
        row.add(String.valueOf(person.totalTokens()));
        row.add(share(person.totalTokens(), workspaceTotal));
        row.add(String.valueOf(person.unmeasuredCalls()));
        return row.toArray(String[]::new);
    }

    /**
     * The column label for one bucket.
     *
     * <p>A partial bucket, such as the week containing today, is labelled with the span it
     * actually covers rather than named for its whole containing period.
     */
    static String bucketLabel(LlmUsageGranularity granularity, LlmUsageBucket bucket) {
        if (granularity == LlmUsageGranularity.DAY) {
            return DAY.format(bucket.start());
        }
        // WEEK is always shown as a date span. A month, quarter or year bucket that differs from
        // the whole period containing its start (for example a month bucket running from 15 March,
        // or the current month ending today) is shown as its real span, so the label never
        // overstates what was counted.
        if (granularity == LlmUsageGranularity.WEEK || isClipped(granularity, bucket)) {
            return DAY.format(bucket.start()) + " - " + DAY.format(bucket.end());
        }
        return switch (granularity) {
            case MONTH -> MONTH.format(bucket.start());
            // The quarter is read from the start date, so a bucket starting on 1 May is labelled
            // "Q2" followed by its year.
            case QUARTER -> "Q" + bucket.start().get(IsoFields.QUARTER_OF_YEAR)
                    + " " + bucket.start().getYear();
            // Every other granularity that reaches this point is labelled with the start date's
            // year alone.
            default -> String.valueOf(bucket.start().getYear());
        };
    }

    private static boolean isClipped(LlmUsageGranularity granularity, LlmUsageBucket bucket) {
        // Compares the bucket with the full granularity period that contains its start; any
        // difference means the range cut the bucket short at one end.
        return !granularity.wholeBucketContaining(bucket.start()).equals(bucket);
    }

    /**
     * The person's share of the workspace total, as a percentage to one decimal place.
     */
    private static String share(long tokens, long total) {
        // An empty workspace total returns "0%" rather than dividing by zero.
        if (total == 0) {
            return "0%";
        }
        // The division keeps one decimal, rounding half up, and stripTrailingZeros drops a bare
        // ".0". So 1 of 3 tokens gives 33.3 and "33.3%", while 50 of 100 gives 50.0, which strips
        // to 5E+1 and becomes "50%" through toPlainString.
        BigDecimal percent = BigDecimal.valueOf(tokens)
                .multiply(HUNDRED)
                .divide(BigDecimal.valueOf(total), 1, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        return percent.toPlainString() + "%";
    }
}
