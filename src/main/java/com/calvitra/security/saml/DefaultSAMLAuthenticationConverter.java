/*
 * Replaces a SAML authentication with a username/password token whose principal is the
 * application's own User, loaded by the SAML principal's name. Downstream code therefore sees
 * local authorities rather than SAML attributes. The SAML credentials are carried over unchanged.
 */
package com.calvitra.security.saml;

import com.calvitra.spring.VTUserDetailsServiceImpl;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.stereotype.Component;

/** Default implementation that converts SAML authentication to user details. */
@Component
@AllArgsConstructor
public class DefaultSAMLAuthenticationConverter implements SAMLAuthenticationConverter {

  private final VTUserDetailsServiceImpl vtUserDetailsService;

  @Override
  public Authentication convert(Saml2Authentication saml2Authentication) {
    Saml2AuthenticatedPrincipal principal =
        (Saml2AuthenticatedPrincipal) saml2Authentication.getPrincipal();
    // The cast assumes loadUserByNameAndWorkspace returns a User, and any other UserDetails type
    // would throw ClassCastException.
    User vtUserPrincipal =
        (User) vtUserDetailsService.loadUserByNameAndWorkspace(principal.getName());

    // The three-argument constructor marks the token as authenticated, which is why the next check
    // has to downgrade it explicitly.
    UsernamePasswordAuthenticationToken token =
        new UsernamePasswordAuthenticationToken(
            vtUserPrincipal, saml2Authentication.getCredentials(), vtUserPrincipal.getAuthorities());

    if (!saml2Authentication.isAuthenticated()) {
      token.setAuthenticated(false);
    }

    // Details carry the local username under the key "email".
    Map<String, Object> details = new HashMap<>();
    details.put("email", vtUserPrincipal.getUsername());
    token.setDetails(details);

    return token;
  }
}
