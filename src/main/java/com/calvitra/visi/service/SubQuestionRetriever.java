/*
 * Turns one planned sub-question into a list of chunks. Semantic work goes through a loop that
 * retrieves, asks the relevance evaluator whether the result suffices, and retries with the
 * evaluator's rephrased query. Structured work goes to the paragraph tool and drops back to that
 * loop when the flag is off, there is no workspace, or the tool finds nothing. Every path reads
 * the scope, progress callback, cancellation check and evaluator settings from the RetrievalRun.
 */
package com.calvitra.visi.service;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.visi.config.VisiRagPipelineProperties;
import com.calvitra.visi.dto.PlannedSubQuestion;
import com.calvitra.visi.dto.RetrievalScope;
import com.calvitra.visi.dto.VisiRagRelevanceEvaluation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Per-sub-question retrieval for the agentic RAG pipeline. Owns the
 * retrieve-evaluate-rephrase loop for a single planned sub-question and returns
 * the chunks to keep.
 *
 * <p>The loop is bounded by {@link VisiRagPipelineProperties#getMaxRetrievalAttempts()}.
 *
 * <p>STRUCTURED sub-questions dispatch to {@link ParagraphQueryTool} when
 * {@link FeatureFlag#STRUCTURED_PARAGRAPH_QUERY} is on and the scope has a
 * workspace; otherwise they fall back to SEMANTIC, using the planner's
 * {@code rationale} (or the user prompt) as the query.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SubQuestionRetriever {

    private final RagRetrievalTool ragRetrievalTool;
    private final ParagraphQueryTool paragraphQueryTool;
    private final VisiRagRelevanceEvaluatorService visiRagRelevanceEvaluatorService;
    private final FeatureFlagService featureFlagService;
    private final VisiRagPipelineProperties properties;

    /**
     * Retrieve for the given sub-question, routing by {@link PlannedSubQuestion.Kind}:
     * STRUCTURED dispatches to {@link ParagraphQueryTool}; SEMANTIC runs the
     * retrieve-evaluate-rephrase loop.
     *
     * @param subQuestion the sub-question the planner emitted
     * @param userPrompt  the parent user turn, used as the fallback query when
     *                    the sub-question has no rationale
     * @param run         the per-retrieval settings and caller hooks
     * @return the retrieved chunks; never null, may be empty
     */
    List<RagDocumentChunk> retrieve(PlannedSubQuestion subQuestion, String userPrompt, RetrievalRun run) {
        // The switch has no default branch, so a new Kind constant will not compile until it is
        // routed here.
        return switch (subQuestion.kind()) {
            case SEMANTIC -> dispatchSemantic(subQuestion, run);
            case STRUCTURED -> dispatchStructured(subQuestion, userPrompt, run);
        };
    }

    private List<RagDocumentChunk> dispatchSemantic(PlannedSubQuestion sq, RetrievalRun run) {
        // A blank semantic query returns empty without calling the retrieval tool or the
        // evaluator.
        if (StringUtils.isBlank(sq.query())) {
            return List.of();
        }
        return runSemanticLoop(sq.query(), run);
    }

    private List<RagDocumentChunk> dispatchStructured(
            PlannedSubQuestion sq,
            String userPrompt,
            RetrievalRun run) {
        RetrievalScope scope = run.scope();
        // A STRUCTURED sub-question without a structured query is dropped outright, with no
        // semantic fallback.
        if (sq.structuredQuery() == null) {
            log.warn("RAG agentic pipeline: STRUCTURED sub-question with null structuredQuery; skipping");
            return List.of();
        }
        // The flag is checked before the workspace, so when the flag is off, no workspace check is
        // made.
        if (!featureFlagService.isEnabled(FeatureFlag.STRUCTURED_PARAGRAPH_QUERY)) {
            log.info(
                    "RAG agentic pipeline: structured retrieval disabled by feature flag; falling back to SEMANTIC for rationale='{}'",
                    StringUtils.abbreviate(StringUtils.defaultString(sq.rationale()), 120));
            // A blank or null rationale falls back to the user prompt as the search text.
            String fallbackQuery = StringUtils.defaultIfBlank(sq.rationale(), userPrompt);
            return runSemanticLoop(fallbackQuery, run);
        }
        if (scope.workspaceId() == null) {
            log.info(
                    "RAG agentic pipeline: structured retrieval unavailable (no workspace scope); falling back to SEMANTIC for rationale='{}'",
                    StringUtils.abbreviate(StringUtils.defaultString(sq.rationale()), 120));
            String fallbackQuery = StringUtils.defaultIfBlank(sq.rationale(), userPrompt);
            return runSemanticLoop(fallbackQuery, run);
        }
        run.progress().accept("Looking up specific details...");
        // The tool result is used as is; structured results are never passed through the relevance
        // evaluator.
        List<RagDocumentChunk> chunks = paragraphQueryTool.execute(sq.structuredQuery(), scope);
        // Fall back to SEMANTIC only for genuine empty results, not after the
        // request was cancelled.
        if (chunks.isEmpty() && !run.cancelled().getAsBoolean()) {
            String fallbackQuery = StringUtils.defaultIfBlank(sq.rationale(), userPrompt);
            log.info(
                    "RAG agentic pipeline: structured-empty fallback to SEMANTIC for '{}'",
                    StringUtils.abbreviate(fallbackQuery, 120));
            return runSemanticLoop(fallbackQuery, run);
        }
        // When cancellation was seen, an empty structured result is returned as is instead of
        // starting a semantic search.
        return chunks;
    }

    private List<RagDocumentChunk> runSemanticLoop(String subQuestion, RetrievalRun run) {
        int maxAttempts = properties.getMaxRetrievalAttempts();
        String currentQuery = subQuestion;
        // Holds the largest result of any attempt so far, returned when the loop stops without a
        // sufficient verdict.
        List<RagDocumentChunk> bestChunks = List.of();
        // Null on the first attempt, so the repeat check below cannot match before a previous
        // result exists.
        Set<String> previousKeys = null;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            // Honour request cancellation before each retrieve attempt.
            if (run.cancelled().getAsBoolean()) {
                return bestChunks;
            }

            // Every attempt searches the same document ids; only the query text changes between
            // attempts.
            List<RagDocumentChunk> chunks = ragRetrievalTool.retrieve(currentQuery, run.scope().documentIds());
            log.info(
                    "RAG sub-question attempt {}/{}: query='{}', chunks={}",
                    attempt, maxAttempts, StringUtils.abbreviate(currentQuery, 120), chunks.size());

            // When the evaluator is skipped, any non-empty result is accepted as is.
            if (run.skipEvaluator() && !chunks.isEmpty()) {
                return chunks;
            }

            Set<String> keys = keysOf(chunks);
            // Sets compare without regard to order, so the same chunks in a new ranking still
            // count as a repeat. Two empty results in a row also match and end the loop.
            if (keys.equals(previousKeys)) {
                log.info(
                        "RAG sub-question retry returned the same chunks; stopping: subQuestion='{}'",
                        StringUtils.abbreviate(subQuestion, 120));
                return bestChunks;
            }
            previousKeys = keys;

            // The last attempt is never evaluated. It returns its own chunks unless an earlier
            // attempt found more, with ties going to the latest.
            if (attempt == maxAttempts) {
                return chunks.size() >= bestChunks.size() ? chunks : bestChunks;
            }
            // The comparison is strictly greater, so on a tie the earlier attempt stays best.
            if (chunks.size() > bestChunks.size()) {
                bestChunks = chunks;
            }

            // Bail before the relevance evaluation so a cancelled request
            // doesn't pay for an evaluator call.
            if (run.cancelled().getAsBoolean()) {
                return bestChunks;
            }

            VisiRagRelevanceEvaluation verdict = visiRagRelevanceEvaluatorService.evaluate(
                    subQuestion,
                    chunks,
                    run.aiSettings(),
                    run.initiator(),
                    run.cancelled());
            // A sufficient verdict returns this attempt's chunks even if an earlier attempt
            // returned more.
            if (verdict.isSufficient()) {
                return chunks;
            }
            if (!verdict.hasRephrasedQuery()) {
                log.info(
                        "RAG sub-question giving up after {} attempts: subQuestion='{}'",
                        attempt, StringUtils.abbreviate(subQuestion, 120));
                // For example, with three attempts where the first returns 4 chunks and the second
                // returns 2 new ones judged insufficient with no rephrase, the 4 from the first
                // attempt are returned.
                return bestChunks;
            }

            run.progress().accept("Refining the search...");
            // The rephrased query replaces the current search text, but the evaluator is always
            // given the original sub-question.
            currentQuery = verdict.rephrasedQuery();
        }

        // Reached only when maxAttempts is below 1; otherwise the last
        // iteration returns on attempt == maxAttempts.
        return bestChunks;
    }

    /**
     * Keys may include null for chunks with neither an id nor text, since a HashSet can hold one
     * null.
     */
    private static Set<String> keysOf(List<RagDocumentChunk> chunks) {
        Set<String> keys = new HashSet<>();
        for (RagDocumentChunk chunk : chunks) {
            keys.add(RetrievedChunkBudget.keyOf(chunk));
        }
        return keys;
    }
}
