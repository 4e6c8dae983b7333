/*
 * Holds the SSE event names, failure messages, prompts and temperatures for the rephrase and
 * simplify AI requests, and builds the user prompts from them. Rephrasing fills one template.
 * Simplifying picks its system prompt, temperature and user prompt by issue type, and passives,
 * the two long-sentence types and everything else each take a different branch. Both builders
 * finish by appending previously shown suggestions so the model avoids repeating them. A caller
 * should resolve all three simplify pieces from the same issue type, since each resolver branches
 * on it separately.
 */
package com.calvitra.writing.utils;

import java.util.List;
import java.util.stream.Collectors;

public final class WritingConstants {

  /**
   * The private constructor means the class is never instantiated; every member is static.
   */
  private WritingConstants() {}

  // SSE event names
  public static final String REPHRASE_CHUNK_EVENT = "writing-rephrase-chunk";
  public static final String REPHRASE_ERROR_EVENT = "writing-rephrase-error";
  public static final String SIMPLIFY_CHUNK_EVENT = "writing-simplify-chunk";
  public static final String SIMPLIFY_ERROR_EVENT = "writing-simplify-error";

  public static final String REPHRASE_FAILED_MESSAGE =
      "Couldn't rephrase this text. Please try again.";
  public static final String SIMPLIFY_FAILED_MESSAGE =
      "Couldn't simplify this text. Please try again.";

  // Issue types for simplification
  public static final String ISSUE_TYPE_PASSIVES = "passives";
  /**
   * Both long-sentence types share one system prompt and one user template; no branch treats them
   * differently.
   */
  public static final String ISSUE_TYPE_LONG_SENTENCES = "longSentences";
  public static final String ISSUE_TYPE_VERY_LONG_SENTENCES = "veryLongSentences";

  // AI parameters
  public static final double DEFAULT_TEMPERATURE = 0.7;

  /** Shared prefix that introduces the "already generated" exclusion list. */
  private static final String EXCLUSION_LIST_HEADER =
      "\n\n[IMPORTANT: The following options have already been generated and shown to the user. " +
      "Do NOT repeat them or generate options that are very similar to them. " +
      "Your new options must be distinctly different:]\n";

  // AI prompts
  public static final String REPHRASE_SYSTEM_PROMPT =
      "You will be provided with text contained between [TEXT TO REPHRASE] and [END TEXT TO REPHRASE]. " +
      "Your task is to rephrase that text, generating three versions that convey the same meaning. " +
      "You must add the content of each version within the XML tags <VISI> and </VISI>. " +
      "You must follow the guidelines provided in the [GUIDELINES] section and do not include any additional information or comments in your response.";

  /**
   * Its single %s takes the text in buildRephraseUserPrompt; a literal percent sign added to this
   * template would have to be written as %% or String.format would reject or misread it.
   */
  public static final String REPHRASE_USER_PROMPT_TEMPLATE =
      "[TEXT TO REPHRASE]\n" +
      "%s\n" +
      "[END TEXT TO REPHRASE]\n\n" +
      "[GUIDELINES]\n" +
      "- Generate exactly three unique rephrased versions of the text above.\n" +
      "- Each version must convey the same meaning as the original.\n" +
      "- Wrap each version in <VISI> and </VISI> XML tags.\n" +
      "- Do not include any commentary, explanations, or extra text outside the <VISI> tags.\n" +
      "- Example format: <VISI>First version</VISI><VISI>Second version</VISI><VISI>Third version</VISI>";

  public static final String SIMPLIFY_SYSTEM_PROMPT =
      "You will be provided with text contained between <text_to_simplify> and </text_to_simplify>. " +
      "Your task is to generate three versions that are easier to understand. " +
      "You must add the content of each version within the XML tags <VISI> and </VISI>. " +
      "You must follow the guidelines provided in the guidelines section and do not include any additional information or comments in your response.";

  /**
   * Fallback user template for any issue type that is not passives or a long-sentence type,
   * including null; its single %s takes the text.
   */
  public static final String SIMPLIFY_USER_PROMPT_TEMPLATE =
      "<text_to_simplify>%s</text_to_simplify>\n\n" +
      "Follow these guidelines for simplification:\n\n" +
      "1. You are Visi, an expert in simplifying complex information.\n" +
      "2. Your task is to rewrite the provided text to be as clear and easy to understand as possible, targeting a general audience.\n" +
      "3. Prioritize Clarity and Simplicity.\n" +
      "4. Generate three distinct simplified versions of the original text.\n" +
      "5. Present these versions from simplest (most basic) to least simple (still simplified but perhaps slightly more detailed).\n" +
      "5. You must add the content of each version within the XML tags <VISI> and </VISI>.\n\n" +
      "Output Format:<VISI>[Most simplified version here]</VISI><VISI>[Moderately simplified version here]</VISI><VISI>[Least simplified (but still easy to understand) version here]</VISI>";

