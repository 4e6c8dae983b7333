/*
 * Builds the acronym ignore inputs for one document entity from its effective style guide. It
 * pairs the guide's effective ignore words with the stored ignore-list hash, which is present only
 * when the guide has the list enabled. Resolution exceptions and database errors propagate to the
 * caller.
 */
package com.calvitra.acronym.service;

import com.calvitra.acronym.dto.AcronymIgnoreInputs;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.settings.repository.AcronymIgnoreListRepository;
import com.calvitra.styleguide.exception.StyleGuideEntityNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.styleguide.service.EffectiveStyleGuide;
import com.calvitra.styleguide.service.StyleGuideResolver;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Resolves the acronym-exclusion list for a document entity from its effective style guide,
 * together with the ignore-list hash when the list is enabled.
 */
@Component
@RequiredArgsConstructor
public class EntityAcronymIgnores {

  private final StyleGuideResolver styleGuideResolver;
  private final AcronymIgnoreListRepository acronymIgnoreListRepository;

  /**
   * Returns the acronym-exclusion words plus the ignore-list hash for the entity.
   *
   * @param type        the entity type
   * @param entityId    the entity id
   * @param workspaceId the workspace
   * @return the acronym words and the ignore-list hash (null when the list is off)
   * @throws StyleGuideEntityNotFoundException when the entity can't be resolved
   * @throws StyleGuideNotFoundException when the style guide can't be resolved
   * @throws SQLException on a database error reading the hash
   */
  public AcronymIgnoreInputs forEntity(DocumentEntityType type, int entityId, int workspaceId)
      throws StyleGuideEntityNotFoundException, StyleGuideNotFoundException, SQLException {

    // Resolving the guide first is required, because both the enabled flag and the guide id used
    // for the hash come from it.
    EffectiveStyleGuide styleGuide = styleGuideResolver.forDocumentEntity(type, entityId, workspaceId);
    // The hash is only read when the ignore list is on for the effective guide.
    String acronymIgnoreListVersion =
        styleGuide.isAcronymIgnoreListEnabled()
            ? acronymIgnoreListRepository.getStyleGuideAcronymIgnoreListHash(
            styleGuide.styleGuideId())
            : null;
    // The words are taken from the guide even when the list is disabled; only the hash is null
    // then.
    return new AcronymIgnoreInputs(styleGuide.effectiveAcronymIgnores(), acronymIgnoreListVersion);
  }
}
