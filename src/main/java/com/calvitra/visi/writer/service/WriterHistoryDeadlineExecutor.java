package com.calvitra.visi.writer.service;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * The bounded worker pool that writer chat-history transactions run on, so a caller can stop
 * waiting at its deadline while the work finishes or fails on its own. When the pool and its queue
 * are full, a submission is refused with {@link RejectedExecutionException} rather than queued
 * without bound.
 */
@Component
public class WriterHistoryDeadlineExecutor {

    static final int THREADS = 4;
    static final int QUEUE_CAPACITY = 64;

    private final ThreadPoolExecutor pool;

    public WriterHistoryDeadlineExecutor() {
        AtomicInteger counter = new AtomicInteger();
        this.pool = new ThreadPoolExecutor(THREADS, THREADS, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(QUEUE_CAPACITY),
                runnable -> {
                    Thread thread = new Thread(runnable, "writer-history-" + counter.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
        pool.allowCoreThreadTimeOut(true);
    }

    public <T> Future<T> submit(Callable<T> work) {
        return pool.submit(work);
    }

    @PreDestroy
    void shutdown() {
        pool.shutdownNow();
    }
}
