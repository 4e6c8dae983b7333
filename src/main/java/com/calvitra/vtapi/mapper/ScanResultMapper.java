package com.calvitra.vtapi.mapper;

import com.calvitra.vtapi.model.Adverb;
import com.calvitra.vtapi.model.HiddenVerb;
import com.calvitra.vtapi.model.LongSentence;
import com.calvitra.vtapi.model.LongWord;
import com.calvitra.vtapi.model.ParagraphAnalysis;
import com.calvitra.vtapi.model.PassiveSentence;
import com.calvitra.vtapi.model.ScanResult;
import com.calvitra.vtapi.model.ScanSettings;
import com.calvitra.vtapi.model.ScanTimings;
import com.calvitra.vtapi.model.ScanWarning;
import com.calvitra.vtapi.model.SentenceStats;
import com.calvitra.vtapi.model.SubmitAcknowledgement;
import com.calvitra.vtapi.model.WatchwordHit;
import com.calvitra.vtapi.model.WatchwordSummary;
import com.calvitra.vtapi.model.WhitelistSummary;
import com.calvitra.vtapi.model.client.AdverbPayload;
import com.calvitra.vtapi.model.client.HiddenVerbPayload;
import com.calvitra.vtapi.model.client.LongSentencePayload;
import com.calvitra.vtapi.model.client.LongWordPayload;
import com.calvitra.vtapi.model.client.ParagraphPayload;
import com.calvitra.vtapi.model.client.PassivePayload;
import com.calvitra.vtapi.model.client.ScanResultPayload;
import com.calvitra.vtapi.model.client.ScanSettingsPayload;
import com.calvitra.vtapi.model.client.SentenceStatsPayload;
import com.calvitra.vtapi.model.client.SubmitScanResponsePayload;
import com.calvitra.vtapi.model.client.WatchwordHitPayload;
import com.calvitra.vtapi.model.client.WatchwordResultsPayload;
import com.calvitra.vtapi.model.client.WhitelistResultsPayload;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Maps the wire DTOs of the scan-result response to the domain model. Absent optional
 * blocks become {@code null} (or an empty {@link Optional} for {@code warning}); the
 * highlighted issue lists fall back to empty lists.
 */
public final class ScanResultMapper {

    /**
     * Private constructor: the class has only static methods and is never instantiated.
     */
    private ScanResultMapper() {
    }

    /**
     * The payload itself must be non-null because its accessors are called directly. For example,
     * a null id gives scanId 0, and created 1000 gives an Instant one second past the epoch. If
     * errorCode and errorMessage are both null, warning is an empty Optional.
     */
    public static ScanResult toDomain(ScanResultPayload wire) {
        return new ScanResult(
                unboxLong(wire.id()),
                wire.title(),
                wire.languageDetected(),
                new ScanTimings(
                        toInstant(wire.created()), toInstant(wire.started()), toInstant(wire.completed())),
                toDomain(wire.stats()),
                toParagraphs(wire.paragraphs()),
                toDomain(wire.scanSettings()),
                toDomain(wire.whiteListResults()),
                toDomain(wire.watchwordResults()),
                toWarning(wire.errorCode(), wire.errorMessage()),
                withoutNulls(wire.proofingFindings()));
    }

    /**
     * Only docId is read. A missing docId becomes 0, which looks the same as a real id of 0.
     */
    public static SubmitAcknowledgement toDomain(SubmitScanResponsePayload wire) {
        return new SubmitAcknowledgement(unboxLong(wire.docId()));
    }

    /**
     * A null block returns null, so callers can tell absent stats from stats that are all zeros.
     * Inside a present block, each missing number becomes 0 or 0.0. This overload is also used for
     * paragraph stats and for the whitelist's statsWithoutWhiteList.
     */
    private static SentenceStats toDomain(SentenceStatsPayload wire) {
        if (wire == null) {
            return null;
        }
        return new SentenceStats(
                unboxInt(wire.avgSentenceLength()),
                unboxInt(wire.sentenceCount()),
                unboxDouble(wire.fleschKincaidGradeLevel()),
                unboxInt(wire.fleschReadingLevel()),
                unboxInt(wire.longSentenceCount()),
                unboxInt(wire.veryLongSentenceCount()),
                unboxInt(wire.passiveSentenceCount()),
                unboxInt(wire.wordCount()),
                unboxInt(wire.lixReadabilityScore()),
                unboxDouble(wire.lixGradeLevel()));
    }

    /**
     * The readability whitelist is copied with List.copyOf, which throws if any element is null.
     * An absent whitelist becomes an empty list. The four JsonNode list settings are passed
     * through as they are and may be null.
     */
    private static ScanSettings toDomain(ScanSettingsPayload wire) {
        if (wire == null) {
            return null;
        }
        return new ScanSettings(
                unboxInt(wire.longSentenceWordCount()),
                unboxInt(wire.veryLongSentenceWordCount()),
                wire.readabilityWhiteList() == null ? List.of() : List.copyOf(wire.readabilityWhiteList()),
                wire.watchwordList(),
                wire.readabilityWhiteLists(),
                wire.watchwordLists(),
                wire.hyphenationExceptionLists());
    }

