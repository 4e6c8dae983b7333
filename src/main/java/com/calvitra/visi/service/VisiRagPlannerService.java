/*
 * Asks an LLM to split a user request into up to four retrieval sub-questions and returns them as
 * a VisiRagPlan. plan picks one of two system prompts assembled from shared text blocks, depending
 * on whether structured (SQL-style) retrieval is allowed. It resolves an output-token budget, then
 * runs the call through the helper's truncation-retry wrapper, which supplies each attempt's token
 * limit to call. A blank prompt, null settings, an empty or unparseable plan, or any exception all
 * yield null, and the caller is expected to use singleSubQuestionFallback instead.
 */
package com.calvitra.visi.service;

import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.dto.PlannedSubQuestion;
import com.calvitra.visi.dto.VisiRagPlan;

import java.util.List;
import java.util.function.BooleanSupplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.stereotype.Service;

/**
 * Single LLM call that decomposes a user's question into focused, retrieval-ready sub-questions.
 * Returns {@code null} on any error so the caller can fall back to a single semantic
 * sub-question of the original prompt; JSON-mode prompt with resilient parsing.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class VisiRagPlannerService {

  /**
   * Shared opening of both system prompts.
   */
  private static final String PLANNER_INTRO =
      """
      You are the planning module for a RAG (retrieval-augmented generation) assistant. You DO NOT \
      answer the user. Your job is to break down the user's request into focused retrieval \
      sub-questions that, when each is dispatched to the matching retrieval tool, will collectively \
      surface the right source material to answer the original request.

      """;

  /**
   * Tool section used when allowStructured is false: SEMANTIC is the only kind offered.
   */
  private static final String SEMANTIC_TOOL_ONLY =
      """
      You have one retrieval tool for each sub-question:

      - SEMANTIC: similarity search over embedded chunks.

      """;

  /**
   * Tool section used when allowStructured is true. It adds STRUCTURED and the structuredQuery
   * schema the model must fill.
   */
  private static final String SEMANTIC_AND_STRUCTURED_TOOLS =
      """
      You have two retrieval tools to choose from for each sub-question:

      - SEMANTIC: similarity search over embedded chunks. Use for paraphrased, conceptual, or \
      interpretive questions. Default to SEMANTIC when in doubt.
      - STRUCTURED: SQL-style filter over paragraphs. Use ONLY when the sub-question is about exact \
      strings, regex/code/citation numbers, paragraph/section/page numbers, headings, table cells, \
      counts, longest, shortest, or totals.

      A STRUCTURED sub-question must carry a `structuredQuery` object with this shape:
      {
        "filters": {
          "textMatch":          { "pattern": "<string>", "mode": "PHRASE|WHOLE_WORD|REGEX", "caseSensitive": false },
          "indexRange":         { "from": <int>, "to": <int> },
          "pageRange":          { "from": <int>, "to": <int> },
          "headingLevelAtMost": <int>,
          "sectionNumberPrefix": "<string>",
          "onlyHeadings":       <bool>,
          "excludeTables":      <bool>
        },
        "output": {
          "mode":      "PARAGRAPHS | COUNT | AGGREGATE",
          "aggregate": "WORD_COUNT_BY_SECTION | LONGEST_PARAGRAPH | TOTAL_WORDS",
          "orderBy":   "INDEX | WORD_COUNT_DESC",
          "limit":     <int up to 50>
        }
      }
      All filter fields are optional. Do not include `structuredQuery` for SEMANTIC sub-questions.

      """;

  /**
   * Ends inside an open "subQuestions" array. An example-line block and then JSON_CLOSING must
   * follow, or the prompt's JSON example is left unbalanced.
   */
  private static final String GUIDELINES_AND_JSON_OPENING =
      """
      Guidelines:
      - Produce between 1 and 4 sub-questions. Fewer is better when the prompt is already focused.
      - Each sub-question must be self-contained, not a reference like "the second one".
      - Do NOT ask clarifying questions back to the user — there is no human in the loop.
      - Prefer concrete, search-friendly phrasing (key entities, dates, numbers).

      Return ONLY a JSON object with this exact shape and no other text, no markdown, no code fences:
      {
        "subQuestions": [
      """;

  /**
   * Example entry for the semantic-only prompt. It names only the SEMANTIC kind.
   */
  private static final String SEMANTIC_EXAMPLE_LINE =
      """
          { "kind": "SEMANTIC", "query": "<sub-question text>" }
      """;

  /**
   * Example entries for the mixed prompt. Only the STRUCTURED line shows structuredQuery and
   * rationale.
   */
  private static final String SEMANTIC_AND_STRUCTURED_EXAMPLE_LINES =
      """
          { "kind": "SEMANTIC",   "query": "<sub-question text>" },
          { "kind": "STRUCTURED", "structuredQuery": { ... }, "rationale": "<why this kind>" }
      """;

  /**
   * Closes the array and object opened by GUIDELINES_AND_JSON_OPENING.
   */
  private static final String JSON_CLOSING =
      """
        ]
      }
      """;

  // Full system prompts, assembled from the intro, tool section, guidelines and JSON example.
  private static final String SEMANTIC_ONLY_PROMPT =
      PLANNER_INTRO +
          SEMANTIC_TOOL_ONLY +
          GUIDELINES_AND_JSON_OPENING +
          SEMANTIC_EXAMPLE_LINE +
          JSON_CLOSING;

  /**
   * Same assembly as SEMANTIC_ONLY_PROMPT but with the two-tool section and two-line example. Both
   * strings are built once, when the class loads.
   */
  private static final String SEMANTIC_AND_STRUCTURED_PROMPT =
      PLANNER_INTRO +
          SEMANTIC_AND_STRUCTURED_TOOLS +
          GUIDELINES_AND_JSON_OPENING +
          SEMANTIC_AND_STRUCTURED_EXAMPLE_LINES +
          JSON_CLOSING;

  /**
   * Two slots in order: conversation history, then the latest user message.
   */
  private static final String PLANNER_USER_TEMPLATE =
      """
      Conversation so far (most recent last; may be empty):
      %s

      Latest user message:
      %s
      """;

  /**
   * Low temperature keeps decomposition of the same prompt fairly stable.
   */
  private static final double PLANNER_TEMPERATURE = 0.2;

  /** Default output-token ceiling for a single planner attempt. */
  private static final int PLANNER_MAX_TOKENS = 2_000;

  /**
   * Builds the attributed client, resolves the token budget, runs the retry loop and parses JSON.
   */
  private final VisiLlmResponseHelper llmResponseHelper;
  /**
   * Converts settings plus temperature and per-attempt token limit into chat options inside call.
   */
  private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;

  /**
   * Calls the planner LLM and returns a parsed plan. Returns {@code null} on parse error or empty
   * response — caller should fall back to {@link #singleSubQuestionFallback(String)}. Prompt kind
   * (semantic-only vs semantic+structured) is chosen from the {@code allowStructured} flag.
   */
  public VisiRagPlan plan(
      String userPrompt,
      String conversationHistory,
      SystemAiSettingsResolvedDto aiSettings,
      LlmCallInitiator initiator,
      boolean allowStructured,
      BooleanSupplier cancelled) {
    // Nothing to plan without a prompt or settings; null sends the caller to the fallback.
    if (StringUtils.isBlank(userPrompt) || aiSettings == null) {
      return null;
    }
    try {
      // Captured by the retry lambda below, so it must stay effectively final.
      var chatClient =
          llmResponseHelper.buildAttributedChatClient(aiSettings, VisiLlmUsage.planner(initiator));
      // A blank history is replaced by "(no prior turns)" so the first section of the template is
      // never empty.
      String userMessage =
          PLANNER_USER_TEMPLATE.formatted(
              StringUtils.defaultIfBlank(conversationHistory, "(no prior turns)"), userPrompt);
      // Choosing SEMANTIC_ONLY_PROMPT means the model is never told STRUCTURED exists.
      String systemPrompt = allowStructured ? SEMANTIC_AND_STRUCTURED_PROMPT : SEMANTIC_ONLY_PROMPT;

      // Budget is resolved from the settings under the "visi-rag-planner" key, with
      // PLANNER_MAX_TOKENS (2,000) as the default.
      VisiLlmResponseHelper.OutputTokenBudget tokenBudget =
          llmResponseHelper.resolveOutputTokenBudget(
              aiSettings, "visi-rag-planner", PLANNER_MAX_TOKENS);
      // The helper invokes the lambda with a token limit for each attempt and returns the raw
      // text. The cancelled supplier and the "planner" label are passed through unchanged.
      String raw =
          llmResponseHelper.callWithTruncationRetry(
              maxTokens ->
                  call(chatClient, systemPrompt, userMessage, aiSettings, maxTokens),
              tokenBudget,
              cancelled,
              "planner");
      // A plan that parses but has no sub-questions is treated the same as a parse failure, and up
      // to 300 chars of raw output are logged.
      VisiRagPlan plan = llmResponseHelper.parseJson(raw, VisiRagPlan.class);
      if (plan == null || !plan.hasSubQuestions()) {
        log.warn("RAG planner returned unparseable or empty plan: {}",
            StringUtils.abbreviate(raw, 300));
        return null;
      }
      log.info("RAG plan: subQuestions={}", plan.subQuestions());
      return plan;
    } catch (Exception exception) {
      // Exceptions, including ones from the retry helper, are logged by message only and turned
      // into null.
      log.warn("RAG planner failed: {}", exception.getMessage());
      return null;
    }
  }

  /**
   * Returns the whole ChatResponse rather than just its text, because callWithTruncationRetry
   * consumes the response object itself.
   */
  private ChatResponse call(
      ChatClient chatClient,
      String systemPrompt,
      String userMessage,
      SystemAiSettingsResolvedDto aiSettings,
      int maxTokens) {
    return chatClient
        .prompt()
        .system(systemPrompt)
        .user(userMessage)
        .options(
            configuredLlmProviderResolver.chatOptionsFor(
                aiSettings, PLANNER_TEMPERATURE, maxTokens))
        .call()
        .chatResponse();
  }

  /**
   * Builds the single-sub-question fallback plan when the planner is unavailable: one semantic
   * retrieval call against the original prompt.
   */
  public VisiRagPlan singleSubQuestionFallback(String userPrompt) {
    // Does not check the prompt, so a blank prompt still produces one semantic sub-question
    // carrying that blank text.
    return new VisiRagPlan(
        "direct retrieval",
        "Single semantic retrieval using the original prompt (planner unavailable)",
        List.of(PlannedSubQuestion.semantic(userPrompt)));
  }
}
