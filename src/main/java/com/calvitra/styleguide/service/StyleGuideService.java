/*
 * Serves the read-only views of a workspace's style guides: the guide list, list counts, per-guide
 * detail, templates for creating or duplicating a guide, list terms and activity feeds. Callers
 * address guides by UUID, which is translated to the internal int id via findSummary or findId.
 * Both lookups are scoped to the workspace and throw StyleGuideNotFoundException when empty. The
 * detail and template methods run in read-only REPEATABLE_READ transactions, so their several
 * repository reads see one consistent snapshot. Proofing-check state treats any check without a
 * stored override as enabled. Nothing here writes data.
 */
package com.calvitra.styleguide.service;

import com.calvitra.activitylog.dto.ActivityFeedResponseDto;
import com.calvitra.activitylog.dto.ActivityFeedRowDto;
import com.calvitra.activitylog.service.ActivityFeedService;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.settings.service.ReadabilityThresholdService;
import com.calvitra.styleguide.dto.DocumentLanguageOption;
import com.calvitra.styleguide.dto.ProofingCheckSetting;
import com.calvitra.styleguide.dto.StyleGuideDetails;
import com.calvitra.styleguide.dto.StyleGuideListTerms;
import com.calvitra.styleguide.dto.StyleGuideSummary;
import com.calvitra.styleguide.enums.DocumentLanguage;
import com.calvitra.styleguide.enums.ProofingCheck;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.styleguide.repository.ProofingCheckOverrideRepository;
import com.calvitra.styleguide.repository.StyleGuideListTermsRepository;
import com.calvitra.styleguide.repository.StyleGuideRepository;
import com.calvitra.styleguide.repository.StyleGuideThresholdRepository;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read side of the workspace's style guides: summary and detail views plus the
 * creation/duplication templates, list terms and activity feeds.
 */
@Service
@RequiredArgsConstructor
public class StyleGuideService {

    /** The name a new style guide starts from; de-duplicated against the workspace's existing names. */
    public static final String NEW_STYLE_GUIDE_NAME = "Untitled Style Guide";

    /** Prefix of a duplicated guide's name. */
    public static final String COPY_NAME_PREFIX = "Copy of ";

    private final StyleGuideRepository styleGuideRepository;
    private final StyleGuideThresholdRepository styleGuideThresholdRepository;
    private final ProofingCheckOverrideRepository proofingCheckOverrideRepository;
    private final StyleGuideListTermsRepository styleGuideListTermsRepository;
    private final ActivityFeedService activityFeedService;

    /** The workspace's style guides. */
    public List<StyleGuideSummary> getStyleGuides(int workspaceId) {
        return styleGuideRepository.findSummaries(workspaceId);
    }

    /** Workspace-wide count of lists per type. */
    public Map<StyleGuideListType, Integer> getListCounts(int workspaceId) {
        return styleGuideRepository.countLists(workspaceId);
    }

    /** Full detail for one guide: summary, thresholds, lock holder, proofing checks and the language options. */
    @Transactional(readOnly = true, isolation = Isolation.REPEATABLE_READ)
    public StyleGuideDetails getStyleGuide(int workspaceId, UUID styleGuideUuid) throws StyleGuideNotFoundException {
        // The found record carries both the internal id, used for the follow-up reads, and the
        // summary returned to the caller.
        var found = styleGuideRepository.findSummary(workspaceId, styleGuideUuid)
                .orElseThrow(() -> new StyleGuideNotFoundException(styleGuideUuid));
        int styleGuideId = found.id();
        var summary = found.summary();
        // The language chooses the wording that describeFor gives each check.
        DocumentLanguage language = DocumentLanguage.fromStoredValue(summary.getLanguage().getValue());
        // lockedBy is null when the guide has no lock holder.
        return StyleGuideDetails.builder()
                .summary(summary)
                .thresholds(getThresholds(styleGuideId))
                .lockedBy(styleGuideRepository.findLockHolder(styleGuideId).orElse(null))
                .checks(getChecks(styleGuideId, language))
                .languageOptions(languageOptions())
                .build();
    }

