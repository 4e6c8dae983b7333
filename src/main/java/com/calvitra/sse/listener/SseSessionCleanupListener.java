/*
 * Closes a user's server-sent-event streams of every kind when Spring Security destroys a session
 * holding that user. The listener collects a name from each security context with an authenticated
 * principal, then hands the list to the async cleanup through the self proxy, so the closing runs
 * on another thread and session invalidation is not held up. For each name the cleanup closes
 * simple emitters, enhanced connections, transient sessions and durable subscriptions in turn.
 */
package com.calvitra.sse.listener;

import com.calvitra.notification.ServerSentEventsService;
import com.calvitra.sse.dispatch.DurableDispatcher;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.sse.transientstream.TransientSessionRegistry;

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
 * Listens for Spring Security session destruction events and closes any active SSE connections
 * for the destroyed session's users, so they are torn down immediately rather than waiting for
 * their timeout.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class SseSessionCleanupListener {

	private final ServerSentEventsService serverSentEventsService;
	private final EnhancedSseService enhancedSseService;
	private final TransientSessionRegistry transientSessionRegistry;
	private final DurableDispatcher durableDispatcher;

	/** Self-proxy for invoking @Async methods. */
	@Lazy
	@Autowired
	private SseSessionCleanupListener self;

	/**
	 * Fires when any Spring Security session is destroyed (e.g., session timeout, invalidation).
	 * Extracts the usernames from the session's security contexts and asynchronously closes
	 * any active SSE connections for those users.
	 *
	 * @param event the session destroyed event containing the destroyed session
	 */
	@EventListener
	public void onSessionDestroyed(final SessionDestroyedEvent event) {
		final List<String> usernames = extractUsernames(event);

		// An event with no authenticated context yields an empty list, and then no async task is
		// started.
		if (!usernames.isEmpty()) {
			// Calling through self rather than this routes the call through the Spring proxy,
			// which is what applies @Async; a direct call would run the cleanup on the event
			// thread.
			self.cleanupSseConnectionsAsync(usernames);
		}
	}

	/**
	 * Extracts usernames from all security contexts in the destroyed session,
	 * iterating all contexts rather than just grabbing the first one.
	 */
	List<String> extractUsernames(final SessionDestroyedEvent event) {
		final List<String> usernames = new ArrayList<>();
		for (final SecurityContext securityContext : event.getSecurityContexts()) {
			final Authentication auth = securityContext.getAuthentication();
			// Contexts with no authentication or no name are skipped; two contexts with the same
			// name add it twice, so the cleanup runs twice for that user.
			if (auth != null && auth.getName() != null) {
				usernames.add(auth.getName());
			}
		}
		return usernames;
	}

	/**
	 * Asynchronously closes all SSE connections for the given users. Running this
	 * off the event listener thread ensures long-lived SSE streams don't block
	 * session invalidation.
	 *
	 * @param usernames the usernames whose SSE connections should be closed
	 */
	@Async
	public void cleanupSseConnectionsAsync(final List<String> usernames) {
		for (final String username : usernames) {
			log.info("Session destroyed for user '{}', closing SSE connections asynchronously", username);
			// All four closes share one try, so an exception stops the remaining closes for that
			// user, is logged, and the loop moves on to the next name.
			try {
				serverSentEventsService.closeEmittersForUser(username);
				enhancedSseService.closeConnectionsForUser(username);
				transientSessionRegistry.cancelForOwner(username);
				durableDispatcher.revokeForUser(null, username);
			}
			catch (final Exception e) {
				log.error("Error during async SSE cleanup for user '{}': {}", username, e.getMessage(), e);
			}
		}
	}

}
