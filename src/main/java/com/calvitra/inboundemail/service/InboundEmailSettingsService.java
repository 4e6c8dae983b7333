package com.calvitra.inboundemail.service;

import com.calvitra.documentstore.db.tables.pojos.InboundEmailSettings;
import com.calvitra.inboundemail.domain.InboundMailServerSettings;
import com.calvitra.inboundemail.exceptions.InvalidInboundEmailSettingsException;
import com.calvitra.inboundemail.receiver.GraphEmailReceiver;
import com.calvitra.inboundemail.receiver.ImapPopReceiver;
import com.calvitra.inboundemail.repository.InboundEmailSettingsRepository;

import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Logic shared by the inbound email settings services: loading settings,
 * resolving submitted secrets against what is already stored, testing the mail
 * server connection, and mapping the database row to the domain object.
 *
 * <p>Concrete subclasses own how the settings are persisted.
 */
@Slf4j
public abstract class InboundEmailSettingsService {

  /**
   * Matched as a substring after lower-casing, so any protocol value containing it, in any case,
   * takes the Graph path.
   */
  private static final String GRAPH_PROTOCOL_MARKER = "graph";
  /**
   * These names are passed to the exception factories to say which secret is missing or must be
   * re-entered.
   */
  private static final String MAILBOX_PASSWORD = "password";
  private static final String CLIENT_SECRET = "client secret";
  private static final String PFX_PASSWORD = "PFX certificate password";
  private static final String PFX_CERTIFICATE = "PFX certificate";

  protected final InboundEmailSettingsRepository repository;
  protected final ImapPopReceiver imapPopReceiver;
  protected final GraphEmailReceiver graphEmailReceiver;

  protected InboundEmailSettingsService(InboundEmailSettingsRepository repository,
      ImapPopReceiver imapPopReceiver, GraphEmailReceiver graphEmailReceiver) {

    this.repository = repository;
    this.imapPopReceiver = imapPopReceiver;
    this.graphEmailReceiver = graphEmailReceiver;
  }

  /** returns the stored inbound email settings including secrets, or an empty settings object when none exist */
  public InboundMailServerSettings getSettings() {
    // Only the first row is read, so settings are treated as a single row; with no row a new
    // object from the no-argument constructor is returned instead of null.
    return repository.findFirst()
        .map(this::toDomain)
        .orElseGet(InboundMailServerSettings::new);
  }

  /** returns the stored inbound email settings with secrets blanked out, for the settings UI */
  public InboundMailServerSettings getSettingsWithoutSecrets() {
    InboundMailServerSettings settings = getSettings();
    settings.setPassword(null);
    settings.setGraphPfxPassword(null);
    settings.setGraphPfxCert(null);
    return settings;
  }

  /**
   * persists the submitted inbound email settings
   *
   * @param domain the settings to persist
   * @throws InvalidInboundEmailSettingsException when a secret or certificate is missing or does not work
   */
  public abstract void upsertSettings(InboundMailServerSettings domain)
      throws InvalidInboundEmailSettingsException;

  /**
   * tests the mail server connection using the submitted settings, with any secret left blank reused from the stored settings
   *
   * @throws Exception when the connection cannot be established or authentication fails
   */
  public void testConnection(InboundMailServerSettings settings) throws Exception {

    // Blank secrets in the submitted object are filled in from the stored row here, so the
    // receivers below see the stored secret. This changes the caller's object and throws before
    // any connection attempt when a secret cannot be resolved.
    resolveSecrets(settings, repository.findFirst().orElse(null));
    if (isGraph(settings)) {
      graphEmailReceiver.testConnection(settings);
    } else {
      // A null port becomes an empty string, which Integer.parseInt rejects with
      // NumberFormatException, so a missing IMAP/POP port fails the test with an exception.
      String port = settings.getPort() != null ? settings.getPort() : "";
      imapPopReceiver.testConnection(settings.getServerName(), settings.getMailboxUsername(),
          Integer.parseInt(port), settings.getPassword(), settings.getProtocol(), null);
    }
  }

