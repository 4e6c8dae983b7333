/*
 * Resolves the RAG endpoint and the retrieval snippet count for on-premise deployments by checking
 * sources in a fixed order. In gov mode both values come straight from the system AI settings
 * repository. Otherwise, when RAG is managed by config, the configured defaults win. Failing both,
 * the stored collections settings are used.
 */
package com.calvitra.rag.service;

import com.calvitra.common.condition.OnPremiseModeCondition;
import com.calvitra.llmconfig.model.StoredCollectionsSettings;
import com.calvitra.llmconfig.repository.CollectionsSettingsRepository;
import com.calvitra.llmconfig.service.LlmConfigModeService;
import com.calvitra.systemaisettings.config.VisiChatDefaultProperties;
import com.calvitra.systemaisettings.repository.SystemAiSettingsRepository;
import com.calvitra.systemaisettings.service.VisiChatConfigLockService;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * OnPremise-specific RAG API service implementation.
 */
@Service
@Conditional(OnPremiseModeCondition.class)
@RequiredArgsConstructor
public class RagApiOnPremService implements RagApiServiceInterface {

    private final SystemAiSettingsRepository systemAiSettingsRepository;
    private final CollectionsSettingsRepository collectionsSettingsRepository;
    private final LlmConfigModeService llmConfigModeService;
    private final VisiChatConfigLockService configLock;
    private final VisiChatDefaultProperties visiChatDefaultProperties;

    /**
     * Last-resort snippet count, 15 unless the property overrides it; used when neither source
     * below supplies a value.
     */
    @Value("${vt.llm.visi-chat.default.rag.snippet-count:15}")
    private Integer defaultRetrievalSnippetCount;

    @Override
    public Optional<String> getRagEndpoint() {
        if (llmConfigModeService.isGovMode()) {
            return systemAiSettingsRepository.getRagEndpoint();
        }
        var stored = collectionsSettingsRepository.find();
        if (configLock.isRagManagedByConfig()) {
            // With no stored row the feature counts as switched on, so a config-managed install
            // serves the default endpoint until a row with enabled false exists.
            boolean switchedOn = stored.map(StoredCollectionsSettings::enabled).orElse(true);
            return switchedOn
                ? Optional.of(visiChatDefaultProperties.getRag().getEndpoint())
                : Optional.empty();
        }
        // An absent row, a disabled row or a blank endpoint all give empty; for example, an
        // enabled row with endpoint "  " yields no endpoint.
        return stored.filter(StoredCollectionsSettings::enabled)
            .map(StoredCollectionsSettings::endpoint)
            .filter(endpoint -> !endpoint.isBlank());
    }

    @Override
    public Optional<Integer> getRetrievalSnippetCount() {
        if (llmConfigModeService.isGovMode()) {
            return systemAiSettingsRepository.getRetrievalSnippetCount();
        }
        // When config manages RAG, the stored row is never read for the count, even if it holds a
        // value.
        Integer configured = configLock.isRagManagedByConfig()
            ? visiChatDefaultProperties.getRag().getSnippetCount()
            : collectionsSettingsRepository.find()
                .map(StoredCollectionsSettings::retrievalSnippetCount)
                .orElse(null);
        // A null from either source falls back to the property default; for example, a stored row
        // with a null count gives 15 under the default setting.
        return Optional.ofNullable(configured != null ? configured : defaultRetrievalSnippetCount);
    }
}
