/*
 * Drives the polling phase of asynchronous scans without holding a thread per scan: each poll is a
 * task on a small scheduled pool, and a not-ready reply schedules the next poll one interval later.
 * The number of scans being polled at once is capped by vtapi.poll-inflight-limit; a scan over the
 * cap fails at once with VtApiOverloadedException.
 */
package com.calvitra.vtapi.service;

import com.calvitra.vtapi.client.VtApiClient;
import com.calvitra.vtapi.config.VtApiConfig;
import com.calvitra.vtapi.exception.VtApiOverloadedException;
import com.calvitra.vtapi.exception.VtApiPollTimeoutException;
import com.calvitra.vtapi.exception.VtApiStillProcessingException;
import com.calvitra.vtapi.model.ScanResult;
import com.calvitra.vtapi.model.SubmitAcknowledgement;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class VtApiPollScheduler {

    private final VtApiConfig config;
    private final VtApiClient client;
    private final ScheduledExecutorService scheduler;
    private final AtomicInteger inflight = new AtomicInteger();

    public VtApiPollScheduler(VtApiConfig config, VtApiClient client) {
        this.config = config;
        this.client = client;
        AtomicInteger threadNumber = new AtomicInteger();
        this.scheduler = Executors.newScheduledThreadPool(config.getPollSchedulerPoolSize(), runnable -> {
            Thread thread = new Thread(runnable, "vtapi-poll-" + threadNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Polls the submitted scan until it is final. The future completes with the result, or
     * exceptionally with the VtApiException that ended the polling.
     */
    public CompletableFuture<ScanResult> schedule(SubmitAcknowledgement submission) {
        String apiScanId = String.valueOf(submission.scanId());
        CompletableFuture<ScanResult> future = new CompletableFuture<>();
        if (inflight.incrementAndGet() > config.getPollInflightLimit()) {
            inflight.decrementAndGet();
            future.completeExceptionally(new VtApiOverloadedException(apiScanId, config.getPollInflightLimit()));
            return future;
        }
        future.whenComplete((result, throwable) -> inflight.decrementAndGet());
        long deadline = System.currentTimeMillis() + config.getPollMaxWaitSeconds() * 1000L;
        submit(apiScanId, deadline, future, 0);
        return future;
    }

    private void submit(String apiScanId, long deadline, CompletableFuture<ScanResult> future, long delayMillis) {
        try {
            scheduler.schedule(() -> pollOnce(apiScanId, deadline, future), delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            future.completeExceptionally(new VtApiOverloadedException(apiScanId, config.getPollInflightLimit()));
        }
    }

    private void pollOnce(String apiScanId, long deadline, CompletableFuture<ScanResult> future) {
        try {
            future.complete(client.pollResult(apiScanId));
        } catch (VtApiStillProcessingException stillProcessing) {
            if (System.currentTimeMillis() >= deadline) {
                future.completeExceptionally(new VtApiPollTimeoutException(apiScanId, config.getPollMaxWaitSeconds()));
                return;
            }
            log.debug("vtapi poll not ready, rescheduling: apiScanId={}", apiScanId);
            submit(apiScanId, deadline, future, config.getPollIntervalSeconds() * 1000L);
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
    }

    @PreDestroy
    void shutdown() {
        scheduler.shutdownNow();
    }
}
