/*
 * Extends Spring Security's session registry so that registering a new session first expires that
 * user's existing sessions through SessionManager. Users holding ROLE_ACTUATOR are handled by a
 * separate expiry call. registerSessionWithoutEndingOthers skips the expiry step and lets
 * concurrent sessions coexist.
 */
package com.calvitra.config;

import com.calvitra.session.SessionManager;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.core.userdetails.User;

@Slf4j
public class VTSessionRegistry extends SessionRegistryImpl {

    private final SessionManager sessionManager;

    public VTSessionRegistry(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void registerNewSession(String sessionId, Object principal) {
        // The principal must be a String or a User; any other type throws ClassCastException, and
        // a null principal fails on getUsername.
        String username = (principal instanceof String string)
                ? string
                : ((User) principal).getUsername();

        // For role_actuator user only expire role_actuator sessions
        if (isActuatorUser(principal)) {
            sessionManager.expireJolokiaUserSessions(username);
        } else {
            log.info("About to register new session for user : {}, session: {}", username, sessionId);
            sessionManager.expireUserSessions(username);
        }
        // The new session is registered only after the expiry call, so it is never among the
        // sessions that call ends.
        super.registerNewSession(sessionId, principal);
    }

    public void registerSessionWithoutEndingOthers(String sessionId, Object principal) {
        super.registerNewSession(sessionId, principal);
    }

    private boolean isActuatorUser(Object principal) {
        // A String principal never counts as an actuator user, since only User authorities are
        // checked.
        return principal instanceof User user
                && user.getAuthorities().stream().anyMatch(a -> "ROLE_ACTUATOR".equals(a.getAuthority()));
    }

    private final Map<String, String> sessionMap = new HashMap<>();

    @Override
    public void removeSessionInformation(String sessionId) {
        sessionMap.remove(sessionId);
        super.removeSessionInformation(sessionId);
    }

}
