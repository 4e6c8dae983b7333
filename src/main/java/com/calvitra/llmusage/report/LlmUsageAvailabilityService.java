/*
 * Decides whether the AI Usage view is offered and how it is presented. It answers from the
 * feature gate, the report service's retained-usage check, the report properties and the caller's
 * workspace visibility. Nothing is cached, so each call reads all four sources again.
 */
package com.calvitra.llmusage.report;

import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmusage.report.dto.LlmUsageAvailabilityDto;
import com.calvitra.llmusage.store.LlmUsageProperties;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Whether the AI Usage view should be offered and which presentation it gets.
 *
 * <p>It is offered when some AI feature is configured, as read off the feature gate: Visi Chat
 * through whether it is offered, every other feature through whether it is available.
 */
@Service
@RequiredArgsConstructor
public class LlmUsageAvailabilityService {
    private final LlmFeatureGate llmFeatureGate;
    private final LlmUsageReportService llmUsageReportService;
    private final LlmUsageProperties llmUsageProperties;

    public LlmUsageAvailabilityDto getAvailability() {
        // The flags go in the DTO's constructor order: any AI feature configured, retained usage
        // exists, the show-details setting, and whether the caller can see the workspace.
        return new LlmUsageAvailabilityDto(
                isAnyAiFeatureConfigured(),
                llmUsageReportService.hasRetainedUsage(),
                llmUsageProperties.getReport().isShowDetails(),
                LlmUsageCaller.canSeeWorkspace());
    }

    private boolean isAnyAiFeatureConfigured() {
        // The check short-circuits. If Visi Chat is offered, no other feature is asked about.
        // VISI_CHAT is filtered out of the stream because it is judged only by isVisiChatOffered
        // and never by isAvailable.
        return llmFeatureGate.isVisiChatOffered()
                || Arrays.stream(LlmFeature.values())
                        .filter(feature -> feature != LlmFeature.VISI_CHAT)
                        .anyMatch(llmFeatureGate::isAvailable);
    }
}
