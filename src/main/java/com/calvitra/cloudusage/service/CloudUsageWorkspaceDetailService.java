/*
 * Builds the Customer Success workspace-detail data in cloud mode: an account header, the By Area
 * and By User tiles, their CSV exports and the raw activity-log stream. getHeader first checks
 * that the workspace exists, then resolves the requested range once and turns it into UTC
 * timestamp bounds. It runs both windowed counts against those bounds, fetches the unbounded last
 * login and merges all of it with the workspace's cloud license. The tile and export methods pass
 * their arguments straight to the activity summary services. getByUser also joins a per-user last
 * sign-in onto each row. The only state is the injected final collaborators, so calls can come in
 * any order.
 */
package com.calvitra.cloudusage.service;

import com.calvitra.activitylog.dto.ActivityLogQuery;
import com.calvitra.activitylog.dto.ActivityRangeDto;
import com.calvitra.activitylog.dto.ActivitySummaryByAreaResponseDto;
import com.calvitra.activitylog.dto.ActivitySummaryByUserResponseDto;
import com.calvitra.activitylog.repository.ActivitySummaryRepository;
import com.calvitra.activitylog.service.ActivitySummaryExportService;
import com.calvitra.activitylog.service.ActivitySummaryService;
import com.calvitra.cloudusage.dto.CustomerSuccessActivitySummaryByUserResponseDto;
import com.calvitra.cloudusage.dto.WorkspaceAccountHeaderDto;
import com.calvitra.cloudusage.exception.WorkspaceNotFoundException;
import com.calvitra.cloudusage.repository.CloudUsageWorkspaceDetailRepository;
import com.calvitra.common.condition.CloudModeCondition;
import com.calvitra.license.entity.CloudLicense;
import com.calvitra.license.entity.LicenseType;
import com.calvitra.license.repository.CloudLicenseRepository;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Cloud-only assembly for the Customer Success workspace-detail view.
 * Composes the {@link ActivitySummaryService} with the workspace's {@link CloudLicense}
 * (seat usage + plan) and {@link ActivitySummaryRepository} (licenses used, last active,
 * sign-ins). The header licenses-used and total-sign-ins are <em>windowed</em> to the same range
 * and source as the By Area / By User breakdowns; the breakdown reads are delegated to the
 * existing activity summary methods.
 */
@Service
@Conditional(CloudModeCondition.class)
public class CloudUsageWorkspaceDetailService {

    /**
     * Used only to look up the workspace summary, which also serves as the existence check in
     * getHeader and activityExportQuery.
     */
    private final CloudUsageWorkspaceDetailRepository repository;
    private final CloudLicenseRepository cloudLicenseRepository;
    private final ActivitySummaryRepository activitySummaryRepository;
    private final ActivitySummaryService activitySummaryService;
    private final ActivitySummaryExportService activitySummaryExportService;

    public CloudUsageWorkspaceDetailService(CloudUsageWorkspaceDetailRepository repository,
                                            CloudLicenseRepository cloudLicenseRepository,
                                            ActivitySummaryRepository activitySummaryRepository,
                                            ActivitySummaryService activitySummaryService,
                                            ActivitySummaryExportService activitySummaryExportService) {
        this.repository = repository;
        this.cloudLicenseRepository = cloudLicenseRepository;
        this.activitySummaryRepository = activitySummaryRepository;
        this.activitySummaryService = activitySummaryService;
        this.activitySummaryExportService = activitySummaryExportService;
    }

