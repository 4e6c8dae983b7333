/*
 * Backs the base class's storage hooks with the on-premise repositories and its Find a Tender
 * availability check with FindATenderAvailability. getIntegrationWithEmailSettings builds entries
 * for SAM.gov, Find a Tender and eBuy. The eBuy entry combines the stored eBuy flag with inbound
 * mail settings fetched without secrets, so credentials appear only as configured flags. A missing
 * settings row maps to false, following the same rules as getIntegrationStatus in the base class.
 */
package com.calvitra.integration.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.condition.OnPremiseModeCondition;
import com.calvitra.config.PieeSettings;
import com.calvitra.documentstore.db.tables.pojos.EbuySettings;
import com.calvitra.documentstore.db.tables.pojos.FindATenderSettings;
import com.calvitra.documentstore.db.tables.pojos.SamGovSettings;
import com.calvitra.ebuy.mapper.EbuySettingsMapper;
import com.calvitra.ebuy.repository.OnPremEbuySettingsRepository;
import com.calvitra.findatender.repository.OnPremFindATenderSettingsRepository;
import com.calvitra.findatender.service.FindATenderAvailability;
import com.calvitra.inboundemail.service.OnPremInboundEmailSettingsService;
import com.calvitra.integration.dto.EbuyIntegration;
import com.calvitra.integration.dto.EbuyIntegrationWithEmail;
import com.calvitra.integration.dto.EnabledIntegration;
import com.calvitra.integration.dto.IntegrationSettingsResponse;
import com.calvitra.integration.dto.IntegrationWithEmailSettingsResponse;
import com.calvitra.samgov.mapper.SamGovSettingsMapper;
import com.calvitra.samgov.repository.OnPremSamGovSettingsRepository;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service only when OnPremiseModeCondition matches.
 */
@Slf4j
@Service
@Conditional(OnPremiseModeCondition.class)
public class OnPremIntegrationSettingsService extends IntegrationSettingsService {

  private final OnPremSamGovSettingsRepository samGovSettingsRepository;
  private final OnPremEbuySettingsRepository ebuySettingsRepository;
  private final OnPremInboundEmailSettingsService inboundEmailSettingsService;
  private final OnPremFindATenderSettingsRepository findATenderSettingsRepository;
  /**
   * Drives the isFindATenderAvailable override, so the base class's status read, its enable check
   * and the settings response all follow this availability.
   */
  private final FindATenderAvailability findATenderAvailability;

  public OnPremIntegrationSettingsService(
      OnPremSamGovSettingsRepository samGovSettingsRepository,
      OnPremEbuySettingsRepository ebuySettingsRepository,
      OnPremInboundEmailSettingsService inboundEmailSettingsService,
      ContextManagerService contextManagerService,
      OnPremFindATenderSettingsRepository findATenderSettingsRepository,
      FindATenderAvailability findATenderAvailability,
      PieeSettings pieeSettings) {
    // The base class keeps the context for the updatedBy stamp and the PIEE settings for its
    // status response.
    super(contextManagerService, pieeSettings);
    this.samGovSettingsRepository = samGovSettingsRepository;
    this.ebuySettingsRepository = ebuySettingsRepository;
    this.inboundEmailSettingsService = inboundEmailSettingsService;
    this.findATenderSettingsRepository = findATenderSettingsRepository;
    this.findATenderAvailability = findATenderAvailability;
  }

  @Override
  protected Optional<SamGovSettings> findSamGovSettings() {
    // An empty result means no SAM.gov row exists: status reads report false, and
    // updateSamGovEnabled throws.
    return samGovSettingsRepository.getOptionalSamGovSettings();
  }

  @Override
  protected Optional<EbuySettings> findEbuySettings() {
    return ebuySettingsRepository.getOptionalEbuySettings();
  }

  @Override
  protected Optional<FindATenderSettings> findFindATenderSettings() {
    return findATenderSettingsRepository.getOptionalFindATenderSettings();
  }

