/*
 * Decides, at two review gates of an outline run, whether to pause and ask the user clarification
 * questions, and reads back the type-review answers. Both evaluate methods first apply the round
 * cap and input checks, then call callPlannerWithRetry. That method sends a system prompt and a
 * built user message through an attributed chat client whose tokens go to the run recorder, and
 * parses the JSON reply through OutlineJsonRecovery. buildDecision merges any deterministic type
 * question with up to five LLM questions into one block, or returns proceed with a reason.
 * resolveTypeOverride works independently of the planner calls and scans stored answer rows.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineClarification;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineDocument;
import com.calvitra.proposaloutline.dto.ClarificationDecision;
import com.calvitra.proposaloutline.dto.OutlineClarificationAnswer;
import com.calvitra.proposaloutline.dto.OutlineClarificationBlock;
import com.calvitra.proposaloutline.dto.OutlineClarificationOption;
import com.calvitra.proposaloutline.dto.OutlineClarificationQuestion;
import com.calvitra.proposaloutline.frame.OutlineDocumentType;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.service.VisiLlmResponseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The outline flow's clarification <em>planner</em> — split in two because the two turns are different shapes:
 *
 * <ul>
 *   <li>the <b>type-review</b> turn ({@link #evaluateTypeReview}) is deterministic first, LLM second: when the
 *       primary document has no type key or its characterization confidence is below threshold, a deterministic
 *       question listing the classifier's ranked candidates is <em>always</em> prepended; the LLM may add up to
 *       five more (why-asking intro, per-question mechanical metadata); a degraded LLM call never drops the
 *       deterministic question;</li>
 *   <li>the <b>requirements-review</b> turn ({@link #evaluateReqReview}) is entirely LLM-driven — it sees the
 *       flow's own evidence (verification counts, category distribution, unverified quotes, failure counts)
 *       and asks when the extraction genuinely looks thin or suspect.</li>
 * </ul>
 *
 * <p>Both return a {@link ClarificationDecision} (reason + optional block); clarification rounds cap at two.
 * When the LLM fails and no deterministic question applies, the turn degrades to "proceed" with a reason saying why.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OutlineGatePlannerService {

    /**
     * A low temperature and a small token ceiling for the planner call; both go to
     * providerResolver.chatOptionsFor together with the workspace settings on every attempt.
     */
    static final double PLANNER_TEMPERATURE = 0.2;
    static final int PLANNER_MAX_TOKENS = 800;
    /** Re-prompt attempts for a client-side-parseable response before degrading to a loud proceed. */
    static final int PLANNER_ATTEMPTS = 2;
    /**
     * Type and version stamped on every clarification block built in buildDecision.
     */
    static final String BLOCK_TYPE = "clarification";
    static final int BLOCK_VERSION = 1;
    /**
     * Fixed id of the deterministic type question; resolveTypeOverride accepts free-form answers
     * only for this id, and it cannot clash with the LLM question ids, which are numbered q1, q2
     * and so on.
     */
    static final String TYPE_QUESTION_ID = "type-review-primary";
    /**
     * Option id used when the classifier offered no candidates, so the type question still has one
     * option carrying the current label.
     */
    static final String CURRENT_TYPE_OPTION_ID = "CURRENT_TYPE";

    /**
     * Used both when inputs are missing and as the starting degrade reason in
     * callPlannerWithRetry.
     */
    private static final String REASON_INSUFFICIENT_INPUT = "Insufficient input for clarification; proceeding";
    private static final String REASON_UNPARSEABLE = "Planner returned unparseable response; proceeding";
    private static final String REASON_PLANNER_PROCEED = "Planner decided to proceed";
    private static final String DEFAULT_INTRO = "I need to confirm a few things before generating the outline";
    private static final String DEFAULT_REASON = "Clarification needed";

    /**
     * The prompt tells the model not to ask the type question itself, because
     * buildDeterministicTypeQuestion supplies it; the JSON shape described here is the one
     * PlannerLlmResponse binds.
     */
    static final String TYPE_REVIEW_SYSTEM_PROMPT = """
            You are the review planner for a proposal-outline pipeline parked at its DOCUMENT-TYPE
            gate. The user is about to confirm how each uploaded document was characterized. Decide
            whether any clarification would MATERIALLY improve the outline: uncertain or conflicting
            document types, a document that looks like an amendment/attachment of another, unclear
            precedence between documents, or a missing structural constraint. If everything is clear,
            do not ask. At most 5 focused questions; write one short intro sentence explaining WHY
            you are asking. Do NOT ask which document type to use — that confirmation question is
            added separately from the classifier candidates.

            Reply with STRICT JSON ONLY:
            {"shouldAsk":<true|false>,"intro":"<why you're asking, empty if not>",
             "questions":[{"text":"<q>","dimension":"<open label>","allowOther":<bool>,
                           "options":["<label>", ...]}],
             "reason":"<one short sentence>"}
            """;

    /**
     * Paired with REQ_REVIEW_USER_TEMPLATE, whose fields supply the counts, unverified samples and
     * batch figures this prompt refers to.
     */
    static final String REQ_REVIEW_SYSTEM_PROMPT = """
            You are the review planner for a proposal-outline pipeline parked at its REQUIREMENTS
            gate. The user is about to curate the extracted requirements. Using the extraction
            evidence you are given (counts by verification status, category distribution, samples of
            requirements whose quotes could NOT be verified, and how many document segments failed
            analysis), decide whether any question would MATERIALLY improve the final outline —
            e.g. how to treat unverifiable requirements, whether a thin category means content is
            missing, or whether failed segments should be re-extracted. If the extraction looks
            healthy, do not ask. At most 5 focused questions; one short intro explaining WHY.

            Reply with STRICT JSON ONLY (same shape as above).
            """;

    private final VisiLlmResponseHelper llmResponseHelper;
    private final ConfiguredLlmProviderResolver providerResolver;
    private final ObjectMapper objectMapper;
    /**
     * Turns raw model text into PlannerLlmResponse; a null result is treated as unparseable and
     * triggers another attempt.
     */
    private final OutlineJsonRecovery jsonRecovery;

    /** Live-run accounting. Defaulted so the planner has a recorder even when none is injected. */
    @Autowired
    @Lazy
    private OutlineRunRecorder runRecorder = new OutlineRunRecorder(1, 1L);

    /**
     * Evaluates the type-review turn, or degrades to a `proceed` decision when nothing is to be asked.
     * The deterministic question (when the primary's type is missing or uncertain) is always prepended and is
     * never lost.
     *
     * @param aiSettings the workspace's resolved provider config; when {@code null} the LLM is not consulted
     */
    public ClarificationDecision evaluateTypeReview(Integer outlineId, OutlineRunRecorder.Segment segment,
                                                    List<ProposalOutlineDocument> documents,
                                                    String corpusSample, int priorRounds,
                                                    SystemAiSettingsResolvedDto aiSettings) {
        // Rounds are counted before this one, so a third round never starts; for example,
        // priorRounds 2 returns "Round cap reached (2); proceeding" without reading the documents.
        if (priorRounds >= 2) {
            return ClarificationDecision.proceed(REASON_ROUND_CAP.formatted(priorRounds));
        }
        if (documents == null || documents.isEmpty()) {
            return ClarificationDecision.proceed(REASON_INSUFFICIENT_INPUT);
        }

        // The type question depends only on the primary document; the other documents reach the
        // LLM only through the user message.
        ProposalOutlineDocument primary = findPrimary(documents);
        OutlineClarificationQuestion typeQuestion =
                requiresTypeQuestion(primary) ? buildDeterministicTypeQuestion(primary) : null;

        // The LLM is skipped when settings are missing or the corpus sample is blank, but the
        // deterministic question is still sent, since buildDecision receives it whatever the
        // outcome.
        PlannerAttemptOutcome outcome = aiSettings != null && StringUtils.isNotBlank(corpusSample)
                ? callPlannerWithRetry(outlineId, segment, TYPE_REVIEW_SYSTEM_PROMPT,
                        buildTypeReviewUserMessage(documents, corpusSample), aiSettings, "type-review")
                : new PlannerAttemptOutcome(null, REASON_INSUFFICIENT_INPUT);
        // A null parsed response still yields a block when a type question exists; without one, it
        // becomes proceed carrying the degrade reason.
        return buildDecision(typeQuestion, outcome.parsed(), priorRounds, outcome.degradeReason());
    }

    /** The requirements-review turn — purely LLM-driven, same cap and retry-then-degrade behaviour. */
    public ClarificationDecision evaluateReqReview(Integer outlineId, OutlineRunRecorder.Segment segment,
                                                   ReqReviewContext context,
                                                   int priorRounds, SystemAiSettingsResolvedDto aiSettings) {
        if (priorRounds >= 2) {
            return ClarificationDecision.proceed(REASON_ROUND_CAP.formatted(priorRounds));
        }
        // This turn has no deterministic fallback, so missing evidence or settings means proceed
        // without any LLM call.
        if (context == null || aiSettings == null) {
            return ClarificationDecision.proceed(REASON_INSUFFICIENT_INPUT);
        }

        PlannerAttemptOutcome outcome = callPlannerWithRetry(outlineId, segment, REQ_REVIEW_SYSTEM_PROMPT,
                buildReqReviewUserMessage(context), aiSettings, "req-review");
        // Passing null for the prepended question makes the decision depend only on the LLM
        // response.
        return buildDecision(null, outcome.parsed(), priorRounds, outcome.degradeReason());
    }

    /**
     * Resolves the user's type-review answers, latest round first, into an optional override: a non-
     * {@code RE_ASSESS} option naming a known document type resolves to that type; otherwise a non-blank
     * free-form answer to the type question resolves to its label. Returns {@code null} when neither is found.
     */
    public TypeReviewOverride resolveTypeOverride(List<ProposalOutlineClarification> answeredRounds,
                                                  ObjectMapper objectMapper) {
        if (answeredRounds == null || answeredRounds.isEmpty()) {
            return null;
        }

        // Walks from the last element, so a later round's answer overrides an earlier one; this
        // relies on the list being ordered oldest round first.
        for (int i = answeredRounds.size() - 1; i >= 0; i--) {
            ProposalOutlineClarification round = answeredRounds.get(i);
            // Rounds without stored answers are skipped rather than ending the search.
            if (round.getAnswers() == null) {
                continue;
            }
            TypeReviewOverride override = extractOverride(round, objectMapper);
            if (override != null) {
                return override;
            }
        }
        return null;
    }

    private TypeReviewOverride extractOverride(ProposalOutlineClarification round, ObjectMapper objectMapper) {
        try {
            TypeFactory typeFactory = objectMapper.getTypeFactory();
            List<OutlineClarificationAnswer> answers = objectMapper.readValue(round.getAnswers().data(),
                    typeFactory.constructCollectionType(List.class, OutlineClarificationAnswer.class));
            return extractOverride(answers);
        } catch (Exception exception) {
            // Any read or mapping failure makes this round yield no override, so the caller moves
            // on to the previous round.
            log.warn("Unreadable answers JSONB for round {} — ignoring", round.getRound());
            return null;
        }
    }

    /**
     * Returns on the first answer that resolves, so the order of answers within a round decides
     * which override wins.
     */
    private TypeReviewOverride extractOverride(List<OutlineClarificationAnswer> answers) {
        if (answers == null) {
            return null;
        }
        for (OutlineClarificationAnswer answer : answers) {
            // RE_ASSESS is skipped rather than returned, so a request to reassess does not stop
            // later answers in the same round from resolving.
            if ("RE_ASSESS".equalsIgnoreCase(answer.optionId())) {
                continue;
            }
            // An option id that names a known type wins, whichever question it answers; an
            // unrecognised id comes back as UNKNOWN and falls through to the free-form check.
            OutlineDocumentType type = OutlineDocumentType.fromString(answer.optionId());
            if (type != OutlineDocumentType.UNKNOWN) {
                return new TypeReviewOverride(type, null);
            }
            // Free text counts only on the deterministic type question, and it becomes a label
            // rather than a type; answers to LLM questions never produce an override here.
            if (TYPE_QUESTION_ID.equals(answer.questionId()) && StringUtils.isNotBlank(answer.answer())) {
                return new TypeReviewOverride(null, answer.answer());
            }
        }
        return null;
    }

    /**
     * Calls the planner LLM up to {@link #PLANNER_ATTEMPTS} times. Both a call that throws and a response that
     * {@link OutlineJsonRecovery} cannot turn into the record shape are retried. When the budget is exhausted
     * the turn degrades to proceed, recording the reason from the last attempt.
     */
    private PlannerAttemptOutcome callPlannerWithRetry(Integer outlineId, OutlineRunRecorder.Segment segment,
                                                       String systemPrompt,
                                                       String userMessage, SystemAiSettingsResolvedDto aiSettings,
                                                       String gateName) {
        // Every attempt overwrites this value, so the caller sees the last attempt's failure; for
        // example, a throw followed by an unparseable reply ends with the unparseable reason.
        String degradeReason = REASON_INSUFFICIENT_INPUT;
        for (int attempt = 1; attempt <= PLANNER_ATTEMPTS; attempt++) {
            try {
                String raw = callPlannerLlm(outlineId, segment, systemPrompt, userMessage, aiSettings);
                PlannerLlmResponse parsed = jsonRecovery.parse(raw, PlannerLlmResponse.class, "outline-gate-planner",
                        segment.attribution());
                // A null from the recovery means the text could not be bound to
                // PlannerLlmResponse; the loop tries again instead of returning.
                if (parsed != null) {
                    return new PlannerAttemptOutcome(parsed, null);
                }
                degradeReason = REASON_UNPARSEABLE;
                log.warn("{} planner returned unparseable response (attempt {} of {})",
                        gateName, attempt, PLANNER_ATTEMPTS);
            } catch (Exception exception) {
                // A thrown call, including a failure inside parse, is caught so the next attempt
                // still runs; its message becomes the degrade reason.
                degradeReason = "Planner call failed: " + exception.getMessage();
                log.warn("{} planner call failed (attempt {} of {}): {}",
                        gateName, attempt, PLANNER_ATTEMPTS, exception.getMessage());
            }
        }
        return new PlannerAttemptOutcome(null, degradeReason);
    }

    /** Carries a planner turn's outcome out of {@link #callPlannerWithRetry}: the parsed decision when a call
     *  produced one, otherwise the reason the budget ran out. */
    private record PlannerAttemptOutcome(PlannerLlmResponse parsed, String degradeReason) {
    }

    private String callPlannerLlm(Integer outlineId, OutlineRunRecorder.Segment segment, String systemPrompt,
                                  String userMessage, SystemAiSettingsResolvedDto aiSettings) {
        // A new chat client is built for each attempt, attributed to the segment, and its token
        // sink feeds the run recorder tagged with the GATE phase.
        ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(aiSettings, segment.attribution(),
                runRecorder.tokenSink(segment, OutlineRunRecorder.TokenPhase.GATE));
        return chatClient.prompt()
                .system(systemPrompt)
                .user(userMessage)
                .options(providerResolver.chatOptionsFor(aiSettings, PLANNER_TEMPERATURE, PLANNER_MAX_TOKENS))
                .call()
                .content();
    }

    private ClarificationDecision buildDecision(OutlineClarificationQuestion prependedQuestion,
                                                PlannerLlmResponse parsed, int priorRounds, String degradeReason) {
        List<OutlineClarificationQuestion> questions = new ArrayList<>();
        if (prependedQuestion != null) {
            questions.add(prependedQuestion);
        }
        // The LLM's questions count only when shouldAsk is exactly true and the list is non-empty;
        // a null shouldAsk is treated as false.
        boolean llmAsks = parsed != null && Boolean.TRUE.equals(parsed.shouldAsk())
                && parsed.questions() != null && !parsed.questions().isEmpty();
        String intro = null;
        String llmReason = null;
        if (llmAsks) {
            // At most five LLM questions are kept, so with a prepended type question the block can
            // hold six.
            List<PlannerQuestionSpec> capped = parsed.questions().subList(0, Math.min(5, parsed.questions().size()));
            int qIndex = 0;
            for (PlannerQuestionSpec spec : capped) {
                // Numbering starts at q1 after the type question, so the ids do not depend on
                // whether that question was prepended.
                qIndex++;
                questions.add(new OutlineClarificationQuestion(
                        "q" + qIndex,
                        spec.text(),
                        StringUtils.defaultIfBlank(spec.dimension(), "general"),
                        Boolean.TRUE.equals(spec.allowOther()),
                        buildOptions(spec.options())));
            }
            // Intro and reason are taken only from a response that asks; otherwise the defaults
            // below apply.
            intro = parsed.intro();
            llmReason = parsed.reason();
        }

        // Empty means there is neither a type question nor any asking LLM question. A parsed
        // response that chose not to ask gives its own reason or the planner-proceed default,
        // while a missing response gives the degrade reason.
        if (questions.isEmpty()) {
            String proceedReason = parsed != null
                    ? StringUtils.defaultIfBlank(parsed.reason(), REASON_PLANNER_PROCEED)
                    : degradeReason;
            return ClarificationDecision.proceed(proceedReason);
        }

        // Each block gets a random id and the round number priorRounds + 1, so under the cap the
        // round is 1 or 2.
        OutlineClarificationBlock block = new OutlineClarificationBlock(
                BLOCK_TYPE,
                BLOCK_VERSION,
                "blk-" + UUID.randomUUID(),
                priorRounds + 1,
                StringUtils.defaultIfBlank(intro, DEFAULT_INTRO),
                questions);
        // When only the deterministic question is present, both the reason and the intro fall back
        // to their defaults.
        return new ClarificationDecision(true, block, StringUtils.defaultIfBlank(llmReason, DEFAULT_REASON));
    }

    private List<OutlineClarificationOption> buildOptions(List<String> labels) {
        List<OutlineClarificationOption> options = new ArrayList<>();
        if (labels == null) {
            return options;
        }
        // Options get positional ids o1, o2 and so on, with no score; a null label list yields a
        // question with no options.
        int oIndex = 0;
        for (String label : labels) {
            oIndex++;
            options.add(new OutlineClarificationOption("o" + oIndex, label, null));
        }
        return options;
    }

    private ProposalOutlineDocument findPrimary(List<ProposalOutlineDocument> documents) {
        // Falls back to the first document when none is flagged primary; the get(0) needs the
        // non-empty list that evaluateTypeReview checks for first.
        return documents.stream()
                .filter(d -> Boolean.TRUE.equals(d.getIsPrimary()))
                .findFirst()
                .orElse(documents.get(0));
    }

    private boolean requiresTypeQuestion(ProposalOutlineDocument primary) {
        // A missing type key always triggers the question, whatever the confidence.
        if (primary.getDocTypeKey() == null) {
            return true;
        }
        BigDecimal confidence = primary.getConfidence();
        // A confidence below 0.7, or none at all, triggers the question; for example, 0.65 asks
        // and 0.70 does not.
        return confidence == null || confidence.doubleValue() < 0.7;
    }

    private OutlineClarificationQuestion buildDeterministicTypeQuestion(ProposalOutlineDocument primary) {
        List<OutlineClarificationOption> options = candidateOptions(primary);
        // Without classifier candidates the question still offers one option, the primary's
        // current label or the UNKNOWN label, so the user has something to confirm besides free
        // text.
        if (options.isEmpty()) {
            options = List.of(new OutlineClarificationOption(
                    CURRENT_TYPE_OPTION_ID,
                    StringUtils.defaultIfBlank(primary.getDocTypeLabel(), OutlineDocumentType.UNKNOWN.label()),
                    null));
        }
        // allowOther is true so the user can type a label, which resolveTypeOverride turns into a
        // free-form override.
        return new OutlineClarificationQuestion(
                TYPE_QUESTION_ID,
                "Which document type should I use to structure the outline?",
                "documentType",
                true,
                options);
    }

    private List<OutlineClarificationOption> candidateOptions(ProposalOutlineDocument primary) {
        CharacterizationPayload payload = readCharacterization(primary);
        if (payload != null && payload.candidates() != null && !payload.candidates().isEmpty()) {
            List<OutlineClarificationOption> options = new ArrayList<>();
            // Candidate order from the characterization is kept, and each option id is the raw
            // candidate type, so a chosen option maps back through OutlineDocumentType.fromString
            // in extractOverride.
            for (CandidateEntry candidate : payload.candidates()) {
                options.add(new OutlineClarificationOption(
                        candidate.type(),
                        OutlineDocumentType.fromString(candidate.type()).label(),
                        candidate.score()));
            }
            return options;
        }
        return List.of();
    }

    private String characterizationReason(ProposalOutlineDocument document) {
        CharacterizationPayload payload = readCharacterization(document);
        return payload == null ? "(unknown)" : StringUtils.defaultIfBlank(payload.reason(), "(unknown)");
    }

    private CharacterizationPayload readCharacterization(ProposalOutlineDocument document) {
        // No characterization means no candidates and an "(unknown)" reason; unreadable JSON is
        // logged and treated the same way.
        if (document.getCharacterization() == null) {
            return null;
        }
        try {
            return objectMapper.readValue(document.getCharacterization().data(), CharacterizationPayload.class);
        } catch (Exception exception) {
            log.warn("Unreadable characterization JSONB for outline document {}: {}",
                    document.getId(), exception.getMessage());
            return null;
        }
    }

    private String buildTypeReviewUserMessage(List<ProposalOutlineDocument> documents, String corpusSample) {
        StringBuilder sb = new StringBuilder();
        for (ProposalOutlineDocument doc : documents) {
            // One line per document; a null type key is shown as DYNAMIC, and the characterization
            // reason gives the model the classifier's rationale.
            sb.append("- doc ").append(doc.getNextgenDocumentId())
                    .append(": label=").append(StringUtils.defaultIfBlank(doc.getDocTypeLabel(), "(none)"))
                    .append(" key=").append(doc.getDocTypeKey() == null ? "DYNAMIC" : doc.getDocTypeKey())
                    .append(" confidence=").append(doc.getConfidence())
                    .append(" primary=").append(Boolean.TRUE.equals(doc.getIsPrimary()))
                    .append(" reason=").append(characterizationReason(doc)).append('\n');
        }
        // The corpus sample is placed unchanged after the document list.
        return TYPE_REVIEW_USER_TEMPLATE.formatted(sb.toString(), corpusSample);
    }

    private String buildReqReviewUserMessage(ReqReviewContext context) {
        // A null or empty sample list is shown as (none); otherwise the samples are joined on one
        // line with " | ".
        String unverified = context.unverifiedSamples() == null || context.unverifiedSamples().isEmpty()
                ? "(none)"
                : String.join(" | ", context.unverifiedSamples());
        // The count maps are rendered with their default toString, and the failed and total
        // batches fill the "X / Y" line.
        return REQ_REVIEW_USER_TEMPLATE.formatted(context.requirementCount(), context.verificationCounts(),
                context.categoryCounts(), unverified, context.failedBatches(), context.totalBatches());
    }

    /** Evidence handed to the requirements-review planner. */
    public record ReqReviewContext(int requirementCount, Map<String, Long> verificationCounts,
                                   Map<String, Long> categoryCounts, List<String> unverifiedSamples,
                                   int failedBatches, int totalBatches) {
    }

    /** The user's type-review answer reduced to one of its two outcomes. */
    public record TypeReviewOverride(OutlineDocumentType archetype, String freeFormLabel) {
    }

    /**
     * Static constants are initialised when the class loads, so these templates and
     * REASON_ROUND_CAP are ready before any method uses them.
     */
    private static final String TYPE_REVIEW_USER_TEMPLATE = """
            DOCUMENTS:
            %s
            CORPUS SAMPLE (may be truncated):
            %s
            """;

    private static final String REQ_REVIEW_USER_TEMPLATE = """
            REQUIREMENT COUNT: %d
            VERIFICATION COUNTS: %s
            CATEGORY COUNTS: %s
            UNVERIFIED SAMPLES: %s
            FAILED BATCHES: %d / %d
            """;

    private static final String REASON_ROUND_CAP = "Round cap reached (%d); proceeding";

    /**
     * Bound from the planner JSON; boxed fields let a missing shouldAsk or allowOther come back
     * null, which buildDecision treats as false.
     */
    record PlannerLlmResponse(Boolean shouldAsk, String intro, List<PlannerQuestionSpec> questions, String reason) {
    }

    record PlannerQuestionSpec(String text, String dimension, Boolean allowOther, List<String> options) {
    }

    /**
     * Shape read from a document's characterization JSON; only candidates and reason are used in
     * this class.
     */
    record CharacterizationPayload(List<CandidateEntry> candidates, String reason, String label,
                                   List<String> signals) {
    }

    /**
     * The raw type string becomes an option id and the score becomes that option's score in
     * candidateOptions.
     */
    record CandidateEntry(String type, double score) {
    }
}
