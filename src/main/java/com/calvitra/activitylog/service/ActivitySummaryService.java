/*
 * Answers read-only questions about a workspace's activity log: a paged and filtered log listing,
 * unpaged export queries, usage counts per product area, and usage counts per user. Summary
 * requests first turn a range id and dates into an ActivityRangeDto and a source parameter into a
 * set of source-type names, then into half-open UTC bounds held in a RequestContext that every
 * aggregation query shares. Repository results are sparse counts; they are regrouped by Area, with
 * contracts taken from a separate action-level query, then zero-filled against UsageFieldCatalog
 * and sorted descending by total. Methods without a workspace id read it from ContextManager and
 * the system-admin flag from the Spring Security context, while the ForWorkspace variants take an
 * explicit id. The only per-instance state is the two injected collaborators; everything a request
 * needs is passed through parameters or small records.
 */
package com.calvitra.activitylog.service;

import com.calvitra.activitylog.catalog.UsageCount;
import com.calvitra.activitylog.catalog.UsageFieldCatalog;
import com.calvitra.activitylog.dto.ActivityLogBounds;
import com.calvitra.activitylog.dto.ActivityLogEntryDto;
import com.calvitra.activitylog.dto.ActivityLogPageDto;
import com.calvitra.activitylog.dto.ActivityLogQuery;
import com.calvitra.activitylog.dto.ActivityRangeDto;
import com.calvitra.activitylog.dto.ActivitySummaryByAreaResponseDto;
import com.calvitra.activitylog.dto.ActivitySummaryByUserResponseDto;
import com.calvitra.activitylog.enums.ActivityLogSort;
import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.exception.InvalidActivitySummaryRequestException;
import com.calvitra.activitylog.repository.ActivitySummaryRepository;
import com.calvitra.activitylog.util.ActivityDateRanges;
import com.calvitra.common.ContextManager;
import com.calvitra.common.enums.SortDirection;
import com.calvitra.enums.Roles;
import com.calvitra.targetref.TargetRow;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Read-side queries over the workspace activity log.
 *
 * <p>Serves the paged activity log, its export queries, and the product-area and per-user usage
 * summaries, either for the current workspace or for an explicitly given one.
 */
@Slf4j
@Service
public class ActivitySummaryService {
    
    /** Upper bound for the activity log page size. */
    private static final int MAX_PAGE_SIZE = 200;
    
    /** The product areas the usage summary reports on. */
    private static final List<Area> PRODUCT_AREAS = UsageFieldCatalog.usageAreas();
    
    /** Default range preset id. */
    public static final String LAST_30 = "last30";
    
    /**
     * The only data source: every count, page and member list comes from here, and one by-area
     * request alone issues six separate repository calls.
     */
    private final ActivitySummaryRepository repository;
    
    /** Enriches activity-log rows with live missing/archived state for their targets. */
    private final ActivityTargetEnricher activityTargetEnricher;
    
    /**
     * Constructor injection; both collaborators end up in final fields and nothing else is stored
     * on the instance.
     */
    public ActivitySummaryService(ActivitySummaryRepository repository, ActivityTargetEnricher activityTargetEnricher) {
        this.activityTargetEnricher = activityTargetEnricher;
        this.repository = repository;
    }
    
    /**
     * Resolves a range preset/custom request to an explicit date range. Every window is derived from
     * "today" (UTC); for {@code all} the start is the workspace's first event. An unknown preset, or
     * an incomplete or reversed custom range, is rejected.
     */
    public ActivityRangeDto resolveRange(int workspaceId, String rangeId, LocalDate from, LocalDate to) {
        // A null range id defaults to the 30-day preset. Matching is exact and case-sensitive, so
        // an id that differs only in case falls through to the default branch and is rejected.
        String id = rangeId == null ? LAST_30 : rangeId;
        // Today is read once and passed to every window builder, so all dates in one call share
        // the same anchor day.
        LocalDate today = ActivityDateRanges.todayUtc();
        ActivityRangeDto dto;
        switch (id) {
            case "last7" -> dto = toDto(ActivityDateRanges.last7(today));
            case LAST_30 -> dto = toDto(ActivityDateRanges.last30(today));
            case "cq" -> dto = toDto(ActivityDateRanges.currentQuarter(today));
            case "lq" -> dto = toDto(ActivityDateRanges.lastQuarter(today));
            // Only the all-time preset uses workspaceId, to find the workspace's first event.
            case "all" -> dto = allTimeRange(workspaceId, today);
            // Only the custom preset reads from and to; for every other preset any supplied dates
            // are ignored.
            case "custom" -> dto = customRange(from, to);
            default -> throw new InvalidActivitySummaryRequestException("Unknown range: " + id);
        }
        return dto;
    }
    
