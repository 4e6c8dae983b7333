/*
 * Finds the terms of a dictionary in a text. Each term becomes the pattern DictionaryTermSyntaxChecker
 * builds for it (phrase, wildcard or regular expression, case-sensitive or not); case-insensitive
 * terms are searched in a lower-cased copy of the text, which keeps the offsets because callers
 * hand in text whose characters lower-case to single characters. Patterns are compiled once per
 * term and kept; a term whose pattern is invalid is skipped. Matches equal to a whitelist word are
 * left out.
 */
package com.calvitra.analysis.dictionary;

import com.calvitra.common.DictionaryTermSyntaxChecker;
import com.calvitra.dictionary.dto.DictionaryTerm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class DictionaryAnalysisService {

    private static final int MAX_CACHED_PATTERNS = 10_000;

    private final Map<String, Optional<Pattern>> patterns = new ConcurrentHashMap<>();

    public DictionaryAnalysisResult analyseText(String text, DictionaryAnalysisConfig config) {
        List<DictionaryTermMatch> matches = new ArrayList<>();
        if (text == null || text.isEmpty() || !config.isTermSearch() || config.getTerms() == null) {
            return new DictionaryAnalysisResult(config.getDictionaryId(), matches);
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        boolean sameLength = lowerText.length() == text.length();
        Set<String> whitelist = config.getWhitelist() == null ? Set.of()
                : config.getWhitelist().stream().filter(w -> w != null).map(w -> w.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        for (DictionaryTerm term : config.getTerms()) {
            if (term == null || term.getName() == null || term.getName().isBlank()) {
                continue;
            }
            Optional<Pattern> pattern = patternOf(term);
            if (pattern.isEmpty()) {
                continue;
            }
            String searched = term.isCaseSensitive() || !sameLength ? text : lowerText;
            Matcher matcher = pattern.get().matcher(searched);
            while (matcher.find()) {
                if (matcher.end() <= matcher.start()) {
                    continue;
                }
                String found = text.substring(matcher.start(), matcher.end());
                if (whitelist.contains(found.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                matches.add(new DictionaryTermMatch(term, matcher.start(), matcher.end(), found));
            }
        }
        matches.sort(Comparator.comparingInt(DictionaryTermMatch::getStart).thenComparingInt(DictionaryTermMatch::getEnd));
        return new DictionaryAnalysisResult(config.getDictionaryId(), matches);
    }

    private Optional<Pattern> patternOf(DictionaryTerm term) {
        String key = term.getDictionaryTermType() + "|" + term.isCaseSensitive() + "|" + term.getName();
        if (patterns.size() > MAX_CACHED_PATTERNS) {
            patterns.clear();
        }
        return patterns.computeIfAbsent(key, k -> {
            try {
                return Optional.of(DictionaryTermSyntaxChecker.createSearchRegEx(term));
            } catch (PatternSyntaxException e) {
                log.warn("Dictionary term '{}' has an invalid pattern and is skipped: {}", term.getName(), e.getMessage());
                return Optional.empty();
            }
        });
    }
}
