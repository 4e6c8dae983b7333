/*
 * Workspace-level operations on tracked opportunities that are not tied to one source: the archive
 * guard other services call before writes, archiving and unarchiving (with archive status, lock
 * check, intercom event, activity entry and notification), the tracked list sorted and filtered
 * the way the board and its CSV export ask for, the short tracked list for MCP, the Best Fit list
 * and filling in assignees on built responses.
 */
package com.calvitra.nextgen.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.archivestatus.ArchiveStatusEntityType;
import com.calvitra.archivestatus.dto.ArchiveStatus;
import com.calvitra.archivestatus.exception.ArchiveStatusNotFoundException;
import com.calvitra.archivestatus.exception.ArchiveStatusValidationException;
import com.calvitra.archivestatus.service.ArchiveStatusService;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.assignee.repository.OpportunityOwnerRepository;
import com.calvitra.nextgen.domain.BaseOpportunityResponse;
import com.calvitra.nextgen.domain.BestFitResponse;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.TrackedEntitiesRequest;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.EntityArchiveLockedException;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.exception.OpportunityAlreadyArchivedException;
import com.calvitra.nextgen.exception.OpportunityNotArchivedException;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.service.archivelock.ArchiveLockCheckService;
import com.calvitra.notification.entityarchived.EntityArchivedNotifier;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.Temporal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class OpportunityService {

    /**
     * Has no case in sortValue, so it goes through the default branch and is read as the
     * trackedDate bean property of OpportunityDTO.
     */
    private static final String DEFAULT_SORT_COLUMN = "trackedDate";

    private final OpportunityRepository opportunityRepository;
    private final OpportunityOwnerRepository opportunityOwnerRepository;
    private final ArchiveLockCheckService archiveLockCheckService;
    private final ArchiveStatusService archiveStatusService;
    private final IntercomService intercomService;
    private final ActivityLogService activityLogService;
    private final EntityArchivedNotifier entityArchivedNotifier;

    /**
     * Throws when the opportunity exists in the workspace and is archived; a missing opportunity
     * passes, so callers that need existence check it themselves.
     */
    public void assertOpportunityNotArchived(int workspaceId, int opportunityId) {
        // The lookup includes archived rows, so an archived opportunity is found here; null means
        // it does not exist in this workspace, and that passes.
        OpportunityDTO opportunity = opportunityRepository.findByIdIncludingArchived(workspaceId, opportunityId);
        if (opportunity != null && opportunity.getArchivedAt() != null) {
            throw new EntityIsArchivedException(ArchivedEntityType.OPPORTUNITY, opportunityId);
        }
    }

    /**
     * Archives the opportunity. With checkLocks the archive is refused while any of its items is
     * locked. A given status id is validated for the workspace; without one the workspace's
     * system "Other" status is used (none when it was removed).
     */
    @Transactional(rollbackFor = Exception.class)
    public OpportunityDTO archive(int workspaceId, int opportunityId, String username, boolean checkLocks,
                                  Integer archiveStatusId, String archiveNote)
            throws OpportunityNotFoundException, OpportunityAlreadyArchivedException, EntityArchiveLockedException,
                   ArchiveStatusNotFoundException, ArchiveStatusValidationException {
        // The checks run in this order: missing throws OpportunityNotFoundException, already
        // archived throws OpportunityAlreadyArchivedException, then the lock check runs.
        OpportunityDTO opportunity = findOrThrow(workspaceId, opportunityId);
        if (opportunity.getArchivedAt() != null) {
            throw new OpportunityAlreadyArchivedException(opportunityId);
        }
        // The lock check and the status lookup both come before the archive write, so a refusal
        // from either one leaves the row unchanged.
        if (checkLocks) {
            archiveLockCheckService.assertNoLockedItems(EntityTypeEnum.OPPORTUNITY, opportunityId, workspaceId, username);
        }

        ArchiveStatus status;
        // A given status id is validated with the note for the workspace's tracked-opportunity
        // statuses. Without an id the system "Other" status is used, and when the workspace has
        // none the archive is stored with no status id.
        if (archiveStatusId != null) {
            status = archiveStatusService.validateAndResolveReason(
                    ArchiveStatusEntityType.TRACKED_OPPORTUNITY, workspaceId, archiveStatusId, archiveNote);
        } else {
            status = archiveStatusService.findSystemOther(ArchiveStatusEntityType.TRACKED_OPPORTUNITY, workspaceId)
                    .orElse(null);
        }
        // For a resolved status with id 7 named "Other", 7 is stored and "Other" goes into the
        // activity description and metadata; with no status, both values are null.
        Integer statusId = status == null ? null : status.getId();
        String statusName = status == null ? null : status.getName();

        opportunityRepository.archiveOpportunity(workspaceId, opportunityId, username, statusId, archiveNote);

        intercomService.sendUserEvent(username, IntercomEvents.ARCHIVED_TRACKED_OPPORTUNITY.toString(), new Date());
        // The description is chosen by whether a status name exists; describedAs receives
        // statusName either way, so it gets null in the plain archive case.
        ActivityEventDescription description = statusName != null
                ? ActivityEventDescription.BD_CAPTURE_OPPORTUNITY_TRACKING_ARCHIVE_WITH_STATUS
                : ActivityEventDescription.BD_CAPTURE_OPPORTUNITY_TRACKING_ARCHIVE;
        activityLogService.record(ActivityEvent.builder()
                .actor(username).workspace(workspaceId).area(Area.BD_CAPTURE).subArea(SubArea.OPPORTUNITY_TRACKING)
                .action(ActionType.ARCHIVE).describedAs(description, opportunity.getTitle(), statusName)
                .entity(ActivityEntityType.OPPORTUNITY, opportunityId)
                .metadata(archiveStatusService.buildArchiveActivityMetadata(opportunity.getTitle(), statusName, archiveNote))
                .build());
        // The notification is the last step; since it runs inside the transaction, an exception
        // thrown here rolls back the archive write.
        entityArchivedNotifier.notifyEntityArchived(workspaceId,
                com.calvitra.entityassignment.EntityType.OPPORTUNITY, opportunityId, username);
        return opportunity;
    }

    /** Restores an archived opportunity; one that is not archived is refused. */
    @Transactional(rollbackFor = Exception.class)
    public OpportunityDTO unarchive(int workspaceId, int opportunityId, String username)
            throws OpportunityNotFoundException, OpportunityNotArchivedException {
        OpportunityDTO opportunity = findOrThrow(workspaceId, opportunityId);
        // Unarchiving a row that is not archived throws OpportunityNotArchivedException before
        // anything changes.
        if (opportunity.getArchivedAt() == null) {
            throw new OpportunityNotArchivedException(opportunityId);
        }
        // No archive status, lock check or notification takes part in unarchiving; only the write,
        // the Intercom event and the activity entry happen.
        opportunityRepository.unarchiveOpportunity(workspaceId, opportunityId);

        intercomService.sendUserEvent(username, IntercomEvents.UNARCHIVED_TRACKED_OPPORTUNITY.toString(), new Date());
        activityLogService.record(ActivityEvent.builder()
                .actor(username).workspace(workspaceId).area(Area.BD_CAPTURE).subArea(SubArea.OPPORTUNITY_TRACKING)
                .action(ActionType.UNARCHIVE)
                .describedAs(ActivityEventDescription.BD_CAPTURE_OPPORTUNITY_TRACKING_UNARCHIVE, opportunity.getTitle())
                .entity(ActivityEntityType.OPPORTUNITY, opportunityId)
                .build());
        return opportunity;
    }

    private OpportunityDTO findOrThrow(int workspaceId, int opportunityId) throws OpportunityNotFoundException {
        // Uses the lookup that includes archived rows, so archive can report an opportunity as
        // already archived and unarchive can find it at all.
        OpportunityDTO opportunity = opportunityRepository.findByIdIncludingArchived(workspaceId, opportunityId);
        if (opportunity == null) {
            throw new OpportunityNotFoundException("Opportunity " + opportunityId + " not found");
        }
        return opportunity;
    }

    /**
     * The workspace's tracked, non-archived opportunities with their details, kept to the Last
     * Updated range when one is given and sorted on the requested column (tracked date when none),
     * rows without a value last in either direction, ties by id.
     */
    public List<OpportunityFullDTO> findAllTrackedForWorkspace(int workspaceId, TrackedEntitiesRequest request) {
        // A null request counts as an empty one: no date range, the default sort column, ascending
        // order.
        TrackedEntitiesRequest req = request == null ? new TrackedEntitiesRequest() : request;
        // Dates must be in ISO yyyy-MM-dd form after trimming; any other form makes
        // LocalDate.parse throw DateTimeParseException, and a blank or null value means that bound
        // is open.
        LocalDate from = day(req.getFrom());
        LocalDate to = day(req.getTo());
        String column = StringUtils.defaultIfBlank(req.getSortColumn(), DEFAULT_SORT_COLUMN);
        // Only "DESC" in any letter case gives descending; any other value, null included, gives
        // ascending.
        boolean descending = "DESC".equalsIgnoreCase(req.getSortOrder());

        // nullsLast wraps the chosen direction, and reverseOrder only reverses the non-null
        // values, so rows without a sort value come last in both directions.
        Comparator<Comparable<Object>> direction = descending ? Comparator.reverseOrder() : Comparator.naturalOrder();
        Comparator<OpportunityFullDTO> byColumn = Comparator.comparing(
                full -> sortValue(full, column), Comparator.nullsLast(direction));
        // Rows outside the Last Updated range are dropped before sorting; rows with equal sort
        // values are then ordered by id ascending in both directions, with null ids last.
        return opportunityRepository.findTrackedWithDetails(workspaceId).stream()
                .filter(full -> inRange(lastUpdated(full), from, to))
                .sorted(byColumn.thenComparing(full -> full.getOpportunityDTO().getId(),
                        Comparator.nullsLast(Comparator.<Integer>naturalOrder())))
                .toList();
    }

    /** Up to limit tracked opportunities (id and title), most recently tracked first. */
    public List<OpportunityDTO> findTrackedSummariesForWorkspace(int workspaceId, int limit) {
        return opportunityRepository.findTrackedSummaries(workspaceId, limit);
    }

    /** The opportunities of the workspace's Best Fit tab, with their scores. */
    public List<BestFitResponse> findEntitiesByBestFitForWorkspace(int workspaceId) {
        return opportunityRepository.findBestFit(workspaceId);
    }

    /** Sets each response's assignees, read for all of them in one query. */
    public void enrichWithAssignees(List<? extends BaseOpportunityResponse> responses) throws SQLException {
        // Null or empty input returns without a query.
        if (responses == null || responses.isEmpty()) {
            return;
        }
        // Null ids are left out of the query; each response is then given the owners found for its
        // id, or an empty list when none were found.
        List<Integer> ids = responses.stream().map(BaseOpportunityResponse::getId).filter(Objects::nonNull).toList();
        Map<Integer, List<AssigneeDTO>> owners = opportunityOwnerRepository.getOwnersByEntityIds(ids);
        responses.forEach(r -> r.setAssignees(owners.getOrDefault(r.getId(), List.of())));
    }

    /** The value a row is sorted on: opportunity property first, then its details' property. */
    @SuppressWarnings("unchecked")
    private static Comparable<Object> sortValue(OpportunityFullDTO full, String column) {
        // Some UI column names map to properties under other names or to a chain of fallbacks;
        // every other name is looked up directly as a bean property.
        Object value = switch (column) {
            // Sorts on the score's total, or null when the opportunity has no score.
            case "businessAlignmentScore" -> full.getOpportunityDTO().getScore() == null ? null
                    : full.getOpportunityDTO().getScore().getTotalScore();
            case "naics" -> property(full.getOpportunityDetailsDTO(), "naicsCode");
            // Each details subtype is probed by name: departmentAgency first, then buyerName,
            // whichever is readable and not null.
            case "departmentAgency" -> firstNonNull(property(full.getOpportunityDetailsDTO(), "departmentAgency"),
                    property(full.getOpportunityDetailsDTO(), "buyerName"));
            case "type" -> firstNonNull(property(full.getOpportunityDetailsDTO(), "type"),
                    property(full.getOpportunityDetailsDTO(), "noticeType"));
            // The opportunity's own due date comes before any of the details' deadline properties,
            // which are tried in the order listed.
            case "dueDate" -> firstNonNull(full.getOpportunityDTO().getDueDate(),
                    property(full.getOpportunityDetailsDTO(), "responseDeadline"),
                    property(full.getOpportunityDetailsDTO(), "submissionDeadline"),
                    property(full.getOpportunityDetailsDTO(), "dueDate"));
            // Any other column is read from the opportunity first and from its details second; an
            // unknown name gives null, so that row sorts last.
            default -> firstNonNull(property(full.getOpportunityDTO(), column),
                    property(full.getOpportunityDetailsDTO(), column));
        };
        if (value instanceof String text) {
            // Strings are lower-cased, so "apple" sorts before "Banana"; blank strings become null
            // and sort with the missing values.
            return StringUtils.isBlank(text) ? null : (Comparable<Object>) (Comparable<?>) text.toLowerCase();
        }
        // Values that are not Comparable become null and so sort last.
        return value instanceof Comparable<?> comparable ? (Comparable<Object>) comparable : null;
    }

    private static Object property(Object bean, String name) {
        if (bean == null) {
            return null;
        }
        // The property is read by reflection; an unreadable or unknown property gives null instead
        // of throwing.
        BeanWrapperImpl wrapper = new BeanWrapperImpl(bean);
        return wrapper.isReadableProperty(name) ? wrapper.getPropertyValue(name) : null;
    }

    private static Object firstNonNull(Object... values) {
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * When the row was last updated at its source: the SAM.gov posted date, the OCDS latest
     * release date, otherwise the date it was tracked.
     */
    private static LocalDateTime lastUpdated(OpportunityFullDTO full) {
        OpportunityDetailsDTO details = full.getOpportunityDetailsDTO();
        // A SAM.gov row uses its posted date, an OCDS row its latest release date; any other
        // details type, missing details or a null source date fall back to the tracked date.
        Function<OpportunityDetailsDTO, LocalDateTime> source = d -> {
            if (d instanceof OpportunityDetailsSamGovDTO sam) {
                return sam.getPostedDate();
            }
            if (d instanceof OpportunityDetailsOcdsDTO ocds) {
                return ocds.getLatestReleaseDate();
            }
            return null;
        };
        LocalDateTime fromSource = details == null ? null : source.apply(details);
        return fromSource != null ? fromSource : full.getOpportunityDTO().getTrackedDate();
    }

    private static boolean inRange(Temporal when, LocalDate from, LocalDate to) {
        // With no bounds every row passes, including rows with no date; once a bound is set, rows
        // with no date are dropped.
        if (from == null && to == null) {
            return true;
        }
        if (when == null) {
            return false;
        }
        // Only the day is compared and both bounds are inclusive, so from D to D keeps rows at any
        // time on day D.
        LocalDate day = LocalDate.from(when);
        return (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to));
    }

    private static LocalDate day(String value) {
        return StringUtils.isBlank(value) ? null : LocalDate.parse(value.trim());
    }
}