    /** Maps the {@link ActivityDateRanges.Window} value to the API DTO. */
    private static ActivityRangeDto toDto(ActivityDateRanges.Window window) {
        // Copies the window's id, label and two dates unchanged; no validation happens here, so
        // customRange checks its dates before it gets this far.
        return new ActivityRangeDto(window.id(), window.label(), window.from(), window.to());
    }
    
    /**
     * Resolves a source filter to the source types it matches, or rejects an unknown value. A thin
     * throwing wrapper over {@link ActivityDateRanges#sourceTypesFor(String)}.
     */
    public Set<ActivitySourceType> resolveSourceFilter(String sourceParam) {
        // An empty Optional becomes an InvalidActivitySummaryRequestException that carries the raw
        // parameter; how a null parameter is treated is left to sourceTypesFor.
        return ActivityDateRanges.sourceTypesFor(sourceParam)
                .orElseThrow(() -> new InvalidActivitySummaryRequestException("Unknown source: " + sourceParam));
    }
    
    /**
     * Returns the most recent sign-in time for each user, keyed by user name, up to the end of the
     * requested range and restricted to the requested source.
     */
    public Map<String, OffsetDateTime> findLastSignInByUser(int workspaceId, ActivityRangeDto range,
            String sourceParam) {
        // The repository takes enum names as strings, not enums; an unknown source throws here
        // before any query runs.
        Set<String> sourceNames = resolveSourceFilter(sourceParam).stream()
                .map(Enum::name)
                .collect(Collectors.toSet());
        // Only the upper bound is applied and range.from() is never passed, so a sign-in before
        // the range start can still be a user's last sign-in. For a range ending on day D the
        // bound is the start of day D+1 UTC. Users with no sign-in get no key, and toMap throws
        // IllegalStateException if two rows share a user name.
        return repository.findLastLoginByUser(
                        workspaceId,
                        endExclusiveUtc(range.to()),
                        sourceNames)
                .stream()
                .collect(Collectors.toMap(ActivitySummaryRepository.UserLastLogin::userName,
                        ActivitySummaryRepository.UserLastLogin::lastLogin));
    }
    
    /** Start of the given day in UTC. */
    static OffsetDateTime startOfDayUtc(LocalDate date) {
        return ActivityDateRanges.startOfDayUtc(date);
    }
    
    /** Exclusive end (start of the next day) in UTC. */
    static OffsetDateTime endExclusiveUtc(LocalDate date) {
        // Paired with startOfDayUtc this forms a half-open interval: days A to B cover [A 00:00Z,
        // B+1 00:00Z), so every event on day B is included and none from day B+1.
        return ActivityDateRanges.endExclusiveUtc(date);
    }
    
    /** Resolves the stored area string to its enum, or {@code null} (with a warning) for an unknown value. */
    private static Area parseArea(String value) {
        try {
            // valueOf is exact and case-sensitive, so a stored value must spell the enum constant
            // name exactly.
            return Area.valueOf(value);
        } catch (IllegalArgumentException e) {
            log.warn("Skipping activity log row with unknown area '{}'", value);
            // Returning null lets callers drop just this row rather than fail the whole summary;
            // usageRowsByArea depends on this.
            return null;
        }
    }
    
    /** Resolves the {@code all} range — the workspace's first recorded event to today. */
    private ActivityRangeDto allTimeRange(int workspaceId, LocalDate today) {
        // A workspace with no events has no earliest timestamp, so the range starts today and
        // becomes a single day. toLocalDate keeps the timestamp's own offset; it does not convert
        // to UTC first.
        LocalDate from = repository.findEarliestEventTimestamp(workspaceId)
                .map(OffsetDateTime::toLocalDate)
                .orElse(today);
        return toDto(ActivityDateRanges.allTime(from, today));
    }
    
    /** Validates and labels a {@code custom} range supplied as explicit dates. */
    private ActivityRangeDto customRange(LocalDate from, LocalDate to) {
        // The completeness check runs first, so isReversed only sees pairs that have already
        // passed it.
        if (ActivityDateRanges.isIncomplete(from, to)) {
            throw new InvalidActivitySummaryRequestException("from and to are required when range=custom");
        }
        if (ActivityDateRanges.isReversed(from, to)) {
            throw new InvalidActivitySummaryRequestException("from must not be after to");
        }
        // Reached only when both dates are present and in order.
        return toDto(ActivityDateRanges.custom(from, to));
    }
    
    // ---------------------------------------------------------------- log page
    
