/*
 * Turns comment threads into one newline-joined text block for a single cell. Each root comment
 * becomes a line, followed by its replies indented by two spaces. All lines are built first.
 * capToCellLimit then keeps a leading run of whole lines and appends an omitted count whenever the
 * joined text would exceed MAX_CELL_LENGTH.
 */
package com.calvitra.comment.export;

import com.calvitra.comment.dto.Comment;
import com.calvitra.comment.dto.CommentMention;
import com.calvitra.comment.dto.CommentThread;
import com.calvitra.utils.DisplayDateFormats;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders comment threads as a plain text block for one cell. Each line holds the author's display name,
 * the creation timestamp, and the body with every mention token swapped to the mentioned user's display name;
 * replies are indented beneath their root. A deleted comment collapses to a single placeholder line.
 */
public final class CommentThreadTextFormatter {

	/** Maximum number of characters in one cell. */
	public static final int MAX_CELL_LENGTH = 32_767;

	private static final String DELETED_PLACEHOLDER = "[comment deleted]";
	private static final String REPLY_INDENT = "  ";
	private static final String NEW_LINE = "\n";
	private static final DateTimeFormatter TIMESTAMP = DisplayDateFormats.DATE_TIME;

	private CommentThreadTextFormatter() {
		throw new IllegalStateException("Utility class");
	}

	/** Formats the threads for one cell; an empty / null list yields the empty string. The result holds at most {@link #MAX_CELL_LENGTH} characters. */
	public static String format(List<CommentThread> threads) {
		if (threads == null || threads.isEmpty()) {
			return "";
		}
		List<String> lines = new ArrayList<>();
		for (CommentThread thread : threads) {
			// Root lines get an empty indent; replies follow in the order the thread's list holds
			// them.
			lines.add(line(thread.comment(), ""));
			for (Comment reply : thread.replies()) {
				lines.add(line(reply, REPLY_INDENT));
			}
		}
		return capToCellLimit(lines);
	}

	private static String line(Comment comment, String indent) {
		// A deleted comment shows no author, time or body, only the indented placeholder.
		if (comment.isDeleted()) {
			return indent + DELETED_PLACEHOLDER;
		}
		return indent + comment.author().displayName()
				+ " (" + TIMESTAMP.format(comment.createdAt()) + "): "
				+ withResolvedMentions(comment);
	}

	/** Replaces every occurrence of each mention's token with the mentioned user's display name. */
	private static String withResolvedMentions(Comment comment) {
		String body = comment.body();
		for (CommentMention mention : comment.mentions()) {
			// Applies tokens in list order with String.replace, which swaps every literal
			// occurrence, so a token repeated in the body is resolved each time it appears.
			body = body.replace(mention.token(), mention.displayName());
		}
		return body;
	}

	/** Keeps whole leading lines while they fit within {@link #MAX_CELL_LENGTH} and appends a count of the omitted ones. Room for that marker is reserved up front, sized for the full line count. */
	private static String capToCellLimit(List<String> lines) {
		String full = String.join(NEW_LINE, lines);
		if (full.length() <= MAX_CELL_LENGTH) {
			return full;
		}
		// Sizes the marker for all lines omitted, the largest count it can show, so it fits
		// however many lines are kept; with 1000 lines it reserves room for "1000 more comments".
		int reserved = omittedSuffix(lines.size()).length();
		StringBuilder kept = new StringBuilder();
		int keptLines = 0;
		for (String line : lines) {
			int separator = keptLines == 0 ? 0 : NEW_LINE.length();
			// Stops at the first line that does not fit instead of skipping it, so order is kept.
			// If even the first line is too long, nothing is kept and the result starts with a
			// newline and the marker.
			if (kept.length() + separator + line.length() + reserved > MAX_CELL_LENGTH) {
				break;
			}
			if (keptLines > 0) {
				kept.append(NEW_LINE);
			}
			kept.append(line);
			keptLines++;
		}
		// The omitted count is total minus kept; for example, 500 lines with 480 kept ends in "…
		// (20 more comments)".
		return kept + omittedSuffix(lines.size() - keptLines);
	}

	private static String omittedSuffix(int omitted) {
		return NEW_LINE + "\u2026 (" + omitted + " more comments)";
	}
}