  /** maps a stored settings row to the domain object, including the secrets and their configured flags */
  protected InboundMailServerSettings toDomain(InboundEmailSettings settings) {
    // The configured flags come from the raw row values: a whitespace-only password counts as not
    // configured, and an empty certificate array counts as absent. The integer port becomes text,
    // for example 993 becomes "993", and stays null when unset.
    return InboundMailServerSettings.builder()
        .enabled(settings.getEnabled())
        .protocol(settings.getProtocol())
        .serverName(settings.getServerName())
        .mailboxUsername(settings.getMailboxUsername())
        .password(settings.getPassword())
        .passwordConfigured(StringUtils.isNotBlank(settings.getPassword()))
        .acceptUnregistered(settings.getAcceptUnregistered())
        .port(settings.getPort() != null ? String.valueOf(settings.getPort()) : null)
        .sharepointUrl(settings.getSharepointUrl())
        .graphUrl(settings.getGraphUrl())
        .graphTenant(settings.getGraphTenant())
        .graphClientId(settings.getGraphClientId())
        .graphCertificateAuth(settings.getGraphCertificateAuth())
        .graphPfxPassword(settings.getGraphPfxPassword())
        .graphPfxPasswordConfigured(StringUtils.isNotBlank(settings.getGraphPfxPassword()))
        .graphPfxCert(settings.getGraphPfxCert())
        .graphPfxCertConfigured(isPresent(settings.getGraphPfxCert()))
        .build();
  }

  /**
   * resolves the secrets and certificate of the submitted values. A blank secret is reused from the stored
   * row only while it is still pointing at the same destination; a changed destination must be given
   * a fresh secret. With Graph certificate auth the PFX password and certificate are resolved and the
   * password is dropped; otherwise the PFX values are dropped and the password or client secret is resolved.
   */
  protected void resolveSecrets(InboundMailServerSettings submitted, InboundEmailSettings stored)
      throws InvalidInboundEmailSettingsException {

    // Checked first because isGraph and hasSameDestination both branch on the protocol.
    if (StringUtils.isBlank(submitted.getProtocol())) {
      throw InvalidInboundEmailSettingsException.protocolMissing();
    }

    // With no stored row this is false, but keepOrReuse reports a missing secret before it ever
    // reads this flag.
    boolean sameDestination = stored != null && hasSameDestination(submitted, stored);

    if (usesCertificate(submitted)) {
      // Clearing the password means a mailbox password or client secret never remains alongside
      // certificate auth.
      submitted.setPassword(null);
      resolveCertificateSecrets(submitted, stored, sameDestination);
    } else {
      // PFX values are dropped on every non-certificate path, IMAP/POP included, so only the
      // secret in use is kept.
      submitted.setGraphPfxPassword(null);
      submitted.setGraphPfxCert(null);
      // For example, an IMAP resubmission with a blank password and the same host, port 993 and
      // mailbox as the stored row gets the stored password back. Changing the port to 995 instead
      // throws secretNeedsReentering("password").
      submitted.setPassword(keepOrReuse(submitted.getPassword(), stored,
          InboundEmailSettings::getPassword, sameDestination,
          isGraph(submitted) ? CLIENT_SECRET : MAILBOX_PASSWORD));
    }
  }

  /**
   * A null protocol returns false, so such settings take the IMAP/POP path.
   */
  protected boolean isGraph(InboundMailServerSettings settings) {

    return settings.getProtocol() != null
        && settings.getProtocol().toLowerCase().contains(GRAPH_PROTOCOL_MARKER);
  }

  private boolean usesCertificate(InboundMailServerSettings settings) {

    // Certificate auth counts only on the Graph path; a true flag with an IMAP protocol is ignored
    // and the password is resolved instead.
    return isGraph(settings) && Boolean.TRUE.equals(settings.getGraphCertificateAuth());
  }

  private void resolveCertificateSecrets(InboundMailServerSettings submitted, InboundEmailSettings stored,
      boolean sameDestination) throws InvalidInboundEmailSettingsException {

    boolean newCertificate = isPresent(submitted.getGraphPfxCert());
    boolean newPassword = StringUtils.isNotBlank(submitted.getGraphPfxPassword());
    // A new certificate with a blank password is rejected at once, with no fallback to the stored
    // PFX password.
    if (newCertificate && !newPassword) {
      throw InvalidInboundEmailSettingsException.passwordMissingForNewCertificate();
    }

    // The password is resolved before the certificate, so a missing or non-reusable password is
    // reported first.
    submitted.setGraphPfxPassword(keepOrReuse(submitted.getGraphPfxPassword(), stored,
        InboundEmailSettings::getGraphPfxPassword, sameDestination, PFX_PASSWORD));
    submitted.setGraphPfxCert(keepOrReuseCertificate(submitted.getGraphPfxCert(), stored, sameDestination));

    // The pair is opened only when something new was submitted; reusing both stored values skips
    // the check. A new password alone is tested against the stored certificate.
    if ((newCertificate || newPassword)
        && !graphEmailReceiver.opensPfxCertificate(submitted.getGraphPfxCert(), submitted.getGraphPfxPassword())) {
      throw InvalidInboundEmailSettingsException.pfxPasswordDoesNotOpenCertificate();
    }
  }

