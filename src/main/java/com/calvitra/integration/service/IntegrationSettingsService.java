/*
 * Reports whether each integration is enabled and switches the stored enabled flag for SAM.gov and
 * Find a Tender, while subclasses supply the storage lookups and writes through hooks.
 * getIntegrationStatus reads each settings row through the find hooks and decodes it with the
 * matching mapper; a missing row counts as false. The PIEE flag comes from injected configuration,
 * not storage. Each update method loads the row or throws, decodes its JSON settings, sets the
 * flag, re-encodes it, stamps the time and current user, and then passes the row to the write
 * hook. isFindATenderAvailable gates Find a Tender both when reading and when enabling.
 */
package com.calvitra.integration.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.common.ContextManagerService;
import com.calvitra.config.PieeSettings;
import com.calvitra.documentstore.db.tables.pojos.EbuySettings;
import com.calvitra.documentstore.db.tables.pojos.FindATenderSettings;
import com.calvitra.documentstore.db.tables.pojos.SamGovSettings;
import com.calvitra.ebuy.mapper.EbuySettingsMapper;
import com.calvitra.findatender.exception.FindATenderUnavailableException;
import com.calvitra.findatender.mapper.FindATenderSettingsMapper;
import com.calvitra.integration.dto.EbuyIntegration;
import com.calvitra.integration.dto.EnabledIntegration;
import com.calvitra.integration.dto.IntegrationSettingsResponse;
import com.calvitra.integration.dto.IntegrationStatusResponse;
import com.calvitra.integration.dto.IntegrationWithEmailSettingsResponse;
import com.calvitra.integration.exception.IntegrationSettingsNotFoundException;
import com.calvitra.samgov.mapper.SamGovSettingsMapper;

import java.time.LocalDateTime;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

/**
 * Base class holding the environment-agnostic logic for integration settings:
 * the {@link IntegrationStatusResponse} fanout and the enable/disable mutators for
 * SAM.gov and Find a Tender.
 *
 * <p>Environment-specific variation — eBuy enable, admin email, the settings
 * responses and settings storage — is isolated behind abstract hooks.
 */
@Slf4j
public abstract class IntegrationSettingsService {

  /**
   * Held so getUsername can read the current user for the updatedBy stamp; protected so subclasses
   * can reach it too.
   */
  protected final ContextManagerService contextManagerService;

  private final PieeSettings pieeSettings;

  protected IntegrationSettingsService(
      ContextManagerService contextManagerService, PieeSettings pieeSettings) {
    this.contextManagerService = contextManagerService;
    this.pieeSettings = pieeSettings;
  }

  /**
   * Each integration is resolved on its own. For example, with no SAM.gov row and an available
   * Find a Tender whose stored flag is true, samGov is false and findATender is true. If Find a
   * Tender is unavailable, it reports false without reading storage.
   */
  public IntegrationStatusResponse getIntegrationStatus() {
    var samGovRecord = findSamGovSettings();
    Boolean samGovEnabled =
        samGovRecord.isEmpty()
            ? Boolean.FALSE
            : SamGovSettingsMapper.toDomain(samGovRecord.get()).getEnabled();

    Boolean findATenderEnabled =
        isFindATenderAvailable() ? readFindATenderEnabled() : Boolean.FALSE;

    var ebuyRecord = findEbuySettings();
    Boolean ebuyEnabled =
        ebuyRecord.isEmpty()
            ? Boolean.FALSE
            : EbuySettingsMapper.toDomain(ebuyRecord.get()).getEbuyEnabled();

    // PIEE status is taken from configuration and has no update method here, so it can't be
    // switched through this service.
    var piee = EnabledIntegration.builder().enabled(pieeSettings.isEnabled()).build();

    return IntegrationStatusResponse.builder()
        .samGov(EnabledIntegration.builder().enabled(samGovEnabled).build())
        .ebuy(EnabledIntegration.builder().enabled(ebuyEnabled).build())
        .findATender(EnabledIntegration.builder().enabled(findATenderEnabled).build())
        .piee(piee)
        .build();
  }

  public abstract IntegrationSettingsResponse getIntegrationSettings()
      throws com.fasterxml.jackson.core.JsonProcessingException;

  public abstract IntegrationWithEmailSettingsResponse getIntegrationWithEmailSettings();

