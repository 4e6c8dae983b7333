/*
 * The resource a durable SSE run streams about: its workspace, a resource type ("outline",
 * "matrix-shred"...) and the resource id as text. Runs and access checks compare these exactly.
 */
package com.calvitra.sse.security;

import java.util.Objects;

public record ResourceReference(int workspaceId, String resourceType, String resourceId) {

    public ResourceReference {
        Objects.requireNonNull(resourceType, "resourceType");
        Objects.requireNonNull(resourceId, "resourceId");
        if (resourceType.isBlank() || resourceId.isBlank()) {
            throw new IllegalArgumentException("Resource type and id must not be blank");
        }
    }

    /** The id is stored as its text form, e.g. 42 becomes "42". */
    public static ResourceReference of(int workspaceId, String resourceType, Object resourceId) {
        Objects.requireNonNull(resourceId, "resourceId");
        return new ResourceReference(workspaceId, resourceType, String.valueOf(resourceId));
    }
}
