package com.calvitra.systemaisettings.repository;

import static com.calvitra.documentstore.db.Tables.LLM_FLOW_SETTING;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Tuned per-flow settings of a (provider, model) pair in {@code llm_flow_setting}.
 */
@Repository
@RequiredArgsConstructor
public class LlmFlowSettingRepository {

    private final DSLContext dslContext;

    /** The tuned {@code max_output_tokens} of one (provider, model, flow), if a row holds one. */
    public Optional<Integer> findMaxOutputTokens(String provider, String model, String flowName) {
        return dslContext.select(LLM_FLOW_SETTING.MAX_OUTPUT_TOKENS)
                .from(LLM_FLOW_SETTING)
                .where(LLM_FLOW_SETTING.PROVIDER.eq(provider))
                .and(LLM_FLOW_SETTING.MODEL.eq(model))
                .and(LLM_FLOW_SETTING.FLOW_NAME.eq(flowName))
                .and(LLM_FLOW_SETTING.MAX_OUTPUT_TOKENS.isNotNull())
                .fetchOptional(LLM_FLOW_SETTING.MAX_OUTPUT_TOKENS);
    }
}
