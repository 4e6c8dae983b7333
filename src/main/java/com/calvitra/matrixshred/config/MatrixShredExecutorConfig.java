/*
 * Builds the two pools Matrix Shred runs on: one for builds, sized by matrix-shred.max-concurrent-builds
 * (the scheduler claims no more builds than that, and a worker pulls in the next build from its own
 * thread before it ends, so that hand-over waits in the queue), and a small bounded one for Excel
 * exports, which refuses work when full so the export service can report it.
 */
package com.calvitra.matrixshred.config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MatrixShredExecutorConfig {

    @Bean(name = "matrixShredExecutor", destroyMethod = "shutdown")
    public ExecutorService matrixShredExecutor(MatrixShredProperties properties) {
        int builds = properties.getMaxConcurrentBuilds();
        return new ThreadPoolExecutor(builds, builds, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), daemonThreads("matrix-shred-build-"));
    }

    @Bean(name = "matrixShredExportExecutor", destroyMethod = "shutdown")
    public ExecutorService matrixShredExportExecutor(
            @Value("${matrix-shred.export.max-concurrent:2}") int maxConcurrent,
            @Value("${matrix-shred.export.queue-capacity:4}") int queueCapacity) {
        return new ThreadPoolExecutor(maxConcurrent, maxConcurrent, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueCapacity), daemonThreads("matrix-shred-export-"),
                new ThreadPoolExecutor.AbortPolicy());
    }

    private static ThreadFactory daemonThreads(String namePrefix) {
        AtomicInteger sequence = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, namePrefix + sequence.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
