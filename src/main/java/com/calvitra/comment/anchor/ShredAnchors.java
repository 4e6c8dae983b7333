/*
 * Encodes CaseShredder anchors as strings and parses sentence anchors back into numbers. A whole
 * paragraph or cell is its bare id. A sentence is the id, a colon, then the start offset.
 * Paragraph and cell sentence anchors therefore share one shape, and parseSentence returns the
 * same record for both.
 */
package com.calvitra.comment.anchor;

import java.util.Optional;

/**
 * Anchor-string encoding for the CaseShredder key types: the integer paragraph / cell id, or a sentence's
 * start offset under its paragraph or cell id.
 */
public final class ShredAnchors {

	private static final String SENTENCE_SEPARATOR = ":";

	private ShredAnchors() {
		throw new IllegalStateException("Utility class");
	}

	public static String paragraph(int paragraphId) {
		return String.valueOf(paragraphId);
	}

	public static String sentence(int paragraphId, int sentenceStartOffset) {
		return paragraphId + SENTENCE_SEPARATOR + sentenceStartOffset;
	}

	public static String cell(int cellId) {
		// Gives the same string as paragraph for an equal id; for example, id 7 gives "7" either
		// way.
		return String.valueOf(cellId);
	}

	public static String cellSentence(int cellId, int sentenceStartOffset) {
		return cellId + SENTENCE_SEPARATOR + sentenceStartOffset;
	}

	/**
	 * Parses a sentence anchor in either shape — paragraph {@code "<paragraphId>:<startOffset>"} or cell
	 * {@code "<cellId>:<startOffset>"} — into its two integers. Empty when either side of the last separator is
	 * missing or not an integer.
	 */
	public static Optional<SentenceAnchor> parseSentence(String anchor) {
		int separator = anchor.lastIndexOf(SENTENCE_SEPARATOR);
		// A separator at index 0 leaves no id, and one at the last index leaves no offset, so
		// ":40" and "12:" are both empty; "12:40" yields itemId 12 and offset 40.
		if (separator <= 0 || separator == anchor.length() - 1) {
			return Optional.empty();
		}
		// Splitting on the last colon leaves any extra colon in the id part, which parseInt
		// rejects; "1:2:3" is therefore empty too.
		try {
			return Optional.of(new SentenceAnchor(
					Integer.parseInt(anchor.substring(0, separator)),
					Integer.parseInt(anchor.substring(separator + 1))));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}

	public record SentenceAnchor(int itemId, int sentenceStartOffset) {}
}