    /** The "new style guide" page starts from these defaults; nothing is persisted here. */
    @Transactional(readOnly = true, isolation = Isolation.REPEATABLE_READ)
    public StyleGuideDetails getNewStyleGuide(int workspaceId) {
        // No id or UUID is set because the guide does not exist yet. Lists start from the
        // workspace's default list usages, and the language is DocumentLanguage.DEFAULT.
        StyleGuideSummary summary = StyleGuideSummary.builder()
                .name(firstFreeNewStyleGuideName(workspaceId))
                .language(DocumentLanguageOption.of(DocumentLanguage.DEFAULT))
                .lists(styleGuideRepository.findDefaultListUsages(workspaceId))
                .build();
        // Thresholds come from the template rows, not from a guide. An empty override map makes
        // every check enabled.
        return StyleGuideDetails.builder()
                .summary(summary)
                .thresholds(ReadabilityThresholdSettings.mapPropertiesToReadabilityThresholdSettings(
                        styleGuideThresholdRepository.findTemplateThresholds(
                                ReadabilityThresholdService.getReadabilityThresholdPropertyNames())))
                .checks(toChecks(Map.of(), DocumentLanguage.DEFAULT))
                .languageOptions(languageOptions())
                .build();
    }

    /**
     * A copy of an existing guide: the source guide's name prefixed with "Copy of " and its
     * description, language, lists, thresholds and checks copied. Nothing is persisted here.
     */
    @Transactional(readOnly = true, isolation = Isolation.REPEATABLE_READ)
    public StyleGuideDetails getStyleGuideCopy(int workspaceId, UUID styleGuideUuid)
            throws StyleGuideNotFoundException {
        // This is a direct self-call, so it runs inside this method's transaction and throws the
        // same not-found exception for an unknown UUID.
        StyleGuideDetails original = getStyleGuide(workspaceId, styleGuideUuid);
        StyleGuideSummary source = original.getSummary();
        // The lock holder and identity are not carried over. Unlike a new guide, the name is not
        // de-duplicated: "Guide A" becomes "Copy of Guide A" whether or not that name exists.
        StyleGuideSummary summary = StyleGuideSummary.builder()
                .name(COPY_NAME_PREFIX + source.getName())
                .description(source.getDescription())
                .language(source.getLanguage())
                .lists(source.getLists())
                .build();
        // Check descriptions were already worded for the source guide's language, because
        // getStyleGuide built them.
        return StyleGuideDetails.builder()
                .summary(summary)
                .thresholds(original.getThresholds())
                .checks(original.getChecks())
                .languageOptions(original.getLanguageOptions())
                .build();
    }

    /** The lists of one type used by a guide, with their terms. */
    public List<StyleGuideListTerms> getListTerms(int workspaceId, UUID styleGuideUuid, StyleGuideListType type)
            throws StyleGuideNotFoundException {
        // Resolving the UUID first makes an unknown or foreign guide throw instead of returning an
        // empty list.
        int styleGuideId = findStyleGuideId(workspaceId, styleGuideUuid);
        return styleGuideListTermsRepository.findListTerms(styleGuideId, type);
    }

    /** All lists of one type in the workspace, regardless of which guides use them. */
    public List<StyleGuideListTerms> getAllListTerms(int workspaceId, StyleGuideListType type) {
        return styleGuideListTermsRepository.findAllListTerms(workspaceId, type);
    }

    /** Style guide activity across the workspace, labelled with each guide's current name. */
    public ActivityFeedResponseDto getStyleGuidesActivity(int workspaceId, int offset, int pageSize) {
        ActivityFeedResponseDto feed = activityFeedService.getStyleGuidesFeed(workspaceId, offset, pageSize);
        // Distinct UUIDs of rows whose entity id parses as a UUID; rows that cannot be parsed are
        // skipped.
        Set<UUID> guideUuids = feed.rows().stream()
                .map(StyleGuideService::guideUuidOf)
                .flatMap(Optional::stream)
                .collect(Collectors.toSet());
        // When no row names a guide, the name query is skipped and the feed is returned unchanged.
        if (guideUuids.isEmpty()) return feed;
        // One batched lookup covers the whole page instead of one query per row.
        Map<UUID, String> guideNames = styleGuideRepository.findNames(workspaceId, guideUuids);
        // Paging fields are kept as they are; only the row labels may change.
        return new ActivityFeedResponseDto(
                feed.offset(), feed.pageSize(), feed.total(),
                feed.rows().stream()
                        .map(row -> labelledWithGuideName(row, guideNames))
                        .toList());
    }

