/*
 * Reads workspace usage metrics from the activity log with jOOQ, one SQL statement per public
 * method, and returns them as small records or id-keyed maps. A caller typically ranks and caps
 * active licensed workspaces with findCappedActiveWorkspaceIds, then passes those ids, one
 * half-open [from, to) window and one source set into the tally reads. Conditions derived from the
 * enum catalog are built once when the class loads and shared by every query. Whole-window reads
 * and their weekly or monthly siblings apply the same scoping, with the per-period ones sharing
 * inWindow and periodStart. Every read that takes workspace ids returns an empty result without
 * querying when the collection is empty.
 */
package com.calvitra.cloudusage.repository;

import com.calvitra.activitylog.catalog.SubAreaAction;
import com.calvitra.activitylog.catalog.UsageFieldCatalog;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.cloudusage.service.UsageBreakdown;
import com.calvitra.documentstore.db.Tables;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Name;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.springframework.stereotype.Repository;

/**
 * Reads cloud workspace usage from the activity log, joined to the workspace, licence and
 * workspace-user tables. Every read is scoped by the caller-supplied source names.
 */
@Repository
public class CloudUsageRepository {

    /**
     * Product areas whose activity backs the usage counts, derived from the {@link Area} names.
     * {@link #SUB_AREA_COUNTED_AREA_NAMES} narrows this further by dropping {@code CONTRACTS},
     * whose activity is counted separately by the contract-feature reads.
     */
    static final Set<String> PRODUCT_AREA_NAMES = Stream.of(Area.BD_CAPTURE, Area.PROPOSALS,
            Area.CONTRACTS, Area.MISC_ANALYSIS, Area.CONFIG, Area.VT_DOCS_LEGACY).map(Enum::name)
            .collect(Collectors.toSet());

    /**
     * The areas that contribute to {@link WorkspaceAreaCount} / {@link WorkspacePeriodAreaCount}:
     * every product area except {@code CONTRACTS}.
     */
    private static final Set<String> SUB_AREA_COUNTED_AREA_NAMES = PRODUCT_AREA_NAMES.stream()
            .filter(name -> !Area.CONTRACTS.name().equals(name)).collect(Collectors.toSet());

    /**
     * Matches the activity-log rows the usage metrics count: a row in one of
     * {@link UsageFieldCatalog#usageAreas()} whose (area, sub-area[, action]) matches one of the
     * matchers the catalog declares for that area.
     */
    private static final Condition COUNTED_BY_CATALOG = UsageFieldCatalog.usageAreas().stream()
            .map(CloudUsageRepository::countedIn).reduce(DSL.falseCondition(), Condition::or);

    /** Output alias for the reporting-period bucket. */
    private static final String PERIOD_START = "period_start";

    /**
     * The single jOOQ entry point every query runs through; beyond it the repository keeps only
     * static, load-time conditions, so no per-call state is carried between reads.
     */
    private final DSLContext dslContext;

    public CloudUsageRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /** Counted rows in one area: its area name ANDs an any-of over that area's {@link #matches}. */
    private static Condition countedIn(Area area) {
        // Gathers every matcher of every field the catalog lists for this area into one flat list.
        // A matcher repeated across fields only adds a redundant OR term and does not change which
        // rows match.
        List<Condition> fieldMatches = UsageFieldCatalog.fieldsFor(area).stream()
                .flatMap(field -> field.matchers().stream())
                .map(CloudUsageRepository::matches)
                .toList();
        // ANDing the area name keeps a matcher declared for one area from matching rows of another
        // area that reuse the same sub-area name.
        return Tables.ACTIVITY_LOG.AREA.eq(area.name())
                .and(DSL.or(fieldMatches));
    }

