/*
 * Declares Spring beans: a TransactionTemplate built on the platform transaction manager, and the
 * "proposal-outline" SSE flow. The flow binds OutlineSseEvent to the outline codec, the workspace
 * access policy and the standard durable policy. The codec and policy are injected as beans, so
 * both must be registered components.
 */
package com.calvitra.proposaloutline.sse;

import com.calvitra.sse.api.DurablePolicy;
import com.calvitra.sse.api.SseFlowDefinition;
import com.calvitra.sse.api.SseFlows;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Registers the {@code proposal-outline} flow and a {@link TransactionTemplate} bean.
 */
@Configuration
public class OutlineFlowConfiguration {
    public static final String FLOW_TYPE = "proposal-outline";
    public static final String RESOURCE_TYPE = "outline";

    @Bean
    public TransactionTemplate transactionTemplate(PlatformTransactionManager transactionManager) {
        return new TransactionTemplate(transactionManager);
    }

    @Bean
    public SseFlowDefinition<OutlineSseEvent> proposalOutlineFlow(
            SseFlows sseFlows,
            OutlineEventCodec codec,
            OutlineAccessPolicy accessPolicy
    ) {
        // Builder order follows the flow API: define by type, then events, codec, authorization
        // and durability, and build last.
        return sseFlows.define(FLOW_TYPE)
                .events(OutlineSseEvent.class)
                .codec(codec)
                .authorize(accessPolicy)
                .durable(DurablePolicy.standard())
                .build();
    }
}
