/*
 * Turns repository counts of activity, sign-ins and licences into the Cloud Dashboard's workspace
 * usage table and its per-period breakdown. Request strings are first validated into a coverage
 * window and a WorkspaceFilters value. buildResponse then takes a capped list of workspace ids,
 * narrows it by name search, and bulk-loads every per-workspace count for one half-open UTC
 * window. sectionsOf turns each workspace's counts into a row, and the rows are then sorted.
 * getWorkspacePeriods reuses that summary as its row set and fills each row's periods from a
 * second batch of queries keyed by PeriodKey. The only shared state is the injected repository and
 * the static area list, so calls do not depend on one another.
 */
package com.calvitra.cloudusage.service;

import com.calvitra.activitylog.catalog.UsageCount;
import com.calvitra.activitylog.catalog.UsageFieldCatalog;
import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.util.ActivityDateRanges;
import com.calvitra.cloudusage.dto.CloudUsageExportRequest;
import com.calvitra.cloudusage.dto.CloudUsagePeriodsDto;
import com.calvitra.cloudusage.dto.CloudUsageResponseDto;
import com.calvitra.cloudusage.exception.InvalidCloudUsageRequestException;
import com.calvitra.cloudusage.repository.CloudUsageRepository;
import com.calvitra.license.entity.LicenseType;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Builds the Cloud usage summary (one row per workspace) for a range and the
 * workspace-list filters applied on the Cloud Dashboard.
 *
 * <p><b>What gets counted.</b> Each row is the sum of activity counts bucketed by
 * product area and sub-area, with the contract area built from the contract feature
 * counts. Every product area is expanded over its catalogue field set, zero-filled,
 * so the presentation order is stable regardless of what the range returned --
 * then either summed to one bucket per area (Totals) or rendered one column per
 * catalogue field (Detailed).
 *
 * <p><b>Workspace cap.</b> At most {@link #CAPPED_WORKSPACE_LIMIT} workspaces are
 * returned; when there are more active cloud workspaces than that, the response is
 * flagged as truncated.
 *
 * <p>{@code totalActions} is the sum of the area columns; the active counter is the
 * number of listed workspaces with at least one in-range sign-in, while the inactive
 * counter is the remainder (total minus active).
 *
 * <p>Filters are resolved here: {@link #resolveRange} maps a preset to its calendar
 * window (validating a custom range); {@link #resolveSourceFilter}/{@link #resolveAccountTypeFilter}
 * validate the Source and Account Type selects and {@link #resolveDetail} the
 * counting grain, throwing {@link InvalidCloudUsageRequestException} for unknown
 * values -- never silently falling back; and {@link #getAllWorkspaces} applies them
 * to the workspace list and counters (an optional workspace-name <em>Search</em>
 * further narrows the listed rows). {@link #getWorkspacePeriods} adds the
 * per-period breakdown behind the summary.
 */
@Service
@Slf4j
public class CloudUsageService {

  /** Maximum number of workspaces returned in the list. */
  private static final int CAPPED_WORKSPACE_LIMIT = 500;

  /**
   * The {@code accountType} value that removes the account-type filter and shows
   * every cloud workspace regardless of licence (see {@link #resolveAccountTypeFilter}).
   */
  private static final String FILTER_ALL = "all";

  /**
   * Counting grain: {@code totals} collapses each area to one bucket named after
   * the area; {@code detailed} breaks each area into its individual catalogue
   * fields (see {@link UsageFieldCatalog}).
   */
  private static final String DETAIL_TOTALS = "totals";
  private static final String DETAIL_DETAILED = "detailed";

  /** Separates the area and field of a detailed section key; {@link #detailedKey} builds it. */
  private static final String SECTION_KEY_DELIMITER = ":";

  /** Product areas, in presentation order (subset of {@link Area}). */
  private static final List<Area> PRODUCT_AREAS = UsageFieldCatalog.usageAreas();

  /**
   * The service's only collaborator; every count, lookup and cap query goes through it, and the
   * service keeps no other state between calls.
   */
  private final CloudUsageRepository repository;

  /**
   * The single constructor lets Spring inject the repository, so the field can stay final.
   */
  public CloudUsageService(CloudUsageRepository repository) {
    this.repository = repository;
  }

  /**
   * Resolves a range preset to its calendar window.
   *
   * <p>An unrecognised value, or an incomplete, reversed or future-ending Custom
   * range, is rejected with {@link InvalidCloudUsageRequestException} rather than
   * silently falling back. An absent {@code range} defaults to the {@code last30}
   * preset.
   *
   * <p><b>All time</b> ({@code all}) is the one preset without fixed dates of its
   * own: it runs from the earliest event in the database -- measured across
   * <em>every</em> event, not the Source/Account Type-filtered activity -- to today
   * (UTC), and starts today when there are no events (see
   * {@link ActivityDateRanges#allTime}). The Custom tab ({@code custom}) uses the
   * caller's {@code from}/{@code to} dates.
   *
   * @param rangeParam range preset selector, one of {@code last7}, {@code last30},
   *                   {@code cq}, {@code lq}, {@code all} or {@code custom};
   *                   {@code null} resolves to {@code last30}
   * @param fromParam  the {@code from} date (Custom only)
   * @param toParam    the {@code to} date (Custom only)
   * @return the chosen window's coverage in the API's response shape
   * @throws InvalidCloudUsageRequestException for an unknown preset or an
   *         incomplete/reversed/future custom range
   */
  public CloudUsageResponseDto.CoverageDto resolveRange(
      String rangeParam, LocalDate fromParam, LocalDate toParam) {

    // The null check has to come before the switch, because a switch on a null String throws
    // NullPointerException instead of reaching the default branch.
    String rangeId = rangeParam == null ? "last30" : rangeParam;
    // Read once, so every preset and the Custom future-end check measure against the same day,
    // even when a call spans midnight.
    LocalDate today = ActivityDateRanges.todayUtc();

    // Matching is exact and case-sensitive: "LAST7" is not a preset and falls through to the
    // default error.
    return switch (rangeId) {
      case "last7" -> toCoverage(ActivityDateRanges.last7(today));
      case "last30" -> toCoverage(ActivityDateRanges.last30(today));
      case "cq" -> toCoverage(ActivityDateRanges.currentQuarter(today));
      case "lq" -> toCoverage(ActivityDateRanges.lastQuarter(today));
      case "all" -> allTimeRange(today);
      case "custom" -> customRange(fromParam, toParam, today);
      default -> throw new InvalidCloudUsageRequestException("Unknown range: " + rangeId);
    };
  }

  /** The window spanned by every event, anchored on the database's earliest event (or today). */
  private CloudUsageResponseDto.CoverageDto allTimeRange(LocalDate today) {
    // toLocalDate keeps the date in the timestamp's own offset; the value is not converted to UTC
    // first. An empty Optional (no events at all) makes the window start and end on today.
    LocalDate from =
        repository.findEarliestEventTimestamp().map(OffsetDateTime::toLocalDate).orElse(today);
    return toCoverage(ActivityDateRanges.allTime(from, today));
  }

  /**
   * Copies the window's id, label and both dates unchanged, so the response reports exactly the
   * window that the count queries will use.
   */
  private static CloudUsageResponseDto.CoverageDto toCoverage(ActivityDateRanges.Window window) {
    return new CloudUsageResponseDto.CoverageDto(
        window.id(), window.label(), window.from(), window.to());
  }

  /**
   * Builds and validates the Custom tab's range: incomplete dates, a reversed
   * window and a future end date are all errors.
   */
  private CloudUsageResponseDto.CoverageDto customRange(
      LocalDate from, LocalDate to, LocalDate today) {
    // Completeness is checked first so that the reversed and future checks always receive both
    // dates; each failure gets its own message.
    if (ActivityDateRanges.isIncomplete(from, to)) {
      throw new InvalidCloudUsageRequestException("from and to are required when range=custom");
    }
    if (ActivityDateRanges.isReversed(from, to)) {
      throw new InvalidCloudUsageRequestException("from must not be after to");
    }
    if (ActivityDateRanges.endsInTheFuture(to, today)) {
      throw new InvalidCloudUsageRequestException("to must not be in the future");
    }
    return toCoverage(ActivityDateRanges.custom(from, to));
  }

  /**
   * Resolves the Source filter to the source types to include
   * (see {@link ActivityDateRanges#sourceTypesFor}). An unknown value is an error
   * rather than a silent fallback.
   *
   * @throws InvalidCloudUsageRequestException for an unrecognised {@code source}
   */
  public Set<ActivitySourceType> resolveSourceFilter(String sourceParam) {
    // An empty Optional from sourceTypesFor is the only failure signal, and it is turned into the
    // request error with the raw parameter echoed back.
    return ActivityDateRanges.sourceTypesFor(sourceParam)
        .orElseThrow(
            () -> new InvalidCloudUsageRequestException("Unknown source: " + sourceParam));
  }

  /**
   * Resolves the Account Type filter: empty (show all) for {@link #FILTER_ALL},
   * otherwise the {@link LicenseType} constant the param names (case-insensitive).
   *
   * @param accountTypeParam a {@link LicenseType} constant name, or {@code null}/{@code all} for every account
   * @return the chosen licence type, or empty to include all
   * @throws InvalidCloudUsageRequestException for an unrecognised licence type
   */
  public Optional<LicenseType> resolveAccountTypeFilter(String accountTypeParam) {
    // Only a null or the exact lowercase "all" clears the filter. Any other value is upper-cased
    // before the enum lookup, so "docs_internal" resolves to DOCS_INTERNAL.
    String value = accountTypeParam == null ? FILTER_ALL : accountTypeParam;
    if (FILTER_ALL.equals(value)) {
      return Optional.empty();
    }
    try {
      // valueOf throws IllegalArgumentException for a name that is not a constant. It is rethrown
      // as the request exception so the caller sees a validation error.
      return Optional.of(LicenseType.valueOf(value.toUpperCase()));
    } catch (IllegalArgumentException e) {
      throw new InvalidCloudUsageRequestException("Unknown accountType: " + value);
    }
  }

  /**
   * Resolves the Detail selector to the counting grain the response's action
   * columns use: {@code true} for {@value #DETAIL_DETAILED} (one column per
   * catalogue field), {@code false} for {@value #DETAIL_TOTALS} (one bucket per
   * product area). An absent value defaults to {@code totals}.
   *
   * @throws InvalidCloudUsageRequestException for an unrecognised {@code detail}
   */
  public boolean resolveDetail(String detailParam) {
    // A null value maps to totals. Unlike the account type, the match is case-sensitive, so
    // "Detailed" is rejected.
    String value = detailParam == null ? DETAIL_TOTALS : detailParam;
    return switch (value) {
      case DETAIL_TOTALS -> false;
      case DETAIL_DETAILED -> true;
      default -> throw new InvalidCloudUsageRequestException("Unknown detail: " + value);
    };
  }

  /**
   * Builds the usage response with no workspace-name filter applied -- equivalent to
   * calling the overload that takes a {@code search} with {@code null}.
   */
  public CloudUsageResponseDto getAllWorkspaces(
      String rangeParam,
      LocalDate fromParam,
      LocalDate toParam,
      String sourceParam,
      String accountTypeParam,
      String detailParam) {
    // Passing a null search makes nameMatches accept every workspace, so this overload lists all
    // capped workspaces.
    return getAllWorkspaces(
        rangeParam, fromParam, toParam, sourceParam, accountTypeParam, detailParam, null);
  }

  /**
   * Builds the usage summary response for a range, applying the
   * Source/Account Type/Detail filters, then an optional workspace-name
   * {@code search} to the listed rows (the counters describe the rows left after
   * the search). The search is case-insensitive "contains"; blank/{@code null}
   * shows all.
   *
   * <p>Each row fills every product area column -- zero where the workspace had no
   * activity -- plus the in-range sign-in count and its total-actions figure, which
   * honour the Source filter. Rows are ordered by activity (actions desc, then
   * {@code workspaceId} for a stable total order).
   *
   * <p>At most {@link #CAPPED_WORKSPACE_LIMIT} workspaces are listed; the response
   * is flagged as truncated when more active cloud workspaces exist.
   *
   * @param rangeParam  the {@code range} preset selector (see {@link #resolveRange})
   * @param fromParam   the calendar {@code from} date (Custom only)
   * @param toParam     the inclusive calendar {@code to} date (Custom only)
   * @param sourceParam the Source filter (see {@link #resolveSourceFilter})
   * @param accountTypeParam a licence type to restrict the list, or
   *                    {@code all}/{@code null} to show every account
   *                    (see {@link #resolveAccountTypeFilter})
   * @param detailParam the {@code detail} grain selector, {@code totals} or
   *                    {@code detailed} (see {@link #resolveDetail}); omit for totals
   * @param search      optional workspace-name search term
   * @return the summary response (never {@code null})
   */
  public CloudUsageResponseDto getAllWorkspaces(
      String rangeParam,
      LocalDate fromParam,
      LocalDate toParam,
      String sourceParam,
      String accountTypeParam,
      String detailParam,
      String search) {

    // The range is resolved before resolveFilters runs, so a bad range is reported ahead of any
    // bad source, account type or detail value.
    CloudUsageResponseDto.CoverageDto coverage =
        resolveRange(rangeParam, fromParam, toParam);

    return buildResponse(
        coverage,
        resolveFilters(sourceParam, accountTypeParam, detailParam, search));
  }

  /**
   * Builds the workspace usage and its in-range periods from one shared set of
   * filters: the summary is generated for the whole range, then each listed
   * workspace's periods are loaded for the selected breakdown grain.
   */
  public CloudUsagePeriodsDto getWorkspacePeriods(CloudUsageExportRequest request) {
    // The breakdown is parsed first, so an unknown breakdown is rejected before the range or
    // filters are looked at.
    UsageBreakdown breakdown = UsageBreakdown.of(request.breakdown());

    CloudUsageResponseDto.CoverageDto coverage =
        resolveRange(request.range(), request.from(), request.to());
    // Needs the resolved dates, which is why it runs after resolveRange. For presets such as all,
    // the dates are only known once the range has been resolved.
    breakdown.requireWithinLimit(coverage.from(), coverage.to());

    WorkspaceFilters filters =
        resolveFilters(
            request.source(),
            request.accountType(),
            request.detail(),
            request.search());

    // The whole-range summary fixes which workspaces appear and in what order; periods are only
    // ever built for these rows.
    CloudUsageResponseDto wholeRange = buildResponse(coverage, filters);
    List<Integer> workspaceIds = wholeRange.rows().stream().map(CloudUsageResponseDto.WorkspaceRowDto::workspaceId).toList();
    // All period counts for all listed workspaces come from four bulk queries here, rather than
    // one set of queries per workspace or per period.
    PeriodCounts counts = periodCounts(
        workspaceIds,
        coverage,
        filters.sourceNames(),
        breakdown);

    // Computed once and shared by every row's lambda, so each workspace gets the same list of
    // periods in the same order.
    List<UsageBreakdown.Period> periods =
        breakdown.periodsBetween(coverage.from(), coverage.to());

    return new CloudUsagePeriodsDto(
        coverage,
        wholeRange.sectionColumns(),
        wholeRange.rows(),
        row -> periods.stream()
            .map(period -> toPeriodRow(
                row.workspaceId(),
                breakdown.periodStartOf(period.start()),
                period,
                counts,
                filters.detailed()))
            .toList());
  }

  /**
   * Bundles the resolved filters so the summary and the period queries use identical source names,
   * licence name, grain and search.
   */
  private record WorkspaceFilters(
      Set<String> sourceNames,
      Optional<String> licenseTypeName,
      boolean detailed,
      String search) {}

  private WorkspaceFilters resolveFilters(
      String sourceParam,
      String accountTypeParam,
      String detailParam,
      String search) {

    // The repository takes source types as plain enum names, so the resolved enums are converted
    // once here.
    Set<String> sourceNames = resolveSourceFilter(sourceParam).stream()
        .map(Enum::name)
        .collect(Collectors.toSet());

    // getLicenseTypeName gives the stored licence value; mapLicenseType later maps that stored
    // value back to the enum.
    Optional<String> licenseTypeName = resolveAccountTypeFilter(accountTypeParam)
        .map(LicenseType::getLicenseTypeName);

    return new WorkspaceFilters(
        sourceNames,
        licenseTypeName,
        resolveDetail(detailParam),
        search);
  }

  private CloudUsageResponseDto buildResponse(
      CloudUsageResponseDto.CoverageDto coverage,
      WorkspaceFilters filters) {

    Set<String> sourceNames = filters.sourceNames();
    boolean detailed = filters.detailed();

    // The two instants form the half-open window [fromInclusive, toExclusive) that every ranged
    // query below shares.
    OffsetDateTime fromInclusive = ActivityDateRanges.startOfDayUtc(coverage.from());
    OffsetDateTime toExclusive = ActivityDateRanges.endExclusiveUtc(coverage.to());

    // The cap is applied in the query, before the name search. A workspace outside the capped set
    // can therefore never be found by searching.
    List<Integer> cappedIds =
        repository.findCappedActiveWorkspaceIds(
            fromInclusive,
            toExclusive,
            sourceNames,
            filters.licenseTypeName(),
            CAPPED_WORKSPACE_LIMIT);
    // This count is passed only the licence filter, not the window or the sources. It sets the
    // truncated flag independently of how many rows are listed.
    boolean truncated =
        repository.countActiveCloudWorkspaces(filters.licenseTypeName()) > CAPPED_WORKSPACE_LIMIT;

    // The search runs on the account facts, so the counters and all count queries below cover only
    // the rows that pass it.
    List<CloudUsageRepository.WorkspaceAccountFacts> facts =
        repository.findAccountFacts(cappedIds).stream()
            .filter(f -> nameMatches(f.workspaceName(), filters.search()))
            .toList();

    List<Integer> workspaceIds =
        facts.stream().map(CloudUsageRepository.WorkspaceAccountFacts::workspaceId).toList();
    // Grouping by workspace id lets each row pick up its own counts; a workspace with no in-range
    // activity has no entry and receives an empty list below.
    Map<Integer, List<CloudUsageRepository.WorkspaceAreaCount>> areaCountsByWorkspace =
        repository
            .countByWorkspaceAreaAndSubArea(workspaceIds, fromInclusive, toExclusive, sourceNames)
            .stream()
            .collect(Collectors.groupingBy(CloudUsageRepository.WorkspaceAreaCount::workspaceId));
    Map<Integer, List<CloudUsageRepository.WorkspaceContractFeatureCount>> contractCountsByWorkspace =
        repository
            .countContractFeaturesByWorkspace(workspaceIds, fromInclusive, toExclusive, sourceNames)
            .stream()
            .collect(Collectors.groupingBy(CloudUsageRepository.WorkspaceContractFeatureCount::workspaceId));
    // Sign-ins feed both the row and the active counter below. A missing key becomes 0, which
    // counts the workspace as inactive.
    Map<Integer, Integer> signIns =
        repository.countSignInsByWorkspace(workspaceIds, fromInclusive, toExclusive, sourceNames);
    Map<Integer, Integer> licencesUsed =
        repository.countLicencesUsedByWorkspace(
            workspaceIds, fromInclusive, toExclusive, sourceNames);
    // Receives no window, so last activity is not bounded by the selected range through this call.
    // A missing entry stays null in the row.
    Map<Integer, OffsetDateTime> lastActive =
        repository.findLastActiveByWorkspace(workspaceIds, sourceNames);

    List<CloudUsageResponseDto.WorkspaceRowDto> rows =
        facts.stream()
            .map(
                f ->
                    toRow(
                        f,
                        areaCountsByWorkspace.getOrDefault(f.workspaceId(), List.of()),
                        contractCountsByWorkspace.getOrDefault(f.workspaceId(), List.of()),
                        signIns.getOrDefault(f.workspaceId(), 0),
                        licencesUsed.getOrDefault(f.workspaceId(), 0),
                        lastActive.get(f.workspaceId()),
                        detailed))
            .sorted(
                Comparator.comparingInt(CloudUsageResponseDto.WorkspaceRowDto::totalActions)
                    .reversed()
                    .thenComparingInt(CloudUsageResponseDto.WorkspaceRowDto::workspaceId))
            .toList();

    // Counters describe the listed rows only. For example, 10 rows of which 4 have a sign-in give
    // active 4 and inactive 6.
    int total = rows.size();
    int active = (int) rows.stream().filter(row -> row.signIns() > 0).count();
    int inactive = total - active;
    CloudUsageResponseDto.CountersDto counters =
        new CloudUsageResponseDto.CountersDto(total, active, inactive);
    // The columns depend only on the grain and the catalogue, never on the data, so they match the
    // keys that sectionsOf writes into each row.
    List<CloudUsageResponseDto.SectionColumnDto> sectionColumns =
        detailed ? detailedSectionColumns() : totalsSectionColumns();

    return new CloudUsageResponseDto(
        coverage, counters, total, truncated, sectionColumns, rows);
  }

  /**
   * Case-insensitive "contains" match of an optional workspace-name {@code search};
   * a blank or {@code null} term shows every workspace.
   */
  private static boolean nameMatches(String workspaceName, String search) {
    // A blank term is treated as no search, so whitespace-only input lists every workspace.
    if (search == null || search.isBlank()) {
      return true;
    }

    // Only the search term is trimmed. A null workspace name never matches a non-blank term.
    return workspaceName != null
        && workspaceName.toLowerCase(Locale.ROOT)
            .contains(search.trim().toLowerCase(Locale.ROOT));
  }

  /** Identifies one workspace within one calendar period. */
  private record PeriodKey(int workspaceId, LocalDate periodStart) {}

  /** Per-workspace, per-period activity counts for the whole range. */
  private record PeriodCounts(
      Map<PeriodKey, List<CloudUsageRepository.WorkspaceAreaCount>> areaCounts,
      Map<PeriodKey, List<CloudUsageRepository.WorkspaceContractFeatureCount>> contractCounts,
      Map<PeriodKey, Integer> signIns,
      Map<PeriodKey, Integer> licencesUsed) {}

  /** Runs the four count queries once for all listed workspaces. */
  private PeriodCounts periodCounts(
      List<Integer> workspaceIds,
      CloudUsageResponseDto.CoverageDto coverage,
      Set<String> sourceNames,
      UsageBreakdown breakdown) {

    // The same half-open UTC window as the summary, so the period totals cover exactly the events
    // the whole-range row counted.
    OffsetDateTime fromInclusive = ActivityDateRanges.startOfDayUtc(coverage.from());
    OffsetDateTime toExclusive = ActivityDateRanges.endExclusiveUtc(coverage.to());

    // Period rows are re-shaped into the whole-range WorkspaceAreaCount type, so sectionsOf can be
    // reused unchanged for each period.
    Map<PeriodKey, List<CloudUsageRepository.WorkspaceAreaCount>> areaCounts =
        repository.countByWorkspacePeriodAreaAndSubArea(
                workspaceIds, fromInclusive, toExclusive, sourceNames, breakdown)
            .stream()
            .collect(Collectors.groupingBy(
                row -> new PeriodKey(row.workspaceId(), row.periodStart()),
                Collectors.mapping(
                    row -> new CloudUsageRepository.WorkspaceAreaCount(
                        row.workspaceId(), row.area(), row.subArea(), row.count()),
                    Collectors.toList())));

    // Contract period rows keep their sub-area and action, which countsByArea needs to build the
    // contract area.
    Map<PeriodKey, List<CloudUsageRepository.WorkspaceContractFeatureCount>> contractCounts =
        repository.countContractFeaturesByWorkspacePeriod(
                workspaceIds, fromInclusive, toExclusive, sourceNames, breakdown)
            .stream()
            .collect(Collectors.groupingBy(
                row -> new PeriodKey(row.workspaceId(), row.periodStart()),
                Collectors.mapping(
                    row -> new CloudUsageRepository.WorkspaceContractFeatureCount(
                        row.workspaceId(), row.subArea(), row.action(), row.count()),
                    Collectors.toList())));

    // byPeriod collapses the sign-in rows into one number per workspace and period.
    Map<PeriodKey, Integer> signIns =
        byPeriod(repository.countSignInsByWorkspacePeriod(
            workspaceIds, fromInclusive, toExclusive, sourceNames, breakdown));

    Map<PeriodKey, Integer> licencesUsed =
        byPeriod(repository.countLicencesUsedByWorkspacePeriod(
            workspaceIds, fromInclusive, toExclusive, sourceNames, breakdown));

    return new PeriodCounts(areaCounts, contractCounts, signIns, licencesUsed);
  }

  private static Map<PeriodKey, Integer> byPeriod(
      List<CloudUsageRepository.WorkspacePeriodCount> counts) {
    // When two rows share a workspace and period start, their counts are added rather than failing
    // as duplicate keys. For example, rows of 3 and 2 give 5.
    return counts.stream()
        .collect(Collectors.toMap(
            row -> new PeriodKey(row.workspaceId(), row.periodStart()),
            CloudUsageRepository.WorkspacePeriodCount::count,
            Integer::sum));
  }

  /**
   * Builds one workspace period the same way {@link #toRow} builds the whole-range
   * workspace: the shared {@link #sectionsOf} path sums or details each product area.
   */
  private static CloudUsagePeriodsDto.PeriodRowDto toPeriodRow(
      int workspaceId,
      LocalDate calendarStart,
      UsageBreakdown.Period period,
      PeriodCounts counts,
      boolean detailed) {

    // The lookup only hits when periodStartOf returns the same date that the period queries report
    // as periodStart. Any other date falls back to empty lists and zeros.
    PeriodKey key = new PeriodKey(workspaceId, calendarStart);
    Sections sections = sectionsOf(
        counts.areaCounts().getOrDefault(key, List.of()),
        counts.contractCounts().getOrDefault(key, List.of()),
        detailed);

    // The row shows the period's own start and end, while calendarStart is used only to find its
    // counts.
    return new CloudUsagePeriodsDto.PeriodRowDto(
        period.start(),
        period.end(),
        counts.licencesUsed().getOrDefault(key, 0),
        counts.signIns().getOrDefault(key, 0),
        sections.totalActions(),
        sections.values());
  }

  /** Product-area columns for the totals grain. */
  private static List<CloudUsageResponseDto.SectionColumnDto> totalsSectionColumns() {
    // In the totals grain, each column's key and group are the area name and its label is the area
    // label. These keys match the single-bucket keys that sectionsOf writes.
    return PRODUCT_AREAS.stream()
        .map(
            area ->
                new CloudUsageResponseDto.SectionColumnDto(
                    area.name(),
                    area.name(),
                    UsageFieldCatalog.areaLabel(area),
                    UsageFieldCatalog.areaLabel(area)))
        .toList();
  }

  /** Per-field columns for the detailed grain. */
  private static List<CloudUsageResponseDto.SectionColumnDto> detailedSectionColumns() {
    // Columns follow area order and, within each area, the catalogue's field order. This matches
    // the key order sectionsOf produces.
    List<CloudUsageResponseDto.SectionColumnDto> columns = new ArrayList<>();

    for (Area area : PRODUCT_AREAS) {
      String areaLabel = UsageFieldCatalog.areaLabel(area);
      // Each column is grouped under its area, so a client can nest the field labels under one
      // area heading.
      UsageFieldCatalog.fieldsFor(area).forEach(field -> columns.add(
          new CloudUsageResponseDto.SectionColumnDto(
              detailedKey(area, field.key()),
              area.name(),
              areaLabel,
              field.label())));
    }

    return columns;
  }

  private static String detailedKey(Area area, String fieldKey) {
    // Produces keys such as "CONTRACTS:" followed by the field key. The area name comes first, so
    // keys from different areas cannot collide.
    return area.name() + SECTION_KEY_DELIMITER + fieldKey;
  }

  /** Rendered action values plus the total across all product areas. */
  private record Sections(Map<String, Integer> values, int totalActions) {}

  /**
   * Applies one rule to either a whole-range summary row or one bounded period:
   * either sum every product area, or render every catalogue field key. The
   * contract area is assembled from the contract feature counts.
   */
  private static Sections sectionsOf(
      List<CloudUsageRepository.WorkspaceAreaCount> areaCounts,
      List<CloudUsageRepository.WorkspaceContractFeatureCount> contractCounts,
      boolean detailed) {

    // Every product area is present in the result, so the get below never returns null, even for a
    // workspace with no activity.
    Map<Area, Map<String, Integer>> countsByArea = countsByArea(areaCounts, contractCounts);

    // A LinkedHashMap keeps the insertion order of areas and fields, so the values line up with
    // the section columns.
    Map<String, Integer> sections = new LinkedHashMap<>();
    int totalActions = 0;
    for (Area area : PRODUCT_AREAS) {
      Map<String, Integer> counts = countsByArea.get(area);
      // The area total is always added to totalActions, whichever grain is chosen. A row's total
      // is therefore the same in both grains.
      int areaTotal = UsageFieldCatalog.total(counts);
      totalActions += areaTotal;
      if (detailed) {
        // Zero-filled fields are written too, so a detailed row has one entry per catalogue field
        // even when the count is 0.
        counts.forEach((fieldKey, count) -> sections.put(detailedKey(area, fieldKey), count));
      } else {
        sections.put(area.name(), areaTotal);
      }
    }

    return new Sections(sections, totalActions);
  }

  /**
   * Converts one workspace row to the response shape from its already-loaded counts.
   * The contract area column is assembled from the contract feature counts.
   */
  private CloudUsageResponseDto.WorkspaceRowDto toRow(
      CloudUsageRepository.WorkspaceAccountFacts fact,
      List<CloudUsageRepository.WorkspaceAreaCount> areaCounts,
      List<CloudUsageRepository.WorkspaceContractFeatureCount> contractCounts,
      int signIns,
      int licencesUsed,
      OffsetDateTime lastActive,
      boolean detailed) {

    // Uses the same sectionsOf path as the period rows, so a workspace's whole-range totals and
    // its period totals follow one rule.
    Sections sections = sectionsOf(areaCounts, contractCounts, detailed);

    // The stored licence value is mapped per row. An unrecognised value yields a null name and a
    // null licence type rather than an error.
    LicenseTypeMapping licence = mapLicenseType(fact.licenseType());
    // Only DOCS_INTERNAL licences are flagged as internal; unmapped licence types are not.
    boolean internal = licence.licenseType() == LicenseType.DOCS_INTERNAL;

    return new CloudUsageResponseDto.WorkspaceRowDto(
        fact.workspaceId(),
        fact.workspaceName(),
        licence.name(),
        licence.label(),
        internal,
        fact.expiryDate(),
        fact.totalLicences(),
        licencesUsed,
        signIns,
        lastActive,
        sections.totalActions(),
        sections.values());
  }

  /** Each product area's per-field counts, zero-filled by the catalogue. Counts for
   *  areas that are not product areas are dropped. */
  private static Map<Area, Map<String, Integer>> countsByArea(
      List<CloudUsageRepository.WorkspaceAreaCount> areaCounts,
      List<CloudUsageRepository.WorkspaceContractFeatureCount> contractCounts) {

    Map<Area, List<UsageCount>> rowsByArea = new EnumMap<>(Area.class);
    // The sub-area stands in for the field and the action is left null; only contract counts carry
    // an action.
    for (CloudUsageRepository.WorkspaceAreaCount row : areaCounts) {
      // Contracts are counted from the contract feature counts below.
      productArea(row.area())
          .filter(area -> area != Area.CONTRACTS)
          .ifPresent(
              area ->
                  rowsByArea
                      .computeIfAbsent(area, ignored -> new ArrayList<>())
                      .add(new UsageCount(row.subArea(), null, row.count())));
    }
    // The contract list is put in even when it is empty, so the contract area is always built from
    // the contract feature counts alone.
    rowsByArea.put(
        Area.CONTRACTS,
        contractCounts.stream()
            .map(row -> new UsageCount(row.subArea(), row.action(), row.count()))
            .toList());

    Map<Area, Map<String, Integer>> countsByArea = new EnumMap<>(Area.class);
    // Only product areas are copied into the result. Buckets for any other area never reach a row.
    for (Area area : PRODUCT_AREAS) {
      countsByArea.put(
          area,
          UsageFieldCatalog.zeroFilledCounts(area, rowsByArea.getOrDefault(area, List.of())));
    }
    return countsByArea;
  }

  private static Optional<Area> productArea(String areaCode) {
    // A code that matches no Area constant, or matches one that is not a product area, gives an
    // empty Optional. A null code also gives empty, since name().equals(null) is false.
    return Arrays.stream(Area.values())
        .filter(area -> area.name().equals(areaCode) && PRODUCT_AREAS.contains(area))
        .findFirst();
  }

  /** Maps a raw {@code cloud_licenses.license_type} to {name, label, licenseType}.
   *  {@code licenseType} is {@code null} for an unrecognised value, which is labelled
   *  as-is and not treated as internal. */
  private record LicenseTypeMapping(String name, String label, LicenseType licenseType) {}

  private LicenseTypeMapping mapLicenseType(String rawLicenseType) {
    try {
      // fromLicenseTypeName signals an unknown value with IllegalArgumentException, which is
      // caught below.
      LicenseType licenseType = LicenseType.fromLicenseTypeName(rawLicenseType);
      return new LicenseTypeMapping(
          licenseType.name(), licenseType.getDisplayLabel(), licenseType);
    } catch (IllegalArgumentException e) {
      // The warning is logged once per affected row on every request, and the raw value is used as
      // the label so the row still displays.
      log.warn("Unrecognised cloud_licenses.license_type '{}'", rawLicenseType);
      return new LicenseTypeMapping(null, rawLicenseType, null);
    }
  }
}
