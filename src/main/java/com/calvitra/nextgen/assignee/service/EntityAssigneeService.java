/*
 * Assigns and removes owners on opportunities, proposals, contracts, misc analyses and proposal
 * outline items, scoped to the caller's workspace. Each public mutation reads the workspace and
 * actor from the context service, checks the target user and entity against that workspace, and
 * only then writes through the owner repository picked for the entity type. For outline items the
 * change can cascade to every descendant item. The outline item is also resolved to its outline's
 * owning entity, which sets the area, owner link and name in the activity log and the target of
 * notifications. The activity event and the notification are emitted after the writes.
 */
package com.calvitra.nextgen.assignee.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.entity.Context;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.entityassignment.dto.AssignmentResult;
import com.calvitra.entityassignment.service.EntityAssignmentNotifier;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.assignee.exception.WorkspaceMismatchException;
import com.calvitra.nextgen.assignee.repository.ContractOwnerRepository;
import com.calvitra.nextgen.assignee.repository.EntityOwnerRepository;
import com.calvitra.nextgen.assignee.repository.MiscAnalysisOwnerRepository;
import com.calvitra.nextgen.assignee.repository.OpportunityOwnerRepository;
import com.calvitra.nextgen.assignee.repository.ProposalOutlineItemOwnerRepository;
import com.calvitra.nextgen.assignee.repository.ProposalOwnerRepository;
import com.calvitra.nextgen.domain.enums.AssignableEntityType;
import com.calvitra.nextgen.service.ContractService;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.notification.connection.EntityTitleRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineItemRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service facade for assigning and querying owners of assignable entities.
 *
 * <p>Delegates to per-entity-type owner repositories.
 *
 * <p>Assignment, removal and owner lookup validate the workspace context before
 * any repository interaction, preventing cross-tenant access.
 */
@Service
@Slf4j
public class EntityAssigneeService {

    /**
     * One owner repository per assignable type, fixed at construction; every read and write is
     * routed through the entry for the requested type.
     */
    private final Map<AssignableEntityType, EntityOwnerRepository> ownerRepositories;
    private final NextgenEntityManager nextgenEntityManager;
    private final ContractService contractService;
    private final WorkspaceUsersRepository workspaceUsersRepository;
    private final ContextManagerService contextManagerService;
    private final ActivityLogService activityLogService;

    /**
     * The four lazily injected collaborators are set after construction through lazy-resolution
     * proxies, so they must not be used from the constructor.
     */
    @Autowired
    @Lazy
    private EntityAssignmentNotifier entityAssignmentNotifier;

    @Autowired
    @Lazy
    private ProposalOutlineItemRepository proposalOutlineItemRepository;

    @Autowired
    @Lazy
    private ProposalOutlineRepository proposalOutlineRepository;

    @Autowired
    @Lazy
    private EntityTitleRepository entityTitleRepository;

    public EntityAssigneeService(
            OpportunityOwnerRepository opportunityOwnerRepository,
            ProposalOwnerRepository proposalOwnerRepository,
            ContractOwnerRepository contractOwnerRepository,
            ProposalOutlineItemOwnerRepository proposalOutlineItemOwnerRepository,
            MiscAnalysisOwnerRepository miscAnalysisOwnerRepository,
            NextgenEntityManager nextgenEntityManager,
            ContractService contractService,
            WorkspaceUsersRepository workspaceUsersRepository,
            ContextManagerService contextManagerService,
            ActivityLogService activityLogService) {
        this.activityLogService = activityLogService;
        // Map.of builds an immutable map and rejects null keys or values, so a missing repository
        // fails construction rather than the first call.
        this.ownerRepositories = Map.of(
                AssignableEntityType.OPPORTUNITY, opportunityOwnerRepository,
                AssignableEntityType.PROPOSAL, proposalOwnerRepository,
                AssignableEntityType.CONTRACT, contractOwnerRepository,
                AssignableEntityType.MISC_ANALYSIS, miscAnalysisOwnerRepository,
                AssignableEntityType.PROPOSAL_OUTLINE_ITEM, proposalOutlineItemOwnerRepository
        );
        this.nextgenEntityManager = nextgenEntityManager;
        this.contractService = contractService;
        this.workspaceUsersRepository = workspaceUsersRepository;
        this.contextManagerService = contextManagerService;
    }

