/*
 * Stand-in for OpenSAML 5 (org.opensaml:opensaml-saml-api), which no registry here serves. It
 * declares only the members that com.calvitra.security.saml and config.WebSecurityConfig use, so
 * the SAML code compiles; it does not parse, sign or validate SAML. SAML sign-in therefore does
 * not work in this build, while the username and password mode does.
 */
package org.opensaml.core.xml;

public interface XMLObject {

    XMLObject getParent();
}
