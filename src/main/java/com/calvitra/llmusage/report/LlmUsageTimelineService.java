/*
 * Builds the AI token-usage pivot table and serves it as either a response DTO or CSV. Both public
 * entry points go through buildTimeline. That method takes the workspace and user from the current
 * context and resolves the date range against a UTC "today" and the retention cutoff. It validates
 * the range, picks a granularity, reads daily per-user-per-feature cells from the repository and
 * folds them into per-person [bucket][feature] grids via PersonUsage. The workspace view adds zero
 * rows for members without usage and sorts everyone heaviest first. The own view always returns
 * exactly one person.
 */
package com.calvitra.llmusage.report;

import com.calvitra.activitylog.dto.ActivityRangeDto;
import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.activitylog.exception.InvalidActivitySummaryRequestException;
import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;
import com.calvitra.llmusage.LlmCallSource;
import com.calvitra.llmusage.LlmUsageFeature;
import com.calvitra.llmusage.report.dto.LlmUsageSummaryResponseDto;
import com.calvitra.llmusage.report.dto.LlmUsageTimelineResponseDto;
import com.calvitra.llmusage.store.LlmUsageProperties;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The AI-usage pivot table: who spent how many tokens at the AI, arranged along the date axis.
 *
 * <p>One service backs both views. A workspace admin sees the whole workspace; a signed-in user
 * sees only their own bars. The difference is the username on the scope, and the one report
 * query serves both.
 */
@Service
public class LlmUsageTimelineService {

    /**
     * Displayed in this order.
     */
    static final List<String> FEATURES = List.of(
            LlmUsageFeature.PROPOSAL_OUTLINE.getKey(),
            LlmUsageFeature.TECHNICAL_ALIGNMENT.getKey(),
            LlmUsageFeature.VISI_EVERYWHERE.getKey(),
            LlmUsageFeature.VISI_CHAT.getKey(),
            LlmUsageFeature.IMAGE_GENERATION.getKey());

    /**
     * Every call source, mapped from each activity source type.
     */
    private static final Set<String> ALL_SOURCES = Arrays.stream(ActivitySourceType.values())
            .map(LlmCallSource::of)
            .map(Enum::name)
            .collect(Collectors.toUnmodifiableSet());

    /**
     * What a range gets when the caller asks for one without naming the granularity.
     */
    private static final Map<String, LlmUsageGranularity> PREFERRED_BY_RANGE = Map.of(
            "last7", LlmUsageGranularity.DAY,
            "last30", LlmUsageGranularity.DAY,
            "last90", LlmUsageGranularity.WEEK,
            "last12m", LlmUsageGranularity.MONTH,
            "all", LlmUsageGranularity.MONTH);

    /**
     * Keyed off the span rather than the range's identity, so a custom range gets a sensible
     * default.
     */
    private static final int DAILY_SPAN_DAYS = 31;
    /**
     * Upper inclusive span, in days, for defaulting to WEEK; longer spans default to MONTH.
     */
    private static final int WEEKLY_SPAN_DAYS = 120;

