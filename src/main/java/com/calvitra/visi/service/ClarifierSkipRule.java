/*
 * Decides without any model call whether a user prompt can skip clarification, by requiring both
 * an output-format phrase and a document-part reference to appear somewhere in the prompt. Two
 * precompiled regular expressions hold the signals, and statesFormatAndScope searches for each
 * with find, so a match anywhere in the text counts.
 */
package com.calvitra.visi.service;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Deterministic clarification skip rule: a prompt like "one table for section D" already fixes both
 * the output format and the document scope, so there is nothing left to clarify.
 *
 * <p>Two signals both have to hold: an output-format statement, and a document-part reference. The rule
 * stays narrow: anything it cannot read clearly as stated still goes to the clarifier.</p>
 */
final class ClarifierSkipRule {

    /**
     * An output-format statement: an explicit, objective shape for the answer, such as a table, a
     * bulleted or numbered list, or a length limit in words, sentences, paragraphs, bullets, pages or lines.
     */
    private static final Pattern OUTPUT_FORMAT = Pattern.compile(
            "\\b(as|in|into)\\s+(a|one)\\s+table\\b|\\bin\\s+(table|tabular)\\s+(form|format)\\b"
            + "|\\b(as|in|into|using)\\s+(a\\s+)?(bulleted list|bullet list|bullet points|bullets|numbered list)\\b"
            + "|\\b(a|an)\\s+(bulleted|bullet|bullet-point|numbered)\\s+list\\b"
            + "|\\b(in|within|under|at most|no more than|up to)\\s+\\d+\\s+(words|sentences|paragraphs|bullets|bullet points|pages|lines)\\b"
            + "|\\b\\d+-(word|page|sentence|paragraph|bullet|line)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * A named document part: the content scope the user is naming. The part word matches in any case,
     * but the designator is matched case-sensitively: a single upper-case letter, an optional upper-case
     * letter followed by a number, or upper-case Roman numerals.
     */
    private static final Pattern DOCUMENT_PART = Pattern.compile(
            "\\b(section|appendix|attachment|volume|chapter|pages?)\\s+"
                    + "(?-i:[A-Z]\\b|[A-Z]?\\d[\\w.]*|[IVXLC]+\\b)",
            Pattern.CASE_INSENSITIVE);

    private ClarifierSkipRule() {
    }

    /**
     * Whether {@code userPrompt} already states both an output format and a specific document part, so the
     * Clarifier would only confirm. Both must match: a bare "section A" leaves the format open, and a bare
     * "table" leaves the scope open, so neither alone earns the skip.
     */
    static boolean statesFormatAndScope(String userPrompt) {
        // A null, empty or whitespace-only prompt never skips clarification.
        if (StringUtils.isBlank(userPrompt)) {
            return false;
        }
        // Each pattern searches the whole prompt independently, so word order does not matter:
        // "section 3 in a table" and "in a table for section 3" both return true. With no format
        // match, the part pattern is never run.
        return OUTPUT_FORMAT.matcher(userPrompt).find() && DOCUMENT_PART.matcher(userPrompt).find();
    }
}
