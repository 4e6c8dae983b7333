/*
 * Compiles each snapshot term once into a search pattern built by DictionaryTermSyntaxChecker from
 * its stored type and case flag, and drops terms whose pattern fails to compile. match runs the
 * remaining terms in order over either the paragraph or a single lower-cased copy of it, and
 * appends spans to one list. A term that times out or overflows the stack is added to
 * skippedTermIds. That set lives as long as the instance, so a term skipped in one paragraph is
 * never tried again by the same matcher.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.common.DictionaryTermSyntaxChecker;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.enums.DictionaryTermType;
import com.calvitra.exception.RegexTimeoutException;
import com.calvitra.utils.RegexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.extern.slf4j.Slf4j;

/**
 * Matches one paragraph against a build's snapshot terms. Each term's search pattern is compiled once,
 * when the matcher is created, from the term type and case sensitivity stored in the snapshot.
 */
@Slf4j
public class MatrixTermMatcher {

    /**
     * Criteria for one snapshot term.
     *
     * @param termId the snapshot term id
     * @param name the phrase to match
     * @param termType stored term-type value, resolved through {@link #typeOf}
     * @param caseSensitive whether matching honours case
     */
    public record MatcherTerm(int termId, String name, String termType, boolean caseSensitive) {
    }

    /**
     * One match span within a matched paragraph.
     *
     * @param termId snapshot term that matched
     * @param start index of the first character in the full paragraph
     * @param end index past the last character in the full paragraph
     */
    public record TermMatch(int termId, int start, int end) {
    }

    /**
     * The case flag decides which text, original or lower-cased, the pattern runs against.
     */
    private record CompiledTerm(int termId, boolean caseSensitive, Pattern pattern) {
    }

    /**
     * Snapshot order, minus terms whose pattern failed to compile.
     */
    private final List<CompiledTerm> terms;
    /**
     * Worked out once, so match lower-cases a paragraph only when at least one term needs it.
     */
    private final boolean hasCaseInsensitiveTerm;

    /**
     * Terms whose matching timed out or overflowed the stack; they are skipped for the rest of the build.
     */
    private final Set<Integer> skippedTermIds = new HashSet<>();

    public MatrixTermMatcher(List<MatcherTerm> snapshotTerms) {
        // Only PatternSyntaxException is caught per term; an unknown stored type makes typeOf
        // throw and the whole constructor fails.
        this.terms = snapshotTerms.stream()
                .map(MatrixTermMatcher::compile)
                .flatMap(Optional::stream)
                .toList();
        this.hasCaseInsensitiveTerm = terms.stream().anyMatch(term -> !term.caseSensitive());
    }

    /**
     * Finds every term match in a paragraph as spans, in term then occurrence order.
     *
     * @param paragraph the full paragraph text being read
     * @return match spans against the full paragraph; empty when nothing matches
     */
    public List<TermMatch> match(String paragraph) {
        // Null, empty text or having no usable terms gives an immutable empty list before any
        // regex work.
        if (paragraph == null || paragraph.isEmpty() || terms.isEmpty()) {
            return List.of();
        }
        // The paragraph is lower-cased once and shared by every case-insensitive term.
        String lowerCased = hasCaseInsensitiveTerm ? paragraph.toLowerCase(Locale.ROOT) : paragraph;
        List<TermMatch> matches = new ArrayList<>();
        for (CompiledTerm term : terms) {
            // Checked on every call, so a term added to the set mid-paragraph is also passed over
            // in every later paragraph.
            if (!skippedTermIds.contains(term.termId())) {
                collectMatches(term, term.caseSensitive() ? paragraph : lowerCased, matches);
            }
        }
        return matches;
    }

    /**
     * Reads one term's hits with a match timeout. A term that times out or overflows the stack is skipped
     * for the rest of the build with a warning, and everything already matched is kept.
     */
    private void collectMatches(CompiledTerm term, String text, List<TermMatch> matches) {
        // Each find is bounded by a 1000 ms timeout.
        Matcher matcher = RegexUtils.createMatcherWithTimeout(text, term.pattern(), 1000);
        try {
            while (matcher.find()) {
                // Spans found before a failure stay in the list because neither catch removes
                // them.
                matches.add(new TermMatch(term.termId(), matcher.start(), matcher.end()));
            }
        } catch (RegexTimeoutException e) {
            skippedTermIds.add(term.termId());
            // Nothing is rethrown, so the paragraph goes on with the next term.
            log.warn("Matrix Shred term {} exceeded the {}ms match timeout over {} characters; it is skipped "
                    + "for the rest of this build", term.termId(), 1000, text.length());
        } catch (StackOverflowError e) {
            skippedTermIds.add(term.termId());
            log.warn("Matrix Shred term {} overflowed the stack matching {} characters; it is skipped for "
                    + "the rest of this build", term.termId(), text.length());
        }
    }

    /**
     * Compiles one snapshot term, or skips it with a warning when its pattern is invalid.
     */
    private static Optional<CompiledTerm> compile(MatcherTerm term) {
        // The DictionaryTerm exists only to feed createSearchRegEx; its other fields are null.
        DictionaryTerm dictionaryTerm = new DictionaryTerm(term.name(), null, null, typeOf(term.termType()));
        dictionaryTerm.setCaseSensitive(term.caseSensitive());
        try {
            return Optional.of(new CompiledTerm(term.termId(), term.caseSensitive(),
                    DictionaryTermSyntaxChecker.createSearchRegEx(dictionaryTerm)));
        } catch (PatternSyntaxException e) {
            log.warn("Matrix Shred term {} has an invalid {} pattern and is skipped", term.termId(),
                    term.termType());
            return Optional.empty();
        }
    }

    /**
     * Compares each constant's toString exactly and with case, so a null or unmatched value throws
     * IllegalStateException.
     */
    static DictionaryTermType typeOf(String storedTermType) {
        return Arrays.stream(DictionaryTermType.values())
                .filter(type -> type.toString().equals(storedTermType))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Unknown Matrix Shred term type: " + storedTermType));
    }
}
