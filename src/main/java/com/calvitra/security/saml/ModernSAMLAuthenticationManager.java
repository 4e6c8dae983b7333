/*
 * Validates SAML responses through an OpenSaml 5 provider that is built and configured once, on
 * the first SAML token, then hands the result to the converter to get the application's own authentication.
 * Decryption can use a named JCA provider. Response checks add the unsolicited-response policy.
 * Assertion checks apply clock skew and are wrapped so that repeated assertion IDs are rejected
 * through ConsumedAssertionStore.
 */
package com.calvitra.security.saml;

import com.calvitra.systemadmin.repository.AuthenticationRepository;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderNotFoundException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationToken;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.util.function.SingletonSupplier;

/** Custom SAML authentication manager backed by OpenSaml 5. */
@Slf4j
@Component
@Primary
public class ModernSAMLAuthenticationManager implements AuthenticationManager {

  /**
   * The same tolerance is given both to the default assertion time checks and to the replay
   * wrapper, so the two work to one window.
   */
  private static final Duration SAML_CLOCK_SKEW = Duration.ofMinutes(5);

  /**
   * Created here rather than injected, so every validator and decrypter setting lives in this
   * constructor. It is built on the first SAML token rather than with this bean: building it
   * initialises OpenSAML, which this build does not contain (stubs/opensaml), and this bean is also
   * the AuthenticationManager of the username and password sign-in.
   */
  private final SingletonSupplier<OpenSaml5AuthenticationProvider> samlAuthenticationProvider;

  private final SAMLAuthenticationConverter authenticationConverter;

  /**
   * The property defaults to empty, and empty leaves the provider's own decrypter in place.
   */
  public ModernSAMLAuthenticationManager(
      @Qualifier("defaultSAMLAuthenticationConverter")
          SAMLAuthenticationConverter authenticationConverter,
      @Value("${calvitra.saml.decryption.jca-provider-name:}") String jcaProviderName,
      AuthenticationRepository authenticationRepository,
      ConsumedAssertionStore consumedAssertionStore) {
    this.authenticationConverter = authenticationConverter;
    this.samlAuthenticationProvider = SingletonSupplier.of(() -> createProvider(
        jcaProviderName, authenticationRepository, consumedAssertionStore));
  }

  private static OpenSaml5AuthenticationProvider createProvider(String jcaProviderName,
      AuthenticationRepository authenticationRepository, ConsumedAssertionStore consumedAssertionStore) {
    OpenSaml5AuthenticationProvider samlAuthenticationProvider = new OpenSaml5AuthenticationProvider();

    // Use the configured JCA provider for decryption when one is set.
    if (StringUtils.hasText(jcaProviderName)) {
      samlAuthenticationProvider.setResponseElementsDecrypter(
          new FipsAwareResponseDecrypter(jcaProviderName));
    }

    // The lambda reads the IdP-initiated login setting each time the validator invokes it, not
    // once at construction, so a stored change needs no restart.
    UnsolicitedResponseValidator unsolicitedValidator =
        new UnsolicitedResponseValidator(
            () -> authenticationRepository.getAuthType().isAllowIdpInitiatedLogin());

    // Response-level: default checks plus the unsolicited-response policy.
    samlAuthenticationProvider.setResponseValidator(
        OpenSaml5AuthenticationProvider.ResponseValidator.withDefaults(unsolicitedValidator));

    // Assertion-level: default checks with clock skew, plus rejection of replayed assertion IDs.
    OpenSaml5AuthenticationProvider.AssertionValidator defaultAssertionValidator =
        OpenSaml5AuthenticationProvider.AssertionValidator.builder()
            .clockSkew(SAML_CLOCK_SKEW)
            .build();
    // The replay wrapper receives the fully built default validator, so time and signature-related
    // defaults still run alongside the ID check.
    samlAuthenticationProvider.setAssertionValidator(
        new ReplayCheckingAssertionValidator(
            defaultAssertionValidator, consumedAssertionStore, SAML_CLOCK_SKEW));
    return samlAuthenticationProvider;
  }

  @Override
  public Authentication authenticate(Authentication authentication) throws AuthenticationException {
    // Only Saml2AuthenticationToken is processed, and every other type is refused at the end.
    if (authentication instanceof Saml2AuthenticationToken) {
      Saml2AuthenticationToken saml2Auth = (Saml2AuthenticationToken) authentication;

      // Delegate to OpenSaml 5 authentication provider
      Authentication authenticated = samlAuthenticationProvider.obtain().authenticate(saml2Auth);

      // If the provider yields anything other than Saml2Authentication, the incoming
      // unauthenticated token is handed back unchanged.
      if (authenticated instanceof Saml2Authentication) {
        Saml2Authentication saml2Authentication = (Saml2Authentication) authenticated;
        Saml2AuthenticatedPrincipal principal = (Saml2AuthenticatedPrincipal) saml2Authentication.getPrincipal();
        String username = principal.getName();

        log.info("SAML2 authentication for user: {}", username);

        // A converter failure is logged with the input token's class name only, then rethrown as
        // is.
        try {
          return authenticationConverter.convert(saml2Authentication);
        } catch (Exception e) {
          log.error("Error when trying to convert the SAML authentication: {}", authentication.getClass().getName());
          throw e;
        }
      } else {
        log.info("Error on trying to authenticate: {}", authentication.getClass().getName());
        return authentication;
      }
    }

    // Non-SAML authentication is not claimed: its credentials are checked elsewhere, never here
    log.info("Non-SAML authentication: {}", authentication.getClass().getName());
    throw new ProviderNotFoundException("Not a SAML authentication: " + authentication.getClass().getName());
  }
}
