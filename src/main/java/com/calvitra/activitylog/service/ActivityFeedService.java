/*
 * Builds paged activity feeds for one owner, for one entity, for all style guides or for one style
 * guide. Each public method clamps the paging values, reads one page of log rows and a separate
 * total count from the repository, and maps the rows to DTOs. It then overlays missing and
 * archived flags from the target enricher, matched back to each row by log row id. Owner and
 * entity feeds take the workspace from the current context and check visibility before any query,
 * while the style-guide feeds trust the workspaceId they are given. The read-only transaction
 * covers both the page query and the count query.
 */
package com.calvitra.activitylog.service;

import com.calvitra.activitylog.dto.ActivityFeedResponseDto;
import com.calvitra.activitylog.dto.ActivityFeedRowDto;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.repository.ActivityFeedRepository;
import com.calvitra.activitylog.util.ActivityTargetRef;
import com.calvitra.common.ContextManagerService;
import com.calvitra.targetref.TargetRow;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class ActivityFeedService {

    /**
     * Upper bound applied by clamp, so a single request never reads more than 200 rows.
     */
    private static final int MAX_PAGE_SIZE = 200;

    private final ActivityFeedRepository repository;
    private final ActivityVisibilityValidator visibilityValidator;
    private final ContextManagerService contextManagerService;
    private final ActivityTargetEnricher activityTargetEnricher;

    public ActivityFeedResponseDto getOwnerFeed(ActivityEntityType ownerType, int ownerId, int offset, int pageSize) {
        int workspaceId = ActivityWorkspace.requireWorkspaceId(contextManagerService.getContext());
        // The visibility check runs before any repository call, so a failing assertion leaves
        // nothing read for an owner the caller may not see.
        visibilityValidator.assertOwnerVisible(workspaceId, ownerType, ownerId);

        int clampedOffset = clampOffset(offset);
        int clampedPageSize = clamp(pageSize);
        // The repository filters ids as text, so integer ids are turned into strings here, and the
        // style-guide feed passes a UUID string instead.
        String ownerIdText = String.valueOf(ownerId);
        List<ActivityFeedRepository.ActivityLogRow> sourceRows = repository.findByOwner(
                workspaceId, ownerType.name(), ownerIdText, clampedOffset, clampedPageSize);
        // The raw rows go in alongside the DTOs because target refs are derived from raw row
        // fields; both lists come from the same stream, so they stay in the same order.
        List<ActivityFeedRowDto> rows = withTargetState(workspaceId, sourceRows,
                sourceRows.stream().map(ActivityFeedService::toRowDto).toList());
        // The total counts every matching row regardless of offset and page size, so a client can
        // work out the page count from total and pageSize.
        int total = repository.countByOwner(workspaceId, ownerType.name(), ownerIdText);
        return new ActivityFeedResponseDto(clampedOffset, clampedPageSize, total, rows);
    }

    public ActivityFeedResponseDto getEntityFeed(ActivityEntityType entityType, int entityId,
                                                 ActivityEntityType ownerType, int ownerId, int offset, int pageSize) {
        int workspaceId = ActivityWorkspace.requireWorkspaceId(contextManagerService.getContext());
        visibilityValidator.assertEntityVisible(workspaceId, entityType, entityId, ownerType, ownerId);

        int clampedOffset = clampOffset(offset);
        int clampedPageSize = clamp(pageSize);
        String entityIdText = String.valueOf(entityId);
        List<ActivityFeedRepository.ActivityLogRow> sourceRows = repository.findByEntity(
                workspaceId, entityType.name(), entityIdText, clampedOffset, clampedPageSize);
        List<ActivityFeedRowDto> rows = withTargetState(workspaceId, sourceRows,
                sourceRows.stream().map(row -> withoutEntity(toRowDto(row))).toList());
        int total = repository.countByEntity(workspaceId, entityType.name(), entityIdText);
        return new ActivityFeedResponseDto(clampedOffset, clampedPageSize, total, rows);
    }

    /**
     * No visibility check is made here, and the workspace comes from the caller rather than from
     * the request context.
     */
    public ActivityFeedResponseDto getStyleGuidesFeed(int workspaceId, int offset, int pageSize) {
        int clampedOffset = clampOffset(offset);
        int clampedPageSize = clamp(pageSize);
        String entityType = ActivityEntityType.STYLE_GUIDE.name();
        List<ActivityFeedRepository.ActivityLogRow> sourceRows = repository.findByEntityType(workspaceId, entityType, clampedOffset, clampedPageSize);
        List<ActivityFeedRowDto> rows = withTargetState(workspaceId, sourceRows,
                sourceRows.stream().map(ActivityFeedService::toRowDto).toList());
        int total = repository.countByEntityType(workspaceId, entityType);
        return new ActivityFeedResponseDto(clampedOffset, clampedPageSize, total, rows);
    }

    public ActivityFeedResponseDto getStyleGuideFeed(int workspaceId, UUID styleGuideUuid, int offset, int pageSize) {
        int clampedOffset = clampOffset(offset);
        int clampedPageSize = clamp(pageSize);
        String entityType = ActivityEntityType.STYLE_GUIDE.name();
        String entityId = styleGuideUuid.toString();
        List<ActivityFeedRepository.ActivityLogRow> sourceRows = repository.findByEntity(
                workspaceId, entityType, entityId, clampedOffset, clampedPageSize);
        List<ActivityFeedRowDto> rows = withTargetState(workspaceId, sourceRows,
                sourceRows.stream().map(row -> withoutEntity(toRowDto(row))).toList());
        int total = repository.countByEntity(workspaceId, entityType, entityId);
        return new ActivityFeedResponseDto(clampedOffset, clampedPageSize, total, rows);
    }

    private static int clamp(int pageSize) {
        // Examples: a pageSize of 0 or -5 becomes 1, 500 becomes 200, and 50 stays 50.
        return Math.min(Math.max(pageSize, 1), MAX_PAGE_SIZE);
    }

    private static int clampOffset(int offset) {
        // Only negative values are raised to 0; an offset past the last row returns an empty page
        // while the total is still counted.
        return Math.max(offset, 0);
    }

    private List<ActivityFeedRowDto> withTargetState(int workspaceId,
                                                     List<ActivityFeedRepository.ActivityLogRow> sourceRows,
                                                     List<ActivityFeedRowDto> rows) {
        // The enricher is called once per page with every row's target, and the returned map is
        // keyed by log row id.
        Map<Long, ActivityTargetEnricher.TargetState> states = activityTargetEnricher.enrich(workspaceId, targetRows(sourceRows));
        return rows.stream()
                .map(row -> applyTargetState(row, states.get(row.id())))
                .toList();
    }

    private static List<TargetRow> targetRows(List<ActivityFeedRepository.ActivityLogRow> sourceRows) {
        return sourceRows.stream()
                .map(row -> new TargetRow(row.id(), targetRefOf(row), row.ownerType(), row.ownerId()))
                .toList();
    }

    private static String targetRefOf(ActivityFeedRepository.ActivityLogRow row) {
        return ActivityTargetRef.derive(
                row.ownerType(), row.ownerId(),
                row.entityType(), row.entityId(),
                row.subArea(), row.metadata());
    }

    private static ActivityFeedRowDto applyTargetState(ActivityFeedRowDto row,
                                                       ActivityTargetEnricher.TargetState state) {
        if (state == null) {
            // A row with no state keeps the false/false flags set in toRowDto.
            return row;
        }
        // Only the flags change; the targetRef already computed for the row is kept.
        return new ActivityFeedRowDto(
                row.id(),
                row.timestamp(),
                row.actor(),
                row.location(),
                row.action(),
                row.description(),
                row.entity(),
                row.metadata(),
                new ActivityFeedRowDto.TargetDto(row.target().targetRef(), state.missing(), state.archived())
        );
    }

    /**
     * The timestamp becomes an ISO-8601 UTC string through Instant.toString, and the target flags
     * start as false until withTargetState overwrites them.
     */
    static ActivityFeedRowDto toRowDto(ActivityFeedRepository.ActivityLogRow row) {
        // Events on the owner itself carry no separate entity reference
        boolean isOwnEvent = Objects.equals(row.entityType(), row.ownerType())
                && Objects.equals(row.entityId(), row.ownerId());
        // The entity is also null when the row has no entity type; otherwise its label is "#"
        // followed by the id, so entity id "42" shows as "#42".
        ActivityFeedRowDto.EntityRefDto entity = isOwnEvent || row.entityType() == null ? null
                : new ActivityFeedRowDto.EntityRefDto(row.entityType(), row.entityId(), "#" + row.entityId());
        return new ActivityFeedRowDto(
                row.id(),
                row.timestamp().toInstant().toString(),
                new ActivityFeedRowDto.ActorDto(row.actorUserName(), resolveDisplayName(row)),
                new ActivityFeedRowDto.LocationDto(row.subArea(), labelForSubArea(row.subArea(), row.ownerType())),
                new ActivityFeedRowDto.ActionDto(row.action(), labelForAction(row.action())),
                row.description(),
                entity,
                row.metadata(),
                new ActivityFeedRowDto.TargetDto(targetRefOf(row), false, false)
        );
    }

    private static ActivityFeedRowDto withoutEntity(ActivityFeedRowDto dto) {
        return new ActivityFeedRowDto(dto.id(), dto.timestamp(), dto.actor(),
                dto.location(), dto.action(),
                dto.description(), null, dto.metadata(), dto.target());
    }

    private static String resolveDisplayName(ActivityFeedRepository.ActivityLogRow row) {
        // With no name parts at all, the actor's user name is shown instead.
        if (row.firstName() == null && row.lastName() == null) {
            return row.actorUserName();
        }
        String firstName = row.firstName() == null ? "" : row.firstName() + " ";
        String lastName = row.lastName() == null ? "" : row.lastName();
        // Examples: first "Ann" with a null last name gives "Ann " trimmed to "Ann", a null first
        // name with last "Lee" gives "Lee", and both give "Ann Lee".
        return (firstName + lastName).trim();
    }

    private static String labelForSubArea(String subArea, String ownerType) {
        if (subArea == null) {
            return null;
        }
        // valueOf throws IllegalArgumentException for a stored value that is not a SubArea name,
        // and that exception escapes the whole feed call.
        SubArea value = SubArea.valueOf(subArea);
        // Shredding under a contract is shown as dictionary search
        if (value == SubArea.SHREDDING && ActivityEntityType.CONTRACT.name().equals(ownerType)) {
            return SubArea.DICTIONARY_SEARCH.getLabel();
        }
        return value.getLabel();
    }

    private static String labelForAction(String action) {
        // A stored action that is not an ActionType name makes valueOf throw, which fails the
        // whole page.
        return ActionType.valueOf(action).getLabel();
    }
}
