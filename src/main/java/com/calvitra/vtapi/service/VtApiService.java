/*
 * Runs a scan against the VT API in two phases: a submit that returns a SubmitAcknowledgement with
 * a scan id, then polling until a result, a failure or the end of the configured wait. Text input
 * is first checked against the configured maximum length and converted into docx bytes, while
 * document bytes go straight to the client. The blocking path polls in pollUntilDone on the
 * caller's thread. The async path runs the submit on the injected executor and chains the future
 * returned by VtApiPollScheduler. Both paths report through recordOutcome, timed from a start
 * taken before any validation.
 */
package com.calvitra.vtapi.service;

import com.calvitra.vtapi.client.VtApiClient;
import com.calvitra.vtapi.config.VtApiConfig;
import com.calvitra.vtapi.exception.VtApiException;
import com.calvitra.vtapi.exception.VtApiInputTooLargeException;
import com.calvitra.vtapi.exception.VtApiInterruptedException;
import com.calvitra.vtapi.exception.VtApiOverloadedException;
import com.calvitra.vtapi.exception.VtApiPollTimeoutException;
import com.calvitra.vtapi.exception.VtApiProcessingException;
import com.calvitra.vtapi.exception.VtApiStillProcessingException;
import com.calvitra.vtapi.exception.VtApiSubmitException;
import com.calvitra.vtapi.exception.VtApiUnparseableInputException;
import com.calvitra.vtapi.model.ScanOptions;
import com.calvitra.vtapi.model.ScanResult;
import com.calvitra.vtapi.model.SubmitAcknowledgement;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Orchestrates docx build / submit / poll against the VT API. Returns normalized {@link ScanResult}
 * models and enforces the configured maximum text length. The synchronous variants ({@link #scanText},
 * {@link #scanDocument}) block the calling thread for the whole submit-to-final cycle. The
 * {@link #scanTextAsync}/{@link #scanDocumentAsync} variants return immediately; the polling phase is
 * handed to the {@link VtApiPollScheduler}.
 *
 * <p>Every scan emits a {@code vtapi.scan.duration} {@link Timer} sample tagged by {@code outcome}
 * (one of {@code success}, {@code submit-failed}, {@code timeout}, {@code unparseable},
 * {@code processing-error}, {@code interrupted}, {@code overloaded} or {@code input-too-large}) and logs
 * the scan duration at INFO on success or WARN on failure. The synchronous variants put the scan id on
 * the SLF4J {@code MDC} under {@code apiScanId} while polling.
 */
@Service
@Slf4j
public class VtApiService {

    /**
     * Converts the config's whole-second poll settings into the milliseconds used by the sleeper
     * and by System.currentTimeMillis.
     */
    private static final long MILLIS_PER_SECOND = 1000;
    /**
     * Fixed filename attached to every docx built from raw text, because that input has no name of
     * its own.
     */
    private static final String TEXT_SCAN_FILENAME = "input.docx";
    private static final String SCAN_TIMER = "vtapi.scan.duration";
    /**
     * The synchronous path uses this MDC key only while polling and removes it in a finally block,
     * so the id never stays on a reused thread.
     */
    private static final String MDC_API_SCAN_ID = "apiScanId";

    /** Outcome tag values emitted on the scan-duration timer. */
    public static final String SUBMIT_FAILED = "submit-failed";
    /**
     * recordOutcome also compares against this value to choose INFO logging, so every other tag
     * logs at WARN.
     */
    public static final String SUCCESS = "success";

    private final VtApiConfig config;
    private final VtApiClient client;
    private final TextToDocxConverter textToDocxConverter;
    private final MeterRegistry meterRegistry;
    /**
     * Runs only the async submit phase; once the scan is submitted, pollScheduler drives the
     * polling, not this executor.
     */
    private final Executor vtApiExecutor;
    private final VtApiPollScheduler pollScheduler;
    /**
     * Supplies the delay between polls in pollUntilDone; the package-private constructor lets
     * tests replace it.
     */
    private final Sleeper sleeper;

    /**
     * Constructor used by Spring; it wires a real-time sleeper, and the qualifier selects the
     * Executor bean named vtApiExecutor.
     */
    @Autowired
    public VtApiService(VtApiConfig config, VtApiClient client, TextToDocxConverter textToDocxConverter,
                        MeterRegistry meterRegistry, @Qualifier("vtApiExecutor") Executor vtApiExecutor,
                        VtApiPollScheduler pollScheduler) {
        this(config, client, textToDocxConverter, meterRegistry, vtApiExecutor, pollScheduler, Sleeper.realTime());
    }

    /** Test seam — lets unit tests substitute the sleeper used by the poll loop. */
    VtApiService(VtApiConfig config, VtApiClient client, TextToDocxConverter textToDocxConverter,
                 MeterRegistry meterRegistry, Executor vtApiExecutor, VtApiPollScheduler pollScheduler, Sleeper sleeper) {
        this.config = config;
        this.client = client;
        this.textToDocxConverter = textToDocxConverter;
        this.meterRegistry = meterRegistry;
        this.vtApiExecutor = vtApiExecutor;
        this.pollScheduler = pollScheduler;
        this.sleeper = sleeper;
    }

    public ScanResult scanText(String text) throws VtApiException {
        return scanText(text, ScanOptions.defaults());
    }

    /**
     * Blocks until the scan finishes. The length check runs before conversion, so oversized text
     * is rejected without building a document. Both local failures record their outcome with a
     * null scan id because nothing has been submitted yet. Example: with a maximum of 10, an
     * 11-character string records input-too-large and throws before any client call.
     */
    public ScanResult scanText(String text, ScanOptions options) throws VtApiException {
        long startNanos = System.nanoTime();
        int max = config.getMaxTextLength();
        // String.length() counts UTF-16 chars, and text exactly at the limit passes. Null text
        // fails here with a NullPointerException, and no outcome is recorded for it.
        if (text.length() > max) {
            recordOutcome(startNanos, "input-too-large", null);
            throw new VtApiInputTooLargeException(text.length(), max);
        }
        byte[] docxBytes;
        try {
            docxBytes = textToDocxConverter.convert(text);
        } catch (Docx4JException e) {
            // Convert failures don't have an apiScanId yet — they happen locally before submit.
            recordOutcome(startNanos, "submit-failed", null);
            throw new VtApiSubmitException("failed to build docx from input text", e);
        }
        // The lambda captures docxBytes, so it must stay effectively final; the timing of submit
        // and poll continues from the same startNanos.
        return scanWithTimer(startNanos, () -> client.submitDocument(docxBytes, TEXT_SCAN_FILENAME, true, options));
    }

    public ScanResult scanDocument(byte[] fileBytes, String filename) throws VtApiException {
        return scanDocument(fileBytes, filename, ScanOptions.defaults());
    }

    /**
     * Document bytes skip the length check and the conversion, so the timer covers only submit and
     * poll.
     */
    public ScanResult scanDocument(byte[] fileBytes, String filename, ScanOptions options) throws VtApiException {
        long startNanos = System.nanoTime();
        return scanWithTimer(startNanos, () -> client.submitDocument(fileBytes, filename, false, options));
    }

    /**
     * Non-blocking variant of {@link #scanText(String)}. Returns a future that resolves with the
     * result, or completes exceptionally with a {@link VtApiException} cause. The submit phase
     * (docx build + submit) runs on the {@code vtApiExecutor}; the polling phase is handed to
     * {@link VtApiPollScheduler}.
     */
    public CompletableFuture<ScanResult> scanTextAsync(String text) {
        return scanTextAsync(text, ScanOptions.defaults());
    }

    /**
     * startNanos is read on the caller's thread, so the recorded duration includes the time the
     * submit task waits in the executor queue.
     */
    public CompletableFuture<ScanResult> scanTextAsync(String text, ScanOptions options) {
        long startNanos = System.nanoTime();
        // thenCompose flattens the scheduler's future. A failure thrown in the submit phase skips
        // handoffToScheduler entirely, so its outcome has to be recorded where it is thrown.
        return CompletableFuture
                .supplyAsync(() -> submitTextPhase(text, options, startNanos), vtApiExecutor)
                .thenCompose(submission -> handoffToScheduler(submission, startNanos));
    }

    /** Non-blocking variant of {@link #scanDocument(byte[], String, ScanOptions)}. See {@link #scanTextAsync(String)}. */
    public CompletableFuture<ScanResult> scanDocumentAsync(byte[] fileBytes, String filename, ScanOptions options) {
        long startNanos = System.nanoTime();
        return CompletableFuture
                .supplyAsync(() -> submitDocumentPhase(fileBytes, filename, options, startNanos), vtApiExecutor)
                .thenCompose(submission -> handoffToScheduler(submission, startNanos));
    }

    private SubmitAcknowledgement submitDocumentPhase(byte[] fileBytes, String filename, ScanOptions options, long startNanos) {
        return submitOrRecord(() -> client.submitDocument(fileBytes, filename, false, options), startNanos);
    }

    /**
     * Repeats the checks in scanText but wraps each VtApiException in CompletionException, because
     * a Supplier cannot throw checked exceptions; callers reach the VtApiException through
     * getCause().
     */
    private SubmitAcknowledgement submitTextPhase(String text, ScanOptions options, long startNanos) {
        int max = config.getMaxTextLength();
        if (text.length() > max) {
            recordOutcome(startNanos, "input-too-large", null);
            throw new CompletionException(new VtApiInputTooLargeException(text.length(), max));
        }
        byte[] docxBytes;
        try {
            docxBytes = textToDocxConverter.convert(text);
        } catch (Docx4JException e) {
            recordOutcome(startNanos, "submit-failed", null);
            throw new CompletionException(new VtApiSubmitException("failed to build docx from input text", e));
        }
        return submitOrRecord(() -> client.submitDocument(docxBytes, TEXT_SCAN_FILENAME, true, options), startNanos);
    }

    /**
     * Tags every VtApiException from the submit call as submit-failed, then rethrows it wrapped so
     * the future completes exceptionally.
     */
    private SubmitAcknowledgement submitOrRecord(SubmitCall submitCall, long startNanos) {
        try {
            return submitCall.invoke();
        } catch (VtApiException e) {
            recordOutcome(startNanos, SUBMIT_FAILED, null);
            throw new CompletionException(e);
        }
    }

    /**
     * whenComplete records the final outcome whether the scheduler's future succeeds or fails. The
     * returned stage carries that same result or exception on to callers.
     */
    private CompletableFuture<ScanResult> handoffToScheduler(SubmitAcknowledgement submission, long startNanos) {
        String apiScanId = String.valueOf(submission.scanId());
        return pollScheduler.schedule(submission).whenComplete((result, throwable) ->
                recordOutcome(startNanos, outcomeFor(throwable), apiScanId));
    }

    /**
     * Futures usually deliver failures wrapped in CompletionException, so one layer is unwrapped
     * before the instanceof checks. Anything unmatched, including exceptions outside the VtApi
     * family, falls back to submit-failed. Example: a CompletionException whose cause is a
     * VtApiPollTimeoutException yields timeout.
     */
    private static String outcomeFor(Throwable throwable) {
        if (throwable == null) return SUCCESS;
        Throwable cause = (throwable instanceof CompletionException && throwable.getCause() != null)
                ? throwable.getCause() : throwable;
        if (cause instanceof VtApiPollTimeoutException) return "timeout";
        if (cause instanceof VtApiUnparseableInputException) return "unparseable";
        if (cause instanceof VtApiProcessingException) return "processing-error";
        if (cause instanceof VtApiInterruptedException) return "interrupted";
        if (cause instanceof VtApiOverloadedException) return "overloaded";
        return SUBMIT_FAILED;
    }

    /**
     * Any VtApiException from the submit call is recorded as submit-failed here before it is
     * rethrown, and it carries a null scan id.
     */
    private ScanResult scanWithTimer(long startNanos, SubmitCall submitCall) throws VtApiException {
        SubmitAcknowledgement submission;
        try {
            submission = submitCall.invoke();
        } catch (VtApiException e) {
            recordOutcome(startNanos, SUBMIT_FAILED, null);
            throw e;
        }

        String apiScanId = String.valueOf(submission.scanId());
        // The id is set only after submit succeeds, so it tags the polling logs and
        // recordOutcome's log line; both run before the finally block removes it.
        MDC.put(MDC_API_SCAN_ID, apiScanId);
        try {
            ScanResult result = pollUntilDone(submission);
            recordOutcome(startNanos, SUCCESS, apiScanId);
            return result;
        } catch (VtApiPollTimeoutException e) {
            // Java requires these narrower catches to come before the general VtApiException one,
            // and each picks its own outcome tag.
            recordOutcome(startNanos, "timeout", apiScanId);
            throw e;
        } catch (VtApiUnparseableInputException e) {
            recordOutcome(startNanos, "unparseable", apiScanId);
            throw e;
        } catch (VtApiProcessingException e) {
            recordOutcome(startNanos, "processing-error", apiScanId);
            throw e;
        } catch (VtApiInterruptedException e) {
            recordOutcome(startNanos, "interrupted", apiScanId);
            throw e;
        } catch (VtApiOverloadedException e) {
            recordOutcome(startNanos, "overloaded", apiScanId);
            throw e;
        } catch (VtApiException e) {
            // Any other failure while fetching the result.
            recordOutcome(startNanos, SUBMIT_FAILED, apiScanId);
            throw e;
        } finally {
            // Runs on success and on every failure, so the id never carries over to the next task
            // on a pooled thread.
            MDC.remove(MDC_API_SCAN_ID);
        }
    }

    private void recordOutcome(long startNanos, String outcome, String apiScanId) {
        // nanoTime is monotonic, so this duration cannot be skewed by wall-clock changes, unlike
        // the polling deadline.
        long durationNanos = System.nanoTime() - startNanos;
        // Micrometer returns the existing meter when the name and tags already match, so each
        // outcome reuses a single timer across scans.
        Timer.builder(SCAN_TIMER)
                .tag("outcome", outcome)
                .register(meterRegistry)
                .record(durationNanos, TimeUnit.NANOSECONDS);
        // Integer division truncates; for example, 1,999,999 ns logs as 1 ms.
        long durationMillis = durationNanos / 1_000_000L;
        if (SUCCESS.equals(outcome)) {
            log.info("vtapi scan complete: apiScanId={}, durationMs={}, outcome={}", apiScanId, durationMillis, outcome);
        } else {
            log.warn("vtapi scan failed: apiScanId={}, durationMs={}, outcome={}", apiScanId, durationMillis, outcome);
        }
    }

    /**
     * Polls once straight away, then after each not-ready reply checks a wall-clock deadline and
     * sleeps one interval. Example: with a 5 s interval and a 30 s wait, and instant replies,
     * polls run at 0, 5, …, 30 s, and the seventh reply triggers the timeout. Because the deadline
     * is checked only between polls, the loop can end up to one interval plus one poll past it.
     */
    private ScanResult pollUntilDone(SubmitAcknowledgement submission) throws VtApiException {
        String apiScanId = String.valueOf(submission.scanId());
        long intervalMillis = config.getPollIntervalSeconds() * MILLIS_PER_SECOND;
        long deadline = System.currentTimeMillis() + config.getPollMaxWaitSeconds() * MILLIS_PER_SECOND;

        while (true) {
            try {
                // Any exception other than VtApiStillProcessingException leaves the loop at once
                // and reaches the catches in scanWithTimer.
                return client.pollResult(apiScanId);
            } catch (VtApiStillProcessingException stillProcessing) {
                if (System.currentTimeMillis() >= deadline) {
                    throw new VtApiPollTimeoutException(apiScanId, config.getPollMaxWaitSeconds());
                }
                log.info("vtapi poll not ready, retrying: apiScanId={}", apiScanId);
                try {
                    sleeper.sleep(intervalMillis);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // code further up the stack can still see it.
                    Thread.currentThread().interrupt();
                    throw new VtApiInterruptedException(apiScanId, ie);
                }
            }
        }
    }

    /**
     * Lets the submit lambdas throw the checked VtApiException, which java.util.function.Supplier
     * does not allow.
     */
    @FunctionalInterface
    private interface SubmitCall {
        SubmitAcknowledgement invoke() throws VtApiException;
    }
}
