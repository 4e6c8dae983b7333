/*
 * Generates a short title for a conversation from its first question and answer through the
 * configured LLM provider and stores it via VisiConversationService.nameIfUnnamed.
 * nameFromFirstExchange runs on the visiTaskExecutor and passes along the clear revision its
 * caller captured, so the storage side can refuse a stale title. The reply is normalised by
 * cleaned and bounded by shortened. Any exception is turned into a warning, so titling never fails
 * the request that triggered it.
 */
package com.calvitra.visi.conversation.service;

import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.service.VisiLlmResponseHelper;
import com.calvitra.visi.service.VisiLlmUsage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Names a conversation after its first exchange, so the history list can show what a
 * conversation was about.
 *
 * <p>Titling is asynchronous and optional: a title that never arrives is only logged.
 */
@Slf4j
@Service
@RequiredArgsConstructor
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class VisiConversationTitleService {

  /** Longest generated title; longer ones are shortened with an ellipsis. */
  static final int MAX_GENERATED_TITLE_LENGTH = 80;

  /**
   * Zero temperature and a 30-token cap keep replies short and repeatable.
   */
  private static final double TEMPERATURE = 0.0;
  private static final int MAX_TOKENS = 30;

  /**
   * The answer is trimmed before it reaches the prompt: the head of an answer is what it is about.
   */
  private static final int MAX_ANSWER_CHARS = 500;

  /**
   * Its three characters are reserved out of the 80-character limit, so a shortened title never
   * exceeds 80.
   */
  private static final String ELLIPSIS = "...";

  /** A Markdown heading at the very start of the response; its text is kept as the title. */
  private static final Pattern LEADING_HEADING = Pattern.compile("\\A#{1,6}[ \\t]+([^\\r\\n]+)");

  /**
   * Markdown heading and rule markers standing as a whole token. A marker with a word on either
   * side, such as {@code C#}, is not a token and is left alone.
   */
  private static final Pattern MARKDOWN_MARKERS =
      Pattern.compile("(?<=^|\\s)(#{1,6}|-{3,}|={3,}|_{3,})(?=\\s|$)");

  /**
   * The six-word limit is only requested of the model; cleaned and shortened are what actually
   * bound the stored text.
   */
  private static final String SYSTEM_PROMPT =
      """
      Name this conversation in at most six words, as a short noun phrase in Title Case.
      Reply with the name alone: no quotes, no trailing punctuation, no explanation.""";

  /**
   * Its nameIfUnnamed decides whether the finished title is stored.
   */
  VisiConversationService conversationService;
  VisiLlmResponseHelper llmResponseHelper;
  ConfiguredLlmProviderResolver configuredLlmProviderResolver;

  /**
   * Generates a title on the background Visi executor and stores it only if the conversation
   * service still accepts it for the given clear revision. Failures are logged as warnings.
   */
  @Async("visiTaskExecutor")
  public void nameFromFirstExchange(
      int conversationId,
      int clearRevision,
      String question,
      String answer,
      SystemAiSettingsResolvedDto aiSettings,
      LlmCallInitiator initiator) {
    // Covers the provider call, cleaning and storage; only the exception message is logged, with
    // no stack trace.
    try {
      String title =
          generateTitle(question, answer, aiSettings, VisiLlmUsage.everywhereTitle(initiator));
      // Null means cleaned found nothing usable, so nothing is stored and nothing is logged.
      if (title == null) {
        return;
      }
      conversationService.nameIfUnnamed(conversationId, clearRevision, title);
    } catch (Exception e) {
      log.warn("Could not name Visi conversation {}: {}", conversationId, e.getMessage());
    }
  }

  /**
   * A short title for the exchange, or {@code null} when nothing usable came back. The provider is
   * invoked with temperature 0, so a title is stable for the same exchange.
   *
   * @param question user input; size is not validated here
   * @param answer completed assistant response to title; size is not validated here
   */
  public String generateTitle(
      String question,
      String answer,
      SystemAiSettingsResolvedDto aiSettings,
      LlmCallAttribution attribution) {
    // Public and synchronous, usable with any attribution; nameFromFirstExchange supplies the
    // everywhereTitle one.
    return cleaned(ask(question, answer, aiSettings, attribution));
  }

  private String ask(
      String question,
      String answer,
      SystemAiSettingsResolvedDto aiSettings,
      LlmCallAttribution attribution) {
    // A null answer becomes empty, and abbreviate cuts it to 500 characters including its own
    // "..." marker, while the question goes in as given.
    return llmResponseHelper
        .buildAttributedChatClient(aiSettings, attribution)
        .prompt()
        .system(SYSTEM_PROMPT)
        .options(
            configuredLlmProviderResolver.chatOptionsFor(
                aiSettings, TEMPERATURE, MAX_TOKENS))
        .user(
            "Question: "
                + question
                + "\n\nAnswer: "
                + StringUtils.abbreviate(StringUtils.defaultString(answer), MAX_ANSWER_CHARS))
        .call()
        .content();
  }

  /**
   * Reduces a model response to a single clean line suitable for a compact title: a leading
   * Markdown heading is reduced to its text, remaining marker tokens, quotes, backticks and
   * asterisks are removed, whitespace is collapsed, and one trailing period and colon are dropped;
   * {@code null} when nothing remains.
   */
  static String cleaned(String raw) {
    // A null reply becomes empty here and so ends as a null result.
    String text = StringUtils.trimToEmpty(raw);
    Matcher heading = LEADING_HEADING.matcher(text);
    // Only a heading at the very start counts, and its text replaces the whole reply: "## Budget
    // Review\nDetails" becomes "Budget Review".
    if (heading.find()) {
      text = heading.group(1);
    }
    // Line breaks become spaces first, so markers from any line match the start-or-space
    // lookbehind. For example, "Plan --- Q3" becomes "Plan   Q3", then collapses to "Plan Q3".
    String title =
        MARKDOWN_MARKERS.matcher(text.replaceAll("[\\r\\n]+", " ")).replaceAll(" ")
            .replaceAll("[\"\u201c\u201d'`*]", "")
            .replaceAll("\\s{2,}", " ")
            .trim();
    // The period is removed before the colon, so "Summary:." loses both while "Summary.:" keeps
    // its period.
    title = StringUtils.removeEnd(StringUtils.removeEnd(title, "."), ":").trim();
    return StringUtils.isBlank(title) ? null : shortened(title);
  }

  /**
   * Bounds a title to {@link #MAX_GENERATED_TITLE_LENGTH}, breaking at the last whole word that
   * fits and appending an ellipsis. A title with no space to break on is hard-cut at the limit.
   */
  private static String shortened(String title) {
    // The limit is inclusive: an 80-character title is returned as is.
    if (title.length() <= MAX_GENERATED_TITLE_LENGTH) {
      return title;
    }
    // 80 minus 3 gives 77 characters of text before the ellipsis.
    int limit = MAX_GENERATED_TITLE_LENGTH - ELLIPSIS.length();
    // The backward search starts at index 77, so a space there keeps 77 characters plus "..." for
    // exactly 80. A space at index 60 yields 60 characters plus "...", 63 in all.
    int lastSpace = title.lastIndexOf(' ', limit);
    return (lastSpace > 0 ? title.substring(0, lastSpace) : title.substring(0, limit)) + ELLIPSIS;
  }
}
