/*
 * Consumes the model's answer chunk by chunk and builds two renderings at once. In the first, each
 * marker carries the sequential number of its source in order of first citation. In the second,
 * which is passed to onChunk, the number comes from the CitationNumbering. handleChunk sanitizes,
 * appends to the pending buffer and runs processBuffer, whose Output fills both renderings; emit
 * appends them to the running responses. handleComplete flushes the sanitizer and buffer and
 * passes both texts and the cited ids to onComplete. All state is per answer, and
 * discardAnswerSoFar resets it.
 */
package com.calvitra.visi.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

/**
 * Processes the model's streamed answer on its way out :
 *
 * <ul>
 *   <li>sanitizes each chunk (see {@link UnicodeStreamSanitizer}) ;</li>
 *   <li>turns the {@code §n§} markers into citations and keeps a single citation number per
 *       distinct source ;</li>
 *   <li>numbers the streamed markers through the chosen {@link CitationNumbering} ;</li>
 *   <li>optionally accepts citation markers whose closing {@code §} is missing, such as
 *       {@code §1} ;</li>
 *   <li>keeps everything that is not a citation marker untouched.</li>
 * </ul>
 *
 * <p>A marker may span several stream chunks : a buffer is maintained and only content that
 * can no longer overlap a marker is emitted. At the end of the stream, the tail of the buffer
 * is parsed as-is, to avoid swallowing the last characters of the answer.</p>
 */
public class CitationStreamingHandler {

    /**
     * A tail that is longer is sent as text, so a closing § arriving after more than 12 pending
     * characters is never paired.
     */
    private static final int MAX_PENDING_LENGTH = 12; // wait for §n§ to complete but emit other characters quickly
    /**
     * Nine digits always fit in an int, so parseInt cannot overflow once this is checked; longer
     * groups are never citations.
     */
    private static final int MAX_SOURCE_ID_DIGITS = 9;
    /**
     * Besides whitespace, these may follow an unclosed digit group for it to still count as a
     * citation.
     */
    private static final String MARKER_DELIMITERS = ";:!?)]}\"'”’*_~";
    /**
     * Sentinel returned by consumeUnclosedMarker; it can never be a valid index.
     */
    private static final int INCOMPLETE_MARKER = -1;

    /**
     * Verdict on § plus digits with no closing §: a citation, literal text, or undecidable until
     * more input arrives.
     */
    private enum UnclosedMarker {
        CITATION,
        LITERAL,
        INCOMPLETE
    }

    /**
     * Read at every check, so the bound on citable ids may change during the stream.
     */
    private final IntSupplier maxSourceId;
    private final CitationNumbering numbering;
    private final Consumer<String> onChunk;
    private final Consumer<StreamedAnswer> onComplete;
    private final Consumer<Exception> onError;

    /** The finished answer : with one number per source, as streamed, and the cited source ids. */
    public record StreamedAnswer(String sourceNumberedText, String streamedText, List<Integer> citedSourceIds) {}

    /** What left the buffer : the text numbered per source and the text as streamed. */
    private record Processed(String sourceNumbered, String streamed) {}

    private final StringBuilder fullResponse = new StringBuilder();
    private final StringBuilder streamedResponse = new StringBuilder();
    private final StringBuilder pendingBuffer = new StringBuilder();
    /**
     * Maps an original source id to its sequential number, in order of first citation; its keys
     * become the cited source ids.
     */
    private final Map<Integer, Integer> citationMapping = new LinkedHashMap<>();
    private final UnicodeStreamSanitizer unicodeSanitizer = new UnicodeStreamSanitizer();

    private int nextCitationNumber = 1;
    private boolean acceptsUnclosedMarkers;

    public CitationStreamingHandler(
            int maxSourceId,
            Consumer<String> onChunk,
            java.util.function.BiConsumer<String, List<Integer>> onComplete,
            Consumer<Exception> onError) {

        // The cast selects the IntSupplier constructor for a fixed bound.
        this((IntSupplier) () -> maxSourceId, onChunk, onComplete, onError);
    }

    public CitationStreamingHandler(
            IntSupplier maxSourceId,
            Consumer<String> onChunk,
            java.util.function.BiConsumer<String, List<Integer>> onComplete,
            Consumer<Exception> onError) {

        // Defaults to per-source numbering. The two-argument callback receives only the
        // source-numbered text and the ids; the streamed text is dropped.
        this(maxSourceId, CitationNumbering.BY_SOURCE, onChunk,
                answer -> onComplete.accept(answer.sourceNumberedText(), answer.citedSourceIds()), onError);
    }

    public CitationStreamingHandler(
            int maxSourceId,
            CitationNumbering numbering,
            Consumer<String> onChunk,
            Consumer<StreamedAnswer> onComplete,
            Consumer<Exception> onError) {

        this((IntSupplier) () -> maxSourceId, numbering, onChunk, onComplete, onError);
    }

