/*
 * Saves on-prem inbound email settings in one transaction and keeps two other pieces of state in
 * step with the enabled flag: the row from ebuySettingsRepository and the Quartz poller job. When
 * enabled, upsertSettings validates secrets through resolveSecrets and copies every field onto the
 * stored row; when disabled, it clears them all. It then writes the row, rewrites that row's JSON
 * and resumes or pauses the job. At startup the same poller sync runs from the stored flag, so a
 * restart follows the last saved state.
 */
package com.calvitra.inboundemail.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.common.condition.OnPremiseModeCondition;
import com.calvitra.documentstore.db.tables.pojos.EbuySettings;
import com.calvitra.documentstore.db.tables.pojos.InboundEmailSettings;
import com.calvitra.ebuy.mapper.EbuySettingsMapper;
import com.calvitra.ebuy.repository.OnPremEbuySettingsRepository;
import com.calvitra.inboundemail.domain.InboundMailServerSettings;
import com.calvitra.inboundemail.exceptions.InvalidInboundEmailSettingsException;
import com.calvitra.inboundemail.receiver.GraphEmailReceiver;
import com.calvitra.inboundemail.receiver.ImapPopReceiver;
import com.calvitra.inboundemail.repository.InboundEmailSettingsRepository;

import java.time.LocalDateTime;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * On-prem implementation of {@link InboundEmailSettingsService} - persists the
 * settings directly to the local database and resumes/pauses the local Quartz
 * poller to match the enabled flag.
 */
@Slf4j
@Service
@Conditional(OnPremiseModeCondition.class)
public class OnPremInboundEmailSettingsService extends InboundEmailSettingsService {

  /**
   * the scheduler may not be available, so it is injected lazily and optionally
   */
  @Lazy
  @Autowired(required = false)
  private Scheduler quartzScheduler;
  /**
   * Source of the single row that syncEbuySettings rewrites on every save; that row must already
   * exist.
   */
  private final OnPremEbuySettingsRepository ebuySettingsRepository;

  public OnPremInboundEmailSettingsService(InboundEmailSettingsRepository repository,
      ImapPopReceiver imapPopReceiver, GraphEmailReceiver graphEmailReceiver,
      OnPremEbuySettingsRepository ebuySettingsRepository) {

    super(repository, imapPopReceiver, graphEmailReceiver);
    this.ebuySettingsRepository = ebuySettingsRepository;
  }