    /**
     * Account header: workspace name/status, plan, licence limit, expiry, and the activity counts.
     * Licenses-used and total sign-ins are windowed to {@code range} (the same range/source as the
     * By Area / By User tiles); last active is the latest login for the source filter, not limited
     * to the range.
     */
    public WorkspaceAccountHeaderDto getHeader(
            int workspaceId, String range, LocalDate from, LocalDate to, String source) {
        // An unknown id throws before any range resolution or counting runs, so a missing
        // workspace never yields a header full of zeros.
        CloudUsageWorkspaceDetailRepository.WorkspaceSummary summary = repository.findWorkspaceSummary(workspaceId)
                .orElseThrow(() -> new WorkspaceNotFoundException(workspaceId));
        // Resolve the window/source once and share the bounds + source set across both counts, so
        // licenses-used and total-sign-ins always measure the same range/source the breakdowns show.
        ActivityRangeDto resolvedRange = activitySummaryService.resolveRange(workspaceId, range, from, to);
        // Lower bound is midnight UTC at the start of the first resolved day, inclusive.
        OffsetDateTime fromInclusive = resolvedRange.from().atStartOfDay(ZoneOffset.UTC).toOffsetDateTime();
        // Upper bound is exclusive: a range ending on day D becomes midnight UTC at the start of
        // D+1, so events at any time on D are still counted.
        OffsetDateTime toExclusive = resolvedRange.to().plusDays(1).atStartOfDay(ZoneOffset.UTC).toOffsetDateTime();
        // The same source-name set feeds all three repository calls, so they filter on identical
        // sources.
        Set<String> sourceNames = sourceNamesFor(source);
        int licensesUsed = activitySummaryRepository.countLicensesUsed(
                workspaceId, fromInclusive, toExclusive, sourceNames);
        int signInCount = activitySummaryRepository.countLoginEvents(
                workspaceId, fromInclusive, toExclusive, sourceNames);
        // Takes no bounds, only the workspace and sources; null when the workspace has no matching
        // login at all.
        OffsetDateTime lastActive = activitySummaryRepository.findLastLoginTimestamp(workspaceId, sourceNames)
                .orElse(null);
        return buildHeader(workspaceId, summary, licensesUsed, signInCount, lastActive);
    }

    private WorkspaceAccountHeaderDto buildHeader(
            int workspaceId, CloudUsageWorkspaceDetailRepository.WorkspaceSummary summary,
            int licensesUsed, int signInCount, OffsetDateTime lastActive) {
        // A missing license is a normal case here and is handled below; a SQL failure is not, and
        // surfaces as an IllegalStateException from loadLicense.
        Optional<CloudLicense> license = loadLicense(workspaceId);
        if (license.isEmpty()) {
            // Without a license the plan, expiry and limit are null, null and 0, and both flags
            // are false, but the activity counts and last active are still returned.
            return new WorkspaceAccountHeaderDto(summary.workspaceName(), summary.active(), null, 0,
                    licensesUsed, null, false, false, lastActive, signInCount);
        }
        CloudLicense cloudLicense = license.get();
        LocalDate expiryDate = cloudLicense.getExpiryDate();
        // Expired only when the expiry day is strictly before today in UTC, so a license whose
        // expiry day is today is not expired yet, and a null expiry is never expired.
        boolean expired = expiryDate != null && expiryDate.isBefore(LocalDate.now(ZoneOffset.UTC));
        // Only the DOCS_INTERNAL type sets the internal-only flag; every other license type leaves
        // it false.
        boolean internalOnly = cloudLicense.getLicenseType() == LicenseType.DOCS_INTERNAL;
        return new WorkspaceAccountHeaderDto(summary.workspaceName(), summary.active(),
                cloudLicense.getLicenseType().name(), cloudLicense.getNumberOfUsers(), licensesUsed,
                expiryDate, expired, internalOnly, lastActive, signInCount);
    }

    private Optional<CloudLicense> loadLicense(int workspaceId) {
        try {
            return cloudLicenseRepository.getLicenseByWorkspaceId(workspaceId);
        } catch (SQLException e) {
            // Wraps the checked SQLException so that buildHeader and getHeader need no throws
            // clause; the workspace id goes into the message and the cause is kept.
            throw new IllegalStateException("Failed to load cloud license for workspace " + workspaceId, e);
        }
    }

