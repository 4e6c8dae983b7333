/*
 * Checks a requested style guide update rule by rule and turns it into a StyleGuideUpdate,
 * throwing StyleGuideValidationException with a specific error code at the first rule broken. The
 * two public methods differ only in the name-taken predicate they hand to the shared private
 * validate, which lets an edited guide keep its own name. validate runs the name, language, list,
 * check and threshold rules in that order. Chosen lists are confirmed in the repository before
 * their ids are parsed into typed buckets. Checks and thresholds are only verified and are not
 * carried into the returned update.
 */
package com.calvitra.styleguide.service;

import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.styleguide.dto.StyleGuideListIds;
import com.calvitra.styleguide.dto.StyleGuideUpdate;
import com.calvitra.styleguide.dto.StyleGuideUpdateRequest;
import com.calvitra.styleguide.enums.DocumentLanguage;
import com.calvitra.styleguide.enums.ProofingCheck;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.exception.StyleGuideErrorCode;
import com.calvitra.styleguide.exception.StyleGuideValidationException;
import com.calvitra.styleguide.repository.StyleGuideRepository;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Validates a requested update to a style guide and, when valid, builds the entity update to apply.
 */
@Component
@RequiredArgsConstructor
public class StyleGuideUpdateValidator {

    /**
     * Applied to the trimmed name, so 255 characters with spaces around them pass while 256
     * non-space characters give NAME_TOO_LONG.
     */
    static final int MAX_NAME_LENGTH = 255;

    /** List types of which a guide must always have at least one chosen list. */
    private static final Set<StyleGuideListType> REQUIRED_LISTS = EnumSet.of(StyleGuideListType.READABILITY_IGNORE,
            StyleGuideListType.ACRONYM_IGNORE);

    /**
     * Read twice during validation: once for the duplicate-name check and once for each chosen
     * list's existence check.
     */
    private final StyleGuideRepository styleGuideRepository;

    /**
     * Validates an update for a new style guide (no existing guide being edited).
     *
     * @param workspaceId the workspace the updated guide belongs to
     * @param request the requested update
     * @return the validated update
     * @throws StyleGuideValidationException if any rule is violated
     */
    public StyleGuideUpdate validateNew(int workspaceId, StyleGuideUpdateRequest request)
            throws StyleGuideValidationException {
        // No guide is excluded, so any guide in the workspace that already has the name counts as
        // taken.
        return validate(workspaceId, request, name -> styleGuideRepository.isNameTaken(workspaceId, name));
    }

    /**
     * Validates an update for an existing style guide being updated (so the guide itself is allowed
     * to keep its current name).
     *
     * @param workspaceId the workspace the updated guide belongs to
     * @param styleGuideId the existing guide being updated (its current name is allowed)
     * @param request the requested update
     * @return the validated update
     * @throws StyleGuideValidationException if any rule is violated
     */
    public StyleGuideUpdate validate(int workspaceId, int styleGuideId, StyleGuideUpdateRequest request)
            throws StyleGuideValidationException {
        // The edited guide's id goes to the repository with the name, so that guide's current name
        // is not reported as taken.
        return validate(workspaceId, request, name -> styleGuideRepository.isNameTaken(workspaceId, name, styleGuideId));
    }

    /**
     * Generic validation core using a custom predicate for name duplicate checks.
     *
     * @param workspaceId the workspace the updated guide belongs to
     * @param request the requested update
     * @param isNameTaken predicate that determines whether a given name is already in use
     * @return the validated update
     * @throws StyleGuideValidationException if any rule is violated
     */
    private StyleGuideUpdate validate(
            int workspaceId,
            StyleGuideUpdateRequest request,
            Predicate<String> isNameTaken) throws StyleGuideValidationException {
        // Cheap name checks run before the repository lookup, and the name rules run before any
        // other rule, so a request with a blank name and a bad language reports BLANK_NAME.
        String name = validateName(request.getName(), isNameTaken);
        DocumentLanguage language = validateLanguage(request.getLanguage());
        StyleGuideListIds lists = validateLists(workspaceId, request.getLists());
        validateChecks(request.getChecks());
        validateThresholds(request.getThresholds());

        // trimToNull turns a missing or whitespace-only description into null and trims the rest,
        // so "  " becomes null and " Notes " becomes "Notes".
        return new StyleGuideUpdate(name, StringUtils.trimToNull(request.getDescription()), language, lists);
    }

