/*
 * Looks up the readability statistics configuration for the workspace of the current request
 * context. The service keeps no state of its own and passes the workspace id straight to the
 * repository.
 */
package com.calvitra.settings.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.settings.dto.ReadabilityConfiguration;
import com.calvitra.settings.repository.ReadabilityConfigurationRepository;

import org.springframework.stereotype.Service;

@Service
public class ReadabilityConfigurationService {

    private final ContextManagerService contextManagerService;
    private final ReadabilityConfigurationRepository readabilityConfigurationRepository;

    public ReadabilityConfigurationService(ContextManagerService contextManagerService, ReadabilityConfigurationRepository readabilityConfigurationRepository) {
        this.contextManagerService = contextManagerService;
        this.readabilityConfigurationRepository = readabilityConfigurationRepository;
    }

    /**
     * Gets the readability statistics configuration for the current workspace.
     */
    public ReadabilityConfiguration getReadabilityConfiguration() {
        // The workspace comes from the context, not from a parameter, so callers read only the
        // configuration of the workspace they are acting in.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return this.readabilityConfigurationRepository.getReadabilityConfiguration(workspaceId);
    }
}