  @Override
  protected boolean isFindATenderAvailable() {
    // Replaces the base default of true. When this returns false, Find a Tender reads as disabled
    // and can't be enabled, though it can still be disabled.
    return findATenderAvailability.isAvailable();
  }

  @Override
  public IntegrationSettingsResponse getIntegrationSettings() {
    return null;
  }

  @Override
  public IntegrationWithEmailSettingsResponse getIntegrationWithEmailSettings() {
    // Each builder does its own lookup, so one call makes three settings reads plus one mail
    // settings fetch, with no shared snapshot between them.
    var samGov = buildSamGovIntegration();
    var findATender = buildFindATenderIntegration();
    var ebuy = buildOnPremEbuyIntegration();

    return IntegrationWithEmailSettingsResponse.builder()
        .samGov(samGov)
        .ebuy(ebuy)
        .findATender(findATender)
        .build();
  }

  @Override
  protected void updateSamGovSettings(SamGovSettings settings) {
    // Writes the row prepared by updateSamGovEnabled, inside that method's transaction.
    samGovSettingsRepository.update(settings);
  }

  @Override
  protected void updateFindATenderSettings(FindATenderSettings settings) {
    // Writes the row prepared by updateFindATenderEnabled, inside that method's transaction.
    findATenderSettingsRepository.update(settings);
  }

  @Override
  public EbuyIntegration updateEbuyEnabled(boolean enabled) {
    return null;
  }

  @Override
  public EbuyIntegration updateEbuyAdminEmail(String adminEmailAddress) {
    return null;
  }

  private EnabledIntegration buildSamGovIntegration() {
    // Same rule as the base status read: no row gives false, otherwise the mapped enabled flag.
    var samGovEnabled =
        findSamGovSettings()
            .map(settings -> SamGovSettingsMapper.toDomain(settings).getEnabled())
            .orElse(Boolean.FALSE);

    return EnabledIntegration.builder().enabled(samGovEnabled).build();
  }

  private EnabledIntegration buildFindATenderIntegration() {
    // Uses the same check as the base status read; when Find a Tender is unavailable, storage is
    // not read and false is reported.
    var enabled = isFindATenderAvailable() ? readFindATenderEnabled() : Boolean.FALSE;
    return EnabledIntegration.builder().enabled(enabled).build();
  }

  private EbuyIntegrationWithEmail buildOnPremEbuyIntegration() {
    var ebuyEnabled =
        findEbuySettings()
            .map(settings -> EbuySettingsMapper.toDomain(settings).getEbuyEnabled())
            .orElse(Boolean.FALSE);

    // Read through getSettingsWithoutSecrets, so passwords and certificates reach the response
    // only as the passwordConfigured, graphPfxPasswordConfigured and getGraphPfxCertConfigured
    // flags.
    var mailSettings = inboundEmailSettingsService.getSettingsWithoutSecrets();
    // Only enabled comes from the eBuy row; every other field comes from the mail settings. So
    // with no eBuy row the response still carries the full mail details, with enabled false.
    return EbuyIntegrationWithEmail.builder()
        .enabled(ebuyEnabled)
        .protocol(mailSettings.getProtocol())
        .acceptUnregistered(mailSettings.getAcceptUnregistered())
        .serverName(mailSettings.getServerName())
        .mailboxUsername(mailSettings.getMailboxUsername())
        .passwordConfigured(mailSettings.getPasswordConfigured())
        .port(mailSettings.getPort())
        .sharepointUrl(mailSettings.getSharepointUrl())
        .graphUrl(mailSettings.getGraphUrl())
        .graphTenant(mailSettings.getGraphTenant())
        .graphClientId(mailSettings.getGraphClientId())
        .graphCertificateAuth(mailSettings.getGraphCertificateAuth())
        .graphPfxPasswordConfigured(mailSettings.getGraphPfxPasswordConfigured())
        .getGraphPfxCertConfigured(mailSettings.getGraphPfxCertConfigured())
        .build();
  }
}