    /**
     * Assigns {@code workspaceUserId} as an owner of the given entity in the current workspace.
     * When {@code cascadeToSubsections} is {@code true} and {@code entityType} is
     * {@code PROPOSAL_OUTLINE_ITEM}, ownership is also added to every descendant outline item.
     *
     * <p>Wrapped in a single transaction so that the parent assignment and any cascaded
     * descendant assignments commit or roll back together. Validates workspace boundaries
     * before delegating to the appropriate repository.
     *
     * @return updated list of owners after assignment
     * @throws WorkspaceMismatchException if workspaceUserId belongs to a different workspace
     * @throws SQLException               if database access fails
     */
    @Transactional(rollbackFor = Exception.class)
    public List<AssigneeDTO> assignOwner(
            AssignableEntityType entityType,
            int entityId,
            int workspaceUserId,
            boolean cascadeToSubsections) throws SQLException, WorkspaceMismatchException {

        // The workspace and actor come from the current context, never from the arguments, so
        // callers can only act inside their own workspace.
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        String actorUserName = context.getUsername();

        // Both checks run before any lookup or write, so a user or entity outside the workspace
        // throws with nothing changed.
        validateWorkspaceUser(workspaceUserId, workspaceId);
        validateEntityAccess(workspaceId, entityId, entityType);

        // The actor's own workspace user id is stored as the assigner on every row this call adds,
        // descendants included.
        int assignedByUserId = workspaceUsersRepository.getWorkspaceUserId(workspaceId, actorUserName);

        boolean inserted = ownerRepositories.get(entityType)
                .addOwner(entityId, workspaceUserId, assignedByUserId);

        // The non-short-circuit |= runs addOwner on every descendant even after changed is true,
        // so the cascade is never cut short.
        boolean changed = inserted;
        if (cascadeToSubsections) {
            // For types other than outline items descendantIdsFor returns an empty list, so the
            // cascade flag has no effect there.
            for (Integer descendantId : descendantIdsFor(entityType, entityId, workspaceId)) {
                changed |= ownerRepositories.get(entityType)
                        .addOwner(descendantId, workspaceUserId, assignedByUserId);
            }
        }

        // Get username for activity log
        String assigneeUserName = workspaceUsersRepository.getUsername(workspaceUserId);

        // An event is written only if at least one row was added. Example: the parent already had
        // the owner (inserted false) and one of two descendants gained it, so changed is true and
        // one event is logged against the parent id only.
        if (changed) {
            recordActivityEvent(entityType, entityId, workspaceId, actorUserName, ActionType.ASSIGN, assigneeUserName);
        }

        // Notify regardless of whether a new owner row was inserted
        notifyAssigned(entityType, entityId, workspaceId,
                new AssignmentResult(List.of(), workspaceUserId, assignedByUserId, !inserted));

        // Returns the owners of the parent entity only, not of the descendants touched by the
        // cascade.
        return getOwnersInternal(entityType, entityId);
    }