    /** A field matcher as SQL: the enum-anchored sub-area, plus the action when the matcher pins one. */
    private static Condition matches(SubAreaAction matcher) {
        // Compares against the enum constant's name(), so the stored sub_area text must equal that
        // name exactly for the row to count.
        Condition subArea = Tables.ACTIVITY_LOG.SUB_AREA.eq(matcher.subArea().name());
        // A matcher with a null action accepts any action in its sub-area. For example, (S, null)
        // matches every S row, while (S, LOGIN) matches only S rows whose action is LOGIN.
        return matcher.action() == null ? subArea
                : subArea.and(Tables.ACTIVITY_LOG.ACTION.eq(matcher.action().name()));
    }

    /**
     * The optional licence-type filter on {@code cloud_licenses.license_type}; without a filter it
     * is {@code DSL.trueCondition()}.
     */
    private Condition accountTypeCondition(Optional<String> licenseTypeName) {
        // A present name becomes license_type = name. An empty Optional yields trueCondition, so
        // the caller's AND leaves the filter inert and every licence type passes.
        return licenseTypeName.map(Tables.CLOUD_LICENSES.LICENSE_TYPE::eq).orElse(DSL.trueCondition());
    }

    /**
     * Up to {@code limit} active cloud workspace ids (optionally filtered by licence type), ordered
     * by most catalog-counted interactions in the window first, with workspace id breaking ties.
     */
    public List<Integer> findCappedActiveWorkspaceIds(OffsetDateTime fromInclusive, OffsetDateTime toExclusive,
            Set<String> sourceNames, Optional<String> licenseTypeName, int limit) {
        // A correlated scalar subquery: for each outer workspace row it counts catalog-matched
        // activity in [from, to) from the given sources. It refers to WORKSPACES.ID, so it only
        // works inside a query that selects from WORKSPACES. COUNT gives 0 for a workspace with no
        // matches, so that workspace still sorts (last) instead of dropping out.
        Field<Integer> activityTotal = dslContext.select(DSL.count())
                .from(Tables.ACTIVITY_LOG)
                .where(Tables.ACTIVITY_LOG.WORKSPACE_ID.eq(Tables.WORKSPACES.ID)
                        .and(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(COUNTED_BY_CATALOG)
                        .and(Tables.ACTIVITY_LOG.SOURCE.in(sourceNames)))
                .asField();
        // The inner join keeps only workspaces with a cloud licence row. Ordering by activity
        // descending, then id ascending, makes the cut at limit deterministic: with counts {7:5,
        // 3:5, 9:2} and limit 2 the result is [3, 7].
        return dslContext.select(Tables.WORKSPACES.ID)
                .from(Tables.WORKSPACES)
                .join(Tables.CLOUD_LICENSES)
                .on(Tables.CLOUD_LICENSES.WORKSPACE_ID.eq(Tables.WORKSPACES.ID))
                .where(Tables.WORKSPACES.ACTIVE.isTrue()
                        .and(accountTypeCondition(licenseTypeName)))
                .orderBy(activityTotal.desc(), Tables.WORKSPACES.ID.asc())
                .limit(limit)
                .fetch(Tables.WORKSPACES.ID);
    }

    /**
     * How many active workspaces have a cloud licence, optionally filtered by licence type — the
     * same scope as {@link #findCappedActiveWorkspaceIds}.
     */
    public int countActiveCloudWorkspaces(Optional<String> licenseTypeName) {
        // The join and predicate mirror findCappedActiveWorkspaceIds. Change both together, or the
        // count and the capped id list will describe different workspace populations.
        Integer count = dslContext.selectCount()
                .from(Tables.WORKSPACES)
                .join(Tables.CLOUD_LICENSES)
                .on(Tables.CLOUD_LICENSES.WORKSPACE_ID.eq(Tables.WORKSPACES.ID))
                .where(Tables.WORKSPACES.ACTIVE.isTrue()
                        .and(accountTypeCondition(licenseTypeName)))
                .fetchOne(0, Integer.class);
        // COUNT always returns one row, so fetchOne yields a value here. The null branch is only a
        // guard that maps the absent case to 0.
        return count == null ? 0 : count;
    }

    /**
     * Earliest event timestamp present in {@code activity_log} across every source, area and
     * workspace. Empty when the table is empty.
     */
    public Optional<OffsetDateTime> findEarliestEventTimestamp() {
        // MIN over an empty table returns SQL NULL, which ofNullable turns into an empty Optional.
        // No source, area or time filter is applied, unlike the other reads.
        return Optional.ofNullable(dslContext
                .select(DSL.min(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP))
                .from(Tables.ACTIVITY_LOG)
                .fetchOne(0, OffsetDateTime.class));
    }

    /**
     * Per-workspace account facts for the supplied ids — workspace name, licence type, expiry
     * date, and total licences in one read. Workspaces without a cloud licence drop out via the
     * join.
     */
    public List<WorkspaceAccountFacts> findAccountFacts(Collection<Integer> workspaceIds) {
        // Returning early skips the round trip and never builds an IN over an empty list.
        if (workspaceIds.isEmpty()) {
            return List.of();
        }
        // Ids with no workspace or licence row are simply absent, so the result can be shorter
        // than the input and is not in input order. The record's int and short components require
        // ID and NUMBER_USERS to be non-null.
        return dslContext
                .select(Tables.WORKSPACES.ID,
                        Tables.WORKSPACES.WORKSPACE_NAME,
                        Tables.CLOUD_LICENSES.LICENSE_TYPE,
                        Tables.CLOUD_LICENSES.EXPIRY_DATE,
                        Tables.CLOUD_LICENSES.NUMBER_USERS)
                .from(Tables.WORKSPACES)
                .join(Tables.CLOUD_LICENSES)
                .on(Tables.CLOUD_LICENSES.WORKSPACE_ID.eq(Tables.WORKSPACES.ID))
                .where(Tables.WORKSPACES.ID.in(workspaceIds))
                .fetch(raw -> new WorkspaceAccountFacts(
                        raw.get(Tables.WORKSPACES.ID),
                        raw.get(Tables.WORKSPACES.WORKSPACE_NAME),
                        raw.get(Tables.CLOUD_LICENSES.LICENSE_TYPE),
                        raw.get(Tables.CLOUD_LICENSES.EXPIRY_DATE),
                        raw.get(Tables.CLOUD_LICENSES.NUMBER_USERS)));
    }

    /**
     * Per (workspace, area, subArea) event tallies across the supplied workspaces in the supplied
     * window. Scoped to {@link #SUB_AREA_COUNTED_AREA_NAMES} and the supplied sources.
     */
    public List<WorkspaceAreaCount> countByWorkspaceAreaAndSubArea(Collection<Integer> workspaceIds,
                                                                   OffsetDateTime fromInclusive,
                                                                   OffsetDateTime toExclusive,
                                                                   Set<String> sourceNames) {
        // Same empty-input short circuit as the other id-scoped reads.
        if (workspaceIds.isEmpty()) {
            return List.of();
        }
        // Filters by the area list, not COUNTED_BY_CATALOG, so sub-areas and actions the catalog
        // does not declare are still tallied. Three PROPOSALS rows with sub-area A and one with
        // sub-area B for workspace 5 give two records, with counts 3 and 1. Index 3 is the
        // zero-based position of count() in the select list, so reordering the columns means
        // updating it.
        return dslContext
                .select(Tables.ACTIVITY_LOG.WORKSPACE_ID,
                        Tables.ACTIVITY_LOG.AREA,
                        Tables.ACTIVITY_LOG.SUB_AREA,
                        DSL.count())
                .from(Tables.ACTIVITY_LOG)
                .where(Tables.ACTIVITY_LOG.WORKSPACE_ID.in(workspaceIds)
                        .and(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(Tables.ACTIVITY_LOG.AREA.in(SUB_AREA_COUNTED_AREA_NAMES))
                        .and(Tables.ACTIVITY_LOG.SOURCE.in(sourceNames)))
                .groupBy(Tables.ACTIVITY_LOG.WORKSPACE_ID,
                        Tables.ACTIVITY_LOG.AREA,
                        Tables.ACTIVITY_LOG.SUB_AREA)
                .fetch(raw -> new WorkspaceAreaCount(
                        raw.get(Tables.ACTIVITY_LOG.WORKSPACE_ID),
                        raw.get(Tables.ACTIVITY_LOG.AREA),
                        raw.get(Tables.ACTIVITY_LOG.SUB_AREA),
                        raw.get(3, Integer.class)));
    }

    /**
     * Per (workspace, subArea, action) tallies for {@code area = 'CONTRACTS'} across the supplied
     * workspaces in the supplied window and sources.
     */
    public List<WorkspaceContractFeatureCount> countContractFeaturesByWorkspace(Collection<Integer> workspaceIds,
                                                                                OffsetDateTime fromInclusive,
                                                                                OffsetDateTime toExclusive,
                                                                                Set<String> sourceNames) {
        // Empty ids give an empty list with no query.
        if (workspaceIds.isEmpty()) {
            return List.of();
        }
        // Only CONTRACTS rows, grouped by action as well as sub-area, so each (subArea, action)
        // pair gets its own tally. No catalog matcher is applied. The count is read at zero-based
        // index 3.
        return dslContext
                .select(Tables.ACTIVITY_LOG.WORKSPACE_ID,
                        Tables.ACTIVITY_LOG.SUB_AREA,
                        Tables.ACTIVITY_LOG.ACTION,
                        DSL.count())
                .from(Tables.ACTIVITY_LOG)
                .where(Tables.ACTIVITY_LOG.WORKSPACE_ID.in(workspaceIds)
                        .and(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(Tables.ACTIVITY_LOG.AREA.eq(Area.CONTRACTS.name()))
                        .and(Tables.ACTIVITY_LOG.SOURCE.in(sourceNames)))
                .groupBy(Tables.ACTIVITY_LOG.WORKSPACE_ID,
                        Tables.ACTIVITY_LOG.SUB_AREA,
                        Tables.ACTIVITY_LOG.ACTION)
                .fetch(raw -> new WorkspaceContractFeatureCount(
                        raw.get(Tables.ACTIVITY_LOG.WORKSPACE_ID),
                        raw.get(Tables.ACTIVITY_LOG.SUB_AREA),
                        raw.get(Tables.ACTIVITY_LOG.ACTION),
                        raw.get(3, Integer.class)));
    }

    /**
     * Per-workspace sign-in counts: rows with {@code activity_log.action = LOGIN} in the window,
     * scoped to the supplied sources.
     */
    public Map<Integer, Integer> countSignInsByWorkspace(Collection<Integer> workspaceIds,
                                                         OffsetDateTime fromInclusive,
                                                         OffsetDateTime toExclusive,
                                                         Set<String> sourceNames) {
        // No ids means no sign-in counts at all.
        if (workspaceIds.isEmpty()) {
            return Map.of();
        }
        // Counts every LOGIN row in any area, so repeated sign-ins by one user all add up.
        // Grouping by workspace gives fetchMap unique keys. A workspace with no sign-ins in the
        // window is missing from the map rather than mapped to 0.
        return dslContext
                .select(Tables.ACTIVITY_LOG.WORKSPACE_ID, DSL.count())
                .from(Tables.ACTIVITY_LOG)
                .where(Tables.ACTIVITY_LOG.WORKSPACE_ID.in(workspaceIds)
                        .and(Tables.ACTIVITY_LOG.ACTION.eq(ActionType.LOGIN.name()))
                        .and(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(Tables.ACTIVITY_LOG.SOURCE.in(sourceNames)))
                .groupBy(Tables.ACTIVITY_LOG.WORKSPACE_ID)
                .fetchMap(Tables.ACTIVITY_LOG.WORKSPACE_ID, r -> r.get(1, Integer.class));
    }

    /**
     * Per-workspace active-member count: the number of distinct workspace members who signed in
     * ({@code activity_log.action = LOGIN}) in the window. The join to {@code workspace_users} on
     * the actor's user name keeps only actors who are members of that workspace.
     */
    public Map<Integer, Integer> countLicencesUsedByWorkspace(Collection<Integer> workspaceIds,
                                                              OffsetDateTime fromInclusive,
                                                              OffsetDateTime toExclusive,
                                                              Set<String> sourceNames) {
        // Same early empty return as the other per-workspace maps.
        if (workspaceIds.isEmpty()) {
            return Map.of();
        }
        // The inner join on (user name, workspace) drops sign-ins by actors not listed as members
        // of that workspace. countDistinct then counts each member once: user A signing in four
        // times, user B once and a non-member twice gives 2. Duplicate membership rows cannot
        // inflate the result, because the count is distinct.
        return dslContext
                .select(Tables.ACTIVITY_LOG.WORKSPACE_ID,
                        DSL.countDistinct(Tables.ACTIVITY_LOG.ACTOR_USER_NAME))
                .from(Tables.ACTIVITY_LOG)
                .join(Tables.WORKSPACE_USERS)
                .on(Tables.WORKSPACE_USERS.USER_NAME.eq(Tables.ACTIVITY_LOG.ACTOR_USER_NAME)
                        .and(Tables.WORKSPACE_USERS.WORKSPACE_ID.eq(Tables.ACTIVITY_LOG.WORKSPACE_ID)))
                .where(Tables.ACTIVITY_LOG.WORKSPACE_ID.in(workspaceIds)
                        .and(Tables.ACTIVITY_LOG.ACTION.eq(ActionType.LOGIN.name()))
                        .and(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(Tables.ACTIVITY_LOG.SOURCE.in(sourceNames)))
                .groupBy(Tables.ACTIVITY_LOG.WORKSPACE_ID)
                .fetchMap(Tables.ACTIVITY_LOG.WORKSPACE_ID, r -> r.get(1, Integer.class));
    }

    /**
     * Per (workspace, periodStart, area, subArea) tallies, bucketed to the requested breakdown —
     * the weekly/monthly sibling of {@link #countByWorkspaceAreaAndSubArea}.
     */
    public List<WorkspacePeriodAreaCount> countByWorkspacePeriodAreaAndSubArea(Collection<Integer> workspaceIds,
                                                                               OffsetDateTime fromInclusive,
                                                                               OffsetDateTime toExclusive,
                                                                               Set<String> sourceNames,
                                                                               UsageBreakdown breakdown) {
        // Checked before periodStart, so an empty id list returns even when breakdown is NONE.
        if (workspaceIds.isEmpty()) {
            return List.of();
        }
        // Built once and reused in the select, groupBy and mapper, so all three refer to the same
        // aliased expression. NONE throws here, before any SQL is sent.
        Field<LocalDate> periodStart = periodStart(breakdown);
        // Same area scope as countByWorkspaceAreaAndSubArea, so summing the buckets of one
        // (workspace, area, subArea) gives that read's total for the same window. The count sits
        // at index 4, after the four grouped columns.
        return dslContext
                .select(Tables.ACTIVITY_LOG.WORKSPACE_ID,
                        periodStart,
                        Tables.ACTIVITY_LOG.AREA,
                        Tables.ACTIVITY_LOG.SUB_AREA,
                        DSL.count())
                .from(Tables.ACTIVITY_LOG)
                .where(inWindow(workspaceIds, fromInclusive, toExclusive, sourceNames)
                        .and(Tables.ACTIVITY_LOG.AREA.in(SUB_AREA_COUNTED_AREA_NAMES)))
                .groupBy(Tables.ACTIVITY_LOG.WORKSPACE_ID, periodStart,
                        Tables.ACTIVITY_LOG.AREA, Tables.ACTIVITY_LOG.SUB_AREA)
                .fetch(raw -> new WorkspacePeriodAreaCount(
                        raw.get(Tables.ACTIVITY_LOG.WORKSPACE_ID),
                        raw.get(periodStart),
                        raw.get(Tables.ACTIVITY_LOG.AREA),
                        raw.get(Tables.ACTIVITY_LOG.SUB_AREA),
                        raw.get(4, Integer.class)));
    }

    /**
     * Per (workspace, periodStart, subArea, action) tallies for {@code area = 'CONTRACTS'} — the
     * weekly/monthly sibling of {@link #countContractFeaturesByWorkspace}.
     */
    public List<WorkspacePeriodContractFeatureCount> countContractFeaturesByWorkspacePeriod(Collection<Integer> workspaceIds,
                                                                                            OffsetDateTime fromInclusive,
                                                                                            OffsetDateTime toExclusive,
                                                                                            Set<String> sourceNames,
                                                                                            UsageBreakdown breakdown) {
        // Returns before the breakdown is checked.
        if (workspaceIds.isEmpty()) {
            return List.of();
        }
        // Shared bucket expression; throws for NONE.
        Field<LocalDate> periodStart = periodStart(breakdown);
        // Mirrors countContractFeaturesByWorkspace per bucket: CONTRACTS rows only, grouped by
        // sub-area and action within each period, with the count at index 4.
        return dslContext
                .select(Tables.ACTIVITY_LOG.WORKSPACE_ID,
                        periodStart,
                        Tables.ACTIVITY_LOG.SUB_AREA,
                        Tables.ACTIVITY_LOG.ACTION,
                        DSL.count())
                .from(Tables.ACTIVITY_LOG)
                .where(inWindow(workspaceIds, fromInclusive, toExclusive, sourceNames)
                        .and(Tables.ACTIVITY_LOG.AREA.eq(Area.CONTRACTS.name())))
                .groupBy(Tables.ACTIVITY_LOG.WORKSPACE_ID, periodStart,
                        Tables.ACTIVITY_LOG.SUB_AREA, Tables.ACTIVITY_LOG.ACTION)
                .fetch(raw -> new WorkspacePeriodContractFeatureCount(
                        raw.get(Tables.ACTIVITY_LOG.WORKSPACE_ID),
                        raw.get(periodStart),
                        raw.get(Tables.ACTIVITY_LOG.SUB_AREA),
                        raw.get(Tables.ACTIVITY_LOG.ACTION),
                        raw.get(4, Integer.class)));
    }

    /**
     * Per (workspace, periodStart) sign-in counts — the same {@code LOGIN} definition as
     * {@link #countSignInsByWorkspace}, split into weekly/monthly buckets.
     */
    public List<WorkspacePeriodCount> countSignInsByWorkspacePeriod(Collection<Integer> workspaceIds,
                                                                    OffsetDateTime fromInclusive,
                                                                    OffsetDateTime toExclusive,
                                                                    Set<String> sourceNames,
                                                                    UsageBreakdown breakdown) {
        // Empty ids return before any validation or query.
        if (workspaceIds.isEmpty()) {
            return List.of();
        }
        // The same aliased bucket feeds the select, groupBy and raw.get, so the record's
        // periodStart matches the grouping key.
        Field<LocalDate> periodStart = periodStart(breakdown);
        // Each LOGIN row lands in exactly one bucket, so a workspace's buckets sum to its
        // countSignInsByWorkspace value for the same window and sources. Buckets with no sign-ins
        // produce no record.
        return dslContext
                .select(Tables.ACTIVITY_LOG.WORKSPACE_ID, periodStart, DSL.count())
                .from(Tables.ACTIVITY_LOG)
                .where(inWindow(workspaceIds, fromInclusive, toExclusive, sourceNames)
                        .and(Tables.ACTIVITY_LOG.ACTION.eq(ActionType.LOGIN.name())))
                .groupBy(Tables.ACTIVITY_LOG.WORKSPACE_ID, periodStart)
                .fetch(raw -> new WorkspacePeriodCount(
                        raw.get(Tables.ACTIVITY_LOG.WORKSPACE_ID),
                        raw.get(periodStart),
                        raw.get(2, Integer.class)));
    }

    /**
     * Per (workspace, periodStart) active-member counts — the same sign-in-derived distinct-member
     * definition as {@link #countLicencesUsedByWorkspace}, split into weekly/monthly buckets.
     */
    public List<WorkspacePeriodCount> countLicencesUsedByWorkspacePeriod(Collection<Integer> workspaceIds,
                                                                         OffsetDateTime fromInclusive,
                                                                         OffsetDateTime toExclusive,
                                                                         Set<String> sourceNames,
                                                                         UsageBreakdown breakdown) {
        // Empty ids give an empty list with no query.
        if (workspaceIds.isEmpty()) {
            return List.of();
        }
        // Bucket expression shared by select, groupBy and mapping.
        Field<LocalDate> periodStart = periodStart(breakdown);
        // Distinct members are counted per bucket. A member who signs in during two different
        // weeks counts once in each week, so the buckets sum to 2, while
        // countLicencesUsedByWorkspace reports 1 for the whole window.
        return dslContext
                .select(Tables.ACTIVITY_LOG.WORKSPACE_ID,
                        periodStart,
                        DSL.countDistinct(Tables.ACTIVITY_LOG.ACTOR_USER_NAME))
                .from(Tables.ACTIVITY_LOG)
                .join(Tables.WORKSPACE_USERS)
                .on(Tables.WORKSPACE_USERS.USER_NAME.eq(Tables.ACTIVITY_LOG.ACTOR_USER_NAME)
                        .and(Tables.WORKSPACE_USERS.WORKSPACE_ID.eq(Tables.ACTIVITY_LOG.WORKSPACE_ID)))
                .where(inWindow(workspaceIds, fromInclusive, toExclusive, sourceNames)
                        .and(Tables.ACTIVITY_LOG.ACTION.eq(ActionType.LOGIN.name())))
                .groupBy(Tables.ACTIVITY_LOG.WORKSPACE_ID, periodStart)
                .fetch(raw -> new WorkspacePeriodCount(
                        raw.get(Tables.ACTIVITY_LOG.WORKSPACE_ID),
                        raw.get(periodStart),
                        raw.get(2, Integer.class)));
    }

    /** The scope every per-period tally shares: workspace set + [from, to) window + source filter. */
    private static Condition inWindow(Collection<Integer> workspaceIds,
                                      OffsetDateTime fromInclusive,
                                      OffsetDateTime toExclusive,
                                      Set<String> sourceNames) {
        // The window is half-open. An event stamped exactly at toExclusive belongs to the next
        // window, so adjacent windows never count it twice.
        return Tables.ACTIVITY_LOG.WORKSPACE_ID.in(workspaceIds)
                .and(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                .and(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                .and(Tables.ACTIVITY_LOG.SOURCE.in(sourceNames));
    }

    /**
     * The UTC date the event's week/month starts on: {@code EVENT_TIMESTAMP} is read in UTC, then
     * {@code date_trunc} snaps it to the period and it is cast to a date. Aliased as
     * {@link #PERIOD_START}. The unit comes from a fixed enum mapping, so the inlined literal is
     * safe.
     */
    private static Field<LocalDate> periodStart(UsageBreakdown breakdown) {
        // DSL.inline writes the unit into the SQL as a literal. Converting to UTC before
        // date_trunc makes bucket edges independent of the session time zone. In PostgreSQL,
        // 'week' truncates to Monday, so an event at Sunday 22:00 at offset -05:00 (Monday 03:00
        // UTC) falls in the week starting that Monday.
        return DSL.field("cast(date_trunc({0}, {1} at time zone 'UTC') as date)",
                        SQLDataType.LOCALDATE, DSL.inline(truncationUnit(breakdown)),
                        Tables.ACTIVITY_LOG.EVENT_TIMESTAMP)
                .as(PERIOD_START);
    }

    /**
     * Maps the breakdown to a date_trunc unit name. It is called only from periodStart.
     */
    private static String truncationUnit(UsageBreakdown breakdown) {
        // A switch expression over the enum with no default, so adding a UsageBreakdown constant
        // without a case here stops this from compiling.
        return switch (breakdown) {
            // date_trunc unit names, passed verbatim as the first argument of the SQL expression.
            case WEEKLY -> "week";
            // A month bucket starts on the first day of that month in UTC.
            case MONTHLY -> "month";
            // NONE has no bucket to group by, so every per-period read rejects it with this
            // exception.
            case NONE -> throw new IllegalArgumentException(
                    "A period count needs a weekly or monthly breakdown");
        };
    }

    /**
     * Per-workspace last-active timestamp from the latest {@code activity_log} LOGIN per workspace
     * in the supplied sources; null for a workspace with no such sign-in.
     */
    public Map<Integer, OffsetDateTime> findLastActiveByWorkspace(Collection<Integer> workspaceIds,
                                                                  Set<String> sourceNames) {
        // An empty id set returns an empty map, not a map of nulls.
        if (workspaceIds.isEmpty()) {
            return Map.of();
        }
        // One Name object serves as both the alias inside the subquery and the lookup key outside,
        // so the two always agree.
        Name lastActiveName = DSL.name("last_active");
        // LATERAL lets the subquery refer to WORKSPACES.ID from the outer FROM. The maximum spans
        // every LOGIN from the given sources with no time window, so the value can predate any
        // reporting window. An aggregate without GROUP BY always returns exactly one row, holding
        // NULL when there are no sign-ins.
        Table<?> lastLogin = DSL.lateral(dslContext
                .select(DSL.max(Tables.ACTIVITY_LOG.EVENT_TIMESTAMP).as(lastActiveName))
                .from(Tables.ACTIVITY_LOG)
                .where(Tables.ACTIVITY_LOG.WORKSPACE_ID.eq(Tables.WORKSPACES.ID)
                        .and(Tables.ACTIVITY_LOG.ACTION.eq(ActionType.LOGIN.name()))
                        .and(Tables.ACTIVITY_LOG.SOURCE.in(sourceNames))))
                .asTable("last_login");
        // Because the lateral always yields one row, joining on true keeps each matched workspace
        // exactly once, which gives fetchMap unique keys. Ids with no workspaces row are absent
        // from the map, while workspaces with no sign-in map to null.
        return dslContext
                .select(
                        Tables.WORKSPACES.ID,
                        lastLogin.field(lastActiveName, OffsetDateTime.class))
                .from(Tables.WORKSPACES)
                .leftJoin(lastLogin).on(DSL.trueCondition())
                .where(Tables.WORKSPACES.ID.in(workspaceIds))
                .fetchMap(Tables.WORKSPACES.ID,
                        r -> r.get(lastLogin.field(lastActiveName, OffsetDateTime.class)));
    }

    /** Per-workspace account facts: name, licence type, expiry date and total licences. */
    public record WorkspaceAccountFacts(
            int workspaceId,
            String workspaceName,
            String licenseType,
            LocalDate expiryDate,
            short totalLicences) {
    }

    /** Per (workspaceId, area, subArea) event tally. */
    public record WorkspaceAreaCount(
            int workspaceId,
            String area,
            String subArea,
            int count) {
    }

    /** Per (workspaceId, subArea, action) tally over contract activity. */
    public record WorkspaceContractFeatureCount(
            int workspaceId,
            String subArea,
            String action,
            int count) {
    }

    /** Per (workspaceId, periodStart, area, subArea) event tally for the weekly/monthly read. */
    public record WorkspacePeriodAreaCount(
            int workspaceId,
            LocalDate periodStart,
            String area,
            String subArea,
            int count) {
    }

    /** Per (workspaceId, periodStart, subArea, action) tally over contract activity, weekly/monthly. */
    public record WorkspacePeriodContractFeatureCount(
            int workspaceId,
            LocalDate periodStart,
            String subArea,
            String action,
            int count) {
    }

    /** Per (workspaceId, periodStart) scalar (sign-ins / licences used) for the weekly/monthly read. */
    public record WorkspacePeriodCount(
            int workspaceId,
            LocalDate periodStart,
            int count) {
    }
}
