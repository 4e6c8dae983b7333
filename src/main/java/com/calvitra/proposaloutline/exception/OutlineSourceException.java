/*
 * Builds the exception raised when selected source documents cannot be used. Each of three
 * factories validates and copies the failure list, then composes a message naming every file.
 * Names pass through quoted, which removes control characters, and joinWith, which turns them into
 * an English list. getDetails gives an id-and-reason form without names. OutlineFailureClassifier
 * passes this exception's own code and message to the user unchanged.
 */
package com.calvitra.proposaloutline.exception;

import com.calvitra.proposaloutline.source.FailedSource;
import com.calvitra.proposaloutline.source.SourceFailureReason;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * One or more source documents could not be used while generating the outline.
 *
 * <p>Carries the user-facing message naming each failing document and the structured per-document
 * {@link FailedSource} list. It is a subtype of {@link OutlineContentException} with its own
 * {@link OutlineErrorCode}: unreadable files, a selection too large to use together, or an
 * unsupported format.
 */
public class OutlineSourceException extends OutlineContentException {

    /** Control characters (including the CR/LF an uploaded filename can carry) that break a one-line message. */
    private static final Pattern CONTROL_CHARACTERS = Pattern.compile("\\p{Cntrl}");
    private static final String UNNAMED_DOCUMENT = "Unnamed document";

    /**
     * Transient, so Java serialization leaves this list out of the serialized form.
     */
    private final transient List<FailedSource> failedSources;

    private OutlineSourceException(
            OutlineErrorCode errorCode, List<FailedSource> failedSources, String message) {

        // The composed message becomes getMessage, which the classifier forwards to the user.
        super(errorCode, message);

        this.failedSources = failedSources;
    }

    /** The readable-file failure: which files could not be read. */
    public static OutlineSourceException unreadable(List<FailedSource> failedSources) {

        // Rejects null or empty input before any message is built, so every list held here has at
        // least one entry.
        List<FailedSource> failed = requireSome(failedSources);

        return new OutlineSourceException(
                OutlineErrorCode.SOURCE_DOCUMENT_UNREADABLE, failed, unreadableMessage(failed));
    }

    /**
     * The sizing failure: the selected files are too large to use together. Distinct from
     * {@link #unreadable}: the fix is deselecting files, not uploading readable copies.
     */
    public static OutlineSourceException tooLargeTogether(List<FailedSource> failedSources) {

        List<FailedSource> failed = requireSome(failedSources);

        // Shares the SOURCE_DOCUMENT_UNREADABLE code with unreadable; only the message tells the
        // two cases apart.
        return new OutlineSourceException(
                OutlineErrorCode.SOURCE_DOCUMENT_UNREADABLE, failed, tooLargeTogetherMessage(failed));
    }

    /** The format failure: the files are of a kind that cannot be used to generate an outline. */
    public static OutlineSourceException unsupported(List<FailedSource> failedSources) {

        List<FailedSource> failed = requireSome(failedSources);

        return new OutlineSourceException(
                OutlineErrorCode.UNSUPPORTED_DOCUMENT_FORMAT, failed, unsupportedMessage(failed));
    }

    /** The structured per-document failure detail, for a client/endpoint that needs more than the message. */
    public List<FailedSource> getFailedSources() {
        return failedSources;
    }

    /**
     * Single-line details in the {@code documentIds=[..] reasons=[..]} form; the unsupported-format
     * case omits {@code reasons=[...]}. Names never appear here.
     */
    public String getDetails() {

        String ids = failedSources.stream()
                .map(source -> String.valueOf(source.documentId()))
                .collect(Collectors.joining(","));

        // Reasons are left out for this code alone.
        if (getErrorCode() == OutlineErrorCode.UNSUPPORTED_DOCUMENT_FORMAT) {

            return "documentIds=[" + ids + "]";
        }

        // A null reason is written as CORRUPT, the same way the message explains it. For example,
        // ids 7 and 9 with null reasons give documentIds=[7,9] reasons=[CORRUPT,CORRUPT].
        String reasons = failedSources.stream()
                .map(source -> reasonOrCorrupt(source.reason()).name())
                .collect(Collectors.joining(","));

        return "documentIds=[" + ids + "] reasons=[" + reasons + "]";
    }

