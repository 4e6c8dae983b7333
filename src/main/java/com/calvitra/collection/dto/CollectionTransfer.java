package com.calvitra.collection.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Transfers a collection to a workspace and a new owner, given by {@code newOwnerWorkspaceUserId}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CollectionTransfer {
    /** The target workspace id. */
    private int workspaceId;
    /** The workspace user id of the new owner. */
    private int newOwnerWorkspaceUserId;
}