    /**
     * Removes {@code workspaceUserId} as an owner of the given entity in the current workspace.
     * When {@code cascadeToSubsections} is {@code true}, the user is also removed as an owner of
     * every descendant outline item.
     *
     * <p>Wrapped in a single transaction so that the parent removal and any cascaded
     * descendant removals commit or roll back together. Validates workspace boundaries
     * before delegating to the appropriate repository.
     *
     * @return updated list of owners after removal
     * @throws WorkspaceMismatchException if workspaceUserId belongs to a different workspace
     * @throws SQLException               if database access fails
     */
    @Transactional(rollbackFor = Exception.class)
    public List<AssigneeDTO> removeOwner(
            AssignableEntityType entityType,
            int entityId,
            int workspaceUserId,
            boolean cascadeToSubsections) throws SQLException, WorkspaceMismatchException {

        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();

        // Ensure the workspace user belongs to this workspace
        validateWorkspaceUser(workspaceUserId, workspaceId);

        // Ensure entity exists in this workspace
        validateEntityAccess(workspaceId, entityId, entityType);

        String actorUserName = context.getUsername();

        // Get userId of actor for notifications
        int actorUserId = workspaceUsersRepository.getWorkspaceUserId(workspaceId, actorUserName);

        // Unlike assignment, no actor id is stored with the removed row; actorUserId is read above
        // only for the unassignment notification.
        boolean removed = ownerRepositories.get(entityType).removeOwner(entityId, workspaceUserId);

        boolean changed = removed;
        if (cascadeToSubsections) {
            for (Integer descendantId : descendantIdsFor(entityType, entityId, workspaceId)) {
                changed |= ownerRepositories.get(entityType).removeOwner(descendantId, workspaceUserId);
            }
        }

        // Get username for activity log
        String assigneeUserName = workspaceUsersRepository.getUsername(workspaceUserId);

        if (changed) {
            recordActivityEvent(entityType, entityId, workspaceId, actorUserName, ActionType.UNASSIGN, assigneeUserName);
        }

        // Notification depends on the parent removal alone. Example: the user owned only a
        // descendant, so removed is false and changed is true, which logs an UNASSIGN event but
        // sends no notification.
        if (removed) {
            notifyUnassigned(entityType, entityId, workspaceId, workspaceUserId, actorUserId);
        }

        return getOwnersInternal(entityType, entityId);
    }

    /**
     * Maps the entity type to a notification {@link EntityType} and sends the assignment notification.
     */
    private void notifyAssigned(AssignableEntityType entityType, int entityId,
                                int workspaceId, AssignmentResult result) {
        // Outline items notify against their outline's owning entity with the item title; if the
        // section cannot be resolved no notification is sent.
        if (entityType == AssignableEntityType.PROPOSAL_OUTLINE_ITEM) {
            resolveOutlineSection(entityId, workspaceId).ifPresent(section ->
                    entityAssignmentNotifier.notifyOutlineItemAssigned(
                            workspaceId, section.ownerType(), section.ownerId(),
                            entityId, section.title(), result));
            return;
        }
        // Other types notify only when an EntityType constant of the same name exists; otherwise
        // the warning is logged and nothing is sent.
        toNotificationEntityType(entityType).ifPresent(type ->
                entityAssignmentNotifier.notifyEntityAssigned(workspaceId, type, entityId, result));
    }

    /**
     * Sends the unassignment notification.
     */
    private void notifyUnassigned(AssignableEntityType entityType, int entityId,
                                  int workspaceId, int unassignedUserId, int actorUserId) {
        // Same routing as notifyAssigned, with the removed user and the actor passed instead of an
        // assignment result.
        if (entityType == AssignableEntityType.PROPOSAL_OUTLINE_ITEM) {
            resolveOutlineSection(entityId, workspaceId).ifPresent(section ->
                    entityAssignmentNotifier.notifyOutlineItemUnassigned(
                            workspaceId, section.ownerType(), section.ownerId(),
                            entityId, section.title(), unassignedUserId, actorUserId));
            return;
        }
        toNotificationEntityType(entityType).ifPresent(type ->
                entityAssignmentNotifier.notifyEntityUnassigned(
                        workspaceId, type, entityId, unassignedUserId, actorUserId));
    }

