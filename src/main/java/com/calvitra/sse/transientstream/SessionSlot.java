/*
 * Keys a session slot by two required strings, owner and feature.
 */
package com.calvitra.sse.transientstream;

import java.util.Objects;

/**
 * Identity of a session slot: an owner and a feature.
 */
public record SessionSlot(String owner, String feature) {

    public SessionSlot {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(feature, "feature");
    }

    /**
     * Example: owner "u1" and feature "chat" give "u1::chat".
     */
    public String key() {
        return this.owner + "::" + this.feature;
    }
}
