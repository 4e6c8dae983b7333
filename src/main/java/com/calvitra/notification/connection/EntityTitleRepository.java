/*
 * The current title of an opportunity, proposal, contract or misc analysis in a workspace; empty
 * when the entity is not in the workspace or has no title.
 */
package com.calvitra.notification.connection;

import com.calvitra.entityassignment.EntityType;
import com.calvitra.targetref.TargetEntityStates;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class EntityTitleRepository {

    private final TargetEntityStates targetEntityStates;

    public Optional<String> findTitle(int workspaceId, EntityType entityType, int entityId) {
        String id = String.valueOf(entityId);
        TargetEntityStates.Resolution resolution = targetEntityStates.resolve(workspaceId,
                List.of(new TargetEntityStates.EntityKey(entityType.name(), id)));
        return Optional.ofNullable(resolution.title(entityType.name(), id));
    }
}
