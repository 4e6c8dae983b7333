/*
 * Builds the anchor string for a MatrixShredder hit by joining the document position and ordinal
 * with a colon; for example, position 120 with ordinal 2 gives "120:2".
 */
package com.calvitra.comment.anchor;

/**
 * Anchor encoding for {@link com.calvitra.comment.enums.CommentSurface#MATRIX_SHRED_HIT}:
 * {@code "<documentPosition>:<ordinal>"}. The ordinal tells apart several hits at the same document position.
 */
public final class MatrixShredHitAnchors {

	private static final String SEPARATOR = ":";

	private MatrixShredHitAnchors() {
		throw new IllegalStateException("Utility class");
	}

	public static String hit(int documentPosition, int ordinal) {
		return documentPosition + SEPARATOR + ordinal;
	}
}