    /// Resolves an outline item to its outline's owning entity plus the item title.
    /// Returns empty if the item or its outline cannot be found in this workspace, or if resolution fails.
    private Optional<OutlineSectionRef> resolveOutlineSection(int outlineItemId, int workspaceId) {
        // The item is looked up first and then its outline, both filtered by workspace, so an item
        // from another workspace resolves to empty.
        try {
            return proposalOutlineItemRepository.findById(outlineItemId, workspaceId)
                    .flatMap(item -> proposalOutlineRepository
                            .findById(item.getProposalOutlineId(), workspaceId)
                            .map(outline -> new OutlineSectionRef(
                                    EntityType.valueOf(outline.getOwnerType()),
                                    outline.getOwnerId(),
                                    item.getTitle())));
        } catch (Exception e) {
            // Any failure, including EntityType.valueOf rejecting an unknown owner type, is logged
            // and turned into empty, so a failed lookup never propagates out of the notification
            // or activity-log step.
            log.warn("Failed to resolve outline section {} in workspace {} for notification",
                    outlineItemId, workspaceId, e);
            return Optional.empty();
        }
    }

    /**
     * Maps the outline's owning entity type to the matching activity-log {@link Area}.
     * Misc-analysis outline items log under {@link Area#MISC_ANALYSIS}; all other
     * outline owners log under {@link Area#PROPOSALS}.
     */
    private static Area outlineActivityAreaOf(EntityType outlineOwnerType) {
        // Every owner type other than MISC_ANALYSIS, including unexpected ones, falls back to
        // PROPOSALS.
        return outlineOwnerType == EntityType.MISC_ANALYSIS
                ? Area.MISC_ANALYSIS
                : Area.PROPOSALS;
    }

    /**
     * Carries the outline's owning entity and the item title, used both for notifications and for
     * activity-log enrichment.
     */
    private record OutlineSectionRef(EntityType ownerType, int ownerId, String title) {}

    /**
     * The mapping is by constant name, so it works only while both enums use the same names;
     * valueOf throws IllegalArgumentException when no constant matches.
     */
    private Optional<EntityType> toNotificationEntityType(AssignableEntityType entityType) {
        try {
            return Optional.of(EntityType.valueOf(entityType.name()));
        } catch (IllegalArgumentException e) {
            log.warn("No notification entity type matches assignable entity type {}", entityType, e);
            return Optional.empty();
        }
    }

    /**
     * Returns the current list of owners for the given entity.
     */
    public List<AssigneeDTO> getOwners(AssignableEntityType entityType, int entityId) throws SQLException {
        // A read-only check of the entity in the current workspace; no workspace user is involved
        // here.
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        validateEntityAccess(workspaceId, entityId, entityType);
        return getOwnersInternal(entityType, entityId);
    }

    /**
     * Copies all owners of the source entity to the destination entity.
     *
     * @throws SQLException if database access fails
     */
    @Transactional(rollbackFor = Exception.class)
    public void copyOwners(AssignableEntityType fromType, int fromEntityId,
                           AssignableEntityType toType, int toEntityId) throws SQLException {
        // The source owners are read without a context or workspace check, and the destination
        // types need not match the source.
        List<AssigneeDTO> sourceOwners = getOwnersInternal(fromType, fromEntityId);
        EntityOwnerRepository targetRepo = ownerRepositories.get(toType);
        for (AssigneeDTO owner : sourceOwners) {
            // A null assigner is stored for each copied row, and the boolean from addOwner is
            // ignored, so copying writes no activity event and sends no notification.
            targetRepo.addOwner(toEntityId, owner.getWorkspaceUserId(), null);
        }
    }

    /**
     * Shared unchecked read used after a mutation has already validated access, and by copyOwners.
     */
    private List<AssigneeDTO> getOwnersInternal(AssignableEntityType entityType, int entityId) throws SQLException {
        return ownerRepositories.get(entityType).getOwners(entityId);
    }

    private void validateWorkspaceUser(int workspaceUserId, int workspaceId)
            throws WorkspaceMismatchException {
        // Throws with both ids so the caller can see which user was rejected for which workspace.
        if (!workspaceUsersRepository.isUserInWorkspace(workspaceUserId, workspaceId)) {
            throw new WorkspaceMismatchException(workspaceUserId, workspaceId);
        }
    }

