/*
 * The cloud counterpart of OnPremIntegrationSettingsService: the base class's storage hooks read
 * and write the settings rows of the current workspace (WORKSPACE_ID of the caller's context),
 * SAM.gov through the workspace-scoped CloudSamGovSettingsRepository. Find a Tender availability
 * follows FindATenderAvailability, as on premises. The settings responses and the eBuy mutators
 * answer null, as the on-prem variant's do.
 */
package com.calvitra.integration.service;

import static com.calvitra.documentstore.db.tables.EbuySettings.EBUY_SETTINGS;
import static com.calvitra.documentstore.db.tables.FindATenderSettings.FIND_A_TENDER_SETTINGS;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.condition.CloudModeCondition;
import com.calvitra.config.PieeSettings;
import com.calvitra.documentstore.db.tables.daos.FindATenderSettingsDao;
import com.calvitra.documentstore.db.tables.pojos.EbuySettings;
import com.calvitra.documentstore.db.tables.pojos.FindATenderSettings;
import com.calvitra.documentstore.db.tables.pojos.SamGovSettings;
import com.calvitra.findatender.service.FindATenderAvailability;
import com.calvitra.integration.dto.EbuyIntegration;
import com.calvitra.integration.dto.IntegrationSettingsResponse;
import com.calvitra.integration.dto.IntegrationWithEmailSettingsResponse;
import com.calvitra.samgov.repository.CloudSamGovSettingsRepository;

import java.util.Optional;

import org.jooq.DSLContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service only when CloudModeCondition matches.
 */
@Service
@Conditional(CloudModeCondition.class)
public class CloudIntegrationSettingsService extends IntegrationSettingsService {

  /**
   * SAM.gov settings are read through this repository with the current workspace id, and updates
   * hand it the whole settings row.
   */
  private final CloudSamGovSettingsRepository samGovSettingsRepository;
  /**
   * jOOQ context used directly for the eBuy and Find a Tender lookups, and to build a
   * FindATenderSettingsDao for each Find a Tender update.
   */
  private final DSLContext dslContext;
  private final FindATenderAvailability findATenderAvailability;

  public CloudIntegrationSettingsService(
      CloudSamGovSettingsRepository samGovSettingsRepository,
      DSLContext dslContext,
      ContextManagerService contextManagerService,
      FindATenderAvailability findATenderAvailability,
      PieeSettings pieeSettings) {
    // The base class keeps contextManagerService, which workspaceId() reads through the inherited
    // field; pieeSettings is passed on and not stored in this class.
    super(contextManagerService, pieeSettings);
    this.samGovSettingsRepository = samGovSettingsRepository;
    this.dslContext = dslContext;
    this.findATenderAvailability = findATenderAvailability;
  }

  /**
   * Read afresh on every call, so each lookup uses the workspace of the current caller's context
   * rather than one fixed at construction.
   */
  private int workspaceId() {
    return contextManagerService.getContext().getWorkspaceId();
  }

  @Override
  protected Optional<SamGovSettings> findSamGovSettings() {
    return samGovSettingsRepository.getOptionalSamGovSettings(workspaceId());
  }

  /**
   * Selects the eBuy row whose WORKSPACE_ID matches; fetchOptionalInto gives an empty Optional
   * when no row exists and throws if more than one row matches.
   */
  @Override
  protected Optional<EbuySettings> findEbuySettings() {
    return dslContext.selectFrom(EBUY_SETTINGS)
        .where(EBUY_SETTINGS.WORKSPACE_ID.eq(workspaceId()))
        .fetchOptionalInto(EbuySettings.class);
  }

  /**
   * Same single-row, workspace-filtered lookup as the eBuy one, against FIND_A_TENDER_SETTINGS.
   */
  @Override
  protected Optional<FindATenderSettings> findFindATenderSettings() {
    return dslContext.selectFrom(FIND_A_TENDER_SETTINGS)
        .where(FIND_A_TENDER_SETTINGS.WORKSPACE_ID.eq(workspaceId()))
        .fetchOptionalInto(FindATenderSettings.class);
  }

  /**
   * Availability does not depend on the workspace; it is whatever FindATenderAvailability reports.
   */
  @Override
  protected boolean isFindATenderAvailable() {
    return findATenderAvailability.isAvailable();
  }

  @Override
  protected void updateSamGovSettings(SamGovSettings settings) {
    samGovSettingsRepository.update(settings);
  }

  /**
   * A DAO is built per call on the shared jOOQ configuration; its update writes the row matched by
   * the primary key of the settings passed in, so they must carry that key.
   */
  @Override
  protected void updateFindATenderSettings(FindATenderSettings settings) {
    new FindATenderSettingsDao(dslContext.configuration()).update(settings);
  }

  @Override
  public IntegrationSettingsResponse getIntegrationSettings() {
    return null;
  }

  @Override
  public IntegrationWithEmailSettingsResponse getIntegrationWithEmailSettings() {
    return null;
  }

  /**
   * No eBuy row is read or written, and the enabled argument is not used.
   */
  @Override
  public EbuyIntegration updateEbuyEnabled(boolean enabled) {
    return null;
  }

  /**
   * The address argument is neither checked nor stored.
   */
  @Override
  public EbuyIntegration updateEbuyAdminEmail(String adminEmailAddress) {
    return null;
  }
}