    /**
     * Reads a paginated, filtered, sorted page of the activity log for the current workspace.
     *
     * <p>System-wide entries are included only when the caller holds
     * {@link Roles.SystemRoles#SYSTEM_ADMIN}. A {@code null}/blank {@code order} falls back to
     * {@link SortDirection#DESC}; an unsupported one raises
     * {@link InvalidActivitySummaryRequestException}.
     *
     * @param offset zero-based item offset to start from (negative clamps to 0)
     * @param pageSize requested page size (clamped to {@code [1, 200]})
     * @param sort sort column name, resolved via {@link ActivityLogSort#from}
     * @param order requested sort direction; {@code null}/blank falls back to {@code desc}
     * @param search free-text filter, or {@code null}
     * @param area area filter, or {@code null} for no area filter
     * @return a {@link ActivityLogPageDto} mirroring the effective {@code offset}/{@code pageSize}
     */
    public ActivityLogPageDto getLogPage(int offset, int pageSize, String sort, String order, String search, String area) {
        // All rows, counts and the admin check below are scoped to the workspace in the current
        // request context.
        int workspaceId = currentWorkspaceId();
        // Inputs are normalised before any query runs: offset -5 becomes 0, page size 0 becomes 1,
        // 500 becomes 200 and 50 stays 50. An unsupported order throws here, and the admin flag
        // decides whether system-wide rows are visible.
        ActivityLogQuery query = new ActivityLogQuery(
                workspaceId, area, search, ActivityLogSort.from(sort), resolveDirection(order),
                Math.max(offset, 0), clampPageSize(pageSize), callerIsSystemAdmin());
                
        // Resolve each row's live missing/archived target state before returning it.
        List<ActivityLogEntryDto> rows = withTargetState(workspaceId, repository.findPage(query));
        // Uses the same query as the page, search included, so this count matches the rows the
        // client pages through.
        int filteredTotal = repository.countMatching(query);
        
        // Without a search term the filtered and unfiltered totals are identical, so reuse the one count.
        int total = isSearching(search) ? repository.countMatching(withoutSearch(query)) : filteredTotal;
        // Echoes the clamped offset and page size rather than the raw request values, so the
        // client sees what was actually applied.
        return new ActivityLogPageDto(query.offset(), query.pageSize(), total, filteredTotal, rows);
    }
    
    /**
     * Turns each entry plus its owner into a TargetRow keyed by entry id, asks the enricher once
     * for the whole page, then maps the results back by id in the repository's order.
     */
    private List<ActivityLogEntryDto> withTargetState(int workspaceId,
            List<ActivitySummaryRepository.OwnedLogEntry> ownedEntries) {
        List<TargetRow> targetRows = ownedEntries.stream()
                .map(owned -> new TargetRow(
                owned.entry().id(),
                owned.entry().targetRef(),
                owned.ownerType(),
                owned.ownerId()))
                .toList();
        // One batched call per page instead of one per row; the map is keyed by log entry id.
        Map<Long, ActivityTargetEnricher.TargetState> states = activityTargetEnricher.enrich(workspaceId, targetRows);
        // The stream keeps list order, so the page's sort survives enrichment.
        return ownedEntries.stream()
                .map(owned -> applyTargetState(owned.entry(), states.get(owned.entry().id())))
                .toList();
    }
    
    private static ActivityLogEntryDto applyTargetState(ActivityLogEntryDto row,
                                                        ActivityTargetEnricher.TargetState state) {
        // An entry the enricher returned no state for is passed through unchanged; otherwise its
        // missing and archived flags are set from the state.
        return state == null ? row : row.withTargetState(state.missing(), state.archived());
    }
    
    /** Builds the unpaged export query with the same filters as the page. The workspace id is
     * derived from the context and the system-wide flag from the caller's roles, so an export has
     * the same scope as {@link #getLogPage}. */
    public ActivityLogQuery exportQuery(String sort, String order, String search, String area) {
        // Passes 0 for offset and page size with no clamping, unlike getLogPage, which would raise
        // a page size of 0 to 1. An unsupported order throws here just as it does for the page.
        return new ActivityLogQuery(
                currentWorkspaceId(), area, search, ActivityLogSort.from(sort), resolveDirection(order),
                0, 0, callerIsSystemAdmin());
    }
    
    /**
     * Builds the unpaged export query for the given workspace, bounded by the resolved range and
     * source filter, newest first. System-wide entries are not included.
     */
    public ActivityLogQuery exportQueryForWorkspace(int workspaceId, String rangeParam, LocalDate fromParam,
            LocalDate toParam, String sourceParam) {
        // An invalid range or source throws before the query is built.
        ActivityRangeDto range = resolveRange(workspaceId, rangeParam, fromParam, toParam);
        // An empty set means "all sources".
        Set<String> sourceNames = restrictedSourceNames(resolveSourceFilter(sourceParam));
        // Uses the same half-open day bounds as the summaries, so an export covers exactly the
        // events those figures count.
        ActivityLogBounds bounds = new ActivityLogBounds(
                startOfDayUtc(range.from()), endExclusiveUtc(range.to()), sourceNames);
        // No area or search filter and a fixed date-time descending sort; system-wide entries stay
        // off whatever roles the caller holds.
        return new ActivityLogQuery(workspaceId, null, null,
                ActivityLogSort.DATE_TIME, SortDirection.DESC, 0, 0, false, bounds);
    }
    