    /** Activity for one guide, after checking that the guide exists in the workspace. */
    public ActivityFeedResponseDto getStyleGuideActivity(
            int workspaceId, UUID styleGuideUuid, int offset, int pageSize)
            throws StyleGuideNotFoundException {
        // The id is discarded. The call exists only so that a guide outside the workspace throws
        // before the feed is read.
        findStyleGuideId(workspaceId, styleGuideUuid);
        return activityFeedService.getStyleGuideFeed(workspaceId, styleGuideUuid, offset, pageSize);
    }

    private static ActivityFeedRowDto labelledWithGuideName(ActivityFeedRowDto row, Map<UUID, String> guideNames) {
        // If the entity id is not a UUID, or the map has no name for it, get yields null and the
        // row is returned unchanged.
        return guideUuidOf(row)
                .map(guideNames::get)
                .map(row::withEntityLabel)
                .orElse(row);
    }

    private static Optional<UUID> guideUuidOf(ActivityFeedRowDto row) {
        // A row without an entity or without an entity id gets no label and raises no error.
        if (row.entity() == null || row.entity().entityId() == null) return Optional.empty();
        try {
            return Optional.of(UUID.fromString(row.entity().entityId()));
        } catch (IllegalArgumentException e) {
            // A malformed id is treated as "not a guide" instead of failing the whole feed.
            return Optional.empty();
        }
    }

    /**
     * The lowest-free name for a new guide: "Untitled Style Guide", then "… (1)", "… (2)", … ignoring
     * case, skipping any existing guide named exactly the base or the base followed by " (<number>)".
     * A guide merely named like it (e.g. "<base> FOO") does not claim a number.
     */
    private String firstFreeNewStyleGuideName(int workspaceId) {
        // The repository returns lower-cased names, so each candidate is lower-cased with
        // Locale.ROOT before comparison.
        Set<String> takenNames = styleGuideRepository.findLowerCaseNamesStartingWith(
                workspaceId, NEW_STYLE_GUIDE_NAME);
        String name = NEW_STYLE_GUIDE_NAME;
        // Candidates are tried in order. For example, with {"untitled style guide", "untitled
        // style guide (1)"} taken, the loop tries the base name, then "(1)", and returns "Untitled
        // Style Guide (2)". It ends because the taken set is finite.
        for (int suffix = 1; takenNames.contains(name.toLowerCase(Locale.ROOT)); suffix++) {
            name = NEW_STYLE_GUIDE_NAME + " (" + suffix + ")";
        }
        return name;
    }

    private int findStyleGuideId(int workspaceId, UUID styleGuideUuid) throws StyleGuideNotFoundException {
        // Unlike getStyleGuide, this loads only the id, with the same workspace scoping and the
        // same exception.
        return styleGuideRepository.findId(workspaceId, styleGuideUuid)
                .orElseThrow(() -> new StyleGuideNotFoundException(styleGuideUuid));
    }

    /** Per-guide threshold values. */
    private ReadabilityThresholdSettings getThresholds(int styleGuideId) {
        return ReadabilityThresholdSettings.mapPropertiesToReadabilityThresholdSettings(
                styleGuideThresholdRepository.findGuideThresholds(
                        styleGuideId, ReadabilityThresholdService.getReadabilityThresholdPropertyNames()));
    }

    /** Every proofing check with its stored enabled state; unstored checks read as enabled-by-default. */
    private List<ProofingCheckSetting> getChecks(int styleGuideId, DocumentLanguage language) {
        // Override keys are check ids; a check with no entry comes out enabled in toChecks.
        return toChecks(proofingCheckOverrideRepository.findOverrides(styleGuideId), language);
    }

    private static List<DocumentLanguageOption> languageOptions() {
        // One option per DocumentLanguage value, in declaration order.
        return Arrays.stream(DocumentLanguage.values()).map(DocumentLanguageOption::of).toList();
    }

    /**
     * Every ProofingCheck appears once, in declaration order. Enabled state is the override when
     * present and true otherwise, and the description is worded for the given language.
     */
    private static List<ProofingCheckSetting> toChecks(Map<String, Boolean> overrides, DocumentLanguage language) {
        return Arrays.stream(ProofingCheck.values())
                .map(check -> new ProofingCheckSetting(
                        check.getId(), check.getLabel(), check.describeFor(language), check.getFamily(),
                        overrides.getOrDefault(check.getId(), true), check.getListType()))
                .toList();
    }
}
