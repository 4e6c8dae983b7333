/*
 * Picks which part of a source chunk to show as evidence for each inline citation marker in an
 * answer. Marker occurrences are read from the answer with code blanked out, and each yields a
 * claim: the text right before the marker plus nearby sentences of its paragraph. A claim's
 * content tokens are scored against the chunk's sentences, which a ChunkView builds once per
 * chunk. The best sentence range is grown to whole sentences and clipped to a character cap to
 * form an Excerpt. locateAll returns one excerpt per occurrence plus an overall one, while
 * PassageGrouper collects occurrences across add calls, merges those whose passages fit one shown
 * window, and must be read with result afterwards.
 */
package com.calvitra.visi.service;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Locates the evidence shown for inline citations using deterministic local text matching.
 * Each marked claim in the answer is matched against the sentences of the chunk stored under
 * its citation number, and the matched passage is grown to whole sentences and clipped to the
 * character cap. Ambiguous matches yield no passage. All offsets index the caller's chunk
 * string as-is.
 */
public final class CitationExcerptLocator {

    /** Maximum excerpt length, in characters. */
    public static final int EXCERPT_MAX_CHARS = 900;
    /** Maximum sentences in a shown passage. */
    static final int EXCERPT_MAX_SENTENCES = 6;
    /** Cap on a located passage, tighter than the shown cap. */
    static final int PASSAGE_MAX_CHARS = 450;
    /**
     * Sentence cap on a located passage; fits() checks a range against this and PASSAGE_MAX_CHARS
     * together.
     */
    static final int PASSAGE_MAX_SENTENCES = 3;
    /** Source text is scanned only up to this many characters. */
    static final int MAX_SCAN_CHARS = 20_000;
    /**
     * Per-answer bounds: the claims merged into one overall passage, and the occurrences read
     * from one answer.
     */
    static final int MAX_CLAIMS = 8;
    static final int MAX_OCCURRENCES = 32;
    /**
     * Longest claim measured for matching, in characters. A longer claim keeps its trailing
     * characters, the words nearest the marker.
     */
    static final int MAX_CLAIM_CHARS = 600;
    /**
     * Most nearest-first sentences of the same answer paragraph that may join the search as
     * evidence.
     */
    static final int MAX_PARAGRAPH_SENTENCES = 8;
    /** Fewest content tokens a claim and a source sentence must share. */
    static final int MIN_SHARED_TOKENS = 2;
    /**
     * A sentence matches a claim only when at least this fraction of the claim's distinct content
     * tokens appear in it; with 10 claim tokens, 3 shared is enough.
     */
    static final double MIN_CLAIM_RECALL = 0.3;
    /**
     * Any other match scoring within this of the best counts as a rival, and a rival more than one
     * sentence away from the best voids the whole match.
     */
    static final double RIVAL_MARGIN = 0.1;
    // How far a clipped edge may move to land on a word boundary.
    private static final int WORD_BOUNDARY_SEARCH = 40;
    // Fewer content tokens than this make a sentence too short to anchor a claim on its own.
    private static final int MIN_CLAIM_TOKENS = 3;
    // Window index of a group with no located passage.
    private static final int UNLOCATED = -1;
    // Marker appended to test whether the answer so far ends inside code.
    private static final String PROBE_MARKER = "\u00A71\u00A7";
    /**
     * A citation marker: one to four digits between section signs, with group 1 holding the
     * citation number.
     */
    private static final Pattern MARKER = Pattern.compile("\u00A7(\\d{1,4})\u00A7");
    // Fenced code block: from a line-start fence to the next line-start fence, or to the end of
    // input when the fence never closes. A marker-shaped token wrapped in code is not a citation.
    private static final Pattern FENCED_CODE = Pattern.compile(
            "^ {0,3}```.*?(?:^ {0,3}```|\\z)", Pattern.MULTILINE | Pattern.DOTALL);
    // Single-line inline code span.
    private static final Pattern INLINE_CODE = Pattern.compile("`[^`\\n]*+`");
    // Line breaks, including raw tags, delimit answer paragraphs.
    private static final Pattern ANSWER_LINE_BREAK = Pattern.compile("\\R|<br\\s*/?>", Pattern.CASE_INSENSITIVE);
    // Citation markers stacked at the end of the text before a marker form one group with it
    // and are skipped when deciding where this occurrence's claim starts.
    private static final Pattern TRAILING_MARKERS = Pattern.compile("(?:\\s*+§\\d{1,4}+§)++\\s*+$");
    // Numbers chain with ',' or '.' between digit runs ("3.14", "1,000"), so a digit-grouping
    // difference between describer and source ("1,000" vs "1000") neither splits the token nor
    // voids the numeric guard; a trailing separator is never consumed ("1," is just a number).
    private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}]++(?:[.,][\\p{N}]++)*+");
    /**
     * Splits after '.', '!' or '?' followed by whitespace; the lookbehind keeps the punctuation
     * with its sentence.
     */
    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+");
    /**
     * Emphasis, heading, quote and table syntax, link brackets with their target, and a leading
     * bullet or list number; plain() replaces each with a space, so a link's label text stays
     * while its target is dropped.
     */
    private static final Pattern MARKDOWN = Pattern.compile("[*_`#>|]+|\\[|]\\([^)]*\\)"
            + "|^\\s*(?:[-+]|\\d+[.)])\\s+");
    /**
     * Removed before matching so shared function words cannot make unrelated sentences look alike;
     * tokens are lowercased before the lookup.
     */
    private static final Set<String> STOPWORDS = Set.of("a", "an", "and", "are", "as", "at",
            "be", "been", "by", "can", "for", "from", "has", "have", "in", "is", "it", "its",
            "of", "on", "or", "that", "the", "their", "this", "to", "was", "were", "will",
            "with", "which", "who", "also", "these", "those", "into", "than", "then", "there");

    /**
     * A shown excerpt. Offsets are half-open UTF-16 indices into the chunk text; {@code located}
     * records whether evidence matching anchored the span or it fell back to the natural start.
     */
    public record Excerpt(int start, int end, boolean located) {
    }

    /**
     * Half-open character range into the chunk text.
     */
    private record Span(int start, int end) {
        int length() {
            return end - start;
        }
    }

    /**
     * A sentence index that passed the recall threshold, scored as recall plus the phrase bonus.
     */
    private record Match(int sentence, double score) {
    }

    /** Inclusive sentence range backing one grouped evidence passage. */
    private record Range(int first, int last) {
    }

    /** A marked claim in its answer paragraph, nearest sentence first; see {@link #claimForNextMarker}. */
    record Claim(String anchor, List<String> paragraphNearestFirst) {
    }

    /** Shown evidence for a marker: the combined excerpt plus one per occurrence, in answer order. */
    public record CitationExcerpts(Excerpt overall, List<Excerpt> byOccurrence) {
    }

    /** The answer span of one citation marker: half-open offsets plus its number. */
    public record CitationMarker(int start, int end, int citationNumber) {
    }

    /**
     * One chunk under the marker's occurrence claims: the passage groups to render, in order,
     * and for every occurrence its group index, in answer order.
     */
    public record PassageGroups(List<Excerpt> excerpts, List<Integer> groupOfOccurrence) {
    }

    /**
     * Not instantiable; every entry point is static.
     */
    private CitationExcerptLocator() {
    }

    /**
     * Locates the evidence excerpts for every occurrence of one citation marker, each placed
     * from evidence matching against its own claim. Empty when the chunk text has no usable
     * sentence.
     */
    public static Optional<CitationExcerpts> locateAll(String chunkText, String answer, int citationNumber) {
        // Empty when viewOf rejects the chunk; otherwise every occurrence gets an excerpt, falling
        // back to the chunk start.
        return viewOf(chunkText).map(chunk -> chunk.excerptsFor(occurrenceClaims(answer, citationNumber)));
    }

    /** Groups every occurrence of one citation marker in one chunk into shown passages. */
    public static Optional<PassageGroups> groupOccurrences(String chunkText, String answer, int citationNumber) {
        // Occurrences are added in answer order, so groups are numbered in first-seen order.
        return PassageGrouper.forChunk(chunkText).map(grouper -> {
            occurrenceClaims(answer, citationNumber).forEach(grouper::add);
            return grouper.result();
        });
    }

    /**
     * Groups one chunk's occurrence passages for display: a passage joins the first window that
     * still fits the shown cap together with it, and windows showing the same excerpt share one
     * group. Occurrences are added in answer order.
     */
    public static final class PassageGrouper {
        private final ChunkView chunk;
        private final boolean shownWhole;
        /**
         * Sentence ranges of the windows opened so far; a window widens in place as later passages
         * join it, within EXCERPT_MAX_SENTENCES and EXCERPT_MAX_CHARS.
         */
        private final List<Range> windows = new ArrayList<>();
        /**
         * Group index for each window, parallel to windows.
         */
        private final List<Integer> groupOfWindow = new ArrayList<>();
        /**
         * Window index for each group, or UNLOCATED for the shared chunk-start group.
         */
        private final List<Integer> windowOfGroup = new ArrayList<>();
        /**
         * Group index for each added occurrence, in the order add was called.
         */
        private final List<Integer> groupOfOccurrence = new ArrayList<>();
        // Whether each group carries an evidence-located occurrence.
        private final List<Boolean> locatedGroups = new ArrayList<>();
        /**
         * Group shared by all occurrences with no located passage, opened only when the first such
         * occurrence arrives.
         */
        private int unlocatedGroup = UNLOCATED;
        /**
         * Set once any occurrence located a passage; it marks the whole-chunk excerpt as located
         * when the chunk is shown whole.
         */
        private boolean anyLocated;

        private PassageGrouper(ChunkView chunk) {
            this.chunk = chunk;
            // A source shown whole is one excerpt no matter how many occurrences end up in it.
            this.shownWhole = chunk.text().length() <= EXCERPT_MAX_CHARS;
        }

        /**
         * Empty for exactly the chunks viewOf rejects.
         */
        static Optional<PassageGrouper> forChunk(String chunkText) {
            return viewOf(chunkText).map(PassageGrouper::new);
        }

        /** Adds one occurrence's claim; returns its group index (stable for the same claims). */
        int add(Optional<Claim> claim) {
            // Each occurrence is located from its own claim alone, unlike the overall excerpt in
            // locateAll.
            Optional<Span> passage = claim.flatMap(c -> chunk.passageFor(List.of(c)));
            anyLocated |= passage.isPresent();
            int group;
            // A chunk shown whole puts every occurrence in group 0, opened on the first add.
            if (shownWhole) {
                group = windowOfGroup.isEmpty() ? openGroup(UNLOCATED) : 0;
            } else if (passage.isEmpty()) {
                // No locatable evidence: one shared chunk-start excerpt for all of them.
                if (unlocatedGroup == UNLOCATED) {
                    unlocatedGroup = openGroup(UNLOCATED);
                }
                group = unlocatedGroup;
            } else {
                // joinOrOpen may widen an existing window; a returned index equal to the current
                // window count means a new window was appended and still needs a group.
                int window = chunk.joinOrOpen(windows, chunk.rangeOf(passage.get()));
                if (window == groupOfWindow.size()) {
                    groupOfWindow.add(groupShowingOrOpen(window));
                }
                group = groupOfWindow.get(window);
            }
            if (passage.isPresent()) {
                // Lets result() report the group as located even when its excerpt came from the
                // chunk start.
                locatedGroups.set(group, true);
            }
            groupOfOccurrence.add(group);
            return group;
        }

        /**
         * Distinct windows can show the identical excerpt once clipped to the cap; those share
         * one group so no excerpt is rendered twice.
         */
        private int groupShowingOrOpen(int window) {
            // Compares clipped excerpt offsets, not sentence ranges, because two different ranges
            // can clip to the same span.
            Excerpt shown = excerptOf(window);
            for (int group = 0; group < windowOfGroup.size(); group++) {
                // The unlocated chunk-start group is never merged with a located window.
                if (windowOfGroup.get(group) == UNLOCATED) {
                    continue;
                }
                Excerpt existing = excerptOf(windowOfGroup.get(group));
                if (existing.start() == shown.start() && existing.end() == shown.end()) {
                    return group;
                }
            }
            return openGroup(window);
        }

        PassageGroups result() {
            List<Excerpt> excerpts = new ArrayList<>();
            for (int group = 0; group < windowOfGroup.size(); group++) {
                // Excerpts are computed here from each window's final, possibly widened range, so
                // a group reflects every passage that joined its window after it opened.
                Excerpt excerpt = excerptOf(windowOfGroup.get(group));
                // Located when the excerpt came from a located span or any occurrence in the group
                // located a passage.
                excerpts.add(new Excerpt(excerpt.start(), excerpt.end(),
                        excerpt.located() || locatedGroups.get(group)));
            }
            return new PassageGroups(List.copyOf(excerpts), List.copyOf(groupOfOccurrence));
        }

        /**
         * Appends a group for the given window, or UNLOCATED, with its located flag false; returns
         * the new group index.
         */
        private int openGroup(int window) {
            windowOfGroup.add(window);
            locatedGroups.add(false);
            return windowOfGroup.size() - 1;
        }

        private Excerpt excerptOf(int window) {
            if (shownWhole) {
                // Flagged located if any occurrence added so far located a passage.
                return new Excerpt(0, chunk.text().length(), anyLocated);
            }
            if (window == UNLOCATED) {
                return chunk.chunkStart();
            }
            // A window whose excerpt cannot be made within the cap falls back to the chunk start.
            return chunk.excerptAround(Optional.of(chunk.spanOf(windows.get(window)))).orElseGet(chunk::chunkStart);
        }
    }

    /** The answer's citation markers outside code, in document order. */
    public static List<CitationMarker> citationMarkers(String answer) {
        List<CitationMarker> markers = new ArrayList<>();
        if (answer == null) {
            return markers;
        }
        // withoutCode keeps the answer's length, so offsets found in the blanked copy index the
        // original answer.
        Matcher marker = MARKER.matcher(withoutCode(answer));
        while (marker.find()) {
            // At most four digits, so parseInt cannot overflow.
            markers.add(new CitationMarker(marker.start(), marker.end(), Integer.parseInt(marker.group(1))));
        }
        return markers;
    }

    /** The chunk's sentence index, or empty when the chunk offers no sentence to show. */
    private static Optional<ChunkView> viewOf(String chunkText) {
        if (chunkText == null || chunkText.isBlank()) {
            return Optional.empty();
        }
        // Source text past the scan cap is invisible to claim matching.
        String scanned = chunkText.length() > MAX_SCAN_CHARS ? chunkText.substring(0, MAX_SCAN_CHARS) : chunkText;
        // Sentence offsets index scanned, a prefix of chunkText, so they also index chunkText.
        List<Span> sentences = sentences(scanned);
        if (sentences.isEmpty()) {
            return Optional.empty();
        }
        // Sentence tokens are computed once here and reused for every claim matched against this
        // chunk.
        ChunkView chunk = new ChunkView(chunkText, scanned, sentences, sentenceTokens(scanned, sentences));
        // The view is only trusted when the chunk-start excerpt can be produced within the cap.
        return chunk.excerptAround(Optional.empty()).isPresent() ? Optional.of(chunk) : Optional.empty();
    }

    /**
     * A chunk's scanned text with its sentences and their tokens, tokenized once per chunk.
     */
    private record ChunkView(String text, String scanned, List<Span> sentences, List<List<String>> sentenceTokens) {

        /**
         * Places the claims together: one span backing all of them, or empty.
         */
        Optional<Span> passageFor(List<Claim> claims) {
            return locatePassage(sentenceTokens, sentences, claims);
        }

        Excerpt chunkStart() {
            // Cannot throw for a view built by viewOf, which already required this excerpt to
            // exist.
            return excerptAround(Optional.empty()).orElseThrow();
        }

        CitationExcerpts excerptsFor(List<Optional<Claim>> occurrences) {
            // Each occurrence is placed from its own claim only.
            List<Excerpt> byOccurrence = occurrences.stream()
                    .map(claim -> excerptAround(claim.flatMap(c -> passageFor(List.of(c))))
                            .orElseGet(this::chunkStart))
                    .toList();
            // The overall excerpt: one passage backing all claims together, else the first
            // located occurrence, else the chunk start.
            Excerpt overall = passageFor(presentClaims(occurrences))
                    .flatMap(passage -> excerptAround(Optional.of(passage)))
                    .or(() -> byOccurrence.stream().filter(Excerpt::located).findFirst())
                    .orElseGet(this::chunkStart);
            return new CitationExcerpts(overall, byOccurrence);
        }

        /** Joins into the first window the passage fits, else opens a new one; returns the window index. */
        private int joinOrOpen(List<Range> windows, Range passage) {
            // First fit wins, so a passage joins the earliest window it fits, not the closest one.
            for (int i = 0; i < windows.size(); i++) {
                Range joined = union(windows.get(i), passage);
                if (fitsWindow(joined, sentences)) {
                    windows.set(i, joined);
                    return i;
                }
            }
            windows.add(passage);
            return windows.size() - 1;
        }

        /**
         * Maps a character span back to the indices of the sentences holding its first and last
         * characters.
         */
        private Range rangeOf(Span passage) {
            return new Range(indexContaining(sentences, passage.start()),
                    indexContaining(sentences, passage.end() - 1));
        }

        private Span spanOf(Range range) {
            return new Span(sentences.get(range.first()).start(), sentences.get(range.last()).end());
        }

        /**
         * The excerpt for one occurrence: the whole chunk when it fits, else the located
         * passage grown to whole sentences (or the chunk start), clipped to the character cap.
         * Empty when no span within the cap can be shown.
         */
        Optional<Excerpt> excerptAround(Optional<Span> located) {
            // A chunk within EXCERPT_MAX_CHARS is shown whole wherever the evidence lies; an
            // 800-character chunk always gives (0, 800).
            if (text.length() <= EXCERPT_MAX_CHARS) {
                return Optional.of(new Excerpt(0, text.length(), located.isPresent()));
            }
            // Without a located passage the excerpt grows from the first sentence.
            Span window = located.map(passage -> grow(passage, sentences))
                    .orElseGet(() -> grow(sentences.get(0), sentences));
            // The focus is the located passage, or the window itself when nothing was located, so
            // an unlocated excerpt is clipped from the window start.
            Span bounded = clip(scanned, window, located.orElse(window));
            // Word and grapheme snapping can leave the span empty or over the cap; then no excerpt
            // is produced.
            if (bounded.length() <= 0 || bounded.length() > EXCERPT_MAX_CHARS) {
                return Optional.empty();
            }
            return Optional.of(new Excerpt(bounded.start(), bounded.end(), located.isPresent()));
        }
    }

    /** Every placeable claim of one marker, in answer order, capped at {@link #MAX_CLAIMS}. */
    private static List<Claim> presentClaims(List<Optional<Claim>> occurrences) {
        // Unplaceable occurrences are dropped before the cap, so MAX_CLAIMS counts only real
        // claims.
        return occurrences.stream().flatMap(Optional::stream).limit(MAX_CLAIMS).toList();
    }

    /** One entry per occurrence of the marker, in answer order; empty slots are unplaceable ones. */
    static List<Optional<Claim>> occurrenceClaims(String answer, int citationNumber) {
        List<Optional<Claim>> occurrences = new ArrayList<>();
        if (answer == null) {
            return occurrences;
        }
        // Each line is scanned separately, and markers inside code never count.
        for (String line : ANSWER_LINE_BREAK.split(withoutCode(answer))) {
            Matcher marker = MARKER.matcher(line);
            // Stops once MAX_OCCURRENCES matching occurrences are collected; markers with other
            // numbers never count toward the cap.
            while (marker.find() && occurrences.size() < MAX_OCCURRENCES) {
                if (Integer.parseInt(marker.group(1)) == citationNumber) {
                    // The claim is read only from the line text before this marker.
                    occurrences.add(claimBefore(line.substring(0, marker.start())));
                }
            }
        }
        return occurrences;
    }

    /** Blanks the citation markers inside code blocks and spans, keeping every offset. */
    private static String withoutCode(String answer) {
        // Both passes replace markers with spaces of equal length, so the result keeps the
        // answer's length and every offset lines up.
        String blocksBlanked = FENCED_CODE.matcher(answer).replaceAll(CitationExcerptLocator::withoutMarkers);
        return INLINE_CODE.matcher(blocksBlanked).replaceAll(CitationExcerptLocator::withoutMarkers);
    }

    /**
     * Replaces each marker inside a code match with spaces of equal length, quoted for use as
     * a replacement.
     */
    private static String withoutMarkers(MatchResult code) {
        // Only the markers change; the rest of the code text stays as is.
        String blanked = MARKER.matcher(code.group())
                .replaceAll(marker -> " ".repeat(marker.group().length()));
        // Quoting keeps '$' or '\' in the code text from being read as group references by
        // replaceAll.
        return Matcher.quoteReplacement(blanked);
    }

    /** The claim the next marker would back, read from the last line of the answer so far. */
    static Optional<Claim> claimForNextMarker(String answerBefore) {
        String blanked = withoutCode(answerBefore == null ? "" : answerBefore);
        // Line breaks, including raw tags, bound the paragraph.
        Matcher lineBreak = ANSWER_LINE_BREAK.matcher(blanked);
        // Ends just after the last line break, so only the trailing line is read; with no break
        // the whole text is used.
        int lineStart = 0;
        while (lineBreak.find()) {
            lineStart = lineBreak.end();
        }
        return claimBefore(blanked.substring(lineStart));
    }

    /** Whether a marker appended to the answer so far would fall inside code. */
    static boolean endsInsideCode(String answerBefore) {
        // A fenced block with no closing fence runs to the end of input and so blanks the probe;
        // then the blanked text no longer ends with it.
        String probe = (answerBefore == null ? "" : answerBefore) + PROBE_MARKER;
        return !withoutCode(probe).endsWith(PROBE_MARKER);
    }

    /**
     * The claim before a marker on its line: the last sentence of the text after the previous
     * marker and table cell, falling back to the whole cell and then to the whole text after the
     * previous marker when too short, plus the cell's sentences nearest first. Empty when no
     * text remains.
     */
    private static Optional<Claim> claimBefore(String linePrefix) {
        // Markers stacked directly before this one are one citation group, never part of the claim.
        String afterMarker = afterLastMarker(linePrefix);
        // lastIndexOf gives -1 when there is no '|', so the +1 keeps the whole text.
        String afterCell = afterMarker.substring(afterMarker.lastIndexOf('|') + 1);
        String cell = plain(afterCell);
        // split always returns at least one element, so reading the last one never fails.
        String[] sentences = SENTENCE_END.split(cell);
        String anchor = sentences[sentences.length - 1];
        // E.g. 'Yes. Revenue rose 12% in 2021' anchors on its last sentence (revenue, rose, 12,
        // 2021), while 'Sales grew fast. See it.' falls back to the whole cell, since 'See it.'
        // has one content token.
        if (contentTokens(anchor).size() < MIN_CLAIM_TOKENS) {
            anchor = cell;
        }
        if (contentTokens(anchor).size() < MIN_CLAIM_TOKENS) {
            // This wider fallback crosses table cells but never reaches before an earlier marker
            // on the line.
            anchor = plain(afterMarker);
        }
        if (anchor.isBlank()) {
            return Optional.empty();
        }
        // Paragraph sentences come only from the current cell.
        return Optional.of(new Claim(clipClaim(anchor), paragraphSentences(sentences)));
    }

    /** Nearest-first evidence sentences of one paragraph, bounded independently of the anchor. */
    private static List<String> paragraphSentences(String[] sentences) {
        List<String> nearestFirst = new ArrayList<>();
        // Walks back from the marker; sentences with too few content tokens are skipped and don't
        // count toward the cap.
        for (int i = sentences.length - 1; i >= 0 && nearestFirst.size() < MAX_PARAGRAPH_SENTENCES; i--) {
            if (contentTokens(sentences[i]).size() >= MIN_CLAIM_TOKENS) {
                nearestFirst.add(clipClaim(sentences[i]));
            }
        }
        return nearestFirst;
    }

    /** The nearest text of a claim, for matching: the claim is what sits next to the marker. */
    private static String clipClaim(String claim) {
        // Keeps the last MAX_CLAIM_CHARS characters; a 700-character claim loses its first 100.
        return claim.length() > MAX_CLAIM_CHARS ? claim.substring(claim.length() - MAX_CLAIM_CHARS) : claim;
    }

    /** The text after the last marker that is not stacked directly before the end. */
    private static String afterLastMarker(String linePrefix) {
        // For the prefix 'A rose. §1§ B fell. §2§', the trailing §2§ is removed and the boundary
        // falls after §1§, leaving ' B fell.'.
        String withoutAdjacentMarkers = TRAILING_MARKERS.matcher(linePrefix).replaceAll("");
        Matcher previous = MARKER.matcher(withoutAdjacentMarkers);
        int boundary = 0;
        while (previous.find()) {
            boundary = previous.end();
        }
        return withoutAdjacentMarkers.substring(boundary);
    }

    /**
     * A leading list marker is recognized only at the very start of the text, since MARKDOWN is
     * not multiline.
     */
    private static String plain(String text) {
        return MARKDOWN.matcher(text).replaceAll(" ").strip();
    }

    private static List<List<String>> sentenceTokens(String text, List<Span> sentences) {
        return sentences.stream().map(span -> tokens(text.substring(span.start(), span.end()))).toList();
    }

    /**
     * Finds the passage backing the claims, or nothing: the claims' paragraph ranges when they
     * combine within the passage cap, else their anchor ranges.
     */
    private static Optional<Span> locatePassage(List<List<String>> sentenceTokens, List<Span> sentences,
            List<Claim> claims) {
        List<Range> anchors = new ArrayList<>();
        List<Range> paragraphs = new ArrayList<>();
        for (Claim claim : claims) {
            // An unmatched or ambiguous anchor still lets the paragraph sentences form a range.
            Optional<Range> anchor = bestRange(claim.anchor(), sentenceTokens);
            anchor.ifPresent(anchors::add);
            paragraphRange(claim, anchor, sentenceTokens, sentences).ifPresent(paragraphs::add);
        }
        // Each paragraph range is already within the cap, but their union across claims may not
        // be; then the anchors alone are tried.
        return passageOf(paragraphs, sentences).or(() -> passageOf(anchors, sentences));
    }

    /**
     * The anchor's range grown by the matches of the paragraph's sentences, nearest first,
     * each kept only while the union still fits the passage cap. Empty when nothing matched.
     */
    private static Optional<Range> paragraphRange(Claim claim, Optional<Range> anchor,
            List<List<String>> sentenceTokens, List<Span> sentences) {
        // Without an anchor, the first matching paragraph sentence seeds the range, even if that
        // range alone exceeds the cap.
        Range covered = anchor.orElse(null);
        for (String sentence : claim.paragraphNearestFirst()) {
            Optional<Range> match = bestRange(sentence, sentenceTokens);
            if (match.isEmpty()) {
                continue;
            }
            if (covered == null) {
                covered = match.get();
            } else if (fits(union(covered, match.get()), sentences)) {
                covered = union(covered, match.get());
            }
        }
        return Optional.ofNullable(covered);
    }

    private static Optional<Span> passageOf(List<Range> ranges, List<Span> sentences) {
        if (ranges.isEmpty()) {
            return Optional.empty();
        }
        // The smallest span covering every range; past the passage cap it is refused unless it
        // is a single sentence.
        Range combined = ranges.stream().reduce(CitationExcerptLocator::union).orElseThrow();
        // A single sentence is accepted past the cap since it cannot shrink; clip() later bounds
        // what is shown.
        if (!fits(combined, sentences) && combined.first() != combined.last()) {
            return Optional.empty();
        }
        return Optional.of(new Span(sentences.get(combined.first()).start(),
                sentences.get(combined.last()).end()));
    }

    /**
     * Smallest range covering both, including the sentences between; (2,3) and (7,7) give (2,7).
     */
    private static Range union(Range a, Range b) {
        return new Range(Math.min(a.first(), b.first()), Math.max(a.last(), b.last()));
    }

    /**
     * The shown-window cap: at most EXCERPT_MAX_SENTENCES sentences and EXCERPT_MAX_CHARS
     * characters from the first start to the last end.
     */
    private static boolean fitsWindow(Range range, List<Span> sentences) {
        return range.last() - range.first() + 1 <= EXCERPT_MAX_SENTENCES
                && sentences.get(range.last()).end() - sentences.get(range.first()).start() <= EXCERPT_MAX_CHARS;
    }

    /**
     * The tighter located-passage cap, measured the same way.
     */
    private static boolean fits(Range range, List<Span> sentences) {
        return range.last() - range.first() + 1 <= PASSAGE_MAX_SENTENCES
                && sentences.get(range.last()).end() - sentences.get(range.first()).start() <= PASSAGE_MAX_CHARS;
    }

    private static Optional<Range> bestRange(String claim, List<List<String>> sentenceTokens) {
        // Distinct content tokens in claim order; recall is measured over this set, so a repeated
        // word counts once.
        Set<String> claimTokens = new LinkedHashSet<>(contentTokens(claim));
        if (claimTokens.size() < MIN_SHARED_TOKENS) {
            return Optional.empty();
        }
        // Pairs are built after stopwords are removed, so 'rise of revenue' yields the pair 'rise
        // revenue'.
        Set<String> claimBigrams = bigrams(contentTokens(claim));
        // Commas are removed from numbers, so '1,000' in the claim and '1000' in the source
        // compare equal.
        Set<String> claimNumbers = numbers(claimTokens);
        List<Match> matches = new ArrayList<>();
        for (int i = 0; i < sentenceTokens.size(); i++) {
            // Sentence tokens were lowercased once per chunk; only the stopword filter runs again
            // for each claim.
            List<String> candidate = contentTokens(sentenceTokens.get(i));
            Set<String> candidateTokens = new HashSet<>(candidate);
            // A number is a factual commitment: if the claim says 13.5 and the source says 14,
            // the source is not evidence for the claim no matter how many words are shared.
            if (!numbers(candidateTokens).containsAll(claimNumbers)) {
                continue;
            }
            long shared = claimTokens.stream().filter(candidateTokens::contains).count();
            // 5 claim tokens with 2 shared gives recall 0.4, enough; with 1 shared,
            // MIN_SHARED_TOKENS rejects it regardless of recall.
            double recall = (double) shared / claimTokens.size();
            if (shared >= MIN_SHARED_TOKENS && recall >= MIN_CLAIM_RECALL) {
                // Recall decides whether a sentence covers the claim; preserved word pairs rank
                // the covering sentences.
                matches.add(new Match(i, recall + phraseBonus(claimBigrams, candidate)));
            }
        }
        // Ties are settled by the rival check below, which treats an equal score as a rival.
        Match best = matches.stream().max(Comparator.comparingDouble(Match::score)).orElse(null);
        if (best == null) {
            return Optional.empty();
        }
        int first = best.sentence();
        int last = best.sentence();
        for (Match rival : matches) {
            // Best 0.9 at sentence 4: a rival 0.85 at sentence 5 widens the range to (4,5), a
            // rival 0.82 at sentence 9 voids the match, and 0.75 anywhere is ignored.
            if (rival != best && rival.score() >= best.score() - RIVAL_MARGIN) {
                // Competing narrative instances must never be glued into one misleading passage.
                if (Math.abs(rival.sentence() - best.sentence()) > 1) {
                    return Optional.empty();
                }
                first = Math.min(first, rival.sentence());
                last = Math.max(last, rival.sentence());
            }
        }
        return Optional.of(new Range(first, last));
    }

    /**
     * Credit for preserving the claim's adjacent content-word pairs, at most 0.5.
     */
    private static double phraseBonus(Set<String> claimBigrams, List<String> candidate) {
        if (claimBigrams.isEmpty()) {
            return 0;
        }
        Set<String> candidateBigrams = bigrams(candidate);
        long shared = claimBigrams.stream().filter(candidateBigrams::contains).count();
        // 4 claim pairs with 2 preserved in the sentence add 0.25 to its score.
        return 0.5 * shared / claimBigrams.size();
    }

    private static Span grow(Span passage, List<Span> sentences) {
        // Indices of the sentences holding the passage's first and last characters.
        int first = indexContaining(sentences, passage.start());
        int last = indexContaining(sentences, passage.end() - 1);
        boolean extendAfter = true;
        // Stops at EXCERPT_MAX_SENTENCES or when neither neighbor fits EXCERPT_MAX_CHARS; a
        // passage already over the cap comes back unchanged for clip() to cut.
        while (last - first + 1 < EXCERPT_MAX_SENTENCES) {
            boolean canAfter = last + 1 < sentences.size()
                    && sentences.get(last + 1).end() - sentences.get(first).start() <= EXCERPT_MAX_CHARS;
            boolean canBefore = first > 0
                    && sentences.get(last).end() - sentences.get(first - 1).start() <= EXCERPT_MAX_CHARS;
            if (!canAfter && !canBefore) {
                break;
            }
            // Preference alternates so the passage stays centered on the matched evidence.
            if (canAfter && (extendAfter || !canBefore)) {
                last++;
            } else {
                first--;
            }
            // Flips after every step, so with room on both sides growth goes after, before, after,
            // and so on.
            extendAfter = !extendAfter;
        }
        return new Span(sentences.get(first).start(), sentences.get(last).end());
    }

    /**
     * First sentence ending after the offset: an offset in the gap between sentences maps to the
     * next sentence, and one past the last sentence maps to the last.
     */
    private static int indexContaining(List<Span> sentences, int offset) {
        for (int i = 0; i < sentences.size(); i++) {
            if (offset < sentences.get(i).end()) {
                return i;
            }
        }
        return sentences.size() - 1;
    }

    private static Span clip(String text, Span window, Span focus) {
        if (window.length() <= EXCERPT_MAX_CHARS) {
            return window;
        }
        // Start at the matched evidence where the cap allows, then move both ends to word and
        // grapheme boundaries.
        int start = Math.max(window.start(), Math.min(focus.start(), window.end() - EXCERPT_MAX_CHARS));
        int end = start + EXCERPT_MAX_CHARS;
        // Moving start forward can shorten the span; end is then pulled back from start plus the
        // cap, staying after start.
        start = startOfWord(text, start, window.start());
        end = endOfWord(text, end, start);
        // Start snaps forward and end backward, so no grapheme cluster is cut and the span never
        // grows.
        return new Span(graphemeBoundary(text, start, true), graphemeBoundary(text, end, false));
    }

    private static int startOfWord(String text, int start, int floor) {
        // A start inside a word moves to the next word when one begins within reach.
        if (start == floor || Character.isWhitespace(text.charAt(start - 1))) {
            return start;
        }
        int limit = Math.min(text.length(), start + WORD_BOUNDARY_SEARCH);
        for (int i = start; i < limit; i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return skipWhitespace(text, i);
            }
        }
        // No whitespace within WORD_BOUNDARY_SEARCH characters leaves the start mid-word.
        return start;
    }

    private static int skipWhitespace(String text, int from) {
        int i = from;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int endOfWord(String text, int end, int floor) {
        // An end at the text end or on whitespace already closes a word.
        if (end >= text.length() || Character.isWhitespace(text.charAt(end))) {
            return end;
        }
        // Searches back at most WORD_BOUNDARY_SEARCH characters and stays after floor, so the span
        // cannot become empty.
        int limit = Math.max(floor + 1, end - WORD_BOUNDARY_SEARCH);
        for (int i = end; i > limit; i--) {
            if (Character.isWhitespace(text.charAt(i - 1))) {
                // Cuts before the whitespace and trims the whole run, keeping at least one
                // character after floor.
                return trimEnd(text, i - 1, floor);
            }
        }
        // Without whitespace in reach, the end stays mid-word.
        return end;
    }

    private static int trimEnd(String text, int to, int floor) {
        int i = to;
        while (i > floor + 1 && Character.isWhitespace(text.charAt(i - 1))) {
            i--;
        }
        return i;
    }

    /**
     * Snaps an offset to the nearest grapheme boundary in the requested direction.
     */
    private static int graphemeBoundary(String text, int offset, boolean forward) {
        // Offsets at or past either end are returned as they are, without consulting
        // BreakIterator.
        if (offset <= 0 || offset >= text.length()) {
            return offset;
        }
        java.text.BreakIterator characters = java.text.BreakIterator.getCharacterInstance(java.util.Locale.ROOT);
        characters.setText(text);
        if (characters.isBoundary(offset)) {
            return offset;
        }
        return forward ? characters.following(offset) : characters.preceding(offset);
    }

    private static List<Span> sentences(String text) {
        List<Span> spans = new ArrayList<>();
        // Sentences never span a line break: a heading line must not fuse with a following line
        // that happens to lack terminal punctuation.
        BreakIterator iterator = BreakIterator.getSentenceInstance(Locale.ROOT);
        iterator.setText(text);
        int start = iterator.first();
        for (int end = iterator.next(); end != BreakIterator.DONE; end = iterator.next()) {
            // Each BreakIterator sentence is split further at every '\n'.
            addLines(text, start, end, spans);
            start = end;
        }
        return spans;
    }

    private static void addLines(String text, int start, int end, List<Span> spans) {
        int lineStart = start;
        // i == end is tested first, so it closes the last piece and the character at end is never
        // read.
        for (int i = start; i <= end; i++) {
            if (i == end || text.charAt(i) == '\n') {
                addTrimmed(text, lineStart, i, spans);
                lineStart = i + 1;
            }
        }
    }

    /**
     * Trims whitespace from both ends and drops blank pieces, so every span starts and ends on a
     * non-whitespace character.
     */
    private static void addTrimmed(String text, int start, int end, List<Span> spans) {
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        if (start < end) {
            spans.add(new Span(start, end));
        }
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        // Lowercased with the root locale so matching ignores case the same way everywhere;
        // 'Revenue, 1,000 units' yields revenue, 1,000 and units.
        Matcher matcher = TOKEN.matcher(text.toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        return tokens;
    }

    private static List<String> contentTokens(String text) {
        return contentTokens(tokens(text));
    }

    private static List<String> contentTokens(List<String> tokens) {
        return tokens.stream().filter(token -> !STOPWORDS.contains(token))
                .filter(token -> token.length() > 1 || Character.isDigit(token.charAt(0))).toList();
    }

    private static Set<String> numbers(Set<String> tokens) {
        Set<String> numbers = new HashSet<>();
        for (String token : tokens) {
            // Any token with a digit counts, such as 'q3' or '2021', and '1,000' is stored as
            // '1000' while '3.14' keeps its dot.
            if (token.chars().anyMatch(Character::isDigit)) {
                numbers.add(token.replace(",", ""));
            }
        }
        return numbers;
    }

    private static Set<String> bigrams(List<String> tokens) {
        Set<String> bigrams = new HashSet<>();
        // Adjacent pairs only, joined by a space; fewer than two tokens give an empty set.
        for (int i = 1; i < tokens.size(); i++) {
            bigrams.add(tokens.get(i - 1) + " " + tokens.get(i));
        }
        return bigrams;
    }

}
