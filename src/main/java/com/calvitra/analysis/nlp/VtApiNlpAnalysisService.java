/*
 * Sends sanitized paragraphs to the vtapi analysis client and turns its replies into
 * NlpAnalysisResult objects. analyseTexts splits the input into size-bounded chunks, submits each
 * chunk in order and polls until it is COMPLETE or FAILED, against one deadline shared by the
 * whole batch. Each reply is checked against the texts sent, after which its paragraphs are
 * converted and whitelist hit counts are summed across chunks. A failure in any chunk discards the
 * results already gathered and returns a degraded batch with one empty result per input text.
 */
package com.calvitra.analysis.nlp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.analysis.AnalyserUtils;
import com.calvitra.analysis.nlp.model.HiddenVerbAnnotation;
import com.calvitra.analysis.nlp.model.NlpAnalysisResult;
import com.calvitra.analysis.nlp.model.NounChunkAnnotation;
import com.calvitra.analysis.nlp.model.PassiveVoiceAnnotation;
import com.calvitra.analysis.nlp.model.SentenceAnnotation;
import com.calvitra.entity.SentenceInfo;
import com.calvitra.vtapi.client.VtApiAnalysisClient;
import com.calvitra.vtapi.config.VtApiConfig;
import com.calvitra.vtapi.exception.VtApiException;
import com.calvitra.vtapi.exception.VtApiProcessingException;
import com.calvitra.vtapi.model.client.AnalysisParagraphPayload;
import com.calvitra.vtapi.model.client.AnalysisRequestPayload;
import com.calvitra.vtapi.model.client.AnalysisResultPayload;
import com.calvitra.vtapi.model.client.AnalysisSentencePayload;
import com.calvitra.vtapi.service.Sleeper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Production {@link NlpAnalysisService} backed by the vtapi natural-language processing service.
 *
 * <p>The request is submitted in chunks that stay under the configured maximum request size, and each
 * chunk is polled (sleeping the configured interval between polls, bounded by the configured wait) until
 * it is complete or failed.
 *
 * <p>Any failure — an unreachable/erroring service, a vtapi processing error, an interrupted wait, or a
 * response that does not line up with the request — is logged and degrades the whole batch to fully-empty
 * annotations. The returned list is always aligned one result per input text.
 */
@Slf4j
public class VtApiNlpAnalysisService implements NlpAnalysisService {

    /**
     * Language code sent with every request.
     */
    static final String LANGUAGE = "en";
    /**
     * Status values compared against the polled result; any other status counts as still running.
     */
    static final String COMPLETE = "COMPLETE";
    static final String FAILED = "FAILED";

    /** Space held free under the configured maximum request size for the rest of the JSON request. */
    private static final int REQUEST_OVERHEAD_BYTES = 64 * 1024;
    /** Approximate JSON overhead per paragraph (quotes, brackets and the comma separator). */
    private static final int PER_PARAGRAPH_OVERHEAD_BYTES = 8;
    private static final String WORD_SPLIT_REGEX = "\\s";

    private final VtApiAnalysisClient client;
    private final VtApiConfig config;
    private final ObjectMapper objectMapper;
    /**
     * Injected so the wait between polls can be replaced; the public constructor supplies
     * Sleeper.realTime().
     */
    private final Sleeper sleeper;

    public VtApiNlpAnalysisService(
            VtApiAnalysisClient client,
            VtApiConfig config,
            ObjectMapper objectMapper) {
        this(client, config, objectMapper, Sleeper.realTime());
    }

    /**
     * Package-private so code in the same package can pass its own Sleeper.
     */
    VtApiNlpAnalysisService(
            VtApiAnalysisClient client,
            VtApiConfig config,
            ObjectMapper objectMapper,
            Sleeper sleeper) {
        this.client = client;
        this.config = config;
        this.objectMapper = objectMapper;
        this.sleeper = sleeper;
    }

    @Override
    public NlpAnalysisResult analyseText(String sanitizedText) {
        // Wraps one text in a batch with no reference and an empty whitelist; whether degraded or
        // not, the batch holds exactly one result, so get(0) always finds an element.
        return analyseTexts(List.of(sanitizedText), new NlpRequest(null, List.of())).results().get(0);
    }