    /**
     * Heaviest first, the name when equal, the key last, so the order is stable between requests.
     */
    private static final Comparator<LlmUsageTimelinePerson> HEAVIEST_FIRST =
            Comparator.comparingLong(LlmUsageTimelinePerson::totalTokens).reversed()
                    .thenComparing(LlmUsageTimelinePerson::displayName, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(LlmUsageTimelinePerson::key);

    /**
     * Source of the daily cells, the earliest event, and member and name lookups.
     */
    private final LlmUsageReportRepository repository;
    private final LlmUsageProperties properties;
    /**
     * Fixes what "now" and "today" mean; the public constructor uses system UTC.
     */
    private final Clock clock;

    @Autowired
    public LlmUsageTimelineService(LlmUsageReportRepository repository, LlmUsageProperties properties) {
        this(repository, properties, Clock.systemUTC());
    }

    /**
     * Accepts any Clock, so the date arithmetic in buildTimeline can run against a fixed instant.
     */
    LlmUsageTimelineService(LlmUsageReportRepository repository, LlmUsageProperties properties, Clock clock) {
        this.repository = repository;
        this.properties = properties;
        this.clock = clock;
    }

    /**
     * The usage pivot table.
     *
     * @param rangeId open range id, or {@code custom} for explicit bounds
     * @param from custom range start, when {@code rangeId} is {@code custom}
     * @param to custom range end, when {@code rangeId} is {@code custom}
     * @param granularityKey granularity key, or {@code null} for the range's default
     * @return usage timeline
     */
    @Transactional(readOnly = true)
    public LlmUsageTimelineResponseDto getTimeline(String rangeId, LocalDate from, LocalDate to,
            String granularityKey) {
        return toDto(buildTimeline(rangeId, from, to, granularityKey));
    }

    /**
     * The same pivot table, as a spreadsheet.
     *
     * @param rangeId open range id, or {@code custom} for explicit bounds
     * @param from custom range start, when {@code rangeId} is {@code custom}
     * @param to custom range end, when {@code rangeId} is {@code custom}
     * @param granularityKey granularity key, or {@code null} for the range's default
     * @return the timeline as CSV
     * @throws IOException the CSV could not be written
     */
    @Transactional(readOnly = true)
    public String exportCsv(String rangeId, LocalDate from, LocalDate to, String granularityKey) throws IOException {
        return LlmUsageTimelineCsv.format(buildTimeline(rangeId, from, to, granularityKey));
    }

    /**
     * Reads and shapes the pivot table, without rendering it, so the JSON view and the spreadsheet
     * describe the same numbers.
     */
    LlmUsageTimeline buildTimeline(String rangeId, LocalDate from, LocalDate to, String granularityKey) {
        // Fails before any query if there is no workspace or no username in the context.
        Context context = requireWorkspace();
        int workspaceId = context.getWorkspaceId();
        // Null means the caller may see the whole workspace. Otherwise the caller's own username
        // narrows the scope and selects the single-person view.
        String ownUser = LlmUsageCaller.canSeeWorkspace() ? null : context.getUsername();

        Instant now = clock.instant();
        // Today and the retention cutoff are both taken from one clock reading in UTC, so they
        // cannot disagree across midnight.
        LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
        // Events older than the configured number of retention days before now fall outside the
        // scope; for example, 90 days on 1 June gives a cutoff around 3 March.
        OffsetDateTime retainedSince = OffsetDateTime.ofInstant(
                now.minus(Duration.ofDays(properties.getRetentionDays())), ZoneOffset.UTC);
        LlmUsageTimelineScope scope =
                new LlmUsageTimelineScope(workspaceId, ALL_SOURCES, FEATURES, retainedSince, ownUser);
        // The earliest retained day is passed as a supplier, so its repository query runs only if
        // resolving the range calls it.
        ActivityRangeDto range = LlmUsageRanges.resolve(rangeId, from, to, today,
                () -> earliestRetainedDay(scope, today));
        // A range ending after today is rejected rather than clipped.
        if (range.to().isAfter(today)) {
            throw new InvalidActivitySummaryRequestException("to must not be in the future");
        }
        LlmUsageGranularity granularity = granularityFor(granularityKey, range);
        LlmUsageSummaryResponseDto.RetentionDto retention =
                LlmUsageRanges.retentionFor(range, retainedSince, properties.getRetentionDays());

        // When the retention window covers none of the range, the repository is skipped and an
        // empty cell list flows through, yielding zero rows.
        List<LlmUsageDailyCell> cells = LlmUsageRanges.coversAnything(retention)
                ? repository.sumDailyTokensByUserAndFeature(scope,
                retention.coveredFrom(), retention.coveredToExclusive())
                : List.of();
        // Buckets are derived from the requested range, not from the data, so empty periods still
        // get columns.
        List<LlmUsageBucket> buckets = granularity.bucketsBetween(range.from(), range.to());
        List<LlmUsageTimelinePerson> people = ownUser == null
                ? people(workspaceId, cells, granularity, buckets)
                : ownPerson(ownUser, cells, granularity, buckets);
        // The grand call counts are summed straight from the cells, independent of how people were
        // grouped.
        return new LlmUsageTimeline(
                ownUser == null ? LlmUsageViewScope.WORKSPACE : LlmUsageViewScope.OWN,
                range,
                granularity,
                retention,
                FEATURES,
                buckets,
                people,
                cells.stream().mapToLong(LlmUsageDailyCell::calls).sum(),
                cells.stream().mapToLong(LlmUsageDailyCell::unmeasuredCalls).sum());
    }

    private static Context requireWorkspace() {
        Context context = ContextManager.getContext();
        // A null context, a null workspace id or a blank username are all treated as having no
        // workspace.
        if (context == null || context.getWorkspaceId() == null || StringUtils.isBlank(context.getUsername())) {
            throw new InvalidActivitySummaryRequestException("AI usage needs a current workspace");
        }
        return context;
    }

    /**
     * The oldest day anything was recorded for, today if nothing has been.
     */
    private LocalDate earliestRetainedDay(LlmUsageTimelineScope scope, LocalDate today) {
        // The earliest event is converted to UTC before taking its date, matching the UTC "today"
        // used elsewhere.
        return repository.findEarliestTimelineEventAt(scope)
                .map(earliest -> earliest.withOffsetSameInstant(ZoneOffset.UTC).toLocalDate())
                .orElse(today);
    }

    /**
     * A stated granularity that cannot be used for the range is an error, not a silent coarsening.
     */
    private static LlmUsageGranularity granularityFor(String key, ActivityRangeDto range) {
        // An explicit key is resolved directly and checked below, so an unusable request fails
        // instead of falling back to a default.
        LlmUsageGranularity granularity = key == null ? defaultGranularity(range) : LlmUsageGranularity.of(key);
        if (!granularity.isAllowedFor(range.from(), range.to())) {
            throw new InvalidActivitySummaryRequestException(
                    "Granularity " + granularity.key() + " is not available for this range");
        }
        return granularity;
    }

    private static LlmUsageGranularity defaultGranularity(ActivityRangeDto range) {
        // A known range id uses its preferred granularity, while a custom range falls back to one
        // chosen by span. bySpan is evaluated on every call, because getOrDefault takes its
        // default eagerly.
        LlmUsageGranularity preferred = PREFERRED_BY_RANGE.getOrDefault(range.id(), bySpan(range));
        if (preferred.isAllowedFor(range.from(), range.to())) {
            return preferred;
        }
        // If the preferred choice is not allowed, the candidates are tried in order: span-based,
        // MONTH, QUARTER, YEAR, then DAY. The first allowed one wins, and DAY is returned if none
        // is.
        return Stream.of(bySpan(range), LlmUsageGranularity.MONTH, LlmUsageGranularity.QUARTER,
                        LlmUsageGranularity.YEAR, LlmUsageGranularity.DAY)
                .filter(candidate -> candidate.isAllowedFor(range.from(), range.to()))
                .findFirst()
                .orElse(LlmUsageGranularity.DAY);
    }

    private static LlmUsageGranularity bySpan(ActivityRangeDto range) {
        // The span is inclusive of both ends. For example, 1 to 31 January is 30 days apart plus
        // 1, giving 31 and DAY; 120 inclusive days give WEEK and 121 give MONTH.
        long days = ChronoUnit.DAYS.between(range.from(), range.to()) + 1;
        if (days <= DAILY_SPAN_DAYS) {
            return LlmUsageGranularity.DAY;
        }
        return days <= WEEKLY_SPAN_DAYS ? LlmUsageGranularity.WEEK : LlmUsageGranularity.MONTH;
    }

    /**
     * Rolls days up into buckets, and each person's day-feature cells into a [bucket][feature]
     * grid the timeline can draw without re-asking.
     */
    private static Map<String, PersonUsage> usageByKey(List<LlmUsageDailyCell> cells,
            LlmUsageGranularity granularity, List<LlmUsageBucket> buckets) {
        // Keys are normalised with bucketStart, so a clipped first bucket, whose start is
        // mid-period, is found by the same key a cell's day normalises to.
        Map<LocalDate, Integer> bucketIndex = new HashMap<>();
        for (int i = 0; i < buckets.size(); i++) {
            bucketIndex.put(granularity.bucketStart(buckets.get(i).start()), i);
        }
        // A LinkedHashMap keeps people in the order their first cell arrived; the final order
        // comes from sorting later.
        Map<String, PersonUsage> usageByKey = new LinkedHashMap<>();
        // Cells are keyed by user key. The first cell for a key creates that person's zero-filled
        // grid, and each cell adds to the bucket its day falls in.
        cells.forEach(cell -> usageByKey
                .computeIfAbsent(cell.userKey(), key -> new PersonUsage(cell.userName(), buckets.size()))
                .add(cell, bucketIndex.get(granularity.bucketStart(cell.day()))));
        return usageByKey;
    }

    /**
     * The user view of their own bars: their own usage grouped into the buckets, shown even when
     * they have none.
     */
    private List<LlmUsageTimelinePerson> ownPerson(String userName, List<LlmUsageDailyCell> cells,
            LlmUsageGranularity granularity, List<LlmUsageBucket> buckets) {
        Map<String, PersonUsage> usageByKey = usageByKey(cells, granularity, buckets);
        // If no name is on record, a fallback is built whose key is the lowercased username and
        // whose username is the original.
        LlmUsagePersonName name = repository.findName(userName)
                .orElseGet(() -> new LlmUsagePersonName(userName.toLowerCase(Locale.ROOT), userName, null, null));
        // The scope was narrowed to this user, so the first grouped entry is taken as theirs. With
        // no cells, an all-zero grid still gives them a row.
        PersonUsage usage = usageByKey.values().stream().findFirst()
                .orElseGet(() -> new PersonUsage(name.userName(), buckets.size()));
        return List.of(usage.toPerson(name.key(), name));
    }

    /**
     * Everyone with an account in the workspace, measured or not, plus anyone measured who is not
     * a member, whose names are looked up separately.
     */
    private List<LlmUsageTimelinePerson> people(int workspaceId, List<LlmUsageDailyCell> cells,
            LlmUsageGranularity granularity, List<LlmUsageBucket> buckets) {
        Map<String, PersonUsage> usageByKey = usageByKey(cells, granularity, buckets);

        Map<String, LlmUsagePersonName> names = new LinkedHashMap<>();
        // putIfAbsent keeps the first member record returned for a key.
        repository.findMembers(workspaceId).forEach(member -> names.putIfAbsent(member.key(), member));
        // Only keys that have usage but are not members are sent to the second name lookup.
        List<String> unnamed = usageByKey.keySet().stream()
                .filter(key -> !names.containsKey(key))
                .toList();
        repository.findNames(unnamed).forEach(name -> names.putIfAbsent(name.key(), name));

        List<LlmUsageTimelinePerson> people = new ArrayList<>();
        // People with usage come first here. names.get may return null for a key neither lookup
        // found, and toPerson then shows the username as the display name.
        usageByKey.forEach((key, usage) -> people.add(usage.toPerson(key, names.get(key))));
        names.forEach((key, member) -> {
            if (!usageByKey.containsKey(key)) {
                // Members with no usage get an all-zero row, so every member appears in the table.
                people.add(new PersonUsage(member.userName(), buckets.size()).toPerson(key, member));
            }
        });
        // The sort puts the heaviest users first, with ties ordered by name and then key.
        people.sort(HEAVIEST_FIRST);
        return people;
    }

    private static LlmUsageTimelineResponseDto toDto(LlmUsageTimeline timeline) {
        // The scope is sent by its enum name and the granularity by its key; buckets keep only
        // their start and end dates.
        return new LlmUsageTimelineResponseDto(timeline.scope().name(),
                timeline.range(),
                timeline.granularity().key(),
                timeline.retention(),
                timeline.features(),
                timeline.buckets().stream()
                        .map(bucket -> new LlmUsageTimelineResponseDto.BucketDto(bucket.start(), bucket.end()))
                        .toList(),
                new LlmUsageTimelineResponseDto.TotalsDto(timeline.calls(), timeline.unmeasuredCalls()),
                timeline.people().stream()
                        .map(person -> new LlmUsageTimelineResponseDto.PersonDto(person.key(),
                                person.userName(),
                                person.displayName(),
                                person.activeDays(),
                                person.calls(),
                                person.unmeasuredCalls(),
                                person.tokens()))
                        .toList());
    }

    /**
     * One person's usage, being folded into the timeline's [bucket][feature] grid as the cells
     * stream past.
     */
    private static final class PersonUsage {
        /**
         * Username from the first cell seen for this key, or the supplied name for zero rows.
         */
        private final String userName;
        /**
         * The dimensions are fixed at construction: bucket count by FEATURES size. Feature columns
         * follow FEATURES order.
         */
        private final long[][] tokens;
        /**
         * Per-day token sums, kept only to count active days.
         */
        private final Map<LocalDate, Long> tokensByDay = new HashMap<>();
        private long calls;
        private long unmeasuredCalls;

        private PersonUsage(String userName, int bucketCount) {
            this.userName = userName;
            this.tokens = new long[bucketCount][LlmUsageTimelineService.FEATURES.size()];
        }

        private void add(LlmUsageDailyCell cell, int bucket) {
            // The feature column is the feature's position in FEATURES.
            tokens[bucket][LlmUsageTimelineService.FEATURES.indexOf(cell.feature())] += cell.tokens();
            // Summing per day, not per cell, keeps a day with several feature cells from being
            // counted twice.
            tokensByDay.merge(cell.day(), cell.tokens(), Long::sum);
            calls += cell.calls();
            unmeasuredCalls += cell.unmeasuredCalls();
        }

        private LlmUsageTimelinePerson toPerson(String key, LlmUsagePersonName name) {
            // Only days whose summed tokens are above zero count, so a day with calls but no
            // measured tokens is not active.
            int activeDays = (int) tokensByDay.values().stream().filter(dayTokens -> dayTokens > 0).count();
            // The primitive grid is boxed into nested lists in the same [bucket][feature] order,
            // and the record copies them again.
            List<List<Long>> perBucket = Arrays.stream(tokens)
                    .map(featureTokens -> Arrays.stream(featureTokens).boxed().toList())
                    .toList();
            return new LlmUsageTimelinePerson(key, userName,
                    name == null ? userName : name.displayName(),
                    activeDays, calls, unmeasuredCalls, perBucket);
        }
    }
}
