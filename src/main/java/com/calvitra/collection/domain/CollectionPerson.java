/*
 * Holds a person linked to a collection: workspace user id, names and active flag.
 */
package com.calvitra.collection.domain;

public record CollectionPerson(
    int workspaceUserId,
    String userName,
    String firstName,
    String lastName,
    boolean active
) {
}
