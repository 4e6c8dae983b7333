package com.calvitra.nextgen.config;

import com.calvitra.nextgen.domain.OpportunityDataSource;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The opportunity data sources the CSV ingest reads, one bean per source named as the ingest names
 * it ("sam", settings under opportunity.datasource.sam), and the pool that runs business alignment
 * profile saves: a full pool refuses the save, which the caller reports as unavailable.
 */
@Configuration
public class NextgenConfig {

    @Bean(name = "sam")
    @ConfigurationProperties("opportunity.datasource.sam")
    public OpportunityDataSource samOpportunityDataSource() {
        return new OpportunityDataSource();
    }

    @Bean(name = "businessAlignmentSaveExecutor")
    public Executor businessAlignmentSaveExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(4);
        executor.setQueueCapacity(16);
        executor.setThreadNamePrefix("business-alignment-save-");
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        executor.initialize();
        return executor;
    }
}
