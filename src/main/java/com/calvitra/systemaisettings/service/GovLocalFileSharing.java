/*
 * Answers whether local file sharing is allowed by preferring a choice recorded in the latest
 * stored settings over the configured default.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.config.VisiChatDefaultProperties;
import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.repository.SystemAiSettingsRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Decides whether this deployment may use local file sharing: the choice recorded in the latest
 * stored settings if there is one, otherwise the installation default from
 * {@link VisiChatDefaultProperties}.
 */
@Component
@RequiredArgsConstructor
public class GovLocalFileSharing {

  private final SystemAiSettingsRepository repository;
  private final VisiChatDefaultProperties properties;

  /** True when local file sharing is allowed for this deployment. */
  public boolean isAllowed() {
    // orElseGet reads the properties only when there is no stored choice.
    return storedChoice()
        .orElseGet(() -> properties.getRag().sharingEnabledOrDefault());
  }

  /**
   * A stored row counts only when its sharing choice is marked as recorded; a row without one, or
   * no row at all, falls back to the default.
   */
  private Optional<Boolean> storedChoice() {
    return repository.findLatest(null)
        .map(SystemAiSettingsDto::getRagSettings)
        .filter(RagSettings::isSharingChoiceRecorded)
        .map(RagSettings::isSharingEnabled);
  }
}
