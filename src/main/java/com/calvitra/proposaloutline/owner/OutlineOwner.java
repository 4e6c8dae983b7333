/*
 * A resolved outline owner: its type, its id and the workspace it was found in.
 */
package com.calvitra.proposaloutline.owner;

public record OutlineOwner(OutlineOwnerType type, Integer id, Integer workspaceId) {

    /** The owner type as stored in proposal_outline.owner_type. */
    public String typeAsString() {
        return type.name();
    }
}
