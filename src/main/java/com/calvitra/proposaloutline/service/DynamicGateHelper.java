/*
 * Static steps a pipeline uses around the clarification gate after classification. applyGate
 * decides whether to stop and ask the user; it parks the outline only if the current attempt still
 * owns it and signals through the execution's notifier. When the pipeline resumes,
 * hasReAssessRequest and resolveChosenType read the user's answers, and emitClassificationDetected
 * reports the chosen type with the confidence shown for it. The repository, mapper and notifier
 * are passed in on each call, so the class holds no state.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.proposaloutline.dto.ClarificationDecision;
import com.calvitra.proposaloutline.dto.ClassificationCandidate;
import com.calvitra.proposaloutline.dto.DocumentClassification;
import com.calvitra.proposaloutline.dto.OutlineClarificationAnswer;
import com.calvitra.proposaloutline.dto.ProcessingStatus;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.frame.OutlineDocumentType;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

/**
 * Static helpers for the dynamic clarification gate:
 * <ul>
 *   <li>{@link #applyGate(ClarificationDecision, DocumentClassification, ProposalOutlineRepository,
 *       OutlineExecutionContext, ObjectMapper)} — parks the outline and emits the event when the
 *       decision is to ask the user.</li>
 *   <li>{@link #hasReAssessRequest} — true when the user answers carry the {@code RE_ASSESS} sentinel.</li>
 *   <li>{@link #resolveChosenType} — picks the user's chosen type from the answers, falling back to
 *       the classifier's pick.</li>
 *   <li>{@link #emitClassificationDetected} — emits the classification-detected event payload.</li>
 * </ul>
 */
@Slf4j
public final class DynamicGateHelper {

  /**
   * The option id a user picks to ask for a fresh assessment. It is compared case-insensitively
   * and skipped when resolving a chosen type.
   */
  static final String RE_ASSESS_OPTION_ID = "RE_ASSESS";

  private DynamicGateHelper() {
    // noop — helper class
  }

  /**
   * Apply the dynamic gate: when {@code decision.shouldAsk()} is true, move the outline from
   * {@code IN_PROGRESS} to {@code AWAITING_CLARIFICATION} if this attempt still owns it, and emit
   * the clarification event with the serialized block. Returns {@code true} when the gate fired or
   * the outline was taken over by another attempt (the caller MUST exit the pipeline);
   * {@code false} otherwise, including when applying the gate failed.
   */
  public static boolean applyGate(ClarificationDecision decision,
      DocumentClassification classification,
      ProposalOutlineRepository outlineRepository,
      OutlineExecutionContext execution,
      ObjectMapper objectMapper) {
    // execution must be non-null, because it is read outside the try block, even when the decision
    // turns out not to ask.
    Integer outlineId = execution.outlineId();
    BiConsumer<ProposalOutlineEventType, String> notify = execution.notifier();
    // A decision without a block is treated as not asking, since there would be nothing to send.
    if (decision == null || !decision.shouldAsk() || decision.block() == null) {
      return false;
    }
    try {
      log.debug("Clarification gate firing for outline {} (classification type={})", outlineId,
          classification != null ? classification.type() : null);
      // Serializing first means a mapping failure leaves the status untouched and the pipeline
      // carries on.
      String blockJson = objectMapper.writeValueAsString(decision.block());
      // Works as a compare-and-set on status. The row moves only while it is IN_PROGRESS for this
      // workspace and attempt run, so an attempt that lost ownership cannot park an outline that
      // another attempt is running.
      int parked = outlineRepository.updateStatusIfOwned(outlineId, execution.workspaceId(),
          execution.attemptRunId(), ProcessingStatus.IN_PROGRESS.toDbString(),
          ProcessingStatus.AWAITING_CLARIFICATION.toDbString());
      // Zero rows means another attempt owns the outline or it already left IN_PROGRESS. The
      // caller still stops, but no event is sent.
      if (parked == 0) {
        log.warn("outline {} was taken over before its clarification gate could park it", outlineId);
        return true;
      }
      // The clarification event is sent only after the row has been parked by this attempt.
      notify.accept(ProposalOutlineEventType.CLARIFICATION_REQUIRED, blockJson);
      return true;
    } catch (Exception e) {
      log.warn("Failed to apply clarification gate for outline {}, proceeding: {}",
          outlineId, e.getMessage());
      return false;
    }
  }

