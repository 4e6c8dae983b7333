/*
 * Reads and changes which style guide is assigned to an entity, in the workspace taken from the
 * current context. getStyleGuide looks up the entity's current guide id and builds a response.
 * assign resolves the target guide by UUID, locks the entity's assignment row and those of its
 * linked entities, then rewrites each locked assignment that differs from the target and records
 * one activity event per change. Opportunities and proposals are kept in step, so assigning to one
 * also moves its linked proposals or opportunity. Proposal outline items are rejected before any
 * lookup, and both public paths end in buildResponse.
 */
package com.calvitra.styleguide.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.nextgen.domain.enums.AssignableEntityType;
import com.calvitra.notification.connection.EntityTitleRepository;
import com.calvitra.styleguide.dto.EntityStyleGuideResponse;
import com.calvitra.styleguide.dto.IdentifiedStyleGuideSummary;
import com.calvitra.styleguide.dto.StyleGuideSummary;
import com.calvitra.styleguide.exception.StyleGuideEntityNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.styleguide.exception.UnsupportedStyleGuideEntityException;
import com.calvitra.styleguide.repository.EntityStyleGuideRepository;
import com.calvitra.styleguide.repository.StyleGuideRepository;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class EntityStyleGuideService {

  private final EntityStyleGuideRepository entityStyleGuideRepository;
  private final StyleGuideRepository styleGuideRepository;
  private final EntityTitleRepository entityTitleRepository;
  private final ActivityLogService activityLogService;
  private final ContextManagerService contextManagerService;

  /**
   * This read path takes no locks. An outline-item type throws
   * UnsupportedStyleGuideEntityException, and an entity with no assignment row throws
   * StyleGuideEntityNotFoundException.
   */
  public EntityStyleGuideResponse getStyleGuide(AssignableEntityType entityType, int entityId)
      throws UnsupportedStyleGuideEntityException, StyleGuideEntityNotFoundException {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    EntityRef entity = new EntityRef(entityType, entityId);
    int styleGuideId = findCurrentStyleGuideId(workspaceId, entity);
    return buildResponse(workspaceId, entity, styleGuideId);
  }

  /**
   * Every checked exception declared here is thrown before the first update. A failure after an
   * update, such as the IllegalStateException from findSummary, is unchecked, so Spring rolls back
   * all updates made so far.
   */
  @Transactional(rollbackFor = SQLException.class)
  public EntityStyleGuideResponse assign(AssignableEntityType entityType, int entityId,
      UUID styleGuideUuid)
      throws UnsupportedStyleGuideEntityException, StyleGuideEntityNotFoundException,
          StyleGuideNotFoundException {
    Context context = contextManagerService.getContext();
    int workspaceId = context.getWorkspaceId();
    EntityRef entity = new EntityRef(entityType, entityId);
    // Resolve the target guide by UUID.
    IdentifiedStyleGuideSummary target = styleGuideRepository
        .findSummaryForKeyShare(workspaceId, styleGuideUuid)
        .orElseThrow(() -> new StyleGuideNotFoundException(styleGuideUuid));

    // The entity's own row and its linked rows are locked here, before the comparison below reads
    // the current id.
    LockedStyleGuides locked = lockStyleGuides(workspaceId, entity);
    // If the entity already has the target, the method returns at once and linked entities keep
    // whatever guide they hold. Example: opportunity on 5, target 5, proposal on 7, and the
    // proposal stays on 7.
    if (locked.current() == target.id()) {
      return buildResponse(workspaceId, entity, locked.current());
    }

    // One Change is shared by every update in this call, so all logged events carry the same actor
    // and target name.
    Change change = new Change(workspaceId, context.getUsername(), target);

    // The main entity is always changed here, because the early return above ruled out its already
    // having the target.
    changeStyleGuide(change, entity, locked.current());
    // Linked entities are visited in the map's insertion order. Example: opportunity on guide 3
    // with proposals on 3 and 8, target 8: the opportunity and the first proposal move to 8, and
    // the second is skipped with no event.
    locked.linked().forEach((linked, originalId) -> {
      if (originalId != target.id()) {
        changeStyleGuide(change, linked, originalId);
      }
    });

    // The response uses the target id directly instead of reading the assignment back.
    return buildResponse(workspaceId, entity, target.id());
  }

  private int findCurrentStyleGuideId(int workspaceId, EntityRef entity)
      throws UnsupportedStyleGuideEntityException, StyleGuideEntityNotFoundException {
    rejectUnsupported(entity);
    return entityStyleGuideRepository.findStyleGuideId(entity.type(), workspaceId, entity.id())
        .orElseThrow(() ->
            new StyleGuideEntityNotFoundException(entity.type(), entity.id(), workspaceId));
  }

  private LockedStyleGuides lockStyleGuides(int workspaceId, EntityRef entity)
      throws UnsupportedStyleGuideEntityException, StyleGuideEntityNotFoundException {
    // The check is repeated because assign reaches this method without going through
    // findCurrentStyleGuideId.
    rejectUnsupported(entity);
    return switch (entity.type()) {
      case OPPORTUNITY -> lockOpportunityAndItsProposals(workspaceId, entity);
      case PROPOSAL -> lockProposalAndItsOpportunity(workspaceId, entity);
      // Outline items are rejected before reaching here.
      default -> new LockedStyleGuides(lockCurrentStyleGuideId(workspaceId, entity), Map.of());
    };
  }

  // An opportunity carries its own guide plus those of its proposals.
  private LockedStyleGuides lockOpportunityAndItsProposals(int workspaceId, EntityRef opportunity)
      throws StyleGuideEntityNotFoundException {
    // The opportunity's own row is locked first; if it is missing, the exception is thrown before
    // any proposal row is locked.
    int current = lockCurrentStyleGuideId(workspaceId, opportunity);
    Map<EntityRef, Integer> proposals = new LinkedHashMap<>();
    // The LinkedHashMap keeps the order in which the repository supplies proposals, and this order
    // sets the update and logging order in assign.
    entityStyleGuideRepository.lockStyleGuideIdsOfProposals(workspaceId, opportunity.id())
        .forEach((proposalId, styleGuideId) ->
            proposals.put(new EntityRef(AssignableEntityType.PROPOSAL, proposalId), styleGuideId));
    return new LockedStyleGuides(current, proposals);
  }

  // A proposal carries its own guide plus that of its opportunity. Absence of an opportunity is normal.
  private LockedStyleGuides lockProposalAndItsOpportunity(int workspaceId, EntityRef proposal)
      throws StyleGuideEntityNotFoundException {
    Map<EntityRef, Integer> opportunity = new LinkedHashMap<>();
    // On this path the opportunity row is locked before the proposal's own row. An opportunity
    // without an assignment row is simply left out.
    entityStyleGuideRepository.findOpportunityIdOfProposal(workspaceId, proposal.id())
        .map(id -> new EntityRef(AssignableEntityType.OPPORTUNITY, id))
        .ifPresent(linked -> entityStyleGuideRepository
            .lockStyleGuideId(linked.type(), workspaceId, linked.id())
            .ifPresent(styleGuideId -> opportunity.put(linked, styleGuideId)));
    // The proposal's own row must exist, otherwise StyleGuideEntityNotFoundException is thrown,
    // even after the opportunity row is already locked.
    return new LockedStyleGuides(lockCurrentStyleGuideId(workspaceId, proposal), opportunity);
  }

  private int lockCurrentStyleGuideId(int workspaceId, EntityRef entity)
      throws StyleGuideEntityNotFoundException {
    return entityStyleGuideRepository
        .lockStyleGuideId(entity.type(), workspaceId, entity.id())
        .orElseThrow(() ->
            new StyleGuideEntityNotFoundException(entity.type(), entity.id(), workspaceId));
  }

  private static void rejectUnsupported(EntityRef entity)
      throws UnsupportedStyleGuideEntityException {
    // Only this type is rejected; every other type reaches the switch in lockStyleGuides or
    // linkedEntities.
    if (entity.type() == AssignableEntityType.PROPOSAL_OUTLINE_ITEM) {
      throw new UnsupportedStyleGuideEntityException(entity.type());
    }
  }

  private void changeStyleGuide(Change change, EntityRef entity, int fromStyleGuideId) {
    // The update runs before the names are read. fromName comes from the old id, so if the old
    // guide is no longer in the workspace, findSummary throws after the write.
    entityStyleGuideRepository.updateStyleGuideId(entity.type(), change.workspaceId(), entity.id(),
        change.target().id());
    String fromName = findSummary(change.workspaceId(), fromStyleGuideId).getName();
    String toName = change.target().summary().getName();
    // Each change produces exactly one UPDATE event in the entity type's own activity area.
    activityLogService.record(ActivityEvent.builder()
        .actor(change.actor())
        .workspace(change.workspaceId())
        .area(entity.type().getActivityArea())
        .subArea(SubArea.OVERVIEW)
        .action(ActionType.UPDATE)
        .entity(entity.type().getActivityEntityType(), entity.id())
        .description(ActivityEventDescription.ENTITY_STYLE_GUIDE_CHANGED
            .format(fromName, toName))
        .metadata(Collections.singletonMap("name",
            findTitle(change.workspaceId(), entity)))
        .build());
  }

  private EntityStyleGuideResponse buildResponse(int workspaceId, EntityRef entity,
      int styleGuideId) {
    // Only the first linked entity is reported: for an opportunity with several proposals, only
    // the first id in repository order appears. With no links, the value is null.
    EntityStyleGuideResponse.LinkedEntity linkedEntity =
        linkedEntities(workspaceId, entity).stream()
            .findFirst()
            .map(linked -> new EntityStyleGuideResponse.LinkedEntity(
                linked.type(), linked.id(), findTitle(workspaceId, linked)))
            .orElse(null);
    return new EntityStyleGuideResponse(
        findSummary(workspaceId, styleGuideId), linkedEntity);
  }

  private List<EntityRef> linkedEntities(int workspaceId, EntityRef entity) {
    return switch (entity.type()) {
      // All proposal ids are gathered here even though buildResponse uses only the first.
      case OPPORTUNITY -> entityStyleGuideRepository
          .findProposalIdsOfOpportunity(workspaceId, entity.id()).stream()
          .map(id -> new EntityRef(AssignableEntityType.PROPOSAL, id))
          .toList();
      // Optional.stream yields zero or one element, so a proposal without an opportunity gives an
      // empty list.
      case PROPOSAL -> entityStyleGuideRepository
          .findOpportunityIdOfProposal(workspaceId, entity.id())
          .map(id -> new EntityRef(AssignableEntityType.OPPORTUNITY, id))
          .stream().toList();
      default -> List.of();
    };
  }

  private StyleGuideSummary findSummary(int workspaceId, int styleGuideId) {
    // A guide id missing from the workspace is treated as a broken invariant rather than a caller
    // error, so an unchecked IllegalStateException is thrown.
    return styleGuideRepository.findSummary(workspaceId, styleGuideId)
        .map(IdentifiedStyleGuideSummary::summary)
        .orElseThrow(() -> new IllegalStateException(
            "Style guide " + styleGuideId + " is not in workspace " + workspaceId));
  }

  // Returns null when no title is found.
  private String findTitle(int workspaceId, EntityRef entity) {
    // The type is mapped by enum constant name, and Enum.valueOf throws IllegalArgumentException
    // if EntityType has no constant of that name.
    return entityTitleRepository
        .findTitle(workspaceId, EntityType.valueOf(entity.type().name()), entity.id())
        .orElse(null);
  }

  /**
   * Used as a map key in LockedStyleGuides, where record equality compares type and id.
   */
  private record EntityRef(AssignableEntityType type, int id) {
  }

  /**
   * current is the entity's own guide id as locked, and linked maps each linked entity to the
   * guide id it held when locked.
   */
  private record LockedStyleGuides(int current, Map<EntityRef, Integer> linked) {
  }

  private record Change(int workspaceId, String actor, IdentifiedStyleGuideSummary target) {
  }
}
