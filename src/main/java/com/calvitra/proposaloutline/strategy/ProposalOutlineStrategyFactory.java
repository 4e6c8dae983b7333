/*
 * Hands out the outline creation strategies: the dynamic (document-type aware) strategy the staged
 * pipeline uses, and the legacy AI strategy.
 */
package com.calvitra.proposaloutline.strategy;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProposalOutlineStrategyFactory {

    private final DynamicProposalOutlineStrategy dynamicStrategy;
    private final AIProposalOutlineStrategy aiStrategy;

    /** The document-type aware strategy. */
    public ProposalOutlineCreationStrategy getDynamicStrategy() {
        return dynamicStrategy;
    }

    /** The legacy classify-then-generate strategy. */
    public ProposalOutlineCreationStrategy getAIStrategy() {
        return aiStrategy;
    }
}