  /**
   * rollbackFor = Exception.class makes checked exceptions such as JsonProcessingException roll
   * back the transaction too, which Spring's default of rolling back only on unchecked exceptions
   * would not do.
   */
  @Transactional(rollbackFor = Exception.class)
  public EnabledIntegration updateSamGovEnabled(boolean enabled)
      throws com.fasterxml.jackson.core.JsonProcessingException {
    // Captured for the updatedBy audit column set on the row below.
    var username = getUsername();
    var samGovDbSettings =
        findSamGovSettings()
            .orElseThrow(
                () -> new IntegrationSettingsNotFoundException("SAM.gov settings not found"));

    // The whole settings JSON is rebuilt from the decoded domain object, so any other stored
    // fields are written back as the mapper reads and writes them, not copied verbatim.
    var javaObject = SamGovSettingsMapper.toDomain(samGovDbSettings);
    javaObject.setEnabled(enabled);
    samGovDbSettings.setSettings(SamGovSettingsMapper.toJsonb(javaObject));
    samGovDbSettings.setUpdatedAt(LocalDateTime.now());
    samGovDbSettings.setUpdatedBy(username);

    // The returned value echoes the requested flag rather than re-reading the row after the write.
    updateSamGovSettings(samGovDbSettings);
    return EnabledIntegration.builder().enabled(enabled).build();
  }

  @Transactional(rollbackFor = Exception.class)
  public EnabledIntegration updateFindATenderEnabled(boolean enabled)
      throws com.fasterxml.jackson.core.JsonProcessingException {
    // Only enabling is refused when Find a Tender is unavailable, so a stored true can still be
    // cleared. The check runs before the lookup, so enabling in an unavailable environment throws
    // FindATenderUnavailableException even when no row exists.
    if (enabled && !isFindATenderAvailable()) {
      throw new FindATenderUnavailableException();
    }
    var username = getUsername();
    var settings =
        findFindATenderSettings()
            .orElseThrow(
                () -> new IntegrationSettingsNotFoundException("Find a Tender settings not found"));

    var javaObject = FindATenderSettingsMapper.toDomain(settings);
    javaObject.setEnabled(enabled);
    settings.setSettings(FindATenderSettingsMapper.toJsonb(javaObject));
    settings.setUpdatedAt(LocalDateTime.now());
    settings.setUpdatedBy(username);

    updateFindATenderSettings(settings);
    return EnabledIntegration.builder().enabled(enabled).build();
  }

  public abstract EbuyIntegration updateEbuyEnabled(boolean enabled)
      throws com.fasterxml.jackson.core.JsonProcessingException;

  public abstract EbuyIntegration updateEbuyAdminEmail(String adminEmailAddress)
      throws com.fasterxml.jackson.core.JsonProcessingException;

  /**
   * Whether Find a Tender is available in this environment. Defaults to true; subclasses may
   * override.
   */
  protected boolean isFindATenderAvailable() {
    return true;
  }

  /**
   * Read the stored Find a Tender {@code enabled} flag, defaulting to {@code false} when no row
   * exists. Callers gate this on {@link #isFindATenderAvailable()}.
   */
  protected Boolean readFindATenderEnabled() {
    return findFindATenderSettings()
        .map(settings -> FindATenderSettingsMapper.toDomain(settings).getEnabled())
        .orElse(Boolean.FALSE);
  }

  /**
   * Depends on the caller's context from contextManagerService, so the update methods need a
   * context with a username.
   */
  protected String getUsername() {
    return contextManagerService.getContext().getUsername();
  }

  // --- Hooks implemented per-environment ---
  protected abstract void updateSamGovSettings(SamGovSettings settings);

  /**
   * Called inside the transactional update methods after the row's settings, updatedAt and
   * updatedBy are set, so a failure here rolls back that update.
   */
  protected abstract void updateFindATenderSettings(FindATenderSettings settings);

  /**
   * For all three lookups, an empty Optional means no stored row: status reads treat it as false,
   * while the update methods throw IntegrationSettingsNotFoundException.
   */
  protected abstract Optional<SamGovSettings> findSamGovSettings();

  protected abstract Optional<EbuySettings> findEbuySettings();

  protected abstract Optional<FindATenderSettings> findFindATenderSettings();
}
