/*
 * Extracts technical terms from a batch of paragraphs with the term-extraction chat client. The
 * user message is the extraction prompt (the default one, or a custom one under test), the
 * document's context, and the numbered passages; the answer must be a JSON array of
 * {term, category} objects (a wrapping {"terms":[...]} object is accepted too). When the provider
 * refuses the call because the output-token ceiling is above the model's limit, the limit it names
 * is learned and the call is retried once within it; a limit below MIN_OUTPUT_TOKENS raises
 * OutputTokenLimitTooLowException. Any other failure raises LlmProcessingException.
 */
package com.calvitra.technicalalignment.llm;

import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.technicalalignment.config.LlmFeatureChatClientFactory;
import com.calvitra.technicalalignment.dto.TechnicalTermDto;
import com.calvitra.technicalalignment.exception.LlmProcessingException;
import com.calvitra.technicalalignment.exception.OutputTokenLimitTooLowException;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSink;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSinkAdvisor;
import com.calvitra.technicalalignment.service.JsonRepairService;
import com.calvitra.technicalalignment.service.PromptProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.stereotype.Component;

/**
 * Stateless apart from its injected collaborators, so one instance can serve concurrent
 * extractions.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TechnicalTermExtractor {

    /** The smallest output ceiling an extraction can work with. */
    static final int MIN_OUTPUT_TOKENS = 2048;

    /**
     * Finds a limit keyword, then up to 80 non-digit characters, then a 3 to 7 digit number. In
     * "max_tokens: 8192 > 4096 maximum" group 1 is 8192.
     */
    private static final Pattern OUTPUT_LIMIT = Pattern.compile(
            "(?i)(?:max_tokens|max_completion_tokens|maximum|max output tokens|output tokens)\\D{0,80}?(\\d{3,7})");

    /**
     * Lookarounds keep it from matching part of a longer number, so an 8-digit run or a 2-digit
     * figure is never taken as a count.
     */
    private static final Pattern TOKEN_COUNT = Pattern.compile("(?<!\\d)\\d{3,7}(?!\\d)");

    private final LlmFeatureChatClientFactory chatClientFactory;
    private final PromptProvider promptProvider;
    private final ObjectMapper objectMapper;

    /** Terms of the passages under the default extraction prompt. */
    public List<TechnicalTermDto> extract(List<String> paragraphTexts, String contextHint,
                                          LlmCallAttribution attribution, TokenUsageSink usageSink) {
        return extractWithCustomPrompt(paragraphTexts, promptProvider.getPrompt("extract_technical_terms"),
                contextHint, attribution, usageSink);
    }

    /** Terms of the passages under the given extraction prompt. */
    public List<TechnicalTermDto> extractWithCustomPrompt(List<String> paragraphTexts, String prompt, String contextHint,
                                                          LlmCallAttribution attribution, TokenUsageSink usageSink) {
        // Returns before any model call, so an empty batch records no token usage.
        if (paragraphTexts == null || paragraphTexts.isEmpty()) {
            return List.of();
        }
        // A null or blank custom prompt falls back to the default prompt.
        String message = userMessage(prompt == null || prompt.isBlank()
                ? promptProvider.getPrompt("extract_technical_terms") : prompt, contextHint, paragraphTexts);
        String answer;
        try {
            answer = call(chatClientFactory.termExtractionChatClient(attribution), message, usageSink);
        } catch (RuntimeException first) {
            // The first failure is only retried when a limit can be read from its message chain;
            // otherwise it is wrapped and rethrown.
            OptionalInt limit = outputLimitIn(first);
            if (limit.isEmpty()) {
                throw new LlmProcessingException("Term extraction call failed: " + first.getMessage(), first);
            }
            // A named limit of 1024 fails here with the budget's required tokens, while exactly
            // 2048 still earns the retry.
            if (limit.getAsInt() < MIN_OUTPUT_TOKENS) {
                throw new OutputTokenLimitTooLowException(chatClientFactory.termExtractionBudget().requiredTokens(),
                        limit.getAsInt());
            }
            log.warn("Term extraction refused for its output ceiling; retrying within the model's {} tokens",
                    limit.getAsInt());
            // The retry happens once. A second failure is always wrapped, even if it names yet
            // another limit.
            try {
                answer = call(chatClientFactory.termExtractionChatClientWithin(limit.getAsInt(), attribution),
                        message, usageSink);
            } catch (RuntimeException second) {
                throw new LlmProcessingException("Term extraction call failed: " + second.getMessage(), second);
            }
        }
        return parse(answer);
    }

    private String call(ChatClient client, String message, TokenUsageSink usageSink) {
        // The sink advisor is attached per call, so each call's usage lands in the caller's sink.
        // content() may be null, which parse turns into an empty list.
        return client.prompt().user(message).advisors(new TokenUsageSinkAdvisor(usageSink)).call().content();
    }

    /**
     * For prompt "P", hint "ctx" and passages ["a","b"] this yields "P\n\nDOCUMENT
     * CONTEXT:\nctx\n\nPASSAGES:\n[1] a\n[2] b\n". The passages are numbered from 1 and are not
     * stripped.
     */
    private static String userMessage(String prompt, String contextHint, List<String> paragraphTexts) {
        StringBuilder sb = new StringBuilder(prompt.strip()).append("\n\n");
        if (contextHint != null && !contextHint.isBlank()) {
            sb.append("DOCUMENT CONTEXT:\n").append(contextHint.strip()).append("\n\n");
        }
        sb.append("PASSAGES:\n");
        for (int i = 0; i < paragraphTexts.size(); i++) {
            sb.append('[').append(i + 1).append("] ").append(paragraphTexts.get(i)).append('\n');
        }
        return sb.toString();
    }

    private List<TechnicalTermDto> parse(String answer) {
        // An empty answer is treated as no terms, not as a failure.
        if (answer == null || answer.isBlank()) {
            return List.of();
        }
        String json = JsonRepairService.stripMarkdownCodeBlock(answer.trim()).trim();
        try {
            JsonNode root = objectMapper.readTree(json);
            // Any other shape, such as an object without a "terms" array, yields an empty list
            // without error because path() returns a missing node.
            JsonNode items = root.isArray() ? root : root.path("terms");
            List<TechnicalTermDto> terms = new ArrayList<>();
            if (items.isArray()) {
                for (JsonNode item : items) {
                    // Plain strings are accepted as terms with a null category. For ["TLS",
                    // {"term":" OAuth ","category":"protocol"}, {"category":"x"}] the result is
                    // TLS/null and OAuth/protocol; the third item is skipped. Duplicates are kept
                    // as returned.
                    String term = item.isTextual() ? item.asText() : item.path("term").asText(null);
                    if (term != null && !term.isBlank()) {
                        terms.add(new TechnicalTermDto(term.trim(), item.path("category").asText(null)));
                    }
                }
            }
            return terms;
        } catch (Exception e) {
            throw new LlmProcessingException("Term extraction answer is not a JSON term list", e);
        }
    }

    private static OptionalInt outputLimitIn(Throwable failure) {
        // Walks the cause chain outward and stops at null or at a throwable that is its own cause.
        // The first message with a match wins.
        for (Throwable current = failure; current != null; current = current.getCause() == current ? null : current.getCause()) {
            String message = current.getMessage();
            // Messages without "token" are skipped even if they contain a limit keyword.
            if (message != null && message.toLowerCase().contains("token")) {
                Matcher matcher = OUTPUT_LIMIT.matcher(message);
                if (matcher.find()) {
                    int limit = Integer.parseInt(matcher.group(1));
                    Matcher count = TOKEN_COUNT.matcher(message);
                    // The smallest standalone number after the first match wins. In "max_tokens:
                    // 8192 > 4096 maximum" the limit becomes min(8192, 4096) = 4096.
                    for (int from = matcher.end(1); count.find(from); from = count.end()) {
                        limit = Math.min(limit, Integer.parseInt(count.group()));
                    }
                    return OptionalInt.of(limit);
                }
            }
        }
        return OptionalInt.empty();
    }
}