    /** Returns the source names to restrict to; a selection covering every source type collapses
     *  to the empty set, meaning no source restriction. */
    private static Set<String> restrictedSourceNames(Set<ActivitySourceType> sources) {
        // If the filter resolves to every ActivitySourceType the result is the empty set; a single
        // type gives a one-element set of its name. Summary queries never collapse like this and
        // always get an explicit list.
        if (sources.containsAll(EnumSet.allOf(ActivitySourceType.class))) {
            return Set.of();
        }
        // The returned set is unmodifiable, as Set.of above also is.
        return sources.stream().map(Enum::name).collect(Collectors.toUnmodifiableSet());
    }
    
    /** Whether the current caller holds the {@link Roles.SystemRoles#SYSTEM_ADMIN} authority. */
    private static boolean callerIsSystemAdmin() {
        // Reads the thread-bound Spring Security context, so the result reflects whoever is
        // authenticated on the calling thread.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        
        if (authentication == null) {
            // Without an authentication the caller counts as a non-admin and system-wide rows are
            // excluded.
            return false;
        }
        
        String systemAdminAuthority = Roles.SystemRoles.SYSTEM_ADMIN.getAuthority();
        // Authority names are compared with exact string equality, so case matters.
        return authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(systemAdminAuthority::equals);
    }
    
    /** True when the search box carries a non-blank term. */
    private static boolean isSearching(String search) {
        // A whitespace-only term counts as no search, so getLogPage reuses the filtered count
        // instead of running a second query.
        return search != null && !search.isBlank();
    }
    
    /** Copies {@code query} with the search term cleared, keeping every other filter and the paging. */
    private static ActivityLogQuery withoutSearch(ActivityLogQuery query) {
        // Only the search term is cleared; area, sort, paging, system-wide flag and bounds are
        // kept, so the unfiltered total differs from the filtered one only by search.
        return new ActivityLogQuery(query.workspaceId(), query.area(), null, query.sort(), query.order(),
                query.offset(), query.pageSize(), query.includeSystemWide(), query.bounds());
    }
    
    /** Parses the {@code order} request param to a {@link SortDirection}, defaulting to
     *  {@link SortDirection#DESC}; an unsupported value raises {@link InvalidActivitySummaryRequestException}. */
    private static SortDirection resolveDirection(String order) {
        if (order == null || order.isBlank()) {
            // Null and blank both fall back to DESC, so leaving out the order parameter never
            // fails.
            return SortDirection.DESC;
        }
        try {
            return SortDirection.from(order);
        } catch (IllegalArgumentException e) {
            // The IllegalArgumentException is replaced by a domain exception with the raw value;
            // the original is not attached as its cause.
            throw new InvalidActivitySummaryRequestException("Unsupported sort order: " + order);
        }
    }
    
    /** Clamps the requested page size to {@code [1, MAX_PAGE_SIZE]}. */
    private static int clampPageSize(int pageSize) {
        // The lower bound comes first, then the upper: -3 becomes 1, 0 becomes 1, 200 stays 200
        // and 201 becomes 200.
        return Math.min(Math.max(pageSize, 1), MAX_PAGE_SIZE);
    }
    
    // ---------------------------------------------------------------- by area
    
    /**
     * Per-area usage counts for the current workspace and requested range/source.
     * <p>
     * Each product area carries a {@code total} and per-feature counts, sorted descending by total,
     * together with the workspace volume tiles, engagement figures and the legacy docs summary.
     */
    public ActivitySummaryByAreaResponseDto getByArea(String rangeParam, LocalDate fromParam, LocalDate toParam, String sourceParam) {
        // Resolves the current workspace, range and sources once; every query below reads the same
        // context.
        RequestContext ctx = buildRequestContext(rangeParam, fromParam, toParam, sourceParam);
        ProductAreaSummaries summaries = summariseProductAreas(ctx);
        
        // Active users and sign-ins are both limited to the request's source filter.
        ActivitySummaryByAreaResponseDto.EngagementDto engagement = buildEngagement(
                ctx.workspaceId(), ctx.from(), ctx.toExclusive(), ctx.sourceNames());
        
        // A null source parameter is echoed as "all"; workspace volume uses the same context
        // bounds as the areas.
        return new ActivitySummaryByAreaResponseDto(ctx.range(), canonicalSource(sourceParam), summaries.totalActions(), summaries.areas(),
                buildWorkspaceVolume(ctx), engagement, summaries.legacyVtDocs());
    }
    
