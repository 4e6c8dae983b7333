package com.calvitra.visi.service;

import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.visi.dto.RetrievalScope;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Run-scoped inputs shared by the steps of one retrieval run.
 */
record RetrievalRun(
    RetrievalScope scope,
    SystemAiSettingsResolvedDto aiSettings,
    LlmCallInitiator initiator,
    Consumer<String> progress,
    BooleanSupplier cancelled,
    boolean skipEvaluator
) {
}
