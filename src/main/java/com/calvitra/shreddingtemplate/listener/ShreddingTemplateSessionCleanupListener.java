/*
 * When a session ends, collects the usernames of the authentications it held and hands them to the
 * lock service, so that every lock those users hold is released on a separate thread. The event
 * handler only gathers the names. The release itself runs through a proxied reference to this
 * bean, so that Spring's Async handling applies.
 */
package com.calvitra.shreddingtemplate.listener;

import com.calvitra.shreddingtemplate.service.ShreddingTemplateLockService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.session.SessionDestroyedEvent;
import org.springframework.stereotype.Component;

/**
 * Listens for session destruction events and releases any shredding template
 * locks held by the users whose sessions have ended.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class ShreddingTemplateSessionCleanupListener {

    private final ShreddingTemplateLockService shreddingTemplateLockService;

    /** Proxied self-reference, so that the {@code @Async} method runs asynchronously. */
    @Lazy
    @Autowired
    private com.calvitra.shreddingtemplate.listener.ShreddingTemplateSessionCleanupListener self;

    @EventListener
    public void onSessionDestroyed(SessionDestroyedEvent event) {
        List<String> usernames = extractUsernames(event);
        if (!usernames.isEmpty()) {
            // Calling through self rather than this routes the call through the Spring proxy; a
            // direct call would bypass Async and run the release synchronously in the event
            // handler. When no names are found, no task is started.
            self.releaseTemplateLocksAsync(usernames);
        }
    }

    /**
     * Collects the names of the authenticated users in the destroyed session's
     * security contexts.
     *
     * @param event the SessionDestroyedEvent fired by Spring Security
     * @return the usernames found, or an empty list
     */
    List<String> extractUsernames(SessionDestroyedEvent event) {
        List<String> usernames = new ArrayList<>();
        for (SecurityContext securityContext : event.getSecurityContexts()) {
            Authentication auth = securityContext.getAuthentication();

            // Contexts without an authentication or a name are skipped. The list is not
            // deduplicated, so a name held by several contexts appears more than once.
            if (auth != null && auth.getName() != null) {
                usernames.add(auth.getName());
            }
        }
        return usernames;
    }

    @Async
    public void releaseTemplateLocksAsync(List<String> usernames) {
        for (String username : usernames) {
            log.info("Session destroyed for user '{}', releasing shredding template locks asynchronously", username);
            try {
                shreddingTemplateLockService.releaseAllLocksForUser(username);
            } catch (Exception e) {
                log.error("Error releasing shredding template locks for user '{}': {}", username, e.getMessage(), e);
            }
        }
    }
}
