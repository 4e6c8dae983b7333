/*
 * Builds the effective style guide for a document entity or for a guide id. It first chooses a
 * guide id, then loads that guide's summary, thresholds, proofing-check overrides and list terms
 * from separate repositories and assembles them into an EffectiveStyleGuide. Entity types that map
 * to an AssignableEntityType use their bound guide, and all other types use the workspace default
 * id. The enabled-check set is computed once per resolve and decides whether term lists are
 * fetched at all. Calls share no state beyond the injected repositories.
 */
package com.calvitra.styleguide.service;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.nextgen.domain.enums.AssignableEntityType;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.settings.service.ReadabilityThresholdService;
import com.calvitra.styleguide.dto.IdentifiedStyleGuideSummary;
import com.calvitra.styleguide.dto.StyleGuideListTerm;
import com.calvitra.styleguide.dto.StyleGuideListTerms;
import com.calvitra.styleguide.dto.StyleGuideListUsage;
import com.calvitra.styleguide.dto.StyleGuideSummary;
import com.calvitra.styleguide.enums.DocumentLanguage;
import com.calvitra.styleguide.enums.ProofingCheck;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.exception.DefaultStyleGuideNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideEntityNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.styleguide.repository.EntityStyleGuideRepository;
import com.calvitra.styleguide.repository.ProofingCheckOverrideRepository;
import com.calvitra.styleguide.repository.StyleGuideListTermsRepository;
import com.calvitra.styleguide.repository.StyleGuideRepository;
import com.calvitra.styleguide.repository.StyleGuideThresholdRepository;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Resolves which style guide a document entity uses and returns its full effective settings.
 *
 * <p>The per-check on/off resolution is {@link #enabledChecksForDocumentEntity}, the same set that
 * {@link #forDocumentEntity} computes.
 *
 * <p>An entity type with a style-guide binding resolves its assigned style guide (a missing binding
 * throws {@link StyleGuideEntityNotFoundException}); an entity type without one gets the workspace
 * default guide.
 */
@Service
@RequiredArgsConstructor
public class StyleGuideResolver {

    private final StyleGuideRepository styleGuideRepository;
    private final EntityStyleGuideRepository entityStyleGuideRepository;
    private final StyleGuideThresholdRepository styleGuideThresholdRepository;
    private final ProofingCheckOverrideRepository proofingCheckOverrideRepository;
    private final StyleGuideListTermsRepository styleGuideListTermsRepository;

    /** Resolves the style guide bound to the given document entity. */
    public EffectiveStyleGuide forDocumentEntity(DocumentEntityType documentEntityType,
                                                 int entityId,
                                                 int workspaceId)
            throws StyleGuideEntityNotFoundException, StyleGuideNotFoundException {
        // This repeats the mapping that styleGuideIdFor uses, so the flag is true exactly when the
        // id came from findDefaultId rather than from an entity binding.
        boolean fallsBackToDefault = AssignableEntityType.fromDocumentEntityType(documentEntityType).isEmpty();
        // A bindable entity with no binding throws StyleGuideEntityNotFoundException here, before
        // any summary is loaded.
        int styleGuideId = styleGuideIdFor(documentEntityType, entityId, workspaceId);
        return resolve(workspaceId, styleGuideId, fallsBackToDefault);
    }

    /** The enabled checks for the style guide bound to the given document entity. */
    public Set<ProofingCheck> enabledChecksForDocumentEntity(DocumentEntityType documentEntityType,
                                                             int entityId,
                                                             int workspaceId)
            throws StyleGuideEntityNotFoundException {
        // Only the override table is read, so no summary lookup and no workspace scoping of the
        // guide id happen on this path.
        return enabledChecks(styleGuideIdFor(documentEntityType, entityId, workspaceId));
    }

    /** The enabled checks for the workspace default guide. */
    public Set<ProofingCheck> enabledChecksForWorkspaceDefault(int workspaceId)
            throws DefaultStyleGuideNotFoundException {
        // The default id goes straight to the override lookup, with no summary load.
        return enabledChecks(styleGuideRepository.findDefaultId(workspaceId));
    }

    /** Resolves a specific style guide by id, enforcing workspace ownership. */
    public EffectiveStyleGuide forStyleGuide(int workspaceId, int styleGuideId) throws StyleGuideNotFoundException {
        // A guide requested by id is never flagged as a workspace-default fallback, even if it is
        // the default guide; isDefault in the result still comes from the summary.
        return resolve(workspaceId, styleGuideId, false);
    }

    private int styleGuideIdFor(DocumentEntityType documentEntityType, int entityId, int workspaceId)
            throws StyleGuideEntityNotFoundException {
        Optional<AssignableEntityType> assignable = AssignableEntityType.fromDocumentEntityType(documentEntityType);
        if (assignable.isEmpty()) {
            // No style-guide binding at this entity type: the workspace default is the effective guide.
            return styleGuideRepository.findDefaultId(workspaceId);
        }
        // The binding is keyed by assignable type, workspace and entity id, and the exception
        // carries those same three values.
        return entityStyleGuideRepository.findStyleGuideId(assignable.get(), workspaceId, entityId)
                .orElseThrow(() -> new StyleGuideEntityNotFoundException(assignable.get(), entityId, workspaceId));
    }

    private EffectiveStyleGuide resolve(int workspaceId, int styleGuideId, boolean workspaceDefaultFallback)
            throws StyleGuideNotFoundException {
        // findSummary is scoped by workspaceId, so an id belonging to another workspace comes back
        // empty and throws StyleGuideNotFoundException; this is the ownership check.
        StyleGuideSummary summary = styleGuideRepository.findSummary(workspaceId, styleGuideId)
                .map(IdentifiedStyleGuideSummary::summary)
                .orElseThrow(() -> new StyleGuideNotFoundException(styleGuideId));

        // Computed once so that the enabledChecks field and the three term-gating flags below
        // always agree.
        Set<ProofingCheck> enabledChecks = enabledChecks(styleGuideId);
        // The lists of each type are filtered from the summary's list usages in memory.
        List<EffectiveStyleGuide.ListRef> readabilityIgnoreLists = listRefs(summary, StyleGuideListType.READABILITY_IGNORE);
        List<EffectiveStyleGuide.ListRef> hyphenationExceptionLists = listRefs(summary, StyleGuideListType.HYPHENATION_EXCEPTION);
        List<EffectiveStyleGuide.ListRef> acronymIgnoreLists = listRefs(summary, StyleGuideListType.ACRONYM_IGNORE);
        // Watchword lists get only refs, with no terms. A summary with no language passes null to
        // fromStoredValue instead of dereferencing it.
        return EffectiveStyleGuide.builder()
                .styleGuideId(styleGuideId)
                .name(summary.getName())
                .isDefault(summary.isDefaultGuide())
                .isWorkspaceDefaultFallback(workspaceDefaultFallback)
                .language(DocumentLanguage.fromStoredValue(summary.getLanguage() == null ? null : summary.getLanguage().getValue()))
                .thresholds(thresholds(styleGuideId))
                .enabledChecks(enabledChecks)
                .watchwordLists(listRefs(summary, StyleGuideListType.WATCHWORD))
                .readabilityIgnoreLists(readabilityIgnoreLists)
                .hyphenationExceptionLists(hyphenationExceptionLists)
                .readabilityIgnoreTerms(resolvedTerms(styleGuideId, readabilityIgnoreLists,
                        StyleGuideListType.READABILITY_IGNORE,
                        enabledChecks.contains(ProofingCheck.READABILITY_IGNORE_LIST)))
                .hyphenationExceptionTerms(resolvedTerms(styleGuideId, hyphenationExceptionLists,
                        StyleGuideListType.HYPHENATION_EXCEPTION,
                        enabledChecks.contains(ProofingCheck.HYPHENATION_EXCEPTIONS_LIST)))
                .acronymIgnoreLists(acronymIgnoreLists)
                .acronymIgnoreTerms(acronymIgnoreTerms(styleGuideId, acronymIgnoreLists,
                        enabledChecks.contains(ProofingCheck.ACRONYM_IGNORE_LIST)))
                .build();
    }

    /**
     * Only the property names supplied by ReadabilityThresholdService are requested, and the rows
     * found are mapped onto the settings DTO.
     */
    private ReadabilityThresholdSettings thresholds(int styleGuideId) {
        return ReadabilityThresholdSettings.mapPropertiesToReadabilityThresholdSettings(
                styleGuideThresholdRepository.findGuideThresholds(
                        styleGuideId, ReadabilityThresholdService.getReadabilityThresholdPropertyNames()));
    }

    private Set<ProofingCheck> enabledChecks(int styleGuideId) {
        // Override keys are check ids (getId) mapped to stored on/off values.
        Map<String, Boolean> overrides = proofingCheckOverrideRepository.findOverrides(styleGuideId);
        Set<ProofingCheck> enabled = EnumSet.noneOf(ProofingCheck.class);
        for (ProofingCheck check : ProofingCheck.values()) {
            // A check missing from the map counts as enabled, and only an explicit false disables
            // it. For example, overrides {X.id: false} yields every check except X.
            if (overrides.getOrDefault(check.getId(), true)) {
                enabled.add(check);
            }
        }
        // EnumSet iterates in enum declaration order.
        return enabled;
    }

    /**
     * Keeps the summary's order and drops usages with a null id, so they never become refs.
     */
    private static List<EffectiveStyleGuide.ListRef> listRefs(StyleGuideSummary summary, StyleGuideListType type) {
        return summary.getLists().stream()
                .filter(list -> list.getType() == type)
                .filter(list -> list.getId() != null)
                .map(StyleGuideResolver::toListRef)
                .toList();
    }

    private static EffectiveStyleGuide.ListRef toListRef(StyleGuideListUsage list) {
        return new EffectiveStyleGuide.ListRef(list.getId(), list.getName());
    }

    private List<EffectiveStyleGuide.ResolvedTermList> resolvedTerms(int styleGuideId,
                                                                     List<EffectiveStyleGuide.ListRef> lists,
                                                                     StyleGuideListType type,
                                                                     boolean enabled) {
        // The refs only gate the call. With no attached lists of this type, or with the matching
        // check off, the result is an immutable empty list. Otherwise the term lists come from
        // findListTerms for guide and type, not from the passed refs.
        if (lists.isEmpty() || !enabled) return List.of();
        return styleGuideListTermsRepository.findListTerms(styleGuideId, type).stream()
                .map(StyleGuideResolver::toResolvedTermList)
                .toList();
    }

    /**
     * Acronym-ignore terms additionally carry their regex flag, so they resolve from the
     * style guide's acronym-ignore lists. A guide with no acronym-ignore list, or with the
     * acronym-ignore check disabled, resolves to no ignore terms.
     */
    private List<EffectiveStyleGuide.AcronymIgnoreTerm> acronymIgnoreTerms(int styleGuideId,
                                                                           List<EffectiveStyleGuide.ListRef> lists,
                                                                           boolean enabled) {
        // Same gating as resolvedTerms. Here the lists are not kept separate: all terms from every
        // acronym-ignore list are flattened into one sequence.
        if (lists.isEmpty() || !enabled) return List.of();
        // Null terms are dropped. A null regex flag becomes false through Boolean.TRUE.equals, so
        // only an explicit true marks a term as a regex.
        return styleGuideListTermsRepository.findListTerms(styleGuideId, StyleGuideListType.ACRONYM_IGNORE).stream()
                .flatMap(list -> list.getTerms().stream())
                .filter(term -> term.getTerm() != null)
                .map(term -> new EffectiveStyleGuide.AcronymIgnoreTerm(term.getTerm(), Boolean.TRUE.equals(term.getRegex())))
                .toList();
    }

    /**
     * The list's id and name form the ref. Null terms are filtered out and the remaining terms
     * keep their stored order.
     */
    private static EffectiveStyleGuide.ResolvedTermList toResolvedTermList(StyleGuideListTerms list) {
        return new EffectiveStyleGuide.ResolvedTermList(
                new EffectiveStyleGuide.ListRef(list.getId(), list.getName()),
                list.getTerms().stream().map(StyleGuideListTerm::getTerm).filter(Objects::nonNull).toList());
    }
}
