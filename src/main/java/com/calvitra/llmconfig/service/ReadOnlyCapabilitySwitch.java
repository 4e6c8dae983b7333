/*
 * Contract for a boolean capability whose storage depends on the configuration mode, so callers
 * can read it, locate its workspace and flip it without knowing the store.
 */
package com.calvitra.llmconfig.service;

import java.util.Optional;

/**
 * A capability switch that is backed differently in read-only and cloud-managed mode.
 */
public interface ReadOnlyCapabilitySwitch {

    boolean isOn();

    /**
     * The workspace the current reading resolves against, if the switch is kept per workspace;
     * empty otherwise.
     */
    Optional<Integer> decisionWorkspaceId();

    /** Flips the switch on behalf of {@code username}. */
    void set(boolean enabled, String username);
}
