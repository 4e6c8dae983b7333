/*
 * Asks a chat model whether the chunks retrieved for one sub-question are enough to answer it, and
 * returns its parsed verdict with an optional rephrased query. evaluate builds a user message from
 * the sub-question and a capped preview of the chunks. It then hands call to the response helper
 * as a function of the token limit, so each attempt rebuilds the request with the limit the helper
 * picks. The raw reply is parsed into VisiRagRelevanceEvaluation. Blank input, an unparseable
 * reply or any exception all produce a sufficient=true verdict instead of an error.
 */
package com.calvitra.visi.service;

import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.config.VisiRagPipelineProperties;
import com.calvitra.visi.dto.VisiRagRelevanceEvaluation;

import java.util.List;
import java.util.function.BooleanSupplier;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.stereotype.Service;

/**
 * Per-subquery relevance evaluator. After the retriever returns
 * chunks for a subQuestion, this service asks the LLM whether those chunks
 * are sufficient. If not, it proposes an alternative rephrasedQuery.
 * There is no human in the loop on this path.
 *
 * <p>Failures fall back to {@code sufficient=true} so a single LLM hiccup
 * does not derail the whole pipeline.</p>
 */
@Slf4j
@Service
@AllArgsConstructor
public class VisiRagRelevanceEvaluatorService {

    /**
     * Its keys sufficient, rephrasedQuery and reason line up with the verdict accessors read in
     * the log below, so the prompt and the record must change together.
     */
    private static final String EVALUATOR_SYSTEM_PROMPT = """
            You are the relevance evaluator for a RAG retrieval pipeline. You see one sub-question \
            and the candidate chunks returned by similarity search. Decide whether those chunks \
            contain enough relevant material to answer the sub-question.

            Rules:
            - Be strict: if the chunks are only tangentially related, treat them as insufficient.
            - If chunks are clearly off-topic OR too sparse, mark sufficient=false and provide a rephrased \
              query that is more concrete, uses synonyms or different key terms, or narrows the topic.
            - If chunks are empty, mark sufficient=false and suggest a rephrased query.
            - Return rephrasedQuery only when sufficient=false.
            - Never propose a clarifying question to the user — there is no human in the loop.

            Return ONLY a JSON object with this exact shape and no other text, no markdown, no code fences:
            {
              "sufficient": <true|false>,
              "rephrasedQuery": "<alternative query, or null when sufficient=true>",
              "reason": "<short reason, < 80 chars>"
            }
            """;

    /**
     * Filled in order with the sub-question, the shown count, the total count and the rendered
     * chunks; with 12 chunks and a cap of 5 it reads "showing 5 of 12".
     */
    private static final String EVALUATOR_USER_TEMPLATE = """
            Sub-question:
            %s

            Candidate chunks (showing %d of %d):
            %s
            """;

    /**
     * Each chunk's text is cut to at most 400 characters, ellipsis included, so the prompt stays
     * bounded however long the chunks are.
     */
    private static final int CHUNK_PREVIEW_CHARS = 400;
    private static final double EVALUATOR_TEMPERATURE = 0.1;
    private static final int EVALUATOR_MAX_TOKENS = 1000;

    private final VisiLlmResponseHelper llmResponseHelper;
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;
    private final VisiRagPipelineProperties pipelineProperties;

    public VisiRagRelevanceEvaluation evaluate(
            String subQuestion,
            List<RagDocumentChunk> chunks,
            SystemAiSettingsResolvedDto aiSettings,
            LlmCallInitiator initiator,
            BooleanSupplier cancelled
    ) {
        // Checked before any model call, so a blank sub-question or absent settings returns the
        // fallback without spending tokens.
        if (StringUtils.isBlank(subQuestion) || aiSettings == null) {
            return sufficientFallback("missing inputs");
        }
        try {
            ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(aiSettings, VisiLlmUsage.planner(initiator));
            // A null chunks list throws here, and the catch below turns that into the exception
            // fallback.
            List<RagDocumentChunk> shown = chunksShown(chunks);
            String userMessage = EVALUATOR_USER_TEMPLATE.formatted(
                    subQuestion, shown.size(), chunks.size(), renderChunks(shown)
            );
            VisiLlmResponseHelper.OutputTokenBudget tokenBudget =
                    llmResponseHelper.resolveOutputTokenBudget(aiSettings, "visi-rag-evaluator", EVALUATOR_MAX_TOKENS);
            // The lambda takes the token limit as its argument, so every attempt the helper makes
            // rebuilds the options with the limit it chooses; the cancellation check is passed
            // through to the helper.
            String raw = llmResponseHelper.callWithTruncationRetry(
                    maxTokens -> call(chatClient, userMessage, aiSettings, maxTokens), tokenBudget, cancelled, "evaluator");
            VisiRagRelevanceEvaluation verdict = llmResponseHelper.parseJson(raw, VisiRagRelevanceEvaluation.class);
            // A null parse result means the reply did not map onto the record, so the first 300
            // characters are logged to show what came back.
            if (verdict == null) {
                log.warn("RAG evaluator returned unparseable verdict: {}", StringUtils.abbreviate(raw, 300));
                return sufficientFallback("evaluator parse failure");
            }
            log.info(
                    "RAG evaluator: subQuestion='{}', sufficient={}, reason='{}', rephrased='{}'",
                    StringUtils.abbreviate(subQuestion, 120),
                    verdict.sufficient(),
                    verdict.reason(),
                    StringUtils.abbreviate(verdict.rephrasedQuery(), 120)
            );
            return verdict;
        } catch (Exception e) {
            log.warn("RAG evaluator failed for subQuestion='{}': {}", StringUtils.abbreviate(subQuestion, 120), e.getMessage());
            return sufficientFallback("evaluator exception");
        }
    }

    private ChatResponse call(ChatClient chatClient, String userMessage, SystemAiSettingsResolvedDto aiSettings, int maxTokens) {
        return chatClient.prompt()
                .system(EVALUATOR_SYSTEM_PROMPT)
                .user(userMessage)
                .options(configuredLlmProviderResolver.chatOptionsFor(aiSettings, EVALUATOR_TEMPERATURE, maxTokens))
                .call()
                .chatResponse();
    }

    /**
     * Always sufficient with no rephrased query, so the caller gets the same shape as a real
     * verdict and has no query to act on; the reason records which path produced it.
     */
    private VisiRagRelevanceEvaluation sufficientFallback(String reason) {
        return new VisiRagRelevanceEvaluation(Boolean.TRUE, null, reason);
    }

    private List<RagDocumentChunk> chunksShown(List<RagDocumentChunk> chunks) {
        // Takes the first maxEvaluatorChunks chunks, or all of them when there are fewer; subList
        // returns a view of the caller's list, not a copy.
        return chunks.subList(0, Math.min(chunks.size(), pipelineProperties.getMaxEvaluatorChunks()));
    }

    private String renderChunks(List<RagDocumentChunk> shown) {
        if (shown.isEmpty()) {
            return "(no chunks returned)";
        }
        StringBuilder sb = new StringBuilder();
        int idx = 1;
        for (RagDocumentChunk chunk : shown) {
            // Numbers the entries from 1, so the model sees [1], [2] and so on.
            sb.append('[').append(idx++).append("] ");
            sb.append(StringUtils.abbreviate(chunk.getText(), CHUNK_PREVIEW_CHARS));
            sb.append('\n');
        }
        return sb.toString();
    }
}
