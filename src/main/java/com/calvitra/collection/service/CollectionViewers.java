/*
 * Decides whether local files may be shared in a workspace, using the first settings source that
 * applies, and builds a CollectionViewer carrying that answer.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.domain.CollectionViewer;
import com.calvitra.llmconfig.service.CollectionsSettingsService;
import com.calvitra.llmconfig.service.LlmConfigModeService;
import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.repository.SystemAiSettingsRepository;
import com.calvitra.systemaisettings.service.GovLocalFileSharing;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CollectionViewers {
  private final CollectionsSettingsService collectionsSettingsService;
  private final SystemAiSettingsRepository systemAiSettingsRepository;
  private final LlmConfigModeService llmConfigModeService;
  private final GovLocalFileSharing govLocalFileSharing;

  public CollectionViewer of(int workspaceUserId, int workspaceId) {
    // The sharing flag is worked out on every call, not cached.
    return new CollectionViewer(workspaceUserId, localFileSharingAllowed(workspaceId));
  }

  public boolean localFileSharingAllowed(int workspaceId) {
    // Collections settings take precedence when they apply here. Otherwise a non-cloud deployment
    // uses the gov setting, and only cloud reaches the per-workspace lookup.
    if (collectionsSettingsService.appliesHere()) {
      return collectionsSettingsService.isLocalFileSharingEnabled();
    }
    if (!llmConfigModeService.isCloud()) {
      return govLocalFileSharing.isAllowed();
    }
    // Without workspace settings, sharing is allowed
    return systemAiSettingsRepository.findEnabledResolved(workspaceId)
        .map(SystemAiSettingsResolvedDto::getRagSettings)
        .map(RagSettings::isSharingEnabled)
        .orElse(true);
  }
}