    private void validateEntityAccess(int workspaceId, int entityId, AssignableEntityType entityType) throws SQLException {
        // The returned contract is discarded; contracts are checked through the contract service,
        // while all other types go through the entity manager with the type's entity enum.
        if (entityType == AssignableEntityType.CONTRACT) {
            contractService.getContract(workspaceId, entityId);
        } else {
            nextgenEntityManager.validateNextgenEntityAccess(workspaceId, entityId, entityType.getEntityTypeEnum());
        }
    }

    /**
     * Returns the descendant outline item ids for cascade operations.
     * For all other entity types: empty list - no cascade concept.
     */
    private List<Integer> descendantIdsFor(AssignableEntityType entityType, int entityId, int workspaceId) {
        // Only outline items form a hierarchy; every other type has no descendants.
        if (entityType != AssignableEntityType.PROPOSAL_OUTLINE_ITEM) {
            return List.of();
        }
        // The repository query is scoped to the workspace and returns ids of all levels below the
        // item, not just direct children.
        return proposalOutlineItemRepository.findDescendantIds(entityId, workspaceId);
    }

    /**
     * Writes an ownership-changed event to the activity log.
     *
     * <p>For outline-item entities the event is enriched with the outline's owning entity
     * (via {@link ActivityEvent.Builder#owner}) and logged under the matching parent area.
     * The entity's name is stored in the event metadata.
     */
    private void recordActivityEvent(AssignableEntityType entityType, int entityId, int workspaceId,
                                     String actorUserName, ActionType actionType, String assigneeUserName) {
        // Compared case-insensitively; a null assignee name gives false, so the non-self
        // description is used.
        boolean isSelf = actorUserName.equalsIgnoreCase(assigneeUserName);
        // Area and entity come from the assignable type; for outline items the area may be
        // overridden below.
        ActivityEvent.Builder builder = ActivityEvent.builder()
                .actor(actorUserName)
                .workspace(workspaceId)
                .area(entityType.getActivityArea())
                .subArea(SubArea.OWNERSHIP)
                .action(actionType)
                .entity(entityType.getActivityEntityType(), entityId);

        String itemName;
        if (entityType == AssignableEntityType.PROPOSAL_OUTLINE_ITEM) {
            // Log under the outline owner's area, link the owner entity and use the item title as name
            Optional<OutlineSectionRef> section = resolveOutlineSection(entityId, workspaceId);
            // If the section cannot be resolved the event keeps the type's default area and has no
            // owner link.
            section.ifPresent(resolved -> builder
                    .area(outlineActivityAreaOf(resolved.ownerType()))
                    .owner(ActivityEntityType.valueOf(resolved.ownerType().name()),
                            resolved.ownerId()));
            // The item title becomes the name; an unresolved section leaves it null.
            itemName = section.map(OutlineSectionRef::title).orElse(null);
        } else {
            // Other types look up their stored title through the notification entity type; a
            // missing mapping or title also leaves the name null.
            itemName = toNotificationEntityType(entityType)
                    .flatMap(type -> entityTitleRepository.findTitle(workspaceId, type, entityId))
                    .orElse(null);
        }
        // Self-assignments use a dedicated description without the assignee's username.
        if (isSelf) {
            // Self-assignment and self-removal use fixed descriptions that do not mention the
            // user.
            builder.description(actionType == ActionType.ASSIGN
                    ? ActivityEventDescription.ENTITY_OWNER_SELF_ASSIGN.description()
                    : ActivityEventDescription.ENTITY_OWNER_SELF_UNASSIGN.description());
        } else {
            // The assignee's username is formatted into the assign or unassign description; this
            // is the only place it appears in the event text.
            builder.description((actionType == ActionType.ASSIGN
                    ? ActivityEventDescription.ENTITY_OWNER_ASSIGN
                    : ActivityEventDescription.ENTITY_OWNER_UNASSIGN).format(assigneeUserName));
        }
        // Collections.singletonMap accepts a null value, so a missing name is stored as null
        // instead of failing as Map.of would.
        builder.metadata(Collections.singletonMap("name", itemName));
        // Runs inside the caller's transaction, after all owner rows for the call have been
        // written.
        activityLogService.record(builder.build());
    }
}