    /** By Area tile for the Customer Success view, delegated to the workspace-scoped summary. */
    public ActivitySummaryByAreaResponseDto getByArea(
            int workspaceId, String range, LocalDate from, LocalDate to, String source) {
        return activitySummaryService.getByAreaForWorkspace(workspaceId, range, from, to, source);
    }

    /**
     * By User tile for the Customer Success view. Rebuilds the per-user breakdown with each
     * user's last sign-in attached.
     */
    public CustomerSuccessActivitySummaryByUserResponseDto getByUser(
            int workspaceId, String range, LocalDate from, LocalDate to, String source) {
        ActivitySummaryByUserResponseDto dto = activitySummaryService
                .getByUserForWorkspace(workspaceId, range, from, to, source);
        // Passes the range from the breakdown response rather than the raw range, from and to
        // arguments, so the last-sign-in lookup uses the same window the rows were built from.
        Map<String, OffsetDateTime> lastActiveByUser = activitySummaryService
                .findLastSignInByUser(workspaceId, dto.range(), source);
        // Rows keep the order of dto.users(); a user with no entry in the map gets a null
        // last-active value from Map.get.
        List<CustomerSuccessActivitySummaryByUserResponseDto.CustomerSuccessUserSummaryRowDto> users =
                dto.users().stream()
                        .map(user -> new CustomerSuccessActivitySummaryByUserResponseDto.CustomerSuccessUserSummaryRowDto(
                                user.userName(), user.total(), user.areas(),
                                lastActiveByUser.get(user.userName())))
                        .toList();
        // Range, source and period days are copied unchanged from the delegated response; only the
        // user rows are rebuilt.
        return new CustomerSuccessActivitySummaryByUserResponseDto(dto.range(), dto.source(), dto.periodDays(), users);
    }

    /** By Area CSV for the Customer Success view. */
    public String exportByArea(int workspaceId, String range, LocalDate from, LocalDate to, String source)
            throws IOException {
        return activitySummaryExportService.exportByAreaForWorkspace(workspaceId, range, from, to, source);
    }

    /**
     * Resolves the activity-log export query for a <em>specific</em> workspace from the shared
     * Activity Summary range/source modifiers, so it carries the same source filters and window
     * the By Area/By User breakdowns use.
     */
    public ActivityLogQuery activityExportQuery(
            int workspaceId, String range, LocalDate from, LocalDate to, String source) {
        // Reject non-existent workspaces before building the query.
        repository.findWorkspaceSummary(workspaceId)
                .orElseThrow(() -> new WorkspaceNotFoundException(workspaceId));
        return activitySummaryService.exportQueryForWorkspace(workspaceId, range, from, to, source);
    }

    /** Streams the activity-log CSV for a prebuilt query to the given output stream. */
    public void streamActivity(ActivityLogQuery query, OutputStream outputStream) throws IOException {
        // Writes the CSV straight into the given stream instead of returning a String like the
        // other exports.
        activitySummaryExportService.streamLogCsv(query, outputStream);
    }

    /** By User CSV for the Customer Success view, limited to the selected user names. */
    public String exportByUser(int workspaceId, String range, LocalDate from, LocalDate to,
                               String source, Set<String> selectedUserNames) throws IOException {
        // The selected user names are passed on as given; any filtering by them happens in the
        // export service.
        return activitySummaryExportService.exportByUserForWorkspace(
                workspaceId, range, from, to, source, selectedUserNames);
    }

    /** Maps the resolved {@code source} filter onto the source names used by the header counts. */
    private Set<String> sourceNamesFor(String source) {
        // Converts the resolved filter's enum constants to their names, because the repository
        // count and last-login queries take a Set of Strings.
        return activitySummaryService.resolveSourceFilter(source).stream()
                .map(Enum::name)
                .collect(Collectors.toSet());
    }
}
