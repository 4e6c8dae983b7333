/*
 * Static helpers built around one regex: quoteOccurrences turns each match into a
 * VisiCitationRegistry.quoteKey, withStandIns replaces each match with fixed text, and quotable
 * checks a page's tool names against a fixed set.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.visi.everywhere.dto.VisiCitationRegistry;
import com.calvitra.visi.everywhere.dto.VisiPageDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the {@code {{quote:id}}} tokens Visi writes into its answers, and replaces them with a
 * stand-in so a quoted answer can be carried as conversation history without its quoted text.
 */
public final class VisiQuotes {

	/** The quote token grammar: a numeric id and an optional lowercase qualifier. */
	static final Pattern TOKEN = Pattern.compile("\\{\\{quote:(\\d{1,7})(?::([a-z]{1,16}))?}}");

	/** What each quote token in an answer is replaced with when the answer re-enters history. */
	public static final String HISTORY_STAND_IN = "[quoted source text]";

	/** The character budget for quoted source text. */
	public static final int BUDGET_CHARS = 200_000;

	/** The tools whose output a page may quote verbatim. */
	static final Set<String> QUOTING_TOOLS = Set.of(
			"read_document", "list_requirements_by_severity", "find_sentences", "get_shred_row",
			"list_rows_by_column", "read_comparison", "list_differences", "find_difference",
			"get_difference", "list_hits");

	private VisiQuotes() {}

	/** Whether {@code definition} may quote tool output verbatim: it names at least one quoting tool. */
	public static boolean quotable(VisiPageDefinition definition) {
		// A single quoting tool among the page's names is enough.
		return definition.toolNames().stream().anyMatch(QUOTING_TOOLS::contains);
	}

	/** The normalized quote occurrences in {@code answer}, in order, repeats included. */
	public static List<String> quoteOccurrences(String answer) {
		List<String> occurrences = new ArrayList<>();
		if (answer == null) {
			return occurrences;
		}
		Matcher matcher = TOKEN.matcher(answer);
		while (matcher.find()) {
			// The regex allows at most seven digits, so parseInt cannot overflow. Group 2 is null
			// when there is no qualifier. For example, "{{quote:42:abc}}" gives quoteKey(42,
			// "abc"). An eight-digit id or an uppercase qualifier does not match and stays plain
			// text.
			occurrences.add(VisiCitationRegistry.quoteKey(Integer.parseInt(matcher.group(1)), matcher.group(2)));
		}
		return occurrences;
	}

	/** {@code answer} with each quote token replaced by {@link #HISTORY_STAND_IN}. */
	public static String withStandIns(String answer) {
		// The replacement text contains no $ or backslash, so replaceAll inserts it literally.
		return answer == null ? null : TOKEN.matcher(answer).replaceAll(HISTORY_STAND_IN);
	}
}
