package com.calvitra.visi.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The thread pools Visi works on: "visiTaskExecutor" for the asynchronous chat turns and background
 * titles (@Async), "visiRetrievalExecutor" for the parallel sub-question searches of a RAG turn
 * (a full pool runs a search on the caller's thread rather than dropping it), and
 * "visiGraphicExecutor" for graphic turns (a full pool refuses the turn, which is then answered
 * with a capacity error).
 */
@Configuration
public class VisiExecutorConfig {

    @Bean(name = "visiTaskExecutor")
    public ThreadPoolTaskExecutor visiTaskExecutor() {
        return executor("visi-task-", 8, 32, 200, new ThreadPoolExecutor.AbortPolicy());
    }

    @Bean(name = "visiRetrievalExecutor")
    public Executor visiRetrievalExecutor() {
        return executor("visi-retrieval-", 4, 16, 64, new ThreadPoolExecutor.CallerRunsPolicy());
    }

    @Bean(name = "visiGraphicExecutor")
    public Executor visiGraphicExecutor() {
        return executor("visi-graphic-", 4, 8, 16, new ThreadPoolExecutor.AbortPolicy());
    }

    private static ThreadPoolTaskExecutor executor(String prefix, int core, int max, int queue,
                                                   java.util.concurrent.RejectedExecutionHandler onFull) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(core);
        executor.setMaxPoolSize(max);
        executor.setQueueCapacity(queue);
        executor.setThreadNamePrefix(prefix);
        executor.setRejectedExecutionHandler(onFull);
        executor.initialize();
        return executor;
    }
}
