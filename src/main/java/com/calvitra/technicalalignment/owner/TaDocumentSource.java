/*
 * Where the requirement documents of one kind of analysis owner come from: all of an owner's
 * documents, or the selected ones that still belong to it, grouped under the owner record.
 */
package com.calvitra.technicalalignment.owner;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;

import java.util.List;

public interface TaDocumentSource {

    /** The owner type this source serves. */
    TaOwnerType supportedType();

    /** Every document of the owner in the workspace; empty when the owner is not in it. */
    List<TaOpportunityDto> findDocuments(Integer ownerId, Integer workspaceId);

    /** The given documents that belong to the owner in the workspace. */
    List<TaOpportunityDto> resolveSelectedDocuments(Integer ownerId, Integer workspaceId, Integer[] documentIds);
}
