/*
 * Static text helpers for analysis; JSON cleanup goes through one TextSanitizer instance held by
 * the class itself.
 */
package com.calvitra.analysis;

import com.calvitra.analysis.text.TextSanitizer;
import com.calvitra.entity.NounFrequencyList;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Core utility functions used during document analysis.
 */
public final class AnalyserUtils {

	private static final TextSanitizer TEXT_SANITIZER = new TextSanitizer();

	private AnalyserUtils() {
		// utility class — no instantiation
	}

	/**
	 * True when some piece of chunk, split by the regex, contains noun, provided noun is longer
	 * than one character and its lowercase form is not an ignore word. A noun that spans a split
	 * point fails: noun "a b" in chunk "a b" split on spaces gives false.
	 */
	public static boolean hasValidNoun(String chunk, String noun, String splitAtRegex) {
		return Arrays.stream(chunk.split(splitAtRegex))
				.anyMatch(c -> c.contains(noun) && !NounFrequencyList.NounFrequencyInfo.ignoreWords.contains(noun.toLowerCase()) && noun.length() > 1);
	}

	public static List<String> escapeEndingBackslash(List<String> strings) {
		// Only a single trailing backslash is rewritten, into a backslash followed by b, so x\
		// becomes x\b, which in a regex is a word boundary; other strings pass through unchanged.
		return strings.stream().map(s -> s.endsWith("\\") ? s.replaceFirst("\\\\$", "\\\\b") : s).collect(Collectors.toList());
	}

	public static String removeInvalidJSONCharacters(String json) {
		return TEXT_SANITIZER.removeInvalidJSONCharacters(json);
	}
}