    /**
     * Per-area usage counts for the given workspace and requested range/source. Sign-ins for the
     * engagement figures are counted across all sources, regardless of the source filter.
     */
    public ActivitySummaryByAreaResponseDto getByAreaForWorkspace(int workspaceId, String rangeParam,
            LocalDate fromParam, LocalDate toParam, String sourceParam) {
        // Same flow as getByArea, but for an explicit workspace id instead of the request context.
        RequestContext ctx = buildRequestContextForWorkspace(workspaceId, rangeParam, fromParam, toParam, sourceParam);
        ProductAreaSummaries summaries = summariseProductAreas(ctx);
        // Every source type's name, so sign-ins below are counted whatever the request's source
        // filter is.
        Set<String> allSourceNames = Arrays.stream(ActivitySourceType.values())
                .map(Enum::name)
                .collect(Collectors.toSet());
        // The five-argument overload: activity uses the filtered sources, sign-ins use all of
        // them.
        ActivitySummaryByAreaResponseDto.EngagementDto engagement = buildEngagement(
                ctx.workspaceId(), ctx.from(), ctx.toExclusive(), ctx.sourceNames(), allSourceNames);
        
        return new ActivitySummaryByAreaResponseDto(ctx.range(), canonicalSource(sourceParam), summaries.totalActions(), summaries.areas(),
                buildWorkspaceVolume(ctx), engagement, summaries.legacyVtDocs());
    }
    
    /** Shared summary context: resolved range and source names plus the UTC date bounds. */
    private record RequestContext(int workspaceId, ActivityRangeDto range, Set<String> sourceNames, OffsetDateTime from,
                                  OffsetDateTime toExclusive) {
    }
    
    /** Product-area usage summaries and totals shared by the by-area endpoints. */
    private record ProductAreaSummaries(List<ActivitySummaryByAreaResponseDto.AreaSummaryDto> areas, int totalActions,
                                        ActivitySummaryByAreaResponseDto.LegacyVtDocsDto legacyVtDocs) {
    }
    
    /** Shared area/sub-area usage row normalising the workspace and user aggregate queries. */
    private record AreaUsageRow(String area, UsageCount count) {
    }
    
    /**
     * Convenience wrapper that fills in the workspace from the current request context.
     */
    private RequestContext buildRequestContext(String rangeParam, LocalDate fromParam, LocalDate toParam, String sourceParam) {
        return buildRequestContextForWorkspace(currentWorkspaceId(), rangeParam, fromParam, toParam, sourceParam);
    }
    
    /**
     * Every current-workspace entry point gets its id through here, from ContextManager's current
     * context.
     */
    private static int currentWorkspaceId() {
        return ActivityWorkspace.requireWorkspaceId(ContextManager.getContext());
    }
    
    /** Resolves the range and source filter for the given workspace into the bounds and
     * source-name set each aggregation query uses. */
    private RequestContext buildRequestContextForWorkspace(int workspaceId, String rangeParam, LocalDate fromParam, LocalDate toParam,
            String sourceParam) {
        // The range is resolved before the source, so an invalid range is reported even when the
        // source is also invalid.
        ActivityRangeDto range = resolveRange(workspaceId, rangeParam, fromParam, toParam);

        Set<ActivitySourceType> sourceFilter = resolveSourceFilter(sourceParam);
        // Unlike restrictedSourceNames, a selection of every type is not collapsed to the empty
        // set; aggregation queries always get the full list of names.
        Set<String> sourceNames = sourceFilter.stream().map(Enum::name).collect(Collectors.toSet());
        OffsetDateTime from = startOfDayUtc(range.from());
        // Half-open upper bound: the start of the day after range.to(), so that whole last day is
        // included.
        OffsetDateTime toExclusive = endExclusiveUtc(range.to());
        return new RequestContext(workspaceId, range, sourceNames, from, toExclusive);
    }
    