  /** uses the submitted secret, else the stored one when it is still valid, else reports it as missing or needing re-entry */
  private String keepOrReuse(String submittedSecret, InboundEmailSettings stored,
      Function<InboundEmailSettings, String> storedSecret, boolean sameDestination, String secretName)
      throws InvalidInboundEmailSettingsException {

    // A whitespace-only value counts as blank, so it falls through to reuse.
    if (StringUtils.isNotBlank(submittedSecret)) {
      return submittedSecret;
    }

    // Missing is reported before the destination check, so a first save without a secret gets
    // secretMissing rather than a request to re-enter it.
    if (stored == null || StringUtils.isBlank(storedSecret.apply(stored))) {
      throw InvalidInboundEmailSettingsException.secretMissing(secretName);
    }

    if (!sameDestination) {
      throw InvalidInboundEmailSettingsException.secretNeedsReentering(secretName);
    }

    return storedSecret.apply(stored);
  }

  private byte[] keepOrReuseCertificate(byte[] submittedCertificate, InboundEmailSettings stored,
      boolean sameDestination) throws InvalidInboundEmailSettingsException {

    // Follows the same order as keepOrReuse, with an empty array treated as absent, the way a
    // blank string is.
    if (isPresent(submittedCertificate)) {
      return submittedCertificate;
    }

    if (stored == null || !isPresent(stored.getGraphPfxCert())) {
      throw InvalidInboundEmailSettingsException.certificateMissing();
    }

    if (!sameDestination) {
      throw InvalidInboundEmailSettingsException.secretNeedsReentering(PFX_CERTIFICATE);
    }

    return stored.getGraphPfxCert();
  }

  private static boolean isPresent(byte[] certificate) {

    return certificate != null && certificate.length > 0;
  }

  /**
   * a submitted settings set points at the same destination as a stored one when it has the same protocol and
   * the same host/port/mailbox (IMAP/POP) or Graph auth mode/client/endpoints (Graph) - only then may stored secrets be
   * reused for blank submitted ones
   */
  private boolean hasSameDestination(InboundMailServerSettings submitted, InboundEmailSettings stored) {

    // Protocols are compared after trimming and ignoring case, so " IMAP" and "imap" match; a null
    // protocol compares as empty.
    if (!normalised(submitted.getProtocol()).equalsIgnoreCase(normalised(stored.getProtocol()))) {
      return false;
    }

    // isGraph is read from the submitted side only, which gives the same answer for both sides
    // because the protocols were just found equal.
    return isGraph(submitted) ? hasSameGraphDestination(submitted, stored) : hasSameMailServer(submitted, stored);
  }

  private boolean hasSameGraphDestination(InboundMailServerSettings submitted, InboundEmailSettings stored) {

    // Switching between secret and certificate auth counts as a new destination. Client IDs are
    // compared case-sensitively. The tenant with the SharePoint URL, and the Graph URL, are
    // compared after the receiver resolves them into endpoints, so raw values that resolve to the
    // same endpoint, ignoring case, still match.
    return Boolean.TRUE.equals(submitted.getGraphCertificateAuth())
            == Boolean.TRUE.equals(stored.getGraphCertificateAuth())
        && normalised(submitted.getGraphClientId()).equals(normalised(stored.getGraphClientId()))
        && graphEmailReceiver.resolveTokenEndpoint(normalised(submitted.getGraphTenant()), submitted.getSharepointUrl())
            .equalsIgnoreCase(graphEmailReceiver.resolveTokenEndpoint(
                normalised(stored.getGraphTenant()), stored.getSharepointUrl()))
        && graphEmailReceiver.resolveGraphEndpoint(submitted.getGraphUrl())
            .equalsIgnoreCase(graphEmailReceiver.resolveGraphEndpoint(stored.getGraphUrl()));
  }

  private boolean hasSameMailServer(InboundMailServerSettings submitted, InboundEmailSettings stored) {

    // Host and mailbox are compared ignoring case, and the port exactly. The submitted port is a
    // string and the stored one an integer, and both become text through normalised, so "993"
    // matches 993 but "0993" does not.
    return normalised(submitted.getServerName()).equalsIgnoreCase(normalised(stored.getServerName()))
        && normalised(submitted.getPort()).equals(normalised(stored.getPort()))
        && normalised(submitted.getMailboxUsername())
            .equalsIgnoreCase(normalised(stored.getMailboxUsername()));
  }

  private static String normalised(Object value) {

    // Turns any value into trimmed text and maps null to empty, so the comparisons never meet
    // null.
    return value == null ? "" : value.toString().trim();
  }
}
