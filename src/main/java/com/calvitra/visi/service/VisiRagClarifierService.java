/*
 * Decides, with at most one LLM call per turn, whether to ask the user a block of single-select
 * clarifying questions or let retrieval proceed. evaluate runs cheap checks first: the round cap,
 * missing inputs, then the deterministic format-and-scope skip rule. Only after these does it
 * build the chat client. It fills the user template with the prompt, the rendered source list and
 * the prior answers, sends it with the fixed system prompt, and parses the JSON reply into
 * ClarifierLlmResponse. toBlock then turns that reply into a numbered ClarificationBlock. Every
 * failure path returns a proceed decision instead of throwing.
 */
package com.calvitra.visi.service;

import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.dto.ClarificationAnswer;
import com.calvitra.visi.dto.ClarificationBlock;
import com.calvitra.visi.dto.ClarificationDecision;
import com.calvitra.visi.dto.ClarificationQuestion;
import com.calvitra.visi.dto.QuestionType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.stereotype.Service;

/**
 * Single LLM call that decides whether the user prompt needs clarification before Visi retrieves.
 * Returns a structured decision — either proceed, or ask a block of 1..4 single-select questions.
 *
 * <p>One LLM call per turn, a hard cap on rounds, and a deterministic skip-rule about format +
 * scope.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class VisiRagClarifierService {

  /**
   * evaluate compares this cap with ClarificationSupport.distinctRounds(answers). If that returns
   * 2, a new block is labelled round 3. Once it returns 3, the LLM is never called again for this
   * prompt.
   */
  public static final int MAX_CLARIFICATION_ROUNDS = 3;
  /**
   * Used twice: it is interpolated into both %d slots of the system prompt, and toBlock enforces
   * it, stopping after the fourth accepted question even if the model returns more.
   */
  public static final int MAX_QUESTIONS_PER_BLOCK = 4;

  /**
   * Intro line placed in every block that toBlock builds.
   */
  static final String CLARIFIER_INTRO = "A few quick questions so I can tailor this:";

  // The per-block cap is interpolated so changing MAX_QUESTIONS_PER_BLOCK updates the prompt too.
  static final String CLARIFIER_SYSTEM_PROMPT =
      """
      You are the clarification module for a RAG (retrieval-augmented generation) assistant. \
      Decide whether the user's request is under-specified enough that asking a few short questions \
      would materially improve the answer. Ask ONLY when genuinely useful.

      Proceed WITHOUT asking when the request (plus any answers already gathered) already makes \
      clear ALL of: desired length/depth, output format, AND audience/tone — or when the user has \
      indicated they don't want more questions. Also proceed when the user explicitly asks for the \
      answer in a specific form (for example "as a table", "in a bulleted list" or "in 300 words") \
      AND names which part of the material to cover (a section, appendix or topic): do not ask \
      about length or audience in that case. The attached sources on their own do not count as \
      naming the part to cover, and a table, list or number that refers to something inside the \
      documents (for example "the evaluation table" or "a 10 point scale") is not a request for an \
      output format.

      When you do ask, return a small block of 1 to %d single-select questions. Each question targets \
      ONE dimension that would change the output and offers 2-4 short suggested options. The user can \
      also type their own answer, so options need not be exhaustive.

      Dimensions to consider (only those genuinely unclear AND likely to change the output):
        - length: Brief / Moderate / Complete, or a word/page target.
        - format: prose, bullet list, numbered list, table.
        - audience: executive, technical, general; formal vs conversational.
        - scope: which sections, which time range, which comparison axis.
        - granularity: high-level summary vs verbatim/quoted excerpts.

      Rules:
        - Ask at most %d questions, only the ones that matter. Fewer is better.
        - Never ask about content that lives inside the documents — retrieval handles that.
        - The sources listed under "Sources attached to this request" are already available to the \
      assistant and are searched automatically. Never ask which document or file the user means, \
      never ask them to identify, attach, upload, paste or re-send a source, and never suggest a \
      source is missing or inaccessible. That applies to a source the user mentions in the request too \
      — say nothing about whether it is available.
        - When the request contains a <selected_text> block, the text to work on is already provided: \
      never ask the user to provide, paste, select or identify it.
        - Never repeat or rephrase a question that has already been answered.
        - Keep questions and options short and concrete.
        - If nothing is genuinely unclear, do NOT ask — proceed.

      Return ONLY a JSON object with this exact shape, no markdown, no code fences:
      {
        "shouldAsk": <true|false>,
        "questions": [
          { "text": "<question>", "dimension": "<length|format|audience|scope|granularity|other>",
            "options": ["<option 1>", "<option 2>", "<option 3>"] }
        ],
        "reason": "<short reason, < 200 chars>"
      }
      When shouldAsk is false, "questions" must be an empty array.
      """
          .formatted(MAX_QUESTIONS_PER_BLOCK, MAX_QUESTIONS_PER_BLOCK);

  /**
   * Takes three %s slots in this order: raw prompt, rendered source list, rendered answers. The
   * arguments in evaluate must follow the same order.
   */
  private static final String CLARIFIER_USER_TEMPLATE =
      """
      Original user request:
      %s

      Sources attached to this request (already retrievable by the assistant):
      %s

      Clarifications already gathered (most recent last; may be empty):
      %s

      Decide whether to ask a block of clarifying questions or to proceed.
      """;

  // Rendered in place of the source list when no named sources are attached.
  static final String NO_ATTACHED_SOURCES = "(none)";
  /**
   * Substituted when ClarificationSupport.renderAnswers yields an empty string, so the answers
   * slot in the user template is never blank.
   */
  private static final String NO_ANSWERS = "(none)";

  /**
   * Low temperature keeps the ask-or-proceed decision fairly repeatable for the same inputs.
   */
  private static final double CLARIFIER_TEMPERATURE = 0.2;

  /**
   * Output-token cap for the single clarifier call, passed with the temperature to chatOptionsFor.
   * Unlike the planner, there is no truncation retry here.
   */
  private static final int CLARIFIER_MAX_TOKENS = 600;

  /**
   * Builds the attributed chat client and parses the raw reply into a record.
   */
  private final VisiLlmResponseHelper llmResponseHelper;
  /**
   * Turns the resolved AI settings plus temperature and token cap into provider-specific chat
   * options.
   */
  private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;

  /**
   * Decides whether to ask a block of clarifying questions or proceed.
   * Any failure (parse error, empty response, exception) resolves to {@code proceed} so a
   * clarifier hiccup never blocks the user.
   */
  public ClarificationDecision evaluate(
      String userPrompt,
      List<ClarificationAnswer> answers,
      SystemAiSettingsResolvedDto aiSettings,
      List<String> attachedSourceNames,
      LlmCallInitiator initiator) {

    // Also used later as the base for the new block's round number, so it is computed once up
    // front.
    int roundsCompleted = ClarificationSupport.distinctRounds(answers);
    // Checked before anything else, so hitting the cap costs no LLM call even when other inputs
    // are missing.
    if (roundsCompleted >= MAX_CLARIFICATION_ROUNDS) {
      log.info("Clarifier bypassed: cap of {} rounds reached", MAX_CLARIFICATION_ROUNDS);
      return ClarificationDecision.proceed("max clarification rounds reached");
    }
    // A blank prompt or null settings cannot be sent to the model, so the user proceeds without
    // clarification.
    if (StringUtils.isBlank(userPrompt) || aiSettings == null) {
      return ClarificationDecision.proceed("missing inputs");
    }

    // The deterministic rule runs before the model. A prompt it accepts never reaches the LLM,
    // which mirrors the system prompt's own format-plus-scope rule.
    if (ClarifierSkipRule.statesFormatAndScope(userPrompt)) {
      log.info("Clarifier skipped: prompt states format and scope");
      return ClarificationDecision.proceed("prompt states format and scope");
    }

    // The try covers client construction, the call and parsing. Any exception becomes a "clarifier
    // exception" proceed.
    try {
      // Usage is attributed under VisiLlmUsage.planner with the caller's initiator, the same
      // attribution the planner service uses.
      ChatClient chatClient =
          llmResponseHelper.buildAttributedChatClient(
              aiSettings, VisiLlmUsage.planner(initiator));
      // The render helpers substitute "(none)" for empty lists, so the model always sees all three
      // sections.
      String userMessage =
          CLARIFIER_USER_TEMPLATE.formatted(
              userPrompt,
              renderAttachedSources(attachedSourceNames),
              renderAnswers(answers));

      // Only the text content is read. A null or garbled reply is left for parseJson to reject.
      String raw =
          chatClient
              .prompt()
              .system(CLARIFIER_SYSTEM_PROMPT)
              .user(userMessage)
              .options(
                  configuredLlmProviderResolver.chatOptionsFor(
                      aiSettings, CLARIFIER_TEMPERATURE, CLARIFIER_MAX_TOKENS))
              .call()
              .content();

      // A null result means the reply could not be mapped. Up to 300 chars of raw output are
      // logged before proceeding.
      ClarifierLlmResponse response = llmResponseHelper.parseJson(raw, ClarifierLlmResponse.class);
      if (response == null) {
        log.warn("Clarifier returned unparseable decision: {}", StringUtils.abbreviate(raw, 300));
        return ClarificationDecision.proceed("clarifier parse failure");
      }
      // shouldAsk is a Boolean, so false and a missing field both mean proceed. shouldAsk true
      // with null or empty questions also proceeds. The model's reason is kept if present, else
      // "clarifier proceeded".
      if (!Boolean.TRUE.equals(response.shouldAsk()) || response.questions() == null
          || response.questions().isEmpty()) {
        return ClarificationDecision.proceed(
            response.reason() == null ? "clarifier proceeded" : response.reason());
      }

      // The round is one past the completed rounds. For example, no prior answers give
      // roundsCompleted 0, so the block is round 1.
      ClarificationBlock block = toBlock(response, roundsCompleted + 1);
      // toBlock returns null when every spec was null or had blank text.
      if (block == null) {
        return ClarificationDecision.proceed("no usable questions produced");
      }
      log.info(
          "Clarifier asking {} question(s), round {}, reason='{}'",
          block.questions().size(),
          block.round(),
          StringUtils.abbreviate(response.reason(), 200));
      // The only path that asks. The decision carries the block and the model's reason, which may
      // be null.
      return new ClarificationDecision(true, block, response.reason());
    } catch (Exception exception) {
      // Only the exception message is logged, not the stack trace, and the user proceeds.
      log.warn("Clarifier failed: {}", exception.getMessage());
      return ClarificationDecision.proceed("clarifier exception");
    }
  }

  /**
   * Converts the parsed LLM spec into a wire block: assigns question ids (q1..qN), the single-
   * select question type, and runs each question's options through
   * {@link ClarificationSupport#options}. Returns {@code null} when the model
   * produced no usable questions (caller treats it as "proceed").
   */
  private ClarificationBlock toBlock(ClarifierLlmResponse response, int round) {
    // Collects at most MAX_QUESTIONS_PER_BLOCK accepted questions, in the model's order.
    List<ClarificationQuestion> questions = new ArrayList<>();
    // Counts accepted questions only, so skipped specs leave no gaps in ids. For specs [valid,
    // blank, valid], the ids are q1 and q2.
    int qIndex = 1;
    for (ClarifierQuestionSpec spec : response.questions()) {
      // Checked before the null and blank test. After four accepted questions the loop stops, even
      // if the remaining specs are invalid.
      if (qIndex > MAX_QUESTIONS_PER_BLOCK) {
        break;
      }
      if (spec == null || StringUtils.isBlank(spec.text())) {
        continue;
      }
      // The same id is passed to ClarificationSupport.options, so options are built per question
      // id.
      String questionId = "q" + qIndex;
      questions.add(
          new ClarificationQuestion(
              questionId,
              spec.text(),
              QuestionType.SINGLE_SELECT,
              spec.dimension(),
              true,
              ClarificationSupport.options(questionId, spec.options())));
      // Incremented only after a question is added.
      qIndex++;
    }
    // An empty list signals the caller to proceed rather than show an empty block.
    if (questions.isEmpty()) {
      return null;
    }
    // A fresh random UUID is made on every call, so re-evaluating the same prompt yields a
    // different block id.
    return new ClarificationBlock(
        "CLARIFICATION",
        1,
        UUID.randomUUID().toString(),
        round,
        CLARIFIER_INTRO,
        questions);
  }

  /**
   * Renders one "- name" line per non-blank name. ["A", " "] gives "- A\n". A null list, an empty
   * list or all-blank names give NO_ATTACHED_SOURCES.
   */
  private String renderAttachedSources(List<String> attachedSourceNames) {
    if (attachedSourceNames == null || attachedSourceNames.isEmpty()) {
      return NO_ATTACHED_SOURCES;
    }
    StringBuilder sb = new StringBuilder();
    for (String name : attachedSourceNames) {
      if (StringUtils.isBlank(name)) continue;
      sb.append("- ").append(name).append('\n');
    }
    return sb.isEmpty() ? NO_ATTACHED_SOURCES : sb.toString();
  }

  /**
   * Delegates the formatting to ClarificationSupport.renderAnswers and only swaps an empty result
   * for NO_ANSWERS.
   */
  private String renderAnswers(List<ClarificationAnswer> answers) {
    String rendered = ClarificationSupport.renderAnswers(answers);
    return rendered.isEmpty() ? NO_ANSWERS : rendered;
  }

  /**
   * Mirrors the JSON shape demanded by the system prompt. shouldAsk is boxed, so a missing field
   * parses as null and is treated as "do not ask".
   */
  record ClarifierLlmResponse(Boolean shouldAsk, List<ClarifierQuestionSpec> questions, String reason) {}

  /* One question as it appears in the clarifier's JSON response. */
  record ClarifierQuestionSpec(String text, String dimension, List<String> options) {}
}
