/*
 * Looks up a stored relying-party registration and rebuilds it so that its entity ID and assertion
 * consumer service location come from the base URL that BaseUrlService works out for the current
 * request. The stored registration is only the template: each call builds a new one from it.
 */
package com.calvitra.security.saml;

import com.calvitra.service.BaseUrlService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;

/**
 * Custom implementation of RelyingPartyRegistrationResolver that replaces Spring Security's default
 * webappPath/saml/ URLs with CalviTra's custom baseURL + "/saml/" URLs.
 */
public class CustomRelyingPartyRegistrationResolver implements RelyingPartyRegistrationResolver {
  private final RelyingPartyRegistrationRepository registrationRepository;
  private final BaseUrlService baseUrlService;

  public CustomRelyingPartyRegistrationResolver(
      RelyingPartyRegistrationRepository registrationRepository, BaseUrlService baseUrlService) {
    this.registrationRepository = registrationRepository;
    this.baseUrlService = baseUrlService;
  }

  @Override
  public RelyingPartyRegistration resolve(HttpServletRequest request, String registrationId) {
    // A null ID falls back to "default", which is the key ModernSAMLRegistrationRepository uses
    // for its single SSO registration.
    String id = registrationId != null ? registrationId : "default";
    RelyingPartyRegistration registration = registrationRepository.findByRegistrationId(id);

    // With no registration under that ID (for example when SSO is off), the result is null rather
    // than an exception.
    if (registration == null) {
      return null;
    }

    // For a base URL B, the entity ID becomes B + "/saml/metadata" and the assertion consumer
    // location becomes B + "/saml/SSO".
    String baseUrl = baseUrlService.getBaseUrl(request);
    return registration
        .mutate()
        .entityId(baseUrl + "/saml/metadata")
        .assertionConsumerServiceLocation(baseUrl + "/saml/SSO")
        .build();
  }
}
