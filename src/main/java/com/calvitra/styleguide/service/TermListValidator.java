/*
 * Checks list names and terms before they are stored, throwing StyleGuideValidationException with
 * a specific error code on the first rule broken. Name checks run from cheap to costly: blank,
 * then length, then a repository lookup for a clash within the same type and workspace. Term
 * checks trim each entry and key it through duplicateKey. containsTerm reuses that key, so lookups
 * agree with what validation counts as a duplicate.
 */
package com.calvitra.styleguide.service;

import com.calvitra.styleguide.dto.StyleGuideListTerm;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.exception.StyleGuideErrorCode;
import com.calvitra.styleguide.exception.StyleGuideValidationException;
import com.calvitra.styleguide.repository.TermListRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Validation for client-submitted term lists. It fails fast on invalid input. Rules enforced here:
 * non-blank term, valid regex, per-list duplicate detection, name presence/length and name
 * uniqueness.
 */
@Component
@RequiredArgsConstructor
public class TermListValidator {
    /**
     * Compared after trimming, so surrounding spaces don't count toward the limit: a 255-character
     * name passes and a 256-character one is rejected.
     */
    static final int MAX_NAME_LENGTH = 255;

    private final TermListRepository termListRepository;

    /**
     * Trim and validate a list name. {@code listId} identifies the list being renamed so
     * its own current name is not rejected as a duplicate (pass {@code null} on create).
     *
     * @return the trimmed, validated name
     */
    public String validateName(StyleGuideListType type, int workspaceId, String requestedName, Integer listId)
            throws StyleGuideValidationException {
        // A null name becomes empty here and so fails as blank rather than throwing a
        // NullPointerException.
        String name = StringUtils.trimToEmpty(requestedName);
        if (name.isEmpty()) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.LIST_BLANK_NAME);
        }
        if (name.length() > MAX_NAME_LENGTH) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.LIST_NAME_TOO_LONG);
        }
        // Only reached after the cheap checks pass, so blank or overlong names never cost a
        // repository query.
        if (termListRepository.isNameTaken(type, workspaceId, name, listId)) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.LIST_DUPLICATE_NAME);
        }
        return name;
    }

    /**
     * Trim and validate a list's terms, rejecting duplicates. Duplicate detection is exact for acronyms
     * and case-insensitive for word lists; the regex flag normalises to {@code null} off-type and is
     * compile-checked for acronym regex terms.
     *
     * @return the validated terms in their submitted order
     */
    public List<StyleGuideListTerm> validateTerms(StyleGuideListType type, List<StyleGuideListTerm> terms)
            throws StyleGuideValidationException {
        Set<String> seen = new HashSet<>();
        List<StyleGuideListTerm> validated = new ArrayList<>();
        // Stops at the first failing term, so a partially validated list is never returned; an
        // empty input gives an empty list.
        for (StyleGuideListTerm requested : terms) {
            String term = StringUtils.trimToEmpty(requested.getTerm());
            if (term.isEmpty()) {
                throw new StyleGuideValidationException(StyleGuideErrorCode.LIST_BLANK_TERM);
            }
            // Keys use the trimmed term, so " API" and "API" always clash. In an acronym list
            // "API" and "api" are distinct, while in a word list "Color" and "color" count as
            // duplicates.
            if (!seen.add(duplicateKey(type, term))) {
                throw new StyleGuideValidationException(StyleGuideErrorCode.LIST_DUPLICATE_TERM);
            }
            // The flag only survives on acronym lists, and it is stored as TRUE or null, never
            // FALSE. A regex flag sent with a readability or hyphenation term is dropped.
            boolean regex = type == StyleGuideListType.ACRONYM_IGNORE && Boolean.TRUE.equals(requested.getRegex());
            if (regex) {
                requireValidRegex(term);
            }
            validated.add(StyleGuideListTerm.builder().term(term).regex(regex ? Boolean.TRUE : null).build());
        }
        return validated;
    }

    /** Whether the terms contain the given term, by the same identity rule validation uses. */
    public boolean containsTerm(StyleGuideListType type, List<StyleGuideListTerm> terms, String term) {
        // The probe and each existing term are trimmed and keyed exactly as in validateTerms; an
        // empty list gives false.
        String key = duplicateKey(type, StringUtils.trimToEmpty(term));
        return terms.stream()
                .map(existing -> duplicateKey(type, StringUtils.trimToEmpty(existing.getTerm())))
                .anyMatch(key::equals);
    }

    private static void requireValidRegex(String term) throws StyleGuideValidationException {
        try {
            // Compiled only to check the syntax; the resulting pattern is discarded.
            Pattern.compile(term);
        } catch (PatternSyntaxException patternSyntaxException) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.LIST_INVALID_REGEX);
        }
    }

    private static String duplicateKey(StyleGuideListType type, String term) {
        // The root locale keeps lower-casing independent of the server's default locale.
        return type == StyleGuideListType.ACRONYM_IGNORE ? term : term.toLowerCase(Locale.ROOT);
    }
}