    /** Counts product-area usage for the workspace, with the total over all areas and the legacy docs area. */
    private ProductAreaSummaries summariseProductAreas(RequestContext ctx) {
        // Sparse rows: only area and sub-area pairs that had events come back, each mapped to a
        // UsageCount with no action.
        List<AreaUsageRow> subAreaRows = repository.countByAreaAndSubArea(ctx.workspaceId(), ctx.from(), ctx.toExclusive(), ctx.sourceNames()).stream()
                .map(ActivitySummaryService::toUsageRow)
                .toList();
        // Contracts are queried again with the action kept, so their counts can also be told apart
        // by action.
        List<UsageCount> contractRows = repository.countByAreaSubAreaAndAction(ctx.workspaceId(), Area.CONTRACTS.name(), ctx.from(), ctx.toExclusive(), ctx.sourceNames()).stream()
                .map(row -> new UsageCount(row.subArea(), row.action(), row.count()))
                .toList();
        // Contract rows from the sub-area query are dropped here in favour of contractRows.
        Map<Area, List<UsageCount>> rowsByArea = usageRowsByArea(subAreaRows, contractRows);
        // Every area in PRODUCT_AREAS gets a summary, and an area with no rows gets an empty list
        // and so zero counts. The sort is stable, so totals A=5, B=0, C=5 come out as A, C, B.
        List<ActivitySummaryByAreaResponseDto.AreaSummaryDto> areas = PRODUCT_AREAS.stream().map(area -> toAreaSummary(area, rowsByArea.getOrDefault(area, List.of())))
                .sorted(Comparator.comparing(ActivitySummaryByAreaResponseDto.AreaSummaryDto::total).reversed())
                .toList();
        // The sum covers only PRODUCT_AREAS; rows for areas outside the catalog, or with unknown
        // names, never reach it.
        int totalActions = areas.stream().mapToInt(ActivitySummaryByAreaResponseDto.AreaSummaryDto::total).sum();
        // Requires VT_DOCS_LEGACY to be in PRODUCT_AREAS, otherwise orElseThrow raises
        // NoSuchElementException. The legacy area also stays in the list and in totalActions.
        ActivitySummaryByAreaResponseDto.AreaSummaryDto legacy = areas.stream().filter(area -> Area.VT_DOCS_LEGACY.name().equals(area.area())).findFirst()
                .orElseThrow();
        // The legacy figures are the same total and feature list as its entry in areas, repeated
        // in their own DTO.
        return new ProductAreaSummaries(areas, totalActions, new ActivitySummaryByAreaResponseDto.LegacyVtDocsDto(legacy.total(), legacy.features()));
    }
    
    // Small value adapters keep repository projection types out of the assembly code.
    private static AreaUsageRow toUsageRow(ActivitySummaryRepository.AreaSubAreaCount row) {
        // The action is null because the sub-area query has no action dimension.
        return new AreaUsageRow(row.area(), new UsageCount(row.subArea(), null, row.count()));
    }
    
    /**
     * Per-user twin of the adapter above; the user name is dropped because the caller has already
     * grouped rows by user.
     */
    private static AreaUsageRow toUsageRow(ActivitySummaryRepository.UserAreaSubAreaCount row) {
        return new AreaUsageRow(row.area(), new UsageCount(row.subArea(), null, row.count()));
    }
    
    /** Groups area rows by known area, taking the contracts area from its action-level rows only. */
    private static Map<Area, List<UsageCount>> usageRowsByArea(List<AreaUsageRow> subAreaRows, List<UsageCount> contractRows) {
        // An EnumMap keeps its keys in enum order and rejects unknown areas by type.
        Map<Area, List<UsageCount>> rowsByArea = new EnumMap<>(Area.class);
        
        for (AreaUsageRow row : subAreaRows) {
            // Unknown area strings come back as null and are skipped with a logged warning.
            Area area = parseArea(row.area());
            // CONTRACTS rows from the sub-area query are discarded so contracts are not counted
            // from both queries.
            if (area != null && area != Area.CONTRACTS) {
                rowsByArea.computeIfAbsent(area, ignored -> new ArrayList<>()).add(row.count());
            }
        }
        
        // Contracts need action detail, so the dedicated contract query supplies its only rows.
        rowsByArea.put(Area.CONTRACTS, contractRows);
        // CONTRACTS is always present, even as an empty list, while other areas appear only if
        // they had rows.
        return rowsByArea;
    }
    
    /** Builds one area summary from sparse area+sub-area rows and the canonical field catalog. */
    private static ActivitySummaryByAreaResponseDto.AreaSummaryDto toAreaSummary(Area area, List<UsageCount> rows) {
        // Each catalog field key is looked up in this map below, and the area total is computed
        // from the same map.
        Map<String, Integer> counts = UsageFieldCatalog.zeroFilledCounts(area, rows);
        // Features follow fieldsFor order, not count order, and rows whose keys match no catalog
        // field appear in no feature.
        List<ActivitySummaryByAreaResponseDto.FeatureCountDto> features = UsageFieldCatalog.fieldsFor(area).stream()
                .map(field -> new ActivitySummaryByAreaResponseDto.FeatureCountDto(field.key(), field.label(), counts.get(field.key())))
                .toList();
        
        // The total comes from UsageFieldCatalog.total over the same counts the features show, not
        // from summing the raw rows.
        return new ActivitySummaryByAreaResponseDto.AreaSummaryDto(area.name(), UsageFieldCatalog.areaLabel(area),
                UsageFieldCatalog.total(counts), features);
    }
    
    // Same as toAreaSummary, but built from the user response's nested DTO types.
    private static ActivitySummaryByUserResponseDto.AreaSummaryDto toUserAreaSummary(Area area, List<UsageCount> rows) {
        // Same counts, features and total as toAreaSummary, so by-user and by-area figures for the
        // same events line up.
        Map<String, Integer> counts = UsageFieldCatalog.zeroFilledCounts(area, rows);
        List<ActivitySummaryByUserResponseDto.FeatureCountDto> features = UsageFieldCatalog.fieldsFor(area).stream()
                .map(field -> new ActivitySummaryByUserResponseDto.FeatureCountDto(
                field.key(),
                field.label(),
                counts.get(field.key())))
                .toList();
        
        // Only the DTO types differ from toAreaSummary; any change to one summary rule has to be
        // made in both.
        return new ActivitySummaryByUserResponseDto.AreaSummaryDto(
                area.name(), UsageFieldCatalog.areaLabel(area), UsageFieldCatalog.total(counts), features);
    }
    
