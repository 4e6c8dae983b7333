/*
 * Questions about the signed-in caller of the current thread, answered from Spring Security's
 * SecurityContextHolder: whether the caller holds a system or workspace role, and which client
 * (web app or Word add-in) the caller's credentials were issued to.
 */
package com.calvitra.common;

import com.calvitra.addinauth.enums.ClientOrigin;
import com.calvitra.addinauth.security.AddinTokenAuthentication;
import com.calvitra.enums.Roles;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class SecurityContextHolderService {

    public Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    public boolean hasSystemRole(Roles.SystemRoles role) {
        return hasAuthority(role.getAuthority());
    }

    public boolean hasUserRole(Roles.UserRoles role) {
        return hasAuthority(role.getAuthority());
    }

    /** The add-in token's client, or WEB for any other caller (a browser session or nobody). */
    public ClientOrigin getCurrentClientOrigin() {
        Authentication authentication = getAuthentication();
        return authentication instanceof AddinTokenAuthentication addin
                ? addin.getClientOrigin()
                : ClientOrigin.WEB;
    }

    private boolean hasAuthority(String authority) {
        Authentication authentication = getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            return false;
        }
        for (GrantedAuthority granted : authentication.getAuthorities()) {
            if (authority.equals(granted.getAuthority())) {
                return true;
            }
        }
        return false;
    }
}