    @Override
    public NlpBatchResult analyseTexts(List<String> sanitizedTexts, NlpRequest request) {
        // Returns before reading config or calling the client, so empty input sends no request.
        if (sanitizedTexts.isEmpty()) {
            return NlpBatchResult.complete(List.of());
        }
        // A null whitelist is treated as empty, so chunking and the request payload always receive
        // a list.
        final var whitelist = request.readabilityWhitelist() != null ? request.readabilityWhitelist() : List.<String>of();
        // One deadline covers every chunk: with a 60 second limit, a third chunk starting after 50
        // seconds has only 10 seconds left to finish.
        final var deadline = System.currentTimeMillis() + config.getPollMaxWaitSeconds() * 1000L;

        final var results = new ArrayList<NlpAnalysisResult>(sanitizedTexts.size());
        final var whitelistHits = new HashMap<String, Integer>();
        try {
            // Chunks are handled strictly one after another, so results are appended in document
            // order.
            for (final var chunk : chunks(sanitizedTexts, whitelist)) {
                final var result = analyseChunk(chunk, whitelist, request.reference(), deadline);
                // assertAligned has already matched the paragraphs to the chunk's texts one for
                // one, so appending keeps results aligned with sanitizedTexts.
                result.paragraphs().stream().map(VtApiNlpAnalysisService::toNlpResult).forEach(results::add);
                // Counts for a word reported by several chunks are added together, so 3 in one
                // chunk and 2 in another give 5.
                orEmpty(result.whiteListHits()).forEach((word, count) -> whitelistHits.merge(word, count, Integer::sum));
            }
            return new NlpBatchResult(results, false, whitelistHits);
        } catch (InterruptedException interruptedException) {
            // Restores the interrupt flag, which the thrown InterruptedException cleared, so code
            // further up the stack still sees the interrupt.
            Thread.currentThread().interrupt();
            log.warn("vtapi NLP interrupted for {}; completing with empty NLP", request.reference());
        } catch (VtApiException | RuntimeException exception) {
            log.warn("vtapi NLP failed for {}; completing with empty NLP: {}", request.reference(), exception.getMessage(), exception);
        }
        // Results from earlier chunks are dropped; every position gets the same empty result, and
        // the hit map is empty.
        return new NlpBatchResult(Collections.nCopies(sanitizedTexts.size(), emptyResult()), true, Map.of());
    }

    /**
     * Split the texts into groups whose serialised paragraphs stay under the budget: the configured maximum
     * request size less the fixed overhead and the serialised whitelist. A paragraph larger than the budget
     * is sent alone.
     */
    List<List<String>> chunks(List<String> sanitizedTexts, List<String> readabilityWhitelist) {
        // Example: a 1,048,576-byte limit, minus the 65,536-byte overhead and a 200-byte
        // serialised whitelist, leaves 982,840 bytes for paragraphs.
        final var budget = config.getAnalysisMaxRequestBytes()
                - REQUEST_OVERHEAD_BYTES
                - jsonBytes(readabilityWhitelist);
        final var chunks = new ArrayList<List<String>>();
        var current = new ArrayList<String>();
        var currentBytes = 0L;
        for (final var text : sanitizedTexts) {
            // Measures the JSON string form, quotes and escapes included, in UTF-8 bytes, then
            // adds the fixed per-paragraph allowance.
            final var textBytes = jsonBytes(text) + PER_PARAGRAPH_OVERHEAD_BYTES;
            // The isEmpty check puts an oversized paragraph in a chunk of its own instead of
            // emitting an empty chunk; with a 100-byte budget, texts of 60, 50 and 30 bytes make
            // chunks [60] and [50, 30].
            if (!current.isEmpty() && currentBytes + textBytes > budget) {
                chunks.add(current);
                current = new ArrayList<>();
                currentBytes = 0;
            }
            current.add(text);
            currentBytes += textBytes;
        }
        // The last chunk is always added; an empty input would therefore yield one empty chunk,
        // which analyseTexts avoids by returning early.
        chunks.add(current);
        return chunks;
    }

    private AnalysisResultPayload analyseChunk(
            List<String> texts,
            List<String> whitelist,
            String reference,
            long deadline
    ) throws VtApiException, InterruptedException {
        // The reference is passed into the request as is and may be null.
        final var requestId = client.submit(new AnalysisRequestPayload(texts, LANGUAGE, whitelist, reference));
        final var result = awaitResult(requestId, deadline);
        // A FAILED status becomes an exception carrying the request id and the service's error
        // code and message, which analyseTexts turns into a degraded batch.
        if (FAILED.equals(result.status())) {
            throw new VtApiProcessingException(String.valueOf(requestId), result.errorCode() + ": " + result.errorMessage());
        }
        // Runs only on a completed reply, so a misaligned reply never reaches conversion.
        assertAligned(requestId, texts, result);
        return result;
    }

    private AnalysisResultPayload awaitResult(long requestId, long deadline)
            throws VtApiException, InterruptedException {
        while (true) {
            // An empty Optional is treated like an unfinished result, and polling continues.
            final var polled = client.poll(requestId);
            if (polled.isPresent() && (COMPLETE.equals(polled.get().status()) || FAILED.equals(polled.get().status()))) {
                return polled.get();
            }
            // The deadline is checked after each poll, so at least one poll always happens even if
            // the deadline has already passed.
            if (System.currentTimeMillis() >= deadline) {
                throw new VtApiProcessingException(String.valueOf(requestId), "no result within " + config.getPollMaxWaitSeconds() + "s");
            }
            // Waits the configured interval before the next poll; an InterruptedException here
            // propagates to analyseTexts.
            sleeper.sleep(config.getAnalysisPollIntervalMillis());
        }
    }

