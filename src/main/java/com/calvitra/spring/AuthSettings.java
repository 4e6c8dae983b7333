/*
 * The authentication scheme in force for browser sign-in ("SAML" once SSO is switched on); kept
 * up to date by the authentication settings service when an administrator changes the mode.
 */
package com.calvitra.spring;

import lombok.Getter;
import lombok.Setter;

import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
public class AuthSettings {

    private volatile String scheme;
}
