/*
 * Common shape of the per-entity owner stores (opportunity, proposal, contract, misc analysis,
 * outline item): add or remove one owner pairing, and read the owners of one entity or of several
 * at once, grouped by entity id.
 */
package com.calvitra.nextgen.assignee.repository;

import com.calvitra.nextgen.assignee.dto.AssigneeDTO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface EntityOwnerRepository {

    /** Adds the pairing; true when a new row was written, false when it already existed. */
    boolean addOwner(int entityId, int workspaceUserId, Integer assignedBy) throws SQLException;

    /** Removes the pairing; true when a row was deleted. */
    boolean removeOwner(int entityId, int workspaceUserId) throws SQLException;

    /** Owners of one entity, oldest assignment first. */
    List<AssigneeDTO> getOwners(int entityId) throws SQLException;

    /** Owners of several entities keyed by entity id; ids without owners are absent. */
    Map<Integer, List<AssigneeDTO>> getOwnersByEntityIds(List<Integer> entityIds) throws SQLException;
}