    private CitationStreamingHandler(
            IntSupplier maxSourceId,
            CitationNumbering numbering,
            Consumer<String> onChunk,
            Consumer<StreamedAnswer> onComplete,
            Consumer<Exception> onError) {

        this.maxSourceId = maxSourceId;
        this.numbering = numbering;
        this.onChunk = onChunk;
        this.onComplete = onComplete;
        this.onError = onError;
    }

    /**
     * Accepts ordinary section references used by language models instead of complete Visi markers.
     */
    public CitationStreamingHandler acceptingUnclosedMarkers() {
        this.acceptsUnclosedMarkers = true;
        return this;
    }

    public void handleChunk(String chunk) {
        if (chunk == null) {
            return;
        }
        // The sanitizer may hold characters back and return nothing; then the buffer is left as it
        // is until later input.
        String sanitized = unicodeSanitizer.sanitize(chunk);
        if (sanitized.isEmpty()) {
            return;
        }
        pendingBuffer.append(sanitized);
        emit(processBuffer(false));
    }

    private void emit(Processed processed) {
        fullResponse.append(processed.sourceNumbered());
        streamedResponse.append(processed.streamed());

        // Both renderings are always recorded, but onChunk only sees non-empty streamed text.
        if (!processed.streamed().isEmpty()) {
            onChunk.accept(processed.streamed());
        }
    }

    /**
     * Drops the answer streamed so far and restarts citation numbering from the beginning.
     */
    public void discardAnswerSoFar() {
        // Text the sanitizer held back is flushed and discarded so it cannot leak into the new
        // answer; acceptsUnclosedMarkers stays set.
        unicodeSanitizer.flush();
        pendingBuffer.setLength(0);
        fullResponse.setLength(0);
        streamedResponse.setLength(0);
        citationMapping.clear();
        nextCitationNumber = 1;
        numbering.reset();
    }

    public void handleComplete() {
        String tail = unicodeSanitizer.flush();
        if (!tail.isEmpty()) {
            pendingBuffer.append(tail);
        }
        // The final pass runs with flush, so an unfinished marker or held-back character is parsed
        // as it is rather than left in the buffer.
        emit(processBuffer(true));
        onComplete.accept(new StreamedAnswer(fullResponse.toString(), streamedResponse.toString(), List.copyOf(citationMapping.keySet())));
    }

    public void handleError(Exception error) {
        onError.accept(error);
    }

    /** The two renderings of the output, filled as parsed text is moved over. */
    private final class Output {

        private final StringBuilder sourceNumbered = new StringBuilder();
        private final StringBuilder streamed = new StringBuilder();

        void text(String text, int start, int end) {
            sourceNumbered.append(text, start, end);
            streamed.append(text, start, end);
        }

        /** A digit group that is not a citable marker : always kept in the source-numbered text, streamed only if the numbering keeps it. */
        void uncitableMarker(String text, int start, int end) {
            sourceNumbered.append(text, start, end);
            if (numbering.keepsUncitableMarkers()) {
                streamed.append(text, start, end);
            }
        }

        void citation(int originalId) {
            // Example: sources cited as 7, 3, 7 get sequential numbers 1, 2, 1.
            int sequentialNumber = citationMapping.computeIfAbsent(originalId, k -> nextCitationNumber++);

            // Gives the whole source-numbered text before this marker: what was emitted earlier
            // plus this pass's output so far.
            String before = fullResponse.toString() + sourceNumbered;
            sourceNumbered.append('\u00A7').append(sequentialNumber).append('\u00A7');
            streamed.append('\u00A7').append(numbering.numberFor(sequentialNumber, originalId, before)).append('\u00A7');
        }

        Processed done() {
            return new Processed(sourceNumbered.toString(), streamed.toString());
        }
    }