  /**
   * Paired with SIMPLIFY_LONG_SENTENCE_USER_PROMPT_TEMPLATE, which supplies the sentence and rules
   * sections this prompt refers to.
   */
  public static final String SIMPLIFY_LONG_SENTENCE_SYSTEM_PROMPT =
      "You split one long sentence into shorter sentences that are easier to read. The sentence is between <sentence> and </sentence>. " +
      "Generate up to three distinct versions, each made of two or more complete sentences, and wrap each whole version, " +
      "with all of its sentences, in one <VISI> and </VISI> pair. " +
      "Follow the rules in the <rules> section and do not include any additional information or comments in your response.";

  /**
   * Positional slots: %1$s is the sentence. %2$s is either empty or a whole rule line ending in a
   * newline, so the rule list stays one rule per line. %3$s is either empty or the examples block
   * placed after the closing rules tag.
   */
  public static final String SIMPLIFY_LONG_SENTENCE_USER_PROMPT_TEMPLATE =
      "<sentence>%1$s</sentence>\n" +
      "<rules>\n" +
      "- Split the sentence into two or more complete sentences. A version that is still one sentence is wrong.\n" +
      "- Together, the new sentences must cover every clause of the original sentence. " +
      "Leaving out a clause, date, deadline, citation or condition is wrong.\n" +
      "%2$s" +
      "- Keep every fact, number, name, defined term, citation and legal qualifier such as \"must\", \"may\", \"unless\" or \"subject to\". " +
      "Do not add, remove or soften information.\n" +
      "- A condition such as \"provided that\", \"unless\", \"subject to\" or \"if\" must stay a condition, attached to the action it limits. " +
      "When it moves into its own sentence, link it back with words such as \"This applies only if\" or \"This deadline applies unless\". " +
      "Never turn a condition into a plain statement or obligation.\n" +
      "- Keep the original wording wherever you can. Change words only where a new sentence needs its own subject or verb, " +
      "or a short link back to the sentence before it.\n" +
      "- Each version must differ from the others in where it splits or how it links the sentences. " +
      "If fewer than three genuinely different versions exist, return only those. Never repeat a version.\n" +
      "- Put each version, with all of its sentences, inside one <VISI> and </VISI> pair. " +
      "Never put one sentence of a version in a <VISI> pair of its own. Output nothing else.\n" +
      "</rules>%3$s";

  /**
   * Changing these example sentences means recounting LONGEST_EXAMPLE_SENTENCE_WORDS, because
   * longSentenceExamples drops this block based on that count.
   */
  private static final String SIMPLIFY_LONG_SENTENCE_EXAMPLES =
      "\n\n<examples>\n" +
      "Sentence: The contractor must submit the monthly report by the fifth working day, and the report must include the cost variance, the schedule variance and any changed risks.\n" +
      "<VISI>The contractor must submit the monthly report by the fifth working day. The report must include the cost variance and the schedule variance. It must also list any changed risks.</VISI>\n\n" +
      "Sentence: Unless the Contracting Officer approves an extension in writing, the offeror must submit the revised cost volume, prepared in accordance with FAR 15.408, within 10 business days.\n" +
      "<VISI>The offeror must submit the revised cost volume within 10 business days. The volume must be prepared in accordance with FAR 15.408. This deadline applies unless the Contracting Officer approves an extension in writing.</VISI>\n\n" +
      "Sentence: Suppliers may submit invoices monthly, provided that each invoice is approved by the project lead.\n" +
      "<VISI>Suppliers may submit invoices monthly. This applies only if each invoice is approved by the project lead.</VISI>\n" +
      "</examples>";

  // The words-per-sentence limit sent to the AI is the given limit minus this margin.
  private static final int SENTENCE_WORD_LIMIT_MARGIN = 3;

  // The margin is only applied when the result stays at or above this word count;
  // otherwise the given limit is used as is.
  private static final int MIN_PROMPTED_SENTENCE_WORDS = 5;

  // Word count of the longest sentence in the examples above. The examples are
  // only sent when the prompted limit is higher than this.
  private static final int LONGEST_EXAMPLE_SENTENCE_WORDS = 12;

  /**
   * The %d receives promptedSentenceWordLimit rather than the caller's limit, and the trailing
   * newline keeps the next rule on its own line; for a limit of 20 the line says every sentence
   * must have fewer than 17 words.
   */
  private static final String SENTENCE_WORD_LIMIT_RULE_TEMPLATE =
      "- Every sentence must have fewer than %d words.\n";

  /**
   * Chosen only for the passives issue type in resolveSimplifyTemperature; every other type gets
   * DEFAULT_TEMPERATURE.
   */
  public static final double PASSIVE_VOICE_TEMPERATURE = 0.3;