    private static void assertAligned(long requestId, List<String> texts, AnalysisResultPayload result)
            throws VtApiProcessingException {
        final var paragraphs = result.paragraphs();
        // A null paragraph list fails in the same way as a wrong count.
        if (paragraphs == null || paragraphs.size() != texts.size()) {
            throw new VtApiProcessingException(String.valueOf(requestId), "paragraph count mismatch");
        }
        for (var i = 0; i < texts.size(); i++) {
            // Each reply paragraph must carry its position as its index and repeat the sent text
            // exactly by equals, so any change in whitespace or escaping fails the check.
            if (paragraphs.get(i).index() != i || !texts.get(i).equals(paragraphs.get(i).text())) {
                throw new VtApiProcessingException(String.valueOf(requestId), "paragraph " + i + " is misaligned");
            }
        }
    }

    /**
     * Convert one vtapi paragraph result to an {@link NlpAnalysisResult}: sentences with readability scores,
     * XML-unescaped passive voices and hidden verbs, and noun chunks keeping only their valid constituent
     * nouns.
     */
    static NlpAnalysisResult toNlpResult(AnalysisParagraphPayload paragraph) {
        // Sentence offsets are applied to this text, so it must match the text sent, which
        // assertAligned has already checked.
        final var text = paragraph.text();
        return NlpAnalysisResult.builder()
                .sentences(orEmpty(paragraph.sentences()).stream()
                        .map(sentence -> toSentence(text, sentence))
                        .toList())
                .passiveVoices(orEmpty(paragraph.passives()).stream()
                        .map(passive -> PassiveVoiceAnnotation.builder()
                                .verb(StringEscapeUtils.unescapeXml(passive.verb()))
                                .text(StringEscapeUtils.unescapeXml(AnalyserUtils.removeInvalidJSONCharacters(passive.text())))
                                .start(passive.start())
                                .end(passive.end())
                                .build())
                        .toList())
                .hiddenVerbs(orEmpty(paragraph.hiddenVerbs()).stream()
                        .map(hidden -> HiddenVerbAnnotation.builder()
                                .noun(StringEscapeUtils.unescapeXml(hidden.noun()))
                                .text(StringEscapeUtils.unescapeXml(hidden.text()))
                                .start(hidden.start())
                                .end(hidden.end())
                                .build())
                        .toList())
                .nounChunks(orEmpty(paragraph.nounChunks()).stream()
                        .map(chunk -> NounChunkAnnotation.builder()
                                .text(chunk.text())
                                .start(chunk.start())
                                .end(chunk.end())
                                // Keep only the nouns that are valid within the chunk text.
                                .constituentNouns(orEmpty(chunk.nouns()).stream()
                                        .filter(noun -> AnalyserUtils.hasValidNoun(chunk.text(), noun, WORD_SPLIT_REGEX))
                                        .toList())
                                .build())
                        .toList())
                .build();
    }

    private static SentenceAnnotation toSentence(String paragraphText, AnalysisSentencePayload sentence) {
        // start and end act as substring bounds with end exclusive; offsets outside the paragraph
        // throw StringIndexOutOfBoundsException, which degrades the batch.
        final var sentenceText = paragraphText.substring(sentence.start(), sentence.end());
        // The word count comes from splitting the sentence text locally, while the syllable and
        // long-word counts are taken from the payload.
        final var wordCount = SentenceInfo.getWords(sentenceText).length;
        return SentenceAnnotation.builder()
                .text(sentenceText)
                .start(sentence.start())
                .end(sentence.end())
                .wordCount(wordCount)
                .syllableCount(sentence.syllableCount())
                .lixLongWordCount(sentence.lixLongWordCount())
                .readability(SentenceReadability.fleschReadingLevel(wordCount, sentence.syllableCount()))
                .lixReadability(SentenceReadability.lixReadabilityScore(wordCount, sentence.lixLongWordCount()))
                .isPassive(sentence.passive())
                .isHiddenVerb(sentence.hiddenVerb())
                .build();
    }

    private int jsonBytes(Object value) {
        try {
            // Serialising a String yields its quoted, escaped JSON form, so a 5-character ASCII
            // word counts as 7 bytes, and a list also counts its brackets and commas.
            return objectMapper.writeValueAsString(value).getBytes(StandardCharsets.UTF_8).length;
        } catch (JsonProcessingException exception) {
            // Wrapped as an unchecked exception, which the RuntimeException handler in
            // analyseTexts catches when it is thrown during chunking.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Treats a missing list in the service reply as empty, so conversion and counting do not fail
     * on null.
     */
    private static <T> List<T> orEmpty(List<T> list) {
        return list != null ? list : List.of();
    }

    /**
     * Same as the list form, for the whitelist hit map.
     */
    private static <K, V> Map<K, V> orEmpty(Map<K, V> map) {
        return map != null ? map : Map.of();
    }

    /**
     * Builds a new instance on each call; analyseTexts repeats one instance at every position
     * through nCopies.
     */
    static NlpAnalysisResult emptyResult() {
        return NlpAnalysisResult.builder()
                .sentences(List.of())
                .nounChunks(List.of())
                .passiveVoices(List.of())
                .hiddenVerbs(List.of())
                .build();
    }
}
