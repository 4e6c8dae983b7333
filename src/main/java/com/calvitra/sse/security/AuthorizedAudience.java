/*
 * Describes who besides a flow's owner may receive its events: every reader of the flow's
 * resource, or a fixed set of usernames. Instances are immutable, and admits decides membership
 * from the mode and that set.
 */
package com.calvitra.sse.security;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Who, besides the owner, a flow's events are deliverable to.
 *
 * <ul>
 *   <li>{@link #resourceReaders()}: any reader of the flow's domain resource.</li>
 *   <li>{@link #users}: an explicit, non-empty set of users.</li>
 * </ul>
 */
public final class AuthorizedAudience {

    public enum Mode { RESOURCE_READERS, USERS }

    /**
     * One shared instance serves every resource-readers audience, since it carries no users.
     */
    private static final AuthorizedAudience RESOURCE_READERS =
            new AuthorizedAudience(Mode.RESOURCE_READERS, Set.of());

    private final Mode mode;
    private final Set<String> users;

    private AuthorizedAudience(Mode mode, Set<String> users) {
        this.mode = mode;
        this.users = users;
    }

    public static AuthorizedAudience resourceReaders() {
        return RESOURCE_READERS;
    }

    /**
     * @throws IllegalArgumentException if {@code users} is null or empty
     */
    public static AuthorizedAudience users(Set<String> users) {
        if (users == null || users.isEmpty()) {
            throw new IllegalArgumentException("A USERS audience needs at least one user");
        }
        // The set is copied in its iteration order and wrapped read-only, so later changes to the
        // caller's set never reach the audience.
        return new AuthorizedAudience(Mode.USERS, Collections.unmodifiableSet(new LinkedHashSet<>(users)));
    }

    public Mode mode() {
        return mode;
    }

    public Set<String> users() {
        return users;
    }

    /** Whether {@code username} may receive this flow's events. */
    public boolean admits(String username) {
        // Resource-readers mode admits any username, null included, without looking at the empty
        // set.
        return mode == Mode.RESOURCE_READERS || users.contains(username);
    }
}