  /**
   * True when the user's answers carry the {@code RE_ASSESS} sentinel. Match is case-insensitive.
   */
  public static boolean hasReAssessRequest(List<OutlineClarificationAnswer> answers) {
    if (answers == null) return false;
    // A null optionId never matches, because equalsIgnoreCase on the constant returns false for
    // null.
    return answers.stream().anyMatch(a
        -> RE_ASSESS_OPTION_ID.equalsIgnoreCase(a.optionId()));
  }

  /**
   * Pick the user's chosen type from the answers, skipping the {@code RE_ASSESS} sentinel and
   * falling back to the classifier's pick when no answer names a known type.
   */
  public static OutlineDocumentType resolveChosenType(DocumentClassification classification,
      List<OutlineClarificationAnswer> answers) {
    if (answers != null) {
      for (OutlineClarificationAnswer answer : answers) {
        if (RE_ASSESS_OPTION_ID.equalsIgnoreCase(answer.optionId())) continue;
        OutlineDocumentType parsed = OutlineDocumentType.fromString(answer.optionId());
        // The first answer whose id fromString maps to a known type wins, and answers that map to
        // UNKNOWN are skipped, so UNKNOWN cannot be chosen through an answer.
        if (parsed != OutlineDocumentType.UNKNOWN) return parsed;
      }
    }
    // classification must be non-null here; it is only dereferenced when no answer names a known
    // type.
    return classification.type();
  }

  /**
   * Emit the {@link ProposalOutlineEventType#CLASSIFICATION_DETECTED} event with the chosen type and
   * the confidence shown for it. Failure to serialize is logged and swallowed.
   *
   * <p>The confidence is looked up from the chosen type's candidate score when the classifier
   * surfaced it, else it falls back to the top-level {@link DocumentClassification#confidence()}.
   */
  public static void emitClassificationDetected(BiConsumer<ProposalOutlineEventType, String> notify,
      OutlineDocumentType chosenType, DocumentClassification classification, ObjectMapper objectMapper) {
    // Confidence is looked up for the chosen type, which may be a user override rather than the
    // classifier's top pick.
    double confidence = confidenceForType(classification, chosenType);
    // LinkedHashMap keeps type, confidence and message in that order in the serialized JSON.
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("type", chosenType.name());
    payload.put("confidence", confidence);
    // Math.round(0.874 * 100) gives 87, so the message reads "Detected <label> (87%)", while the
    // payload still carries the unrounded 0.874.
    payload.put("message", String.format("Detected %s (%d%%)", chosenType.label(),
        Math.round(confidence * 100)));
    // Only serialization and the notifier call are guarded. A null chosenType fails earlier,
    // outside this try.
    try {
      notify.accept(ProposalOutlineEventType.CLASSIFICATION_DETECTED,
          objectMapper.writeValueAsString(payload));
    } catch (Exception e) {
      log.warn("Failed to serialize classification-detected payload: {}", e.getMessage());
    }
  }

  /** Resolve the score for {@code type} from the classifier's candidates, else the top-level confidence. */
  private static double confidenceForType(DocumentClassification classification, OutlineDocumentType type) {
    // A null classification gives 0.0, so the event reports 0%.
    if (classification == null) return 0.0;
    if (classification.candidates() != null) {
      for (ClassificationCandidate candidate : classification.candidates()) {
        // The first candidate of the same type wins. For example, choosing COMMERCIAL_RFP with
        // candidates [US_FEDERAL_RFP 0.7, COMMERCIAL_RFP 0.2] and top confidence 0.7 reports 0.2,
        // the model's score for that type.
        if (candidate.type() == type) return candidate.score();
      }
    }
    return classification.confidence();
  }
}
