/*
 * Turns the vt.llm.visi-chat.default.* properties into a SystemAiSettingsResolvedDto. The GenAI
 * block and the RAG block are each filled only when their own presence check passes. The two
 * checks are independent, so configuration may manage GenAI, RAG, both or neither. At startup
 * validate() checks the GenAI provider settings and logs which connections are config-managed.
 * buildResolved then reads the same properties on every call, and the GenAI ones are wrapped in a
 * fresh DeploymentProviderSettings each time the helper is used.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.config.VisiChatDefaultProperties;
import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Builds the Visi Chat connection settings that come from deployment configuration
 * ({@code vt.llm.visi-chat.default.*}) as resolved system AI settings.
 *
 * <p>The GenAI connection is config-managed when a framework is set; the RAG connection
 * is config-managed when a RAG endpoint is set. The on/off state of both is the
 * {@code visiChatEnabled} decision supplied by the caller.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiChatConfigLockService {

    /**
     * Passed to DeploymentProviderSettings as the property prefix for the GenAI fields it is
     * handed.
     */
    private static final String PREFIX = "vt.llm.visi-chat.default";
    private final VisiChatDefaultProperties properties;

    /**
     * Runs once after injection. An exception thrown from the provider validation aborts bean
     * creation, so a bad GenAI configuration stops startup instead of surfacing on first use. Only
     * the GenAI block is validated; the RAG block is only logged.
     */
    @PostConstruct
    void validate() {
        if (isGenAiManagedByConfig()) {
            deploymentProvider().validate();
            AiFramework framework = deploymentProvider().parseFramework();
            log.info("Visi Chat GenAI connection is managed by configuration (framework={}); "
                            + "connection details come from config, override the DB and are read-only in the "
                            + "UI. The on/off decision stays with the customer: on-prem follows the "
                            + "administrator's Visi Chat switch, cloud the per-workspace setting.",
                    framework);
        }
        if (isRagManagedByConfig()) {
            log.info("Visi Chat RAG connection is managed by configuration (endpoint={}); "
                            + "connection details come from config, override the DB and are read-only in the "
                            + "UI. Collections follow the Visi Chat on/off decision: on-prem the "
                            + "administrator's switch, cloud the per-workspace setting.",
                    properties.getRag().getEndpoint());
        }
    }

    /**
     * @return true when a Visi Chat genAI provider is set by vt.llm.visi-chat.default.*.
     */
    public boolean isGenAiManagedByConfig() {
        // A framework that is null or only whitespace counts as unset, so a value of "  " leaves
        // GenAI to the database settings.
        return properties.getFramework() != null && !properties.getFramework().isBlank();
    }

    /**
     * @return true when a RAG endpoint is set by vt.llm.visi-chat.default.rag.*.
     */
    public boolean isRagManagedByConfig() {
        // A missing rag section and a blank endpoint both count as unset. A snippet count or
        // sharing flag alone does not make RAG config-managed.
        return properties.getRag() != null
                && properties.getRag().getEndpoint() != null
                && !properties.getRag().getEndpoint().isBlank();
    }

    /**
     * Builds the resolved settings from deployment configuration with Visi Chat enabled.
     *
     * @param defaultSnippetCount the snippet count used when
     *        {@code vt.llm.visi-chat.default.rag.snippet-count} is unset
     * @return the populated resolved settings
     */
    public SystemAiSettingsResolvedDto buildResolved(int defaultSnippetCount) {
        return buildResolved(defaultSnippetCount, true);
    }

    /**
     * Builds the resolved settings from deployment configuration. The GenAI block is
     * populated when GenAI is config-managed, the RAG block when RAG is config-managed.
     *
     * @param defaultSnippetCount the snippet count used when
     *        {@code vt.llm.visi-chat.default.rag.snippet-count} is unset
     * @param visiChatEnabled the on/off state applied to both the GenAI and the RAG connection
     * @return the populated resolved settings
     */
    public SystemAiSettingsResolvedDto buildResolved(int defaultSnippetCount, boolean visiChatEnabled) {
        // When neither block is config-managed, the result carries only the default snippet count.
        // Flags such as enabled keep whatever the DTO starts with.
        SystemAiSettingsResolvedDto resolved = new SystemAiSettingsResolvedDto();
        if (isGenAiManagedByConfig()) {
            AiFramework framework = deploymentProvider().parseFramework();
            resolved.setFramework(framework);
            // The caller's on/off decision is copied as given. Configuration supplies the
            // connection details but never decides whether Visi Chat runs.
            resolved.setEnabled(visiChatEnabled);
            resolved.setStreaming(properties.isStreamingEnabled());
            resolved.setSettings(buildSettingsForFramework(framework));
            resolved.setGenAiManagedByConfig(true);
        }
        if (isRagManagedByConfig()) {
            resolved.setRagEnabled(visiChatEnabled);
            RagSettings rag = new RagSettings();
            rag.setEndpoint(properties.getRag().getEndpoint());
            // The configured value wins over the argument. With snippet-count 8 and a default of 5
            // the count is 8; with snippet-count unset it is 5.
            int count = properties.getRag().getSnippetCount() != null
                    ? properties.getRag().getSnippetCount()
                    : defaultSnippetCount;
            rag.setRetrievalSnippetCount(count);
            rag.setSharingEnabled(properties.getRag().sharingEnabledOrDefault());
            resolved.setRagSettings(rag);
            resolved.setRagManagedByConfig(true);
        }
        // Set whether or not RAG is config-managed, so callers always see the fallback count.
        resolved.setDefaultRetrievalSnippetCount(defaultSnippetCount);
        return resolved;
    }

    private AiSettings buildSettingsForFramework(AiFramework framework) {
        return deploymentProvider().build(framework);
    }

    /**
     * Built anew from the current properties on each call, and nothing is cached. validate and
     * buildResolved each call this twice.
     */
    private DeploymentProviderSettings deploymentProvider() {
        return new DeploymentProviderSettings(
                PREFIX,
                properties.getFramework(),
                properties.getEndpoint(),
                properties.getModel(),
                properties.getApiKey());
    }
}