    /**
     * Walks the buffer from one § to the next. Without flush it may stop early and keep an
     * unfinished marker buffered; otherwise the buffer ends empty.
     */
    private Processed processBuffer(boolean flush) {
        String text = pendingBuffer.toString();
        Output output = new Output();
        int i = 0;

        while (i < text.length()) {
            int sectionStart = text.indexOf('\u00A7', i);
            if (sectionStart == -1) {
                output.text(text, i, text.length());
                break;
            }

            output.text(text, i, sectionStart);

            int digitsEnd = endOfDigits(text, sectionStart + 1);
            // Taken only when at least one ASCII digit follows § and the next character is not a
            // closing §, so "§12§" still uses the closed path.
            if (acceptsUnclosedMarkers && digitsEnd > sectionStart + 1 && !isSectionSignAt(text, digitsEnd)) {
                int next = consumeUnclosedMarker(text, sectionStart, digitsEnd, flush, output);
                if (next == INCOMPLETE_MARKER) {
                    pendingBuffer.setLength(0);
                    // The kept tail is at most § plus nine digits and a separator, since longer
                    // digit groups are classed as literal first.
                    pendingBuffer.append(text, sectionStart, text.length());
                    return output.done();
                }
                i = next;
                continue;
            }

            int sectionEnd = text.indexOf('\u00A7', sectionStart + 1);
            if (sectionEnd != -1) {
                String middle = text.substring(sectionStart + 1, sectionEnd);
                // With maxSourceId 5, "§3§" becomes a citation, while "§9§" and "§0§" are
                // uncitable markers.
                if (!middle.isEmpty() && middle.chars().allMatch(Character::isDigit)) {
                    if (isCitableSourceId(middle)) {
                        output.citation(Integer.parseInt(middle));
                    } else {
                        // not a source id : keep it as plain answer text
                        output.uncitableMarker(text, sectionStart, sectionEnd + 1);
                    }
                    i = sectionEnd + 1;
                    continue;
                }
                // not a citation marker : emit up to here and continue
                output.text(text, sectionStart, sectionEnd);
                // Stopping on the second § lets it open the next marker: "§a§3§" emits "§a", then
                // reads "§3§" as a citation.
                i = sectionEnd;
                continue;
            }

            // unfinished marker : wait for the rest of the chunks,
            // unless the tail is already too long to be a single marker
            int pendingLen = text.length() - sectionStart;
            // Example: a chunk ending "see §1" emits "see " and keeps "§1". The next chunk, "§
            // more", completes "§1§ more".
            if (!flush && pendingLen <= MAX_PENDING_LENGTH) {
                pendingBuffer.setLength(0);
                pendingBuffer.append(text, sectionStart, text.length());
                return output.done();
            }
            // The tail is too long or the stream has ended, so the lone § and everything after it
            // go out as plain text.
            output.text(text, sectionStart, text.length());
            break;
        }

        pendingBuffer.setLength(0);
        return output.done();
    }

    /**
     * Classifies and consumes an unclosed digit group after {@code §}. Returns
     * {@link #INCOMPLETE_MARKER} only when the trailing context must remain buffered.
     */
    private int consumeUnclosedMarker(String text, int sectionStart, int digitsEnd, boolean flush, Output output) {
        // An id outside 1 to maxSourceId falls through to plain text even when classed as a
        // citation. Parsing always resumes right after the digits, leaving the next character to
        // the main loop.
        UnclosedMarker marker = classifyUnclosedMarker(text, sectionStart, digitsEnd, flush);
        if (marker == UnclosedMarker.INCOMPLETE) {
            return INCOMPLETE_MARKER;
        }

        String digits = text.substring(sectionStart + 1, digitsEnd);
        if (marker == UnclosedMarker.CITATION && isCitableSourceId(digits)) {
            output.citation(Integer.parseInt(digits));
        } else {
            output.text(text, sectionStart, digitsEnd);
        }

        return digitsEnd;
    }

    /**
     * Checked in order: more than nine digits is literal, and digits at the end wait, or count as
     * a citation on flush. A following '.' or ',' defers to the character after it. Otherwise
     * whitespace or a delimiter makes a citation, and anything else, as in "§2a", is literal.
     */
    private static UnclosedMarker classifyUnclosedMarker(String text, int sectionStart, int digitsEnd, boolean flush) {
        if (digitsEnd - sectionStart - 1 > MAX_SOURCE_ID_DIGITS) {
            return UnclosedMarker.LITERAL;
        }

        if (digitsEnd == text.length()) {
            return flush ? UnclosedMarker.CITATION : UnclosedMarker.INCOMPLETE;
        }

        char next = text.charAt(digitsEnd);
        if (next == '.' || next == ',') {
            return classifyAfterSeparator(text, digitsEnd + 1, flush);
        }

        return isMarkerDelimiter(next) ? UnclosedMarker.CITATION : UnclosedMarker.LITERAL;
    }

    /**
     * A digit after the separator means a numbered section such as "§1.2" and stays literal.
     * Anything else, as in "§1. Next", is a citation, and the end of input waits unless flushing.
     */
    private static UnclosedMarker classifyAfterSeparator(String text, int index, boolean flush) {
        if (index == text.length()) {
            return flush ? UnclosedMarker.CITATION : UnclosedMarker.INCOMPLETE;
        }

        return isAsciiDigit(text.charAt(index)) ? UnclosedMarker.LITERAL : UnclosedMarker.CITATION;
    }

    private static boolean isMarkerDelimiter(char character) {
        return Character.isWhitespace(character) || MARKER_DELIMITERS.indexOf(character) >= 0;
    }

    /**
     * Returns from itself when no digit follows.
     */
    private static int endOfDigits(String text, int from) {
        int index = from;
        while (index < text.length() && isAsciiDigit(text.charAt(index))) {
            index++;
        }
        return index;
    }

    private static boolean isAsciiDigit(char character) {
        return character >= '0' && character <= '9';
    }

    private static boolean isSectionSignAt(String text, int index) {
        return index < text.length() && text.charAt(index) == '\u00A7';
    }

    private boolean isCitableSourceId(String digits) {
        // The length check comes first so parseInt never sees more than nine digits; valid ids run
        // from 1 to the current maxSourceId.
        if (digits.length() > MAX_SOURCE_ID_DIGITS) {
            return false;
        }
        int sourceId = Integer.parseInt(digits);
        return sourceId >= 1 && sourceId <= maxSourceId.getAsInt();
    }
}
