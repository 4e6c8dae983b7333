/*
 * Answers AI usage summary and CSV export requests, each in a read-only transaction and in a fixed
 * order. It reads the clock once, derives the retention cutoff, and resolves the viewer from the
 * request context, which may reject the request. It then builds the repository scope, resolves the
 * date range in UTC, works out how much of that range the retention window covers, and only then
 * queries the grouped cells. The resulting LlmUsageReport is either summarized into a response DTO
 * or formatted as CSV, so both outputs come from the same query.
 */
package com.calvitra.llmusage.report;

import com.calvitra.activitylog.dto.ActivityRangeDto;
import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.activitylog.exception.InvalidActivitySummaryRequestException;
import com.calvitra.activitylog.util.ActivityDateRanges;
import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;
import com.calvitra.llmusage.LlmCallSource;
import com.calvitra.llmusage.report.dto.LlmUsageSummaryResponseDto;
import com.calvitra.llmusage.store.LlmUsageProperties;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds the AI usage report: resolves who is looking, the requested range and the retention
 * window, and reads the matching usage.
 */
@Service
public class LlmUsageReportService {

    private final LlmUsageReportRepository repository;
    private final LlmUsageProperties properties;
    private final Clock clock;

    /** Uses the system UTC clock. */
    @Autowired
    public LlmUsageReportService(LlmUsageReportRepository repository, LlmUsageProperties properties) {
        this(repository, properties, Clock.systemUTC());
    }

    /**
     * Takes the clock so the cutoff and today can be pinned to a fixed instant.
     */
    LlmUsageReportService(
            LlmUsageReportRepository repository, LlmUsageProperties properties, Clock clock) {
        this.repository = repository;
        this.properties = properties;
        this.clock = clock;
    }

    @Transactional(readOnly = true)
    public LlmUsageSummaryResponseDto getSummary(
            String rangeId, LocalDate from, LocalDate to, String source, String user) {
        return summarize(buildReport(rangeId, from, to, source, user));
    }

    @Transactional(readOnly = true)
    public String exportCsv(
            String rangeId, LocalDate from, LocalDate to, String source, String user) throws IOException {
        return LlmUsageCsv.format(buildReport(rangeId, from, to, source, user));
    }

    /** Whether the current viewer has any retained usage, across all sources. */
    @Transactional(readOnly = true)
    public boolean hasRetainedUsage() {
        // With no requested user, a viewer without workspace rights gets their own rows, and one
        // with rights gets the whole workspace.
        Instant now = clock.instant();
        OffsetDateTime retainedSince = retainedSince(now);
        LlmUsageViewer viewer = resolveViewer(null, retainedSince);
        return repository.findEarliestOccurredAt(scopeFor(viewer, null, retainedSince)).isPresent();
    }

    /** Resolves the viewer, the range and the retention window before any usage rows are read. */
    LlmUsageReport buildReport(
            String rangeId, LocalDate from, LocalDate to, String source, String user) {
        // One instant feeds both the cutoff and today, so a request running across UTC midnight
        // cannot get two different days.
        Instant now = clock.instant();
        // With 90 retention days and now at 10:00 UTC, the cutoff is 10:00 UTC ninety days
        // earlier, so events from earlier that day fall outside.
        OffsetDateTime retainedSince = retainedSince(now);
        // The viewer is resolved before the scope, so viewer errors are thrown before an unknown
        // source is reported.
        LlmUsageViewer viewer = resolveViewer(user, retainedSince);
        LlmUsageReportScope scope = scopeFor(viewer, source, retainedSince);
        LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
        // The earliest day is passed as a supplier, so its query runs only if
        // LlmUsageRanges.resolve calls it.
        ActivityRangeDto resolved = LlmUsageRanges.resolve(
                rangeId, from, to, today, () -> earliestRetainedDay(scope, today));
        LlmUsageSummaryResponseDto.RetentionDto retention = LlmUsageRanges.retentionFor(
                resolved, retainedSince, properties.getRetentionDays());
        // No query when the retention window covers none of the range.
        List<LlmUsageCell> cells = LlmUsageRanges.coversAnything(retention)
                ? repository.sumByUserFeatureAndProvider(
                        scope, retention.coveredFrom(), retention.coveredToExclusive())
                : List.of();
        // A null source is labelled "all" in the report.
        return new LlmUsageReport(resolved, source == null ? "all" : source, viewer, retention, cells);
    }

    private OffsetDateTime retainedSince(Instant now) {
        // Duration.ofDays counts whole 24-hour units back from the exact instant, not from
        // midnight.
        return OffsetDateTime.ofInstant(
                now.minus(Duration.ofDays(properties.getRetentionDays())), ZoneOffset.UTC);
    }

