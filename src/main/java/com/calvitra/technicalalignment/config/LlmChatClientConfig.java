/*
 * Provides the named executor that JSON repair work runs on: a fixed-size pool whose bounded queue
 * rejects extra work instead of letting it pile up.
 */
package com.calvitra.technicalalignment.config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LlmChatClientConfig {

    /**
     * Bounded pool of daemon threads for JSON repair work. Both the worker count and the
     * queue capacity are configurable. The bounded queue plus {@code AbortPolicy} is the
     * backpressure: new tasks are rejected when the queue is full.
     */
    @Bean(name = "jsonRepairExecutor", destroyMethod = "shutdownNow")
    public ExecutorService jsonRepairExecutor(
            @Value("${vt.llm.json-repair.workers:2}") int workers,
            @Value("${vt.llm.json-repair.queue-capacity:8}") int queueCapacity) {
        // Shared by every thread the factory creates, so names run json-repair-1, json-repair-2
        // and onward, including replacement threads.
        AtomicInteger sequence = new AtomicInteger();
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "json-repair-" + sequence.incrementAndGet());
            // Daemon threads do not keep the JVM alive. The bean's shutdownNow at context close
            // interrupts tasks still running.
            thread.setDaemon(true);
            return thread;
        };
        // Core equals maximum, so the pool never grows and the zero keep-alive has no effect. With
        // the defaults of 2 workers and 8 slots, a task submitted while 2 run and 8 wait throws
        // RejectedExecutionException. Both values must be at least 1, or construction fails.
        return new ThreadPoolExecutor(
                workers, workers,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueCapacity),
                threadFactory,
                new ThreadPoolExecutor.AbortPolicy());
    }
}