  // Passive voice rewrites one sentence at a time.
  public static final String SIMPLIFY_PASSIVE_VOICE_SYSTEM_PROMPT =
      "You rewrite one sentence from passive voice into active voice. The sentence is between <sentence> and </sentence>, "
      + "and the passive verb phrase to fix is between <passive_phrase> and </passive_phrase>. The paragraph the sentence "
      + "comes from may follow between <paragraph> and </paragraph>; it is read-only context for working out who performs the "
      + "action. Generate up to three distinct active-voice versions of the sentence and wrap each one in <VISI> and </VISI>. "
      + "Follow the rules in the <rules> section and do not include any additional information or comments in your response.";

  /**
   * %2$s appears twice, inside the passive_phrase tags and quoted in the second rule, so both
   * always show the same phrase. %3$s is the paragraph block or empty, and because the template
   * adds its own newline after it, an omitted paragraph leaves a blank line before the rules.
   */
  public static final String SIMPLIFY_PASSIVE_VOICE_USER_PROMPT_TEMPLATE =
      "<sentence>%1$s</sentence>\n"
      + "<passive_phrase>%2$s</passive_phrase>\n"
      + "%3$s\n"
      + "<rules>\n"
      + "- In active voice, whoever performs the action is the subject and comes before the verb.\n"
      + "- Rewrite the whole sentence so that \"%2$s\" is no longer passive. Do not swap it for another passive form "
      + "such as \"was completed\", \"has been finished\" or \"is being handled\".\n"
      + "- If the sentence names the actor in a \"by ...\" phrase, make that actor the subject and drop \"by\".\n"
      + "- If the actor is not stated, infer it from the paragraph. If the paragraph does not say, "
      + "use a plausible, specific actor such as \"the team\", \"the contractor\" or \"we\".\n"
      + "- Keep the original meaning, tense and every fact. Do not add, remove or soften information.\n"
      + "- Change only what active voice requires and keep the rest of the wording.\n"
      + "- Return exactly one sentence per version, ending with the original sentence's closing punctuation.\n"
      + "- Never rewrite or return the paragraph.\n"
      + "- Each version must differ from the others in wording or structure. If fewer than three genuinely different "
      + "active-voice versions exist, return only those. Never repeat a version.\n"
      + "- Wrap each version in <VISI> and </VISI> and output nothing else.\n"
      + "</rules>\n\n"
      + "<examples>\n"
      + "Sentence: The report was written by the analyst.\n"
      + "Passive phrase: was written\n"
      + "<VISI>The analyst wrote the report.</VISI>\n\n"
      + "Sentence: The proposal must be submitted before Friday.\n"
      + "Passive phrase: must be submitted\n"
      + "<VISI>You must submit the proposal before Friday.</VISI>\n\n"
      + "Sentence: The servers are patched every month.\n"
      + "Passive phrase: are patched\n"
      + "<VISI>The IT team patches the servers every month.</VISI>\n"
      + "</examples>";

  // Wraps the paragraph that gives a passive-voice sentence its context.
  private static final String PARAGRAPH_CONTEXT_TEMPLATE =
      "<paragraph>%s</paragraph>\n";

  /**
   * Formats the text into the rephrase template and then appends any previous suggestions, so a
   * later request asks for options that differ from those already shown.
   */
  public static String buildRephraseUserPrompt(String text, List<String> previousSuggestions) {
    String base = String.format(REPHRASE_USER_PROMPT_TEMPLATE, text);
    return appendExclusionList(base, previousSuggestions);
  }

  /** The system prompt differs per simplification type, so resolve it here. */
  public static String resolveSimplifySystemPrompt(String issueType) {
    // Comparing from the constant side lets a null issue type fall through to the general simplify
    // prompt instead of throwing.
    if (ISSUE_TYPE_PASSIVES.equals(issueType)) {
      return SIMPLIFY_PASSIVE_VOICE_SYSTEM_PROMPT;
    }
    if (ISSUE_TYPE_LONG_SENTENCES.equals(issueType) || ISSUE_TYPE_VERY_LONG_SENTENCES.equals(issueType)) {
      return SIMPLIFY_LONG_SENTENCE_SYSTEM_PROMPT;
    }
    return SIMPLIFY_SYSTEM_PROMPT;
  }

  /** The temperature differs per simplification type, so resolve it here. */
  public static double resolveSimplifyTemperature(String issueType) {
    // passives gives 0.3; any other value, including null, gives 0.7.
    return ISSUE_TYPE_PASSIVES.equals(issueType) ? PASSIVE_VOICE_TEMPERATURE : DEFAULT_TEMPERATURE;
  }

