package com.calvitra.paragraphs;

/**
 * Pairs a text with the ParagraphReadResult it came from and a truncated flag.
 */
public record JoinedTextResult(String text, ParagraphReadResult read, boolean truncated) {
}
