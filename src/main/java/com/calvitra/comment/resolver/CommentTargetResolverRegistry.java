/*
 * Picks the resolver registered for a surface (one CommentTargetResolver bean each) and runs the
 * resolution steps through it.
 */
package com.calvitra.comment.resolver;

import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.domain.CommentTarget;
import com.calvitra.comment.dto.ItemRef;
import com.calvitra.comment.dto.ItemRefRequest;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.exception.ContainerNotFoundException;
import com.calvitra.comment.exception.ItemNotFoundException;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Spring bean that routes each call, by surface, to the matching resolver.
 */
@Component
public class CommentTargetResolverRegistry {

    /**
     * Keyed by the enum; it is filled once in the constructor and only read afterwards.
     */
    private final Map<CommentSurface, CommentTargetResolver> resolvers = new EnumMap<>(CommentSurface.class);

    /**
     * Spring passes every CommentTargetResolver bean here. Since put returns the previous mapping,
     * a second resolver for the same surface fails startup instead of silently replacing the
     * first.
     */
    public CommentTargetResolverRegistry(List<CommentTargetResolver> resolvers) {
        resolvers.forEach(resolver -> {
            if (this.resolvers.put(resolver.surface(), resolver) != null) {
                throw new IllegalStateException("Two comment resolvers for " + resolver.surface());
            }
        });
    }

    public CommentContainer resolveContainer(CommentSurface surface, int containerId, int workspaceId)
            throws ContainerNotFoundException {
        return resolverFor(surface).resolveContainer(containerId, workspaceId);
    }

    /** Resolves the container, then the item within it. */
    public CommentTarget resolve(CommentSurface surface, int containerId, ItemRef itemRef, int workspaceId)
            throws ContainerNotFoundException, ItemNotFoundException {
        CommentTargetResolver resolver = resolverFor(surface);
        // The container is resolved first, so a missing or foreign container throws
        // ContainerNotFoundException before the item reference is examined.
        return resolver.resolve(resolver.resolveContainer(containerId, workspaceId), itemRef);
    }

    public Map<String, ItemRefRequest> describeAll(CommentSurface surface, CommentContainer container,
                                                   Collection<String> anchors) {
        return resolverFor(surface).describeAll(container, anchors);
    }

    /**
     * A surface with no registered resolver is a wiring error, reported as an unchecked
     * IllegalStateException rather than as one of the declared not-found exceptions.
     */
    private CommentTargetResolver resolverFor(CommentSurface surface) {
        CommentTargetResolver resolver = resolvers.get(surface);
        if (resolver == null) {
            throw new IllegalStateException("No comment resolver for " + surface);
        }
        return resolver;
    }
}