  /**
   * Build the simplification user prompt, branching on the issue the text
   * carries. Passive voice rewrites one sentence and sends its paragraph along
   * as read-only context; long sentences are split; anything else is simplified.
   *
   * @param text the text to rewrite (the sentence itself for passive voice)
   * @param issueText the flagged passive phrase, used only for passive voice
   * @param paragraphText the surrounding paragraph, used only for passive voice
   * @param maxSentenceWords the words-per-sentence limit, used only for long and
   *     very long sentences: null or a non-positive value adds no length rule
   */
  public static String buildSimplifyUserPrompt(String text, String issueType, String issueText, String paragraphText,
      List<String> previousSuggestions, Integer maxSentenceWords) {
    String base;
    if (ISSUE_TYPE_PASSIVES.equals(issueType)) {
      // Without a flagged phrase the whole text is treated as the passive phrase, so both %2$s
      // slots in the template still get a value.
      String passivePhrase = issueText != null ? issueText : text;
      // text must be non-null here whenever paragraphText is non-blank, because paragraphContext
      // strips it to compare it with the paragraph.
      base = String.format(SIMPLIFY_PASSIVE_VOICE_USER_PROMPT_TEMPLATE, text, passivePhrase,
          paragraphContext(text, paragraphText));
    } else if (ISSUE_TYPE_LONG_SENTENCES.equals(issueType)
        || ISSUE_TYPE_VERY_LONG_SENTENCES.equals(issueType)) {
      // The same limit feeds both helpers so the rule and the examples stay consistent: a limit
      // low enough that the examples would break the rule removes them.
      base = String.format(SIMPLIFY_LONG_SENTENCE_USER_PROMPT_TEMPLATE, text,
          sentenceWordLimitRule(maxSentenceWords), longSentenceExamples(maxSentenceWords));
    } else {
      base = String.format(SIMPLIFY_USER_PROMPT_TEMPLATE, text);
    }
    // The exclusion list goes after whichever branch ran, so it always ends the prompt, after the
    // closing rules or examples.
    return appendExclusionList(base, previousSuggestions);
  }

  /** Adds a rule capping sentence length when a positive limit is given. */
  private static String sentenceWordLimitRule(Integer maxSentenceWords) {
    // With no usable limit the %2$s slot is empty, and the rules list goes straight from the
    // clause rule to the facts rule.
    if (maxSentenceWords == null || maxSentenceWords <= 0) {
      return "";
    }
    return String.format(
        SENTENCE_WORD_LIMIT_RULE_TEMPLATE, promptedSentenceWordLimit(maxSentenceWords));
  }

  private static int promptedSentenceWordLimit(int maxSentenceWords) {
    // Worked examples: 20 gives 17; 8 gives 5, which is kept because it meets the minimum; 7 would
    // give 4, which is below 5, so 7 is used unchanged.
    int promptedLimit = maxSentenceWords - SENTENCE_WORD_LIMIT_MARGIN;
    return promptedLimit >= MIN_PROMPTED_SENTENCE_WORDS ? promptedLimit : maxSentenceWords;
  }

  /**
   * The examples are left out when a limit is given and the prompted limit does
   * not exceed the longest example sentence, since they would break the rule.
   */
  private static String longSentenceExamples(Integer maxSentenceWords) {
    // With a limit of 15 the prompted limit is 12, which is not above 12, so the examples are
    // dropped; 16 gives 13 and keeps them; a null or non-positive limit always keeps them.
    if (maxSentenceWords != null
        && maxSentenceWords > 0
        && promptedSentenceWordLimit(maxSentenceWords) <= LONGEST_EXAMPLE_SENTENCE_WORDS) {
      return "";
    }
    return SIMPLIFY_LONG_SENTENCE_EXAMPLES;
  }

  /**
   * The paragraph is context only. It is omitted when it is blank or is the
   * sentence itself.
   */
  private static String paragraphContext(String sentence, String paragraphText) {
    // Both sides are stripped before an exact, case-sensitive comparison, so a paragraph that
    // differs from the sentence only in surrounding whitespace is left out; a paragraph that is
    // kept is inserted unstripped.
    if (paragraphText == null || paragraphText.isBlank() || paragraphText.strip().equals(sentence.strip())) {
      return "";
    }
    return String.format(PARAGRAPH_CONTEXT_TEMPLATE, paragraphText);
  }

  private static String appendExclusionList(String base, List<String> previousSuggestions) {
    // With no earlier suggestions the prompt is returned unchanged, without the exclusion header.
    if (previousSuggestions == null || previousSuggestions.isEmpty()) {
      return base;
    }
    // Each suggestion becomes a dash-prefixed line; for ["A", "B"] the result is the header
    // followed by "- A" and "- B" on separate lines, with no trailing newline.
    String exclusionList = previousSuggestions.stream()
        .map(s -> "- " + s)
        .collect(Collectors.joining("\n"));
    // The header begins with two newlines, so the list always sits below a blank line after the
    // formatted prompt.
    return base + EXCLUSION_LIST_HEADER + exclusionList;
  }
}
