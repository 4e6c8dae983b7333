/*
 * Holds a creator's names, workspace membership, and whether they differ from the owner.
 */
package com.calvitra.collection.domain;

public record CollectionCreator(
    String userName,
    String firstName,
    String lastName,
    boolean stillInWorkspace,
    boolean differsFromOwner
) {
}
