/*
 * Removes a style guide from a workspace and reports its usage beforehand. getUsage resolves the
 * guide's internal id from its UUID, counts the entities assigned to it and pairs that count with
 * the default guide's name. deleteStyleGuide runs in one transaction: it locks the workspace's
 * guide rows, loads the guide, checks that it is neither the default nor held by another user,
 * reassigns its users to the default, deletes the row, and queues an Activity Log event that runs
 * only after commit. The event is built with StyleGuideEditService.activityEvent, so deletions
 * share the shape of create and update events.
 */
package com.calvitra.styleguide.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.notification.fanout.AfterCommit;
import com.calvitra.styleguide.dto.IdentifiedStyleGuideSummary;
import com.calvitra.styleguide.dto.StyleGuideUsage;
import com.calvitra.styleguide.exception.DefaultStyleGuideNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideErrorCode;
import com.calvitra.styleguide.exception.StyleGuideLockedException;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideValidationException;
import com.calvitra.styleguide.repository.EntityStyleGuideRepository;
import com.calvitra.styleguide.repository.StyleGuideRepository;

import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Deletes a style guide and reports how widely it is used.
 *
 * <p>Anything using a deleted guide is reassigned to the workspace's default
 * guide. The default guide itself can never be deleted.
 */
@Service
@AllArgsConstructor
public class StyleGuideDeleteService {

  private final StyleGuideRepository styleGuideRepository;
  private final EntityStyleGuideRepository entityStyleGuideRepository;
  private final ActivityLogService activityLogService;

  /**
   * Counts what in the workspace currently uses the guide, and returns that count
   * with the name of the workspace's default guide.
   */
  public StyleGuideUsage getUsage(int workspaceId, UUID styleGuideUuid) throws StyleGuideNotFoundException {
    // The lookup takes both workspace and UUID, and an empty result ends in
    // StyleGuideNotFoundException before anything is counted.
    int styleGuideId = styleGuideRepository.findId(workspaceId, styleGuideUuid)
      .orElseThrow(() -> new StyleGuideNotFoundException(styleGuideUuid));

    return new StyleGuideUsage(entityStyleGuideRepository.countUsing(workspaceId, styleGuideId),
      findDefaultName(workspaceId));
  }

  /**
   * Resolves the default guide's id and then its summary, keeping only the name.
   * DefaultStyleGuideNotFoundException must be unchecked, since this method declares no throws.
   */
  private String findDefaultName(int workspaceId) {
    int defaultId = styleGuideRepository.findDefaultId(workspaceId);

    return styleGuideRepository.findSummary(workspaceId, defaultId)
      .map(summary -> summary.summary().getName())
      .orElseThrow(() -> new DefaultStyleGuideNotFoundException(workspaceId));
  }

  /**
   * Deletes the guide after moving everything that uses it to the workspace's
   * default guide, and logs the deletion once the transaction commits.
   *
   * <p>The workspace's style guide rows are locked first, so the default cannot
   * change while the guide is being deleted.
   */
  @Transactional(rollbackFor = Exception.class)
  public void deleteStyleGuide(int workspaceId, UUID styleGuideUuid, String username)
    throws StyleGuideNotFoundException, StyleGuideValidationException, StyleGuideLockedException {

    // Taken before the guide is read, so its default flag, the default id read below and the row
    // being deleted stay as seen here until commit. Reading first would let a concurrent
    // setDefaultStyleGuide move the default between the check and the reassignment.
    styleGuideRepository.lockWorkspaceGuides(workspaceId);

    IdentifiedStyleGuideSummary guide = styleGuideRepository.findSummary(workspaceId, styleGuideUuid)
      .orElseThrow(() -> new StyleGuideNotFoundException(styleGuideUuid));
    requireDeletable(guide, username);

    // Read only after requireDeletable has shown the guide is not flagged default, so the
    // reassignment target is a different guide.
    int defaultId = styleGuideRepository.findDefaultId(workspaceId);
    // Reassignment must come before the delete so that no entity is left pointing at a removed
    // guide.
    entityStyleGuideRepository.reassign(workspaceId, guide.id(), defaultId);
    styleGuideRepository.delete(workspaceId, guide.id());

    // The event is built now, while the guide's name is still at hand from the summary loaded
    // above.
    ActivityEvent deleted = StyleGuideEditService.activityEvent(workspaceId, username, styleGuideUuid,
      ActionType.DELETE, ActivityEventDescription.CONFIG_STYLE_GUIDE_DELETE, guide.summary().getName());
    // Deferred so that a rolled-back deletion leaves no log entry.
    AfterCommit.run(() -> activityLogService.record(deleted));
  }

  /**
   * The default guide can never be deleted, and a guide locked by another user
   * cannot be deleted until that lock is released.
   */
  private void requireDeletable(IdentifiedStyleGuideSummary guide, String username)
    throws StyleGuideValidationException, StyleGuideLockedException {

    // Checked before the lock holder, so a default guide is refused with
    // STYLE_GUIDE_DEFAULT_DELETE even when another user holds it.
    if (guide.summary().isDefaultGuide()) {
      throw new StyleGuideValidationException(StyleGuideErrorCode.STYLE_GUIDE_DEFAULT_DELETE);
    }

    Optional<String> lockHolder = styleGuideRepository.findLockHolder(guide.id());
    // A lock held by the caller's own username does not block deletion, and an empty holder means
    // the guide is free. Example: holder "userA", caller "userB" gives StyleGuideLockedException
    // naming userA.
    if (lockHolder.isPresent() && !lockHolder.get().equals(username)) {
      throw new StyleGuideLockedException(lockHolder.get());
    }
  }
}