    /** Engagement where activity and sign-ins are counted from the same sources. */
    private ActivitySummaryByAreaResponseDto.EngagementDto buildEngagement(int workspaceId, OffsetDateTime from,
            OffsetDateTime toExclusive, Set<String> sourceNames) {
        // Activity and sign-ins share one source set, as used by getByArea.
        return buildEngagement(workspaceId, from, toExclusive, sourceNames, sourceNames);
    }

    /** Engagement figures for the window {@code from} (inclusive) to {@code toExclusive}:
     *  distinct active users in {@code activitySourceNames}, distinct users who signed in via
     *  {@code loginSourceNames}, workspace members, and members who did not sign in (never negative). */
    private ActivitySummaryByAreaResponseDto.EngagementDto buildEngagement(int workspaceId, OffsetDateTime from,
            OffsetDateTime toExclusive, Set<String> activitySourceNames, Set<String> loginSourceNames) {
        // Distinct actors with any activity from the activity sources within the window.
        int activeUsers = repository.countDistinctActors(workspaceId, from, toExclusive, activitySourceNames);
        int usersLoggedIn = repository.countDistinctLoginActors(workspaceId, from, toExclusive, loginSourceNames);
        int totalUsers = repository.countWorkspaceMembers(workspaceId);
        // Clamped at zero: 10 members with 12 distinct sign-ins gives 0, not -2.
        int usersNotLoggedIn = Math.max(totalUsers - usersLoggedIn, 0);
        // The constructor takes activeUsers, totalUsers, usersLoggedIn, usersNotLoggedIn in that
        // order, which differs from the order they are computed in above.
        return new ActivitySummaryByAreaResponseDto.EngagementDto(activeUsers, totalUsers, usersLoggedIn, usersNotLoggedIn);
    }
    
    /** Workspace volume tiles, counted by action and entity type:
     * <ul>
     *   <li>{@code Tracked opportunities} — {@code TRACK:OPPORTUNITY}.</li>
     *   <li>{@code Proposals started} — {@code CREATE:PROPOSAL}.</li>
     *   <li>{@code Misc Analyses Created} — {@code CREATE:MISC_ANALYSIS}.</li>
     * </ul>
     * A tile with no matching events reports {@code 0}. */
    private List<ActivitySummaryByAreaResponseDto.WorkspaceVolumeItemDto> buildWorkspaceVolume(RequestContext ctx) {
        // One grouped query returns counts per action and entity type; the three tiles below read
        // from it.
        List<ActivitySummaryRepository.ActionEntityCount> counts = repository.countByActionAndEntityType(
                ctx.workspaceId(), ctx.from(), ctx.toExclusive(), ctx.sourceNames());
        // Keys look like "CREATE:PROPOSAL"; toMap throws IllegalStateException if two rows share
        // an action and entity type.
        Map<String, Integer> byActionEntity = counts.stream()
                .collect(Collectors.toMap(c -> c.action() + ":" + c.entityType(), ActivitySummaryRepository.ActionEntityCount::count));
        
        List<ActivitySummaryByAreaResponseDto.WorkspaceVolumeItemDto> volume = new ArrayList<>();
        // A missing key yields 0, so every tile is always present.
        volume.add(new ActivitySummaryByAreaResponseDto.WorkspaceVolumeItemDto(
                "TRACKED_OPPORTUNITIES", "Tracked opportunities",
                byActionEntity.getOrDefault("TRACK:OPPORTUNITY", 0)));
        volume.add(new ActivitySummaryByAreaResponseDto.WorkspaceVolumeItemDto(
                "PROPOSALS_STARTED", "Proposals started",
                byActionEntity.getOrDefault("CREATE:PROPOSAL", 0)));
        volume.add(new ActivitySummaryByAreaResponseDto.WorkspaceVolumeItemDto(
                "ANALYSES_CREATED", "Misc Analyses Created",
                byActionEntity.getOrDefault("CREATE:MISC_ANALYSIS", 0)));
        // The tiles always come back in this fixed order, in a mutable list.
        return volume;
    }
    
    /** The source filter echoed back to the client: a null request param means "all sources". */
    private String canonicalSource(String sourceParam) {
        // Only null is replaced; a blank or any other value is echoed back exactly as sent.
        return sourceParam == null ? "all" : sourceParam;
    }
    
    // ---------------------------------------------------------------- by user
    
