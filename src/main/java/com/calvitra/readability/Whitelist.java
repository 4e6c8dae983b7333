/*
 * Turns whitelist entries into lowercase single words by splitting each entry on
 * SentenceInfo.wordBreakPattern, so every word of a multi-word entry is whitelisted on its own.
 */
package com.calvitra.readability;

import com.calvitra.entity.SentenceInfo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Whitelist {
	
	/**
	 * The constructor throws, so even reflective instantiation fails. The class only serves its
	 * static method.
	 */
	private Whitelist() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * A null list throws NullPointerException from stream(). The result keeps duplicates and
	 * follows the order of the input.
	 */
	public static List<String> getWhitelistAsWordList(List<String> whitelist) {
		return whitelist
				.stream()
				.map(String::toLowerCase)
				.flatMap(t -> Arrays.stream(SentenceInfo.wordBreakPattern.split(t)))
				.collect(Collectors.toList());
	}
}
