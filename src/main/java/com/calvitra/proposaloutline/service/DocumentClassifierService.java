/*
 * Asks the configured LLM what kind of procurement document a text sample is, in one of two forms.
 * classify returns one fixed type. classifyOpenEnded returns a free-form label, the closest
 * archetype and the signals the model observed. Both paths build an attributed chat client whose
 * tokens go to the CLASSIFY phase of the given run segment, send the registry's signal catalogue
 * plus the sample, parse the reply through the JSON recovery helper, and fill missing fields with
 * neutral defaults. Each path makes up to two attempts and never throws; it returns an unknown
 * result instead, so the caller's pipeline continues.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.ClassificationCandidate;
import com.calvitra.proposaloutline.dto.DocumentClassification;
import com.calvitra.proposaloutline.dto.OpenEndedClassification;
import com.calvitra.proposaloutline.frame.DocumentFrameRegistry;
import com.calvitra.proposaloutline.frame.OutlineDocumentType;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.service.VisiLlmResponseHelper;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Classifies a document's coarse procurement type from a representative sample of its extracted
 * text, using the configured classifier LLM.
 *
 * <ul>
 *   <li>A single structured call returns strict JSON {@code {type, confidence, candidates, reason}}.
 *       On a failure the call is retried once, then the result defaults to
 *       {@link OutlineDocumentType#UNKNOWN} so generation can continue.</li>
 *   <li>Absent confidence or candidate scores degrade to {@code 0.0}.</li>
 * </ul>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentClassifierService {

  /** Tight settings for a cheap, deterministic-ish JSON classification call. */
  static final double CLASSIFIER_TEMPERATURE = 0.1;
  /**
   * A single token cap serves both prompts, including the open-ended reply with its label and up
   * to six signals.
   */
  static final int CLASSIFIER_MAX_TOKENS = 700;

  /** One initial call plus a single retry on failure. */
  static final int CLASSIFICATION_ATTEMPTS = 2;

  /** Reason recorded when the classifier response cannot be parsed. */
  static final String UNPARSEABLE_RESPONSE_REASON = "Classifier returned unparseable response";

  private final VisiLlmResponseHelper llmResponseHelper;
  private final ConfiguredLlmProviderResolver providerResolver;
  private final DocumentFrameRegistry frameRegistry;
  private final OutlineJsonRecovery jsonRecovery;

  /** Records token usage of the classify calls; the default instance stands in until injection. */
  @Lazy
  @Autowired
  private OutlineRunRecorder runRecorder = new OutlineRunRecorder(1, 1L);

  /**
   * Classify a document from its sample text and the system AI settings used to call the
   * classifier LLM. Returns a neutral UNKNOWN classification when the sample is blank, the AI
   * settings are unavailable, or the classifier call fails after a retry.
   *
   * @param outlineId   outline being classified
   * @param segment     run segment the call's tokens are attributed to
   * @param sample      representative extracted document text
   * @param aiSettings  resolved system AI settings supplying provider + classifier model
   * @return the document classification (never null)
   */
  public DocumentClassification classify(Integer outlineId, OutlineRunRecorder.Segment segment, String sample,
      SystemAiSettingsResolvedDto aiSettings) {
    // Checked before any client is built, so a blank sample or missing settings costs no LLM call
    // and is not retried.
    if (StringUtils.isBlank(sample) || aiSettings == null) {
      return DocumentClassification.unknown(
          "No sample or AI settings available for classification");
    }

    // Only the latest reason is kept, so the final UNKNOWN result reports why the last attempt
    // failed.
    String lastFailureReason = null;
    for (int attempt = 1; attempt <= CLASSIFICATION_ATTEMPTS; attempt++) {
      // Each attempt builds a fresh client and prompt. attemptClassification takes the prompt as a
      // parameter, but this is its only caller and it always passes the fixed-type prompt.
      AttemptResult result = attemptClassification(outlineId, segment, sample, aiSettings,
            CLASSIFIER_SYSTEM_PROMPT);
      // A non-null classification marks success and returns at once, so the second attempt runs
      // only after a failure.
      if (result.classification() != null) {
        return result.classification();
      }
      lastFailureReason = result.failureReason();
      log.warn("Document classification attempt {} of {} failed: {}", attempt,
          CLASSIFICATION_ATTEMPTS, lastFailureReason);
    }

    log.warn("Document classification failed after {} attempts, defaulting to UNKNOWN: {}",
        CLASSIFICATION_ATTEMPTS, lastFailureReason);
    // The reason can be null when the caught exception had no message, which yields "Classifier
    // call failed: null".
    return DocumentClassification.unknown("Classifier call failed: " + lastFailureReason);
  }

  /**
   * One classification round-trip. Returns the parsed classification, or a failure reason for the
   * caller to log/retry with.
   */
  private AttemptResult attemptClassification(Integer outlineId, OutlineRunRecorder.Segment segment, String sample,
      SystemAiSettingsResolvedDto aiSettings, String systemPrompt) {
    // Every exception is caught and becomes a failure reason, including ones from building the
    // client or formatting the message, so no single call escapes classify.
    try {
      ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(aiSettings,
          segment.attribution(), runRecorder.tokenSink(segment, OutlineRunRecorder.TokenPhase.CLASSIFY));
      // The catalogue fills the first %s and the sample the second. Both are passed as arguments,
      // so % characters inside the sample are not read as format codes.
      String userMessage = CLASSIFIER_USER_TEMPLATE.formatted(frameRegistry.signalCatalogue(), sample);

      String raw = chatClient.prompt()
          .system(systemPrompt)
          .user(userMessage)
          .options(providerResolver.chatOptionsFor(aiSettings, CLASSIFIER_TEMPERATURE,
              CLASSIFIER_MAX_TOKENS))
          .call()
          .content();

      // The recovery helper gets a call label and the segment attribution. A null result is the
      // only sign of an unusable reply, and it is retried like an exception.
      ClassifierLlmResponse parsed = jsonRecovery.parse(raw, ClassifierLlmResponse.class,
          "outline-classify", segment.attribution());
      if (parsed == null) {
        return AttemptResult.failure(UNPARSEABLE_RESPONSE_REASON);
      }
      return AttemptResult.success(toClassification(parsed));
    } catch (Exception e) {
      return AttemptResult.failure(e.getMessage());
    }
  }

  /** Map the parsed LLM response into the downstream {@link DocumentClassification}. */
  private DocumentClassification toClassification(ClassifierLlmResponse parsed) {
    OutlineDocumentType type = OutlineDocumentType.fromString(parsed.type());
    // A missing confidence becomes 0.0, so a reply holding only a type yields that type at 0.0
    // with no candidates.
    double confidence = parsed.confidence() == null ? 0.0 : parsed.confidence();

    List<ClassificationCandidate> candidates = new ArrayList<>();
    // Candidates keep the order the model returned and a missing score becomes 0.0. The list may
    // be empty but is never null.
    if (parsed.candidates() != null) {
      for (ClassifierCandidate candidate : parsed.candidates()) {
        candidates.add(new ClassificationCandidate(
            OutlineDocumentType.fromString(candidate.type()),
            candidate.score() == null ? 0.0 : candidate.score()));
      }
    }

    // A blank or absent reason is replaced, so the classification always carries some reason text.
    return new DocumentClassification(type, confidence, candidates,
        StringUtils.defaultIfBlank(parsed.reason(), "No reason provided"));
  }

  /** Result of one classification round-trip: a classification on success, a reason on failure. */
  private record AttemptResult(DocumentClassification classification, String failureReason) {
    static AttemptResult success(DocumentClassification classification) {
      return new AttemptResult(classification, null);
    }

    static AttemptResult failure(String reason) {
      return new AttemptResult(null, reason);
    }
  }

  /**
   * The allowed names are spelled out in this text, and replies are mapped with
   * OutlineDocumentType.fromString. A type added to that enum is not offered to the model until it
   * is also added here.
   */
  static final String CLASSIFIER_SYSTEM_PROMPT = """
      You are a procurement-document classifier. Given a SAMPLE of a solicitation document,
      decide which ONE coarse type it is, with a calibrated confidence between 0 and 1.
      Use the signal catalogue you are given. If no type's signals are clearly present,
      answer UNKNOWN with low confidence. Be conservative: only report high confidence when
      multiple distinctive signals for a single type are present.

      Reply with STRICT JSON ONLY, no prose, in exactly this shape:
      {"type":"<ONE_OF_THE_TYPES_OR_UNKNOWN>",
       "confidence":<0..1>,
       "candidates":[{"type":"<TYPE>","score":<0..1>}, ...up to 3, ranked high to low],
       "reason":"<one short sentence citing the signals you saw>"}
      The "type" and each candidate "type" MUST be one of:
      US_FEDERAL_RFP, COMMERCIAL_RFP, EU_UK_TENDER, GRANT_APPLICATION, HEALTHCARE,
      BROAD_AGENCY_ANNOUNCEMENT, UNKNOWN.
      """;

  /**
   * Shared by both classification paths, so the open-ended call sees the same catalogue and sample
   * layout as the fixed-type call.
   */
  static final String CLASSIFIER_USER_TEMPLATE = """
      SIGNAL CATALOGUE (type: signals):
      %s

      DOCUMENT SAMPLE (may be truncated):
      %s
      """;

  /**
   * Open-ended classification: a free-form LABEL for what the document is plus the CLOSEST
   * archetype, or {@code NONE} when none fits, and the signals the model observed. Degrades to an
   * unknown result when the sample is blank, the AI settings are unavailable, or both attempts fail.
   */
  public OpenEndedClassification classifyOpenEnded(Integer outlineId, OutlineRunRecorder.Segment segment,
      String sample, SystemAiSettingsResolvedDto aiSettings) {
    // Same early exit as classify: no LLM call and no retry when there is nothing to send.
    if (StringUtils.isBlank(sample) || aiSettings == null) {
      return OpenEndedClassification.unknown("No sample or AI settings available for classification");
    }
    String lastFailureReason = null;
    // Repeats classify's retry loop inline with the open-ended prompt. An unparseable reply and a
    // thrown exception both count as a failed attempt and are logged before the next try.
    for (int attempt = 1; attempt <= CLASSIFICATION_ATTEMPTS; attempt++) {
      try {
        ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(aiSettings,
            segment.attribution(), runRecorder.tokenSink(segment, OutlineRunRecorder.TokenPhase.CLASSIFY));
        String userMessage = CLASSIFIER_USER_TEMPLATE.formatted(frameRegistry.signalCatalogue(), sample);
        String raw = chatClient.prompt()
            .system(OPEN_ENDED_SYSTEM_PROMPT)
            .user(userMessage)
            .options(providerResolver.chatOptionsFor(aiSettings, CLASSIFIER_TEMPERATURE, CLASSIFIER_MAX_TOKENS))
            .call().content();
        OpenEndedLlmResponse parsed = jsonRecovery.parse(raw, OpenEndedLlmResponse.class,
            "outline-classify-open-ended", segment.attribution());
        if (parsed != null) {
          // toOpenEnded runs inside the try, so an exception while mapping the reply also counts
          // as a failed attempt.
          return toOpenEnded(parsed);
        }
        lastFailureReason = UNPARSEABLE_RESPONSE_REASON;
      } catch (Exception e) {
        lastFailureReason = e.getMessage();
      }
      log.warn("Open-ended classification attempt {} of {} failed: {}", attempt, CLASSIFICATION_ATTEMPTS,
          lastFailureReason);
    }
    log.warn("Open-ended classification failed after {} attempts, degrading to unknown: {}",
        CLASSIFICATION_ATTEMPTS, lastFailureReason);
    return OpenEndedClassification.unknown("Classifier call failed: " + lastFailureReason);
  }

  /** Map the parsed open-ended response into the downstream {@link OpenEndedClassification}. */
  private OpenEndedClassification toOpenEnded(OpenEndedLlmResponse parsed) {
    // Folds the archetype, confidence and candidates into a DocumentClassification, so downstream
    // code receives them in the same form as the fixed-type path.
    OutlineDocumentType archetype = OutlineDocumentType.fromString(parsed.archetype());
    double confidence = parsed.confidence() == null ? 0.0 : parsed.confidence();
    List<ClassificationCandidate> candidates = new ArrayList<>();
    if (parsed.candidates() != null) {
      for (ClassifierCandidate candidate : parsed.candidates()) {
        candidates.add(new ClassificationCandidate(
            OutlineDocumentType.fromString(candidate.type()),
            candidate.score() == null ? 0.0 : candidate.score()));
      }
    }
    DocumentClassification classification = new DocumentClassification(archetype, confidence, candidates,
        StringUtils.defaultIfBlank(parsed.reason(), "No reason provided"));
    // List.copyOf gives an unmodifiable list and throws on a null element. That exception is
    // caught by classifyOpenEnded and counted as a failed attempt.
    List<String> signals = parsed.signals() == null ? List.of() : List.copyOf(parsed.signals());
    // defaultIfBlank with a null default turns a missing or blank label into null, never an empty
    // string.
    return new OpenEndedClassification(classification,
        StringUtils.defaultIfBlank(parsed.label(), null), signals);
  }

  /**
   * Raw JSON shape parsed from the classifier LLM response for open-ended classification. Internal —
   * {@link OpenEndedClassification} is the returned value.
   */
  record OpenEndedLlmResponse(String label, String archetype, Double confidence,
      List<ClassifierCandidate> candidates, String reason, List<String> signals) {}

  /**
   * The prompt asks for NONE instead of a forced fit and for candidates to be left out in that
   * case. Absent candidates become an empty list in toOpenEnded.
   */
  static final String OPEN_ENDED_SYSTEM_PROMPT = """
      You are a document characterizer for proposal-outline generation. Given a SAMPLE of a
      document, produce (a) a short FREE-FORM LABEL describing exactly what this document is
      (e.g. "State of Texas IT Services RFO", "NIH R01 Research Grant NOFO"), and (b) the
      CLOSEST ARCHETYPE from the fixed list below, or NONE when no archetype genuinely fits.
      Be conservative with archetypes: prefer NONE over a bad fit. Confidence is 0..1 and
      calibrated to the archetype fit (when archetype is NONE, confidence describes how sure
      you are of the free-form characterization).

      Reply with STRICT JSON ONLY, no prose, in exactly this shape:
      {"label":"<free-form label, max 120 chars>",
       "archetype":"<ONE OF: US_FEDERAL_RFP, COMMERCIAL_RFP, EU_UK_TENDER, GRANT_APPLICATION,
                    HEALTHCARE, BROAD_AGENCY_ANNOUNCEMENT, NONE>",
       "confidence":<0..1>,
       "candidates":[{"type":"<ARCHETYPE>","score":<0..1>}, ...up to 3, ranked, omit when archetype is NONE],
       "reason":"<one short sentence citing the signals you saw>",
       "signals":["<distinctive phrase or cue you observed>", ...up to 6]}
      """;

  /**
   * Raw JSON shape parsed from the classifier LLM response. Internal — callers receive a
   * {@link DocumentClassification} instead.
   */
  record ClassifierLlmResponse(String type, Double confidence,
      List<ClassifierCandidate> candidates, String reason) {}

  /** One scored alternative as emitted by the classifier LLM. */
  record ClassifierCandidate(String type, Double score) {}
}