    /**
     * Per-user, per-area usage counts for the current workspace and requested range/source.
     * <p>
     * Feature counts use the same {@link UsageFieldCatalog} fields as {@link #getByArea}.
     */
    public ActivitySummaryByUserResponseDto getByUser(String rangeParam, LocalDate fromParam, LocalDate toParam, String sourceParam) {
        // Same context resolution as getByArea, for the current workspace.
        RequestContext ctx = buildRequestContext(rangeParam, fromParam, toParam, sourceParam);
        return summariseUsers(ctx, sourceParam);
    }
    
    /** Per-user, per-area usage for the given workspace and requested range/source. */
    public ActivitySummaryByUserResponseDto getByUserForWorkspace(int workspaceId, String rangeParam,
            LocalDate fromParam, LocalDate toParam, String sourceParam) {
        // Explicit-workspace variant; source filtering is the same as getByUser, with no
        // all-source override.
        RequestContext ctx = buildRequestContextForWorkspace(workspaceId, rangeParam, fromParam, toParam, sourceParam);
        return summariseUsers(ctx, sourceParam);
    }
    
    /** Builds the per-user payload for every workspace member, sorted descending by total. */
    private ActivitySummaryByUserResponseDto summariseUsers(RequestContext ctx, String sourceParam) {
        // Rows are grouped by user name; a user with no activity has no key and gets an empty list
        // below.
        Map<String, List<ActivitySummaryRepository.UserAreaSubAreaCount>> countsByActor = repository.countByUserAreaAndSubArea(
                ctx.workspaceId(), ctx.from(), ctx.toExclusive(), ctx.sourceNames()).stream()
                .collect(Collectors.groupingBy(ActivitySummaryRepository.UserAreaSubAreaCount::userName));
        // Contract rows per user with the action kept, grouped like the sub-area rows above.
        Map<String, List<ActivitySummaryRepository.UserSubAreaActionCount>> contractCountsByActor = repository.countByUserAreaSubAreaAndAction(
                ctx.workspaceId(), Area.CONTRACTS.name(), ctx.from(), ctx.toExclusive(), ctx.sourceNames()).stream()
                .collect(Collectors.groupingBy(ActivitySummaryRepository.UserSubAreaActionCount::userName));
        
        // The member list decides which rows exist: actors who are not members are dropped, and
        // members with no activity get all-zero rows.
        List<ActivitySummaryRepository.WorkspaceMember> members = repository.findWorkspaceMembers(ctx.workspaceId());
        // Sorted descending by total; the stable sort keeps member order among ties.
        List<ActivitySummaryByUserResponseDto.UserSummaryRowDto> users = members.stream()
                .map(member -> toUserRow(member, countsByActor.getOrDefault(member.userName(), List.of()),
                        contractCountsByActor.getOrDefault(member.userName(), List.of())))
                .sorted(Comparator.comparing(ActivitySummaryByUserResponseDto.UserSummaryRowDto::total).reversed())
                .toList();
                
        // periodDays is taken from the resolved range, so custom and preset ranges report it the
        // same way.
        return new ActivitySummaryByUserResponseDto(ctx.range(), canonicalSource(sourceParam), ctx.range().periodDays(), users);
    }
    
    /** One user's row: their per-area breakdown and their overall total (the sum of their areas). */
    private ActivitySummaryByUserResponseDto.UserSummaryRowDto toUserRow(ActivitySummaryRepository.WorkspaceMember member,
                                                                         List<ActivitySummaryRepository.UserAreaSubAreaCount> rows,
                                                                         List<ActivitySummaryRepository.UserSubAreaActionCount> contractRows) {
        // Reuses the workspace grouping path so a user's areas follow the same contracts and
        // unknown-area rules.
        List<AreaUsageRow> subAreaRows = rows.stream()
                .map(ActivitySummaryService::toUsageRow)
                .toList();
        List<UsageCount> contractUsage = contractRows.stream()
                .map(row -> new UsageCount(row.subArea(), row.action(), row.count()))
                .toList();
        Map<Area, List<UsageCount>> rowsByArea = usageRowsByArea(subAreaRows, contractUsage);
        // Every product area appears for every user, zero-filled and sorted descending by that
        // user's totals.
        List<ActivitySummaryByUserResponseDto.AreaSummaryDto> areas = PRODUCT_AREAS.stream().map(area -> toUserAreaSummary(area, rowsByArea.getOrDefault(area, List.of())))
                .sorted(Comparator.comparing(ActivitySummaryByUserResponseDto.AreaSummaryDto::total).reversed())
                .toList();
                
        // A user's total is the sum of their area totals, so the users' totals added up equal
        // totalActions for the same range and sources, counting members' activity only.
        int total = areas.stream().mapToInt(ActivitySummaryByUserResponseDto.AreaSummaryDto::total).sum();
        return new ActivitySummaryByUserResponseDto.UserSummaryRowDto(member.userName(), total, areas);
    }
}
