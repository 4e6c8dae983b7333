/*
 * Saves inbound email settings in cloud mode; the bean exists only when CloudModeCondition
 * matches. It loads the stored row or starts a new one, always clears the mailbox username, then
 * either copies the Graph connection fields from the submitted settings or wipes them when inbound
 * email is disabled. The result is written through the repository. Inherited secret resolution
 * runs before any field is copied, so if it throws, nothing is saved.
 */
package com.calvitra.inboundemail.service;

import com.calvitra.common.condition.CloudModeCondition;
import com.calvitra.documentstore.db.tables.pojos.InboundEmailSettings;
import com.calvitra.inboundemail.domain.InboundMailServerSettings;
import com.calvitra.inboundemail.exceptions.InvalidInboundEmailSettingsException;
import com.calvitra.inboundemail.receiver.GraphEmailReceiver;
import com.calvitra.inboundemail.receiver.ImapPopReceiver;
import com.calvitra.inboundemail.repository.InboundEmailSettingsRepository;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/** Cloud behaviour: no mailbox username is stored, only the Graph connection settings. */
@Service
@Conditional(CloudModeCondition.class)
public class CloudInboundEmailSettingsService extends InboundEmailSettingsService {

  public CloudInboundEmailSettingsService(InboundEmailSettingsRepository repository,
      ImapPopReceiver imapPopReceiver,
      GraphEmailReceiver graphEmailReceiver) {
    super(repository, imapPopReceiver, graphEmailReceiver);
  }

  @Override
  public void upsertSettings(InboundMailServerSettings domain) throws InvalidInboundEmailSettingsException {
    // existing is kept apart from settings because resolveSecrets receives the stored row, or null
    // when none exists. A new settings object has no id, which makes upsert insert.
    var existing = repository.findFirst();
    var settings = existing.orElseGet(InboundEmailSettings::new);
    settings.setEnabled(domain.getEnabled());
    settings.setMailboxUsername(null);
    // Boolean.TRUE.equals treats a null enabled flag as disabled, so a null flag clears the
    // credentials.
    if (Boolean.TRUE.equals(domain.getEnabled())) {
      resolveSecrets(domain, existing.orElse(null));
      // Runs after resolveSecrets, so the password and PFX values copied here are those left on
      // domain after resolution.
      applyGraphCredentials(settings, domain);
    } else {
      clearGraphCredentials(settings);
    }
    repository.upsert(settings);
  }

  /**
   * Copies each Graph field as given, including null values; only the certificate-auth flag is
   * normalised, with null becoming false.
   */
  private void applyGraphCredentials(InboundEmailSettings settings, InboundMailServerSettings domain) {
    settings.setSharepointUrl(domain.getSharepointUrl());
    settings.setGraphUrl(domain.getGraphUrl());
    settings.setProtocol(domain.getProtocol());
    settings.setPassword(domain.getPassword());
    settings.setAcceptUnregistered(domain.getAcceptUnregistered());
    settings.setGraphTenant(domain.getGraphTenant());
    settings.setGraphClientId(domain.getGraphClientId());
    settings.setGraphCertificateAuth(Boolean.TRUE.equals(domain.getGraphCertificateAuth()));
    settings.setGraphPfxPassword(domain.getGraphPfxPassword());
    settings.setGraphPfxCert(domain.getGraphPfxCert());
  }

  /**
   * The certificate-auth flag is set to false rather than null, matching the non-null value the
   * insert path writes.
   */
  private void clearGraphCredentials(InboundEmailSettings settings) {
    settings.setProtocol(null);
    settings.setPassword(null);
    settings.setAcceptUnregistered(null);
    settings.setSharepointUrl(null);
    settings.setGraphUrl(null);
    settings.setGraphTenant(null);
    settings.setGraphClientId(null);
    settings.setGraphCertificateAuth(false);
    settings.setGraphPfxPassword(null);
    settings.setGraphPfxCert(null);
  }

}