    private static LlmUsageReportScope scopeFor(
            LlmUsageViewer viewer, String source, OffsetDateTime retainedSince) {
        return new LlmUsageReportScope(
                viewer.workspaceId(), viewer.userName(), viewer.scope().includesSystemHealth(),
                resolveSources(source), retainedSince);
    }

    private LlmUsageViewer resolveViewer(String requestedUser, OffsetDateTime retainedSince) {
        Context context = ContextManager.getContext();
        // A blank username is rejected just like a missing context or workspace.
        if (context == null || context.getWorkspaceId() == null || StringUtils.isBlank(context.getUsername())) {
            throw new InvalidActivitySummaryRequestException("AI usage needs a current workspace");
        }

        int workspaceId = context.getWorkspaceId();
        // For callers without workspace rights, naming any user, even themselves, is rejected.
        if (!LlmUsageCaller.canSeeWorkspace()) {
            // Without workspace rights a caller sees only their own usage.
            if (requestedUser != null) {
                throw new InvalidActivitySummaryRequestException(
                        "Only a licensed user can view another user's AI usage");
            }
            return LlmUsageViewer.own(workspaceId, context.getUsername());
        }
        if (requestedUser == null) {
            return LlmUsageViewer.workspace(workspaceId);
        }
        // A user who has left the workspace can still be viewed while they have retained events.
        // The name is matched regardless of case and kept as it was requested.
        if (!repository.isMemberOrHasUsage(workspaceId, requestedUser, retainedSince)) {
            throw new InvalidActivitySummaryRequestException("Unknown user in this workspace: " + requestedUser);
        }
        return LlmUsageViewer.workspaceUser(workspaceId, requestedUser);
    }

    /** The stored call source names for a requested activity source. */
    private static Set<String> resolveSources(String source) {
        // Each requested source type maps to an LlmCallSource and is stored by enum name;
        // duplicates collapse in the set.
        Set<ActivitySourceType> requestSources = ActivityDateRanges.sourceTypesFor(source)
                .orElseThrow(() -> new InvalidActivitySummaryRequestException("Unknown source: " + source));
        return requestSources.stream()
                .map(LlmCallSource::of)
                .map(Enum::name)
                .collect(Collectors.toSet());
    }

    /** The first UTC day that holds anything in scope; today when nothing does. */
    private LocalDate earliestRetainedDay(LlmUsageReportScope scope, LocalDate today) {
        // The timestamp is shifted to UTC before taking the date, so the day agrees with today,
        // which is also a UTC date.
        return repository.findEarliestOccurredAt(scope)
                .map(earliest -> earliest.withOffsetSameInstant(ZoneOffset.UTC).toLocalDate())
                .orElse(today);
    }

    private static LlmUsageSummaryResponseDto summarize(LlmUsageReport report) {
        LlmUsageViewScope scope = report.viewer().scope();
        List<LlmUsageCell> attributed = report.attributedCells();
        // System health is reported only for scopes that include it.
        LlmUsageSummaryResponseDto.TotalsDto systemHealth = scope.includesSystemHealth()
                ? report.systemHealthTally().toDto()
                : null;
        // Per-user rows only in the workspace admin view.
        List<LlmUsageSummaryResponseDto.UserUsageDto> byUser = scope.isWorkspaceAdminView()
                ? LlmUsageReport.tallyBy(attributed, LlmUsageCell::userName).entrySet().stream()
                        .map(entry -> new LlmUsageSummaryResponseDto.UserUsageDto(
                                entry.getKey(), entry.getValue().toDto()))
                        .toList()
                : null;
        // Parts this view does not show are sent as null rather than as zero totals or empty
        // lists.
        return new LlmUsageSummaryResponseDto(
                report.range(),
                report.source(),
                new LlmUsageSummaryResponseDto.ViewDto(scope, report.viewer().userName()),
                report.retention(),
                report.totalTally().toDto(),
                report.attributedTally().toDto(),
                systemHealth,
                LlmUsageReport.tallyBy(attributed, LlmUsageCell::feature).entrySet().stream()
                        .map(e -> new LlmUsageSummaryResponseDto.FeatureUsageDto(e.getKey(), e.getValue().toDto()))
                        .toList(),
                LlmUsageReport.tallyBy(attributed, LlmUsageCell::provider).entrySet().stream()
                        .map(e -> new LlmUsageSummaryResponseDto.ProviderUsageDto(e.getKey(), e.getValue().toDto()))
                        .toList(),
                byUser);
    }
}
