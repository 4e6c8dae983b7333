/*
 * Builds the thread pools that outline generation runs on: a fixed pool for parallel model
 * sub-calls, a bounded pool that runs and limits whole generations, and a single-thread scheduler
 * for heartbeats. Every thread is a daemon. The two pools get their threads from daemonThreads,
 * and each pool numbers its own threads. When the context closes, Spring calls each bean's named
 * destroy method. The sub-call pool and the scheduler use shutdown, which lets queued tasks still
 * run. The generation pool uses shutdownNow, which interrupts running tasks and drops queued ones.
 */
package com.calvitra.proposaloutline.config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Named executors and schedulers for the outline generator's parallel work.
 */
@Configuration
public class ProposalOutlineExecutorConfig {

    /**
     * Executor the generation flow uses to run independent model calls in parallel.
     */
    @Bean(name = "llmSubCallExecutor", destroyMethod = "shutdown")
    public ExecutorService llmSubCallExecutor(
            @Value("${proposal.outline.llm.max-concurrent-subcalls:6}") int maxConcurrentSubCalls) {
        // newFixedThreadPool has an unbounded queue, so sub-calls beyond maxConcurrentSubCalls
        // wait instead of being refused. A property value of zero or less makes bean creation fail
        // with IllegalArgumentException.
        return Executors.newFixedThreadPool(maxConcurrentSubCalls,
                daemonThreads("outline-llm-subcall-"));
    }

    /**
     * The bounded pool that runs generations off a caller's thread and caps how many run at once.
     * Its work queue is bounded, so a submission beyond it is refused rather than waiting
     * unboundedly. Threads are daemon so an in-flight run never holds the JVM open, and this pool
     * is shut down immediately ({@code destroyMethod = "shutdownNow"}) so shutdown is not delayed
     * by waiting out a slow model call.
     */
    @Bean(name = "outlineGenerationExecutor", destroyMethod = "shutdownNow")
    public ExecutorService outlineGenerationExecutor(
            @Value("${proposal.outline.llm.max-concurrent-generations:6}") int maxConcurrentGenerations,
            @Value("${proposal.outline.llm.generation-queue-capacity:12}") int queueCapacity) {
        // Core size equals max size, so the pool never grows past maxConcurrentGenerations. With
        // the defaults, 6 run and 12 wait, and the 19th concurrent submission gets
        // RejectedExecutionException from AbortPolicy. queueCapacity must be at least 1, or
        // ArrayBlockingQueue throws.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                maxConcurrentGenerations, maxConcurrentGenerations,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueCapacity),
                daemonThreads("outline-generation-"),
                new ThreadPoolExecutor.AbortPolicy());
        // Idle threads stay alive; false is already the default. Passing true would throw
        // IllegalArgumentException, because the keep-alive above is 0.
        executor.allowCoreThreadTimeOut(false);
        return executor;
    }

    private static ThreadFactory daemonThreads(String namePrefix) {
        // The counter is created on each call, so each pool's names start at 1, as in
        // outline-generation-1 and outline-generation-2. The counter is shared across that pool's
        // threads, and incrementAndGet keeps names unique under concurrent thread creation.
        AtomicInteger sequence = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, namePrefix + sequence.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Single background clock for outline heartbeats. Daemon so it never holds the JVM open.
     */
    @Bean(name = "outlineHeartbeatScheduler", destroyMethod = "shutdown")
    public ScheduledExecutorService outlineHeartbeatScheduler() {
        ThreadFactory threadFactory = runnable -> {
            // A fixed name is enough because the scheduler runs one thread at a time. If that
            // thread dies, its replacement reuses the name.
            Thread thread = new Thread(runnable, "outline-heartbeat");
            thread.setDaemon(true);
            return thread;
        };
        return Executors.newSingleThreadScheduledExecutor(threadFactory);
    }
}
