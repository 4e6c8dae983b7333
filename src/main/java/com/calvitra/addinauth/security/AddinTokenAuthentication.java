/*
 * The authentication of a request that carries a valid add-in access token: the username as
 * principal, the user's authorities, and the client the token was issued to.
 */
package com.calvitra.addinauth.security;

import com.calvitra.addinauth.enums.ClientOrigin;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class AddinTokenAuthentication extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final String username;
    private final ClientOrigin clientOrigin;

    public AddinTokenAuthentication(String username, ClientOrigin clientOrigin,
                                    Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.username = username;
        this.clientOrigin = clientOrigin;
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return username;
    }

    public ClientOrigin getClientOrigin() {
        return clientOrigin;
    }
}