    private static List<FailedSource> requireSome(List<FailedSource> failedSources) {

        if (failedSources == null || failedSources.isEmpty()) {
            throw new IllegalArgumentException("At least one failed source is required");
        }
        // List.copyOf returns an immutable copy, so later changes to the caller's list never reach
        // this exception. It throws NullPointerException if the list holds a null entry.
        return List.copyOf(failedSources);
    }

    /**
     * A user-facing message naming each failing file and why it could not be read, grammatical for
     * one file or several.
     */
    private static String unreadableMessage(List<FailedSource> failed) {

        // Each item is the quoted name followed by the reason's explanation in brackets; the items
        // are then joined with "or".
        List<String> items = failed.stream()
                .map(source -> quoted(source.name()) + " (" + explanation(source.reason()) + ")")
                .toList();

        // The advice follows the file count: one file gets "it" and "a readable copy", several get
        // "them" and "readable copies".
        String advice = failed.size() == 1
                ? " Remove it from the selection or upload a readable copy, then try again."
                : " Remove them from the selection or upload readable copies, then try again.";

        return "We couldn't read " + joinWith(items, "or") + "." + advice;
    }

    private static String tooLargeTogetherMessage(List<FailedSource> failed) {

        List<String> names = failed.stream().map(source -> quoted(source.name())).toList();

        // The verb agrees with the count: one name reads "a.pdf" is too large, two read "a.pdf"
        // and "b.pdf" are too large.
        String verb = failed.size() == 1 ? " is" : " are";

        return joinWith(names, "and") + verb + " too large to use together for an outline. "
                + "Remove one or more files from the selection, then try again.";
    }

    private static String unsupportedMessage(List<FailedSource> failed) {

        List<String> names = failed.stream().map(source -> quoted(source.name())).toList();

        String advice = failed.size() == 1
                ? " Use a .pptx, .pptm, Excel, Word or PDF file."
                : " Use .pptx, .pptm, Excel, Word or PDF files.";

        return joinWith(names, "and") + " can't be used to generate an outline." + advice;
    }

    /** The customer-facing sentence for a reason; a null is treated as corrupt rather than dropped silently. */
    private static String explanation(SourceFailureReason reason) {
        return reasonOrCorrupt(reason).getUserExplanation();
    }

    /**
     * Shared by the message and getDetails, so both describe a null reason in the same way.
     */
    private static SourceFailureReason reasonOrCorrupt(
            SourceFailureReason reason) {
        return reason == null
                ? SourceFailureReason.CORRUPT
                : reason;
    }

    /**
     * Escapes an uploaded filename for the message: replaces control characters with spaces, strips it,
     * falls back to a placeholder when empty, and wraps it in quotes.
     */
    private static String quoted(String name) {

        // Each control character becomes a space before strip trims only the ends. For example,
        // Bid followed by CR, LF and Plan.docx becomes "Bid  Plan.docx" with two inner spaces,
        // while a name made only of control characters or whitespace ends up empty.
        String safe = name == null ? "" : CONTROL_CHARACTERS.matcher(name).replaceAll(" ").strip();

        // Null or empty names appear as the Unnamed document placeholder, still wrapped in quotes.
        return "\"" + (safe.isEmpty() ? UNNAMED_DOCUMENT : safe) + "\"";
    }

    private static String joinWith(List<String> items, String conjunction) {

        // A single item is returned alone. An empty list never arrives, because requireSome
        // guarantees at least one failure.
        if (items.size() == 1) {
            return items.get(0);
        }

        // All items but the last are comma-separated, and the conjunction comes before the last.
        // For example, a, b, c with "or" gives "a, b or c", and two items give "a or b".
        return String.join(", ", items.subList(0, items.size() - 1))
                + " " + conjunction + " " + items.get(items.size() - 1);
    }
}