  /** also resolves the login and Graph endpoints for display */
  @Override
  public InboundMailServerSettings getSettingsWithoutSecrets() {

    InboundMailServerSettings settings = super.getSettingsWithoutSecrets();
    // The stored SharePoint and Graph URLs are replaced by what the receiver resolves them to, so
    // the screen shows resolved endpoints; the stored row itself is not written.
    settings.setSharepointUrl(graphEmailReceiver.resolveLoginEndpoint(settings.getSharepointUrl()));
    settings.setGraphUrl(graphEmailReceiver.resolveGraphEndpoint(settings.getGraphUrl()));
    return settings;
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public void upsertSettings(InboundMailServerSettings domain)
      throws InvalidInboundEmailSettingsException {

    // Only the first row is read and updated; when none exists, a new row is built and handed to
    // upsert.
    Optional<InboundEmailSettings> existing = repository.findFirst();
    InboundEmailSettings settings = existing.orElseGet(InboundEmailSettings::new);
    // A null enabled flag counts as disabled.
    boolean enabled = Boolean.TRUE.equals(domain.getEnabled());
    settings.setEnabled(enabled);

    if (enabled) {
      // blank secrets are resolved against the stored row before it is overwritten
      resolveSecrets(domain, existing.orElse(null));
      applyConfigFields(settings, domain);
    } else {
      // disabling clears all stored configuration without validating any secret
      clearConfigFields(settings);
    }

    // The write comes after validation, so a rejected secret leaves the row unchanged. An
    // exception from the eBuy sync that follows also rolls this write back, since rollbackFor
    // covers checked and unchecked exceptions.
    repository.upsert(settings);
    // The submitted mailbox is passed even when disabled; syncEbuySettings then stores null
    // instead.
    syncEbuySettings(enabled, domain.getMailboxUsername());
    // Runs last, and scheduler errors are only logged, so they never roll back the saved settings.
    syncPollerState(enabled);
  }

  private void applyConfigFields(InboundEmailSettings settings, InboundMailServerSettings domain) {

    // The secrets copied here are the values resolveSecrets kept or reused, not necessarily what
    // the caller typed.
    settings.setProtocol(domain.getProtocol());
    settings.setServerName(domain.getServerName());
    settings.setMailboxUsername(domain.getMailboxUsername());
    settings.setPassword(domain.getPassword());
    settings.setAcceptUnregistered(domain.getAcceptUnregistered());
    settings.setSharepointUrl(domain.getSharepointUrl());
    settings.setGraphUrl(domain.getGraphUrl());
    settings.setGraphTenant(domain.getGraphTenant());
    settings.setGraphClientId(domain.getGraphClientId());
    settings.setGraphCertificateAuth(Boolean.TRUE.equals(domain.getGraphCertificateAuth()));
    settings.setGraphPfxPassword(domain.getGraphPfxPassword());
    settings.setGraphPfxCert(domain.getGraphPfxCert());

    // the port is a string in the domain object but an integer in the database row
    settings.setPort(domain.getPort() != null && !domain.getPort().isBlank()
        ? Integer.valueOf(domain.getPort()) : null);
  }

  private void clearConfigFields(InboundEmailSettings settings) {

    settings.setProtocol(null);
    settings.setServerName(null);
    settings.setMailboxUsername(null);
    settings.setPassword(null);
    // The boolean flags are set to false rather than null.
    settings.setAcceptUnregistered(false);
    settings.setPort(null);
    settings.setSharepointUrl(null);
    settings.setGraphUrl(null);
    settings.setGraphTenant(null);
    settings.setGraphClientId(null);
    settings.setGraphCertificateAuth(false);
    settings.setGraphPfxPassword(null);
    settings.setGraphPfxCert(null);
  }

  /**
   * mirrors the enabled flag and mailbox into the on-prem eBuy settings row
   */
  private void syncEbuySettings(boolean enabled, String mailboxUsername) {

    // A missing row aborts the save with IllegalStateException, which rolls back the settings
    // write.
    EbuySettings settings = ebuySettingsRepository.getOptionalEbuySettings()
        .orElseThrow(() -> new IllegalStateException("No eBuy settings row found for on-prem instance"));

    com.calvitra.ebuy.domain.EbuySettings domain = EbuySettingsMapper.toDomain(settings);
    // Both the enabled and in-progress flags follow the settings flag; the generated email is the
    // mailbox when enabled and is cleared when disabled.
    domain.setEbuyEnabled(enabled);
    domain.setInProgress(enabled);
    domain.setGeneratedEmail(enabled ? mailboxUsername : null);

    try {
      settings.setSettings(EbuySettingsMapper.toJsonb(domain));
    } catch (JsonProcessingException e) {
      // Rethrown as unchecked, and it still rolls back the transaction.
      throw new RuntimeException("Failed to serialize eBuy settings", e);
    }
    // LocalDateTime.now uses the system default time zone.
    settings.setUpdatedAt(LocalDateTime.now());
    ebuySettingsRepository.update(settings);
  }

  /**
   * aligns the poller state with the stored enabled flag at startup
   */
  @EventListener(ApplicationReadyEvent.class)
  void syncPollerStateAtStartup() {

    // A missing or non-true stored flag pauses the job.
    syncPollerState(Boolean.TRUE.equals(getSettings().getEnabled()));
  }

  /** resumes the poller job when enabled and pauses it when disabled, if the job exists */
  private void syncPollerState(boolean enabled) {

    // The lazy injection is a proxy, so a missing Scheduler bean shows up on the first call and is
    // handled below; in that case there is nothing to sync.
    if (quartzScheduler == null) {
      return;
    }

    // The name must match the one the job is registered under, in the default group; a job that
    // does not exist is left alone by the check below.
    JobKey jobKey = JobKey.jobKey("On Prem Inbound Email Poller Job");
    try {
      if (!quartzScheduler.checkExists(jobKey)) {
        return;
      }

      if (enabled) {
        quartzScheduler.resumeJob(jobKey);
      } else {
        quartzScheduler.pauseJob(jobKey);
      }
    } catch (SchedulerException e) {
      // The error is logged and swallowed, so saving settings and startup both carry on.
      log.warn("Could not sync inbound email poller state: {}", e.getMessage());
    } catch (NoSuchBeanDefinitionException e) {
      // No Scheduler bean exists, so there is nothing to sync.
    }
  }
}
