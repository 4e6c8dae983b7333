/*
 * Holds the collection transfers sent with a user deletion request.
 */
package com.calvitra.systemadmin.dto;

import com.calvitra.collection.dto.CollectionTransfer;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DeleteUserRequest {
    /**
     * Starts as an empty list rather than null.
     */
    private List<CollectionTransfer> collectionTransfers = new ArrayList<>();
}