    /**
     * wordsFound and wordsFoundByList are passed through as raw nodes. The nested stats reuse the
     * SentenceStats mapping, so they are null when absent.
     */
    private static WhitelistSummary toDomain(WhitelistResultsPayload wire) {
        if (wire == null) {
            return null;
        }
        return new WhitelistSummary(
                unboxInt(wire.totalOccurrences()),
                wire.wordsFound(),
                toDomain(wire.statsWithoutWhiteList()),
                wire.wordsFoundByList());
    }

    /**
     * An absent dictionaryEntries becomes an empty list, and a present one is copied. A missing
     * totalOccurrences counts as 0.
     */
    private static WatchwordSummary toDomain(WatchwordResultsPayload wire) {
        if (wire == null) {
            return null;
        }
        return new WatchwordSummary(
                unboxInt(wire.totalOccurrences()),
                wire.dictionaryEntries() == null ? List.of() : List.copyOf(wire.dictionaryEntries()));
    }

    private static List<ParagraphAnalysis> toParagraphs(List<ParagraphPayload> wire) {
        if (wire == null) {
            return List.of();
        }
        return wire.stream().map(ScanResultMapper::toDomain).toList();
    }

    /**
     * A null isReadable counts as false. Each absent issue list becomes an empty list. Very long
     * sentences use the same toLongSentence mapping as long sentences. Null entries are removed
     * from proofingIssues.
     */
    private static ParagraphAnalysis toDomain(ParagraphPayload wire) {
        return new ParagraphAnalysis(
                unboxLong(wire.id()),
                wire.text(),
                wire.isReadable() != null && wire.isReadable(),
                toDomain(wire.stats()),
                unboxInt(wire.paragraphIndex()),
                unboxInt(wire.paragraphCounter()),
                wire.longWords() == null ? List.of() : wire.longWords().stream().map(ScanResultMapper::toLongWord).toList(),
                wire.longSentences() == null ? List.of() : wire.longSentences().stream().map(ScanResultMapper::toLongSentence).toList(),
                wire.veryLongSentences() == null ? List.of() : wire.veryLongSentences().stream().map(ScanResultMapper::toLongSentence).toList(),
                wire.passives() == null ? List.of() : wire.passives().stream().map(ScanResultMapper::toPassiveSentence).toList(),
                wire.adverbs() == null ? List.of() : wire.adverbs().stream().map(ScanResultMapper::toAdverb).toList(),
                wire.hiddenVerbs() == null ? List.of() : wire.hiddenVerbs().stream().map(ScanResultMapper::toHiddenVerb).toList(),
                wire.watchwords() == null ? List.of() : wire.watchwords().stream().map(ScanResultMapper::toWatchwordHit).toList(),
                withoutNulls(wire.proofingIssues()));
    }

    /**
     * Offsets and word count are handed to LongSentence without conversion or range checks.
     */
    private static LongSentence toLongSentence(LongSentencePayload wire) {
        return new LongSentence(wire.start(), wire.end(), wire.wordCount());
    }

    private static PassiveSentence toPassiveSentence(PassivePayload wire) {
        return new PassiveSentence(wire.start(), wire.end(), wire.verb(), wire.passivePiece());
    }

    private static Adverb toAdverb(AdverbPayload wire) {
        return new Adverb(wire.start(), wire.end(), wire.text());
    }

    private static HiddenVerb toHiddenVerb(HiddenVerbPayload wire) {
        return new HiddenVerb(wire.start(), wire.end(), wire.noun(), wire.text());
    }

    // Drops null elements from a wire list; an absent list becomes empty.
    private static <T> List<T> withoutNulls(List<T> wire) {
        if (wire == null) {
            return List.of();
        }
        // Stream.toList returns an unmodifiable list. For example, [a, null, b] becomes [a, b].
        return wire.stream().filter(Objects::nonNull).toList();
    }

    /**
     * A warning exists if either part is present. For example, a code with a null message still
     * gives a ScanWarning whose message is null.
     */
    private static Optional<ScanWarning> toWarning(String code, String message) {
        if (code == null && message == null) {
            return Optional.empty();
        }
        return Optional.of(new ScanWarning(code, message));
    }

    /**
     * Unlike the numeric fields, a missing timestamp stays null rather than becoming zero, so "not
     * yet started" is not read as the epoch.
     */
    private static Instant toInstant(Long epochMillis) {
        return epochMillis == null ? null : Instant.ofEpochMilli(epochMillis);
    }

    /**
     * Absent maps to 0. The unbox helpers never fail on null, but callers lose the difference
     * between absent and zero.
     */
    private static long unboxLong(Long value) {
        return value == null ? 0L : value;
    }

    private static int unboxInt(Integer value) {
        return value == null ? 0 : value;
    }

    private static double unboxDouble(Double value) {
        return value == null ? 0.0 : value;
    }

    private static LongWord toLongWord(LongWordPayload wire) {
        return new LongWord(wire.start(), wire.end(), wire.text());
    }

    /**
     * changeTo and group are copied, or become empty lists when absent. All other fields are
     * handed over as they are.
     */
    private static WatchwordHit toWatchwordHit(WatchwordHitPayload wire) {
        return new WatchwordHit(
                wire.start(),
                wire.end(),
                wire.pattern(),
                wire.description(),
                wire.changeTo() == null ? List.of() : List.copyOf(wire.changeTo()),
                wire.group() == null ? List.of() : List.copyOf(wire.group()),
                wire.hint(),
                wire.text(),
                wire.ignored(),
                wire.occurrences(),
                wire.listId(),
                wire.listName());
    }
}
