/*
 * Records who is acting and in which workspace; the of factory copies the workspace user id,
 * workspace id and username from a RequestContext.
 */
package com.calvitra.collection.domain;

/**
 * Value object representing the user and workspace context performing collection operations.
 */
public record CollectionActor(int workspaceUserId, int workspaceId, String username) {

    public static CollectionActor of(RequestContext context) {
        return new CollectionActor(context.getWorkspaceUserId(), context.getWorkspaceId(), context.getUsername());
    }

}
