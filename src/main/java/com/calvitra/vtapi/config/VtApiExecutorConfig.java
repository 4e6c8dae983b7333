package com.calvitra.vtapi.config;

import java.util.concurrent.Executor;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The executor that runs the submit phase of asynchronous scans and the store steps of rescans
 * (bean "vtApiExecutor"), sized by vtapi.executor-*.
 */
@Configuration
@RequiredArgsConstructor
public class VtApiExecutorConfig {

    private final VtApiConfig vtApiConfig;

    @Bean(name = "vtApiExecutor")
    public Executor vtApiExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(vtApiConfig.getExecutorCoreSize());
        executor.setMaxPoolSize(vtApiConfig.getExecutorMaxSize());
        executor.setQueueCapacity(vtApiConfig.getExecutorQueueCapacity());
        executor.setThreadNamePrefix("vtapi-");
        executor.initialize();
        return executor;
    }
}
