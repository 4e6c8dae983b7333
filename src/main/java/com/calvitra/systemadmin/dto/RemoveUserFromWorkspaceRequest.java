/*
 * Names a user to remove from a workspace, read from the JSON key userName, together with a list
 * of CollectionTransfer entries that starts empty and is set only through the Lombok setter after
 * construction.
 */
package com.calvitra.systemadmin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvitra.collection.dto.CollectionTransfer;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RemoveUserFromWorkspaceRequest {
    String userName;

    private List<CollectionTransfer> collectionTransfers = new ArrayList<>();

    @JsonCreator
    public RemoveUserFromWorkspaceRequest(@JsonProperty("userName") final String userName) {
        super();
        this.userName = userName;
    }
}
