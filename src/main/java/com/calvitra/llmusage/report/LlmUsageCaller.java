package com.calvitra.llmusage.report;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * What the signed-in caller may see of AI usage: a licensed user of the workspace (one holding the
 * workspace {@code user} role) sees everyone's; anyone else only their own.
 */
final class LlmUsageCaller {

    static final String LICENSED_ROLE = "ROLE_USER";

    private LlmUsageCaller() {
    }

    static boolean canSeeWorkspace() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(LICENSED_ROLE::equals);
    }
}
