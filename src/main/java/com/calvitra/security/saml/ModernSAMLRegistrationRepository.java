/*
 * Keeps relying-party registrations in an in-memory map keyed by ID. At startup, when the stored
 * authentication type has SSO enabled, it fills the DEFAULT key from that type. Lookups rerun
 * initialisation whenever the map is empty. Callers can also add, replace, remove or clear entries
 * directly.
 */
package com.calvitra.security.saml;

import com.calvitra.systemadmin.repository.AuthenticationRepository;
import com.calvitra.workspace.AuthenticationType;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.stereotype.Component;

/** SAML registration repository holding RelyingPartyRegistration instances by registration ID. */
@Slf4j
@Component
public class ModernSAMLRegistrationRepository implements RelyingPartyRegistrationRepository {

  public static final String DEFAULT = "default";
  public static final String TEST = "test";
  /**
   * Only DEFAULT is filled by initialize, and other keys arrive through registerRelyingParty.
   */
  private final Map<String, RelyingPartyRegistration> registrations = new ConcurrentHashMap<>();
  private final ModernSAMLUtils samlUtils;
  private final AuthenticationRepository authenticationRepository;

  public ModernSAMLRegistrationRepository(
      ModernSAMLUtils samlUtils, AuthenticationRepository authenticationRepository) {
    this.samlUtils = samlUtils;
    this.authenticationRepository = authenticationRepository;
  }

  /**
   * Any error is logged and swallowed, so startup continues with an empty map.
   */
  @PostConstruct
  public void initialize() {
    log.info("Initializing SAML registration repository");

    try {
      AuthenticationType authType = authenticationRepository.getAuthType();

      // When SSO is off the map stays empty, which makes later lookups retry.
      if (authType.getIsSso()) {
        RelyingPartyRegistration registration = samlUtils.createRelyingPartyRegistration(authType);
        registrations.put(DEFAULT, registration);
        log.info("SAML registration created for entity ID: {}", authType.getIdentityProviderId());
      } else {
        log.info("No SAML authentication setting found");
      }
    } catch (Exception e) {
      log.error("Error initializing SAML registration repository", e);
    }
  }

  @Override
  public RelyingPartyRegistration findByRegistrationId(String registrationId) {
    // While the map is empty, every lookup reads the authentication type again. Once SSO is
    // enabled in storage, the next lookup picks it up.
    if (registrations.isEmpty()) {
      // Lazy initialization if not done yet
      initialize();
    }
    return registrations.get(registrationId);
  }

  public void registerRelyingParty(RelyingPartyRegistration registration) {
    // This overload always writes the DEFAULT key, replacing any registration already there.
    String registrationId = DEFAULT;
    registrations.put(registrationId, registration);
  }

  public void registerRelyingParty(String relyingPartyId, RelyingPartyRegistration registration) {
    registrations.put(relyingPartyId, registration);
  }

  public void removeRelyingParty(String relyingPartyId) {
    registrations.remove(relyingPartyId);
  }

  /**
   * After clearing, the next findByRegistrationId rebuilds from storage through initialize.
   */
  public void clearRegistrations() {
    registrations.clear();
  }

  public RelyingPartyRegistration getDefaultRelyingParty() {
    return registrations.get(DEFAULT);
  }
}