    private static String validateName(String requestedName, Predicate<String> isNameTaken)
            throws StyleGuideValidationException {
        // trimToEmpty maps null to "", so null, empty and whitespace-only names all end in
        // BLANK_NAME.
        String name = StringUtils.trimToEmpty(requestedName);
        if (name.isEmpty()) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.BLANK_NAME);
        }
        if (name.length() > MAX_NAME_LENGTH) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.NAME_TOO_LONG);
        }
        // The predicate receives the trimmed name, so " Guide " is checked as "Guide".
        if (isNameTaken.test(name)) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.DUPLICATE_NAME);
        }
        return name;
    }

    private static DocumentLanguage validateLanguage(String language) throws StyleGuideValidationException {
        // The request value must equal a constant's name() exactly, case included. A null value
        // matches no constant and gives INVALID_LANGUAGE.
        return Arrays.stream(DocumentLanguage.values())
                .filter(option -> option.name().equals(language))
                .findFirst()
                .orElseThrow(() -> new StyleGuideValidationException(StyleGuideErrorCode.INVALID_LANGUAGE));
    }

    /**
     * Ensures every required list type has at least one chosen list and that every chosen list exists in
     * the workspace, and returns the chosen ids mapped onto the entity buckets.
     */
    private StyleGuideListIds validateLists(int workspaceId, Map<StyleGuideListType, List<String>> lists)
            throws StyleGuideValidationException {
        // A null map is treated as empty, so the required types then fail with MISSING_LIST
        // instead of a NullPointerException.
        Map<StyleGuideListType, List<String>> chosen = Objects.requireNonNullElse(lists, Map.of());

        // Every list type is visited, not only the keys present, so a required type missing from
        // the map is still caught.
        for (StyleGuideListType type : StyleGuideListType.values()) {
            List<String> listIds = chosenIds(chosen, type);
            // Only READABILITY_IGNORE and ACRONYM_IGNORE must be non-empty. Null ids are dropped
            // first, so a required entry of [null] also counts as empty.
            if (listIds.isEmpty() && REQUIRED_LISTS.contains(type)) {
                throw new StyleGuideValidationException(StyleGuideErrorCode.MISSING_LIST);
            }
            for (String listId : listIds) {
                // Every id of every type is confirmed before the parsing in the return statement,
                // so parseAll only sees ids the repository accepted.
                requireListExists(workspaceId, type, listId);
            }
        }

        // WATCHWORD ids are parsed as UUIDs and the other three types as Integers. The arguments
        // follow the StyleGuideListIds constructor order, and duplicate ids are kept as given.
        return new StyleGuideListIds(
                parseAll(chosenIds(chosen, StyleGuideListType.WATCHWORD), UUID::fromString),
                parseAll(chosenIds(chosen, StyleGuideListType.READABILITY_IGNORE), Integer::valueOf),
                parseAll(chosenIds(chosen, StyleGuideListType.HYPHENATION_EXCEPTION), Integer::valueOf),
                parseAll(chosenIds(chosen, StyleGuideListType.ACRONYM_IGNORE), Integer::valueOf));
    }

    /** The chosen, non-null list ids for a type, or an empty list when none are set. */
    private static List<String> chosenIds(Map<StyleGuideListType, List<String>> chosen, StyleGuideListType type) {
        // Collapses both a missing key and null entries, so callers never need to check for null.
        // toList() returns an unmodifiable list.
        return Objects.requireNonNullElse(chosen.get(type), List.<String>of()).stream()
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Parses every id in a type's chosen list with the given parser, producing the entity id bucket.
     */
    private static <T> List<T> parseAll(List<String> listIds, Function<String, T> parser) {
        // Parser exceptions are not caught here. UUID.fromString and Integer.valueOf both throw
        // IllegalArgumentException or its subclass NumberFormatException, and they would propagate
        // to the caller.
        return listIds.stream()
                .map(parser)
                .toList();
    }

    private void requireListExists(int workspaceId, StyleGuideListType type, String listId)
            throws StyleGuideValidationException {
        boolean exists;
        try {
            // NumberFormatException extends IllegalArgumentException, so a number-format failure
            // raised by the repository call is also caught here.
            exists = styleGuideRepository.listExists(workspaceId, type, listId);
        } catch (IllegalArgumentException e) {
            // An id that cannot be parsed for the list type is simply not a valid list.
            exists = false;
        }
        if (!exists) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.INVALID_LIST);
        }
    }

    private static void validateChecks(Map<String, Boolean> checks) throws StyleGuideValidationException {
        // A null map means no checks were supplied and is accepted. An empty map also passes,
        // because allMatch on an empty stream is true.
        if (checks == null) {
            return;
        }
        // Each entry needs a non-null value and an id that ProofingCheck.fromId recognises. For
        // example, a known id mapped to null still gives INVALID_CHECK.
        boolean allKnown = checks.entrySet().stream()
                .allMatch(entry -> entry.getValue() != null && ProofingCheck.fromId(entry.getKey()).isPresent());
        if (!allKnown) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.INVALID_CHECK);
        }
    }

    private static void validateThresholds(ReadabilityThresholdSettings thresholds)
            throws StyleGuideValidationException {
        // Unlike checks, missing thresholds are rejected. The short-circuit order checks the bands
        // before the sentence cutoffs.
        if (thresholds == null || !hasValidBands(thresholds) || !hasValidSentenceLimits(thresholds)) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.INVALID_THRESHOLDS);
        }
    }

    private static boolean hasValidBands(ReadabilityThresholdSettings thresholds) {
        // Six lower/upper pairs are checked in one way. Any missing end, a negative lower, or a
        // lower above its upper fails the whole set.
        Band[] bands = {
                new Band(thresholds.getThresholdLongSentenceLower(), thresholds.getThresholdLongSentenceUpper()),
                new Band(thresholds.getThresholdAvgSentenceLower(), thresholds.getThresholdAvgSentenceUpper()),
                new Band(thresholds.getThresholdPassiveVoiceLower(), thresholds.getThresholdPassiveVoiceUpper()),
                new Band(thresholds.getThresholdReadabilityLower(), thresholds.getThresholdReadabilityUpper()),
                new Band(thresholds.getThresholdLixReadabilityLower(), thresholds.getThresholdLixReadabilityUpper()),
                new Band(thresholds.getThresholdGradeLevelLower(), thresholds.getThresholdGradeLevelUpper())
        };
        return Stream.of(bands).allMatch(Band::isValid);
    }

    private static boolean hasValidSentenceLimits(ReadabilityThresholdSettings thresholds) {
        Integer longSentence = thresholds.getLongSentenceCutoff();
        Integer veryLongSentence = thresholds.getVeryLongSentenceCutoff();
        // The long-sentence cutoff must be at least 1 and strictly below the very-long cutoff, so
        // 20/30 passes while 25/25 and 0/30 fail.
        return longSentence != null && veryLongSentence != null
                && longSentence >= 1
                && longSentence < veryLongSentence;
    }

    /** A lower/upper threshold band; both ends must be present, non-negative, and ordered. */
    private record Band(Integer lower, Integer upper) {

        private boolean isValid() {
            // Equal ends are allowed. A non-negative lower that is at most upper already makes
            // upper non-negative, so Band(0,0) and Band(10,10) pass while Band(-1,5) and
            // Band(12,10) fail.
            return lower != null && upper != null && lower >= 0 && lower <= upper;
        }
    }
}
