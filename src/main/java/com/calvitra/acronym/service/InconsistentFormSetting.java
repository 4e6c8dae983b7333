/*
 * Reports whether the inconsistent acronym form check is enabled, either for one document entity
 * or for a workspace's default style guide. Both methods ask StyleGuideResolver for the enabled
 * proofing checks and test for INCONSISTENT_FORM. Lookup failures are logged at warn level and
 * answered with false instead of propagating.
 */
package com.calvitra.acronym.service;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.styleguide.enums.ProofingCheck;
import com.calvitra.styleguide.exception.StyleGuideEntityNotFoundException;
import com.calvitra.styleguide.service.StyleGuideResolver;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Whether the inconsistent acronym form check is on.
 *
 * <p>The {@link #forEntity} method is for documents; the {@link #forWorkspaceDefault} method is
 * for contexts with no single entity. Fails safe to false (check off) when the style guide lookup
 * fails.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class InconsistentFormSetting {

  private final StyleGuideResolver styleGuideResolver;

  /**
   * Whether the {@link ProofingCheck#INCONSISTENT_FORM} check is enabled for the entity. Defaults
   * to false (check off) when the entity can't be resolved.
   *
   * @param entityType  the document's entity type
   * @param entityId    the entity id
   * @param workspaceId the workspace
   * @return true when the inconsistent-form check is on
   */
  public boolean forEntity(DocumentEntityType entityType, int entityId, int workspaceId) {

    try {
      // Catches both a missing entity and any runtime exception, so a resolver failure turns the
      // check off instead of failing the caller.
      return styleGuideResolver.enabledChecksForDocumentEntity(entityType, entityId, workspaceId)
          .contains(ProofingCheck.INCONSISTENT_FORM);
    } catch (StyleGuideEntityNotFoundException | RuntimeException e) {
      log.warn("Inconsistent acronym form check is off for {} {} in workspace {}: {}",
          entityType, entityId, workspaceId, e.getMessage());
      // The false return is indistinguishable from a guide that simply disables the check; only
      // the warn log records the failure.
      return false;
    }
  }

  /**
   * Same as {@link #forEntity} but for the workspace's default style guide. Defaults to false when
   * the lookup fails.
   *
   * @param workspaceId the workspace
   * @return true when the inconsistent-form check is on for that workspace
   */
  public boolean forWorkspaceDefault(int workspaceId) {

    try {
      // Only runtime exceptions are caught here; the workspace-default lookup declares no checked
      // entity exception.
      return styleGuideResolver.enabledChecksForWorkspaceDefault(workspaceId)
          .contains(ProofingCheck.INCONSISTENT_FORM);
    } catch (RuntimeException e) {
      log.warn("Inconsistent acronym form check is off for workspace {}: {}", workspaceId, e.getMessage());
      // As with forEntity, a failed lookup reads as the check being off.
      return false;
    }
  }
}
