/*
 * Turns a support access JWT into an authentication token whose authorities come only from the
 * capability claim, with the JWT subject as the principal name.
 */
package com.calvitra.mcp.config;

import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;

/**
 * Converter for Support Access JWT tokens.
 * <p>
 * Support Access tokens use a single 'capability' claim (either 'upload' or
 * 'download').  This converter maps that capability to the appropriate role
 * for Spring Security.
 */
@ConditionalOnMcpEnabled
@Component
@Slf4j
public class McpSupportJwtAuthenticationConverter implements Converter<Jwt, AbstractAuthenticationToken> {

    @Override
    public AbstractAuthenticationToken convert(Jwt jwt) {
        Set<GrantedAuthority> authorities = new HashSet<>();

        String capability = jwt.getClaimAsString("capability");

        // The match ignores case, so Upload or UPLOAD also grants ROLE_MCP_UPLOAD. A missing claim
        // or any other value grants nothing, yet a token is still returned with an empty authority
        // set.
        if ("upload".equalsIgnoreCase(capability)) {
            authorities.add(new SimpleGrantedAuthority("ROLE_MCP_UPLOAD"));
        }

        // The claim is a single string, so at most one of the two roles is ever added.
        if ("download".equalsIgnoreCase(capability)) {
            authorities.add(new SimpleGrantedAuthority("ROLE_MCP_DOWNLOAD"));
        }

        return new JwtAuthenticationToken(jwt, authorities, jwt.getSubject());
    }

}
