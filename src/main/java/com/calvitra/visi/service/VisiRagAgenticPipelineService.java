/*
 * Runs one turn of agentic retrieval, from the user's question to a bounded set of document
 * chunks. A turn fetches explicitly referenced documents, asks the planner for sub-questions
 * (falling back to a single one), and decides whether the scope is small enough to skip the
 * relevance check. It then fans the sub-questions out as parallel tasks and merges their chunks
 * with the referenced ones under chunk and character limits. The fan-out shares an auth-failure
 * slot and a synchronized progress counter across tasks. Cancellation is polled between stages,
 * and once it is seen the turn ends with an empty result instead of failing.
 */
package com.calvitra.visi.service;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.rag.exception.RagApiResponseException;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.visi.config.VisiRagPipelineProperties;
import com.calvitra.visi.dto.PlannedSubQuestion;
import com.calvitra.visi.dto.RagRetrievalResult;
import com.calvitra.visi.dto.RetrievalScope;
import com.calvitra.visi.dto.RetrievalStats;
import com.calvitra.visi.dto.VisiRagPlan;
import com.calvitra.visi.exception.RagRetrievalException;
import com.calvitra.visi.repository.VisiDocumentRepository;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Orchestrates agentic hybrid RAG retrieval: plan sub-questions, run retrieval for each on the
 * retrieval executor, and merge into a single chunk set within the configured budget.
 * Conversational history informs planning only. When the caller has stopped the turn the
 * service returns {@link RagRetrievalResult#empty()} rather than continue.
 */
@Slf4j
@Service
public class VisiRagAgenticPipelineService {

    /** No-op progress sink used when the caller does not request progress reporting. */
    private static final Consumer<String> NOOP_PROGRESS = message -> {
    };

    private final VisiRagPlannerService visiRagPlannerService;
    private final SubQuestionRetriever subQuestionRetriever;
    private final ReferencedDocumentFetcher referencedDocumentFetcher;
    private final FeatureFlagService featureFlagService;
    private final VisiDocumentRepository visiDocumentRepository;
    private final VisiRagPipelineProperties properties;
    /**
     * Every sub-question task is submitted to this executor, so its capacity bounds how many
     * searches of a turn run at once.
     */
    private final Executor retrievalExecutor;

    public VisiRagAgenticPipelineService(VisiRagPlannerService visiRagPlannerService,
                                         SubQuestionRetriever subQuestionRetriever,
                                         ReferencedDocumentFetcher referencedDocumentFetcher,
                                         FeatureFlagService featureFlagService,
                                         VisiDocumentRepository visiDocumentRepository,
                                         VisiRagPipelineProperties properties,
                                         @Qualifier("visiRetrievalExecutor") Executor retrievalExecutor) {
        this.visiRagPlannerService = visiRagPlannerService;
        this.subQuestionRetriever = subQuestionRetriever;
        this.referencedDocumentFetcher = referencedDocumentFetcher;
        this.featureFlagService = featureFlagService;
        this.visiDocumentRepository = visiDocumentRepository;
        this.properties = properties;
        this.retrievalExecutor = retrievalExecutor;
    }

    /**
     * Plan sub-questions and retrieve the merged chunk set for the request. Returns an empty
     * result when there are no document ids. This overload is never cancelled.
     *
     * @param progressReporter sink for progress messages; {@code null} means no reporting
     * @param initiator        who is calling; shared by every LLM call in the turn
     */
    public RagRetrievalResult retrieveContext(String userPrompt, String conversationHistory,
                                              List<String> documentIds, List<String> referencedDocumentHashes, Integer workspaceId,
                                              SystemAiSettingsResolvedDto aiSettings,
                                              Consumer<String> progressReporter, LlmCallInitiator initiator) {
        // The constant false signal means none of the stop checks in the main overload can ever
        // end this turn early.
        return retrieveContext(userPrompt, conversationHistory, documentIds, referencedDocumentHashes,
                workspaceId, aiSettings, progressReporter, () -> false, initiator);
    }

    /**
     * As {@link #retrieveContext(String, String, List, List, Integer, SystemAiSettingsResolvedDto, Consumer, LlmCallInitiator)}, but stoppable.
     * The signal is checked after the referenced-document fetch and after the search fan-out, and
     * is passed on to planning and to each sub-question's retrieval; once it is set the result is
     * {@link RagRetrievalResult#empty()}.
     */
    public RagRetrievalResult retrieveContext(String userPrompt, String conversationHistory,
                                              List<String> documentIds, List<String> referencedDocumentHashes, Integer workspaceId,
                                              SystemAiSettingsResolvedDto aiSettings,
                                              Consumer<String> progressReporter, BooleanSupplier cancelled, LlmCallInitiator initiator) {
        // A null reporter is replaced so later stages can send progress without null checks.
        Consumer<String> progress = progressReporter != null ? progressReporter : NOOP_PROGRESS;
        // Returning before the fetch means a turn with no documents makes no repository or LLM
        // calls at all.
        if (documentIds == null || documentIds.isEmpty()) {
            log.info("RAG agentic pipeline skipped: no document ids");
            return RagRetrievalResult.empty();
        }
        // Referenced chunks are gathered before planning and later enter the budget selection
        // alongside the per-sub-question lists.
        List<RagDocumentChunk> referencedDocChunks = referencedDocumentFetcher.fetch(referencedDocumentHashes, workspaceId,
                cancelled);
        // A stop during the fetch ends here, before the planner makes a call
        if (cancelled.getAsBoolean()) {
            return RagRetrievalResult.empty();
        }
        progress.accept(VisiProgressMessages.PLANNING);
        long planStart = System.nanoTime();
        // The planner learns whether a structured-query sub-question is allowed, and it receives
        // the stop signal so it can abandon its call.
        VisiRagPlan plan = visiRagPlannerService.plan(userPrompt, conversationHistory, aiSettings,
                initiator, isStructuredAllowed(workspaceId), cancelled);
        // Either a null plan or a plan with no sub-questions triggers the fallback, and the flag
        // is recorded in the returned stats.
        boolean plannerFellBack = plan == null || !plan.hasSubQuestions();
        if (plannerFellBack) {
            plan = fallbackPlan(userPrompt);
        }
        // Plan time is measured after the fallback, so it covers building the fallback plan too.
        long planMillis = millisSince(planStart);
        RetrievalScope scope = new RetrievalScope(workspaceId, documentIds);
        // The small-scope check runs once per turn, and its result travels in the run as the
        // skipEvaluator flag each sub-question retrieval sees.
        RetrievalRun run = new RetrievalRun(scope, aiSettings, initiator, progress, cancelled,
                isSmallScope(documentIds, workspaceId));
        long searchStart = System.nanoTime();
        // May throw: an unexpected task failure or a recorded authentication failure surfaces here
        // unless the turn was stopped.
        List<SubQuestionOutcome> outcomes = fanOut(plan.subQuestions(), userPrompt, run);
        long searchMillis = millisSince(searchStart);
        // A stopped turn skips selection and the composing message
        if (cancelled.getAsBoolean()) {
            return RagRetrievalResult.empty();
        }
        // Throws when every sub-question failed with a retrieval error. For example, 1 failure out
        // of 3 returns 1 and sends one step-failed message.
        int failed = countFailures(outcomes, progress);
        List<List<RagDocumentChunk>> perSubQuestion = outcomes.stream()
                .map(SubQuestionOutcome::chunks)
                .toList();
        // Selection receives the per-sub-question lists in plan order and applies both the
        // merged-chunk cap and the context-character cap from the properties.
        RetrievedChunkBudget.ChunkSelection selection = RetrievedChunkBudget.select(referencedDocChunks,
                perSubQuestion,
                properties.getMaxMergedChunks(), properties.getMaxContextChars());
        // The total counts planned sub-questions, including cancelled ones that resolved empty and
        // were not counted as failures.
        int total = outcomes.size();
        log.info("RAG agentic pipeline: merged {} of {} unique chunks across {} sub-questions ({} failed)",
                selection.chunks().size(),
                selection.uniqueCandidates(), total, failed);
        progress.accept(VisiProgressMessages.COMPOSING);
        RetrievalStats stats = new RetrievalStats(planMillis, searchMillis, selection.uniqueCandidates(),
                selection.chunks().size(), plannerFellBack);
        // The result carries both the chunk list and the sub-question totals, so a partly failed
        // turn still returns what it found.
        return new RagRetrievalResult(selection.chunks(), total, failed, stats);
    }

    /**
     * Whether the planner may propose a structured-query sub-question: only when the feature is
     * enabled and the turn is workspace-scoped.
     */
    private boolean isStructuredAllowed(Integer workspaceId) {
        // The flag is consulted first and the workspace id second, so a turn without a workspace
        // never gets structured queries.
        return featureFlagService.isEnabled(FeatureFlag.STRUCTURED_PARAGRAPH_QUERY) && workspaceId != null;
    }

    /**
     * Planner gave no usable sub-questions: fall back to a single sub-question for the original
     * question.
     */
    private VisiRagPlan fallbackPlan(String userPrompt) {
        log.info("RAG agentic pipeline: planner unavailable, falling back to single sub-question");
        return visiRagPlannerService.singleSubQuestionFallback(userPrompt);
    }

    /**
     * True when a workspace-scoped selection has no more than the configured number of distinct
     * documents, all of them resolve, and their total words stay within the configured threshold.
     * The result is passed to retrieval as the flag that skips the relevance check.
     */
    private boolean isSmallScope(List<String> documentIds, Integer workspaceId) {
        // Only workspace-scoped turns can skip the relevance check.
        if (workspaceId == null) {
            return false;
        }
        // Nulls are dropped and ids trimmed before deduplication: [" a", "a", null, "b"] becomes
        // ["a", "b"], size 2.
        List<String> distinctIds = documentIds.stream().filter(Objects::nonNull).map(String::trim).distinct().toList();
        // The count limit is checked before the repository query, so a large selection is rejected
        // without measuring anything.
        if (distinctIds.size() > properties.getSmallScopeMaxDocuments()) {
            return false;
        }
        try {
            VisiDocumentRepository.ScopeSize size = visiDocumentRepository.measureScope(distinctIds, workspaceId);
            // Every id must resolve. If 3 ids are requested but only 2 documents are found, the
            // result is false whatever the word count.
            return size.resolvedDocuments() == distinctIds.size()
                    && size.words() <= properties.getSmallScopeWordThreshold();
        } catch (RuntimeException e) {
            // When the scope cannot be measured the relevance check is kept
            log.warn("RAG agentic pipeline: could not measure document scope, keeping the relevance check: {}", e.getMessage());
            return false;
        }
    }

    /**
     * One sub-question's outcome: its chunks, or the failure it threw. Keeping the failure as a
     * value lets every other sub-question's result survive one broken sub-question.
     */
    private record SubQuestionOutcome(List<RagDocumentChunk> chunks, Throwable failure) {
        /**
         * A successful outcome carries no failure, which is what countFailures and
         * rethrowUnexpectedFailure test for.
         */
        private static SubQuestionOutcome success(List<RagDocumentChunk> chunks) {
            return new SubQuestionOutcome(chunks, null);
        }

        /**
         * A failure carries an empty chunk list, so it adds nothing to the merged selection.
         */
        private static SubQuestionOutcome failure(Throwable failure) {
            return new SubQuestionOutcome(List.of(), failure);
        }
    }

    /**
     * Run every planned sub-question's {@link SubQuestionRetriever#retrieve} on the retrieval
     * executor and return the outcomes in plan order.
     *
     * <p>Tasks see a stop signal that is set when the caller cancels or when an authentication
     * failure (401/403) has been recorded. The first authentication failure cancels every task not
     * yet complete; a cancelled task resolves empty ({@link #await}). Unless the turn was stopped,
     * an unexpected failure is rethrown first, then the authentication failure.
     */
    private List<SubQuestionOutcome> fanOut(List<PlannedSubQuestion> subQuestions, String userPrompt, RetrievalRun run) {
        // One slot per fan-out, shared by all of its tasks; only the first authentication failure
        // is kept.
        AtomicReference<RagRetrievalException> authFailure = new AtomicReference<>();
        // Tasks get a copy of the run whose stop signal also trips on a recorded auth failure, so
        // tasks and retrievals not yet past their checks skip work.
        RetrievalRun taskRun = new RetrievalRun(run.scope(), run.aiSettings(), run.initiator(), run.progress(),
                () -> authFailure.get() != null || run.cancelled().getAsBoolean(), run.skipEvaluator());
        SearchProgress searchProgress = new SearchProgress(run.progress(), subQuestions.size());
        // Sent before any task is submitted, so the start message always precedes completion
        // updates.
        searchProgress.start();
        // The futures list keeps plan order, which the awaited outcomes and the later merge depend
        // on.
        List<CompletableFuture<List<RagDocumentChunk>>> futures = subQuestions.stream()
                .map(sq -> CompletableFuture.supplyAsync(
                        () -> retrieveUnlessStopped(sq, userPrompt, taskRun, authFailure),
                        retrievalExecutor))
                .toList();
        // Each completion, including a cancellation, checks for an auth failure and advances the
        // counter. Callbacks fired by the cancellations below would push the counter further, but
        // SearchProgress caps it at the total.
        futures.forEach(future -> future.whenComplete((chunks, error) -> {
            cancelAllIfAuthFailed(futures, authFailure);
            searchProgress.finishOne();
        }));
        // Joining each future in plan order blocks this thread until every task has completed,
        // failed or been cancelled.
        List<SubQuestionOutcome> outcomes = futures.stream().map(VisiRagAgenticPipelineService::await).toList();
        // Forces the counter to the total even if some completion callbacks have not run yet;
        // later callbacks then return early.
        searchProgress.finishAll();
        // Failures are only surfaced when the caller has not stopped the turn
        if (!run.cancelled().getAsBoolean()) {
            // Unexpected failures take precedence over the authentication failure when both
            // occurred.
            rethrowUnexpectedFailure(outcomes);
            rethrowAuthFailure(authFailure);
        }
        return outcomes;
    }

    /**
     * Runs one sub-question's retrieval unless the run is already stopped, recording the first
     * authentication failure it meets so the rest of the fan-out can be cancelled.
     */
    private List<RagDocumentChunk> retrieveUnlessStopped(PlannedSubQuestion subQuestion, String userPrompt,
                                      RetrievalRun run, AtomicReference<RagRetrievalException> authFailure) {
        // Tasks that start after a stop or an auth failure resolve empty without calling the
        // retriever.
        if (run.cancelled().getAsBoolean()) {
            return List.of();
        }
        try {
            return subQuestionRetriever.retrieve(subQuestion, userPrompt, run);
        } catch (RagRetrievalException e) {
            if (isAuthFailure(e)) {
                // compareAndSet keeps the first authentication failure, even when several tasks
                // hit one concurrently.
                authFailure.compareAndSet(null, e);
            }
            // The exception is rethrown, so this task's future fails and its outcome keeps the
            // error.
            throw e;
        }
    }

    /**
     * Cancels every task once an authentication failure has been recorded; cancelling a task that
     * has already completed has no effect.
     */
    private static void cancelAllIfAuthFailed(List<CompletableFuture<List<RagDocumentChunk>>> futures,
                                              AtomicReference<RagRetrievalException> authFailure) {
        if (authFailure.get() != null) {
            // CompletableFuture.cancel ignores the interrupt flag. A running task is not
            // interrupted; it keeps going until it finishes or checks the stop signal, and its
            // result is discarded.
            futures.forEach(future -> future.cancel(false));
        }
    }

    /**
     * Waits for one task. A cancelled task resolves empty; any other failure is unwrapped and kept
     * as the outcome.
     */
    private static SubQuestionOutcome await(CompletableFuture<List<RagDocumentChunk>> future) {
        try {
            // join throws CancellationException for a cancelled future and CompletionException for
            // any other failure.
            return SubQuestionOutcome.success(future.join());
        } catch (CancellationException e) {
            // A cancelled sub-question counts as an empty success, not as a failure, so it never
            // triggers the all-failed rethrow.
            return SubQuestionOutcome.success(List.of());
        } catch (CompletionException e) {
            return SubQuestionOutcome.failure(unwrap(e));
        }
    }

    /**
     * Strips {@link CompletionException} and {@link ExecutionException} wrappers down to the
     * underlying cause.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        // Unwrapping continues only while a cause exists:
        // CompletionException(ExecutionException(e)) yields e, and a wrapper with no cause is
        // returned itself.
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Rethrows the first failure that is not a {@link RagRetrievalException}, unchanged where it is
     * unchecked, rather than counting it as a retrieval failure.
     */
    private static void rethrowUnexpectedFailure(List<SubQuestionOutcome> outcomes) {
        for (SubQuestionOutcome outcome : outcomes) {
            Throwable failure = outcome.failure();
            // Retrieval errors are left for countFailures, which treats them as partial failures
            // rather than fatal ones.
            if (failure == null || failure instanceof RagRetrievalException) {
                continue;
            }
            // Only the first unexpected failure in plan order is thrown; any later ones are
            // dropped.
            throw asUnchecked(failure);
        }
    }

    private static void rethrowAuthFailure(AtomicReference<RagRetrievalException> authFailure) {
        RagRetrievalException failure = authFailure.get();
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * RuntimeExceptions pass through unchanged, Errors are thrown directly from here rather than
     * returned, and checked exceptions are wrapped in IllegalStateException.
     */
    private static RuntimeException asUnchecked(Throwable failure) {
        if (failure instanceof RuntimeException runtimeException) {
            return runtimeException;
        }
        if (failure instanceof Error error) {
            throw error;
        }
        return new IllegalStateException(failure);
    }

    /**
     * Counts sub-questions whose retrieval failed and sends a progress line per failure, so one
     * error degrades a single query rather than the whole request. Rethrows the last failure when
     * every sub-question failed.
     */
    private static int countFailures(List<SubQuestionOutcome> outcomes,
                                     Consumer<String> progress) {
        int total = outcomes.size();
        int failed = 0;
        RagRetrievalException lastFailure = null;
        for (SubQuestionOutcome outcome : outcomes) {
            // Only retrieval errors count; success outcomes, including cancelled tasks, have a
            // null failure and are skipped.
            if (!(outcome.failure() instanceof RagRetrievalException e)) {
                continue;
            }
            failed++;
            lastFailure = e;
            log.warn("RAG agentic pipeline: sub-question retrieval failed ({} of {}): {}", failed, total, e.getMessage());
            progress.accept(VisiProgressMessages.SEARCH_STEP_FAILED);
        }
        // For example, 2 failures out of 2 throws the second one. An empty outcome list has no
        // last failure, so nothing is thrown and 0 is returned.
        if (failed == total && lastFailure != null) {
            throw lastFailure;
        }
        return failed;
    }

    /**
     * An HTTP 401/403 from the provider is a credential problem, not a query problem.
     */
    private static boolean isAuthFailure(RagRetrievalException e) {
        // Only the direct cause is inspected. A 401 or 403 counts as an auth failure, while a
        // status such as 429, or a deeper cause, does not.
        if (e.getCause() instanceof RagApiResponseException rag) {
            int status = rag.getStatusCode();
            return status == 401 || status == 403;
        }
        return false;
    }

    private static long millisSince(long startNanos) {
        // Conversion truncates, so a stage shorter than one millisecond reports 0.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }

    /**
     * Reports the search stage's "n of total" counter as the fan-out advances. Synchronized and
     * monotonic, so a late completion callback never moves the counter backwards or past the total.
     */
    private static final class SearchProgress {

        private final Consumer<String> progress;
        private final int total;
        /**
         * Guarded by this object's monitor in finishOne and finishAll. start runs before any task
         * is submitted, so it cannot race with them.
         */
        private int finished;

        private SearchProgress(Consumer<String> progress, int total) {
            this.progress = progress;
            this.total = total;
        }

        private void start() {
            progress.accept(VisiProgressMessages.searching(0, total));
        }

        private synchronized void finishAll() {
            // Once the counter has reached the total, finishAll sends nothing, so the final "n of
            // n" line appears at most once.
            if (finished >= total) {
                return;
            }
            finished = total;
            // The counter is only shown when several searches run
            if (total > 1) {
                progress.accept(VisiProgressMessages.searching(finished, total));
            }
        }

        private synchronized void finishOne() {
            // Completions that arrive after finishAll, or after cancellation callbacks have used
            // up the count, are ignored, so the counter never exceeds the total.
            if (finished >= total) {
                return;
            }
            finished++;
            if (total > 1) {
                progress.accept(VisiProgressMessages.searching(finished, total));
            }
        }
    }
}
