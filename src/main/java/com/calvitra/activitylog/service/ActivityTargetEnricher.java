/*
 * Works out, for a page of activity rows, whether each row's target still exists and whether it is
 * archived. The owning entity (type and id of each row) is resolved in one batch through
 * TargetEntityStates; detail containers (shred report, outline section...) and config items
 * (collection, dictionary, watchword, style guide) named by the row's target ref are checked in one
 * batch each. A row is missing when any of these is gone; archived comes from the owning entity.
 */
package com.calvitra.activitylog.service;

import com.calvitra.targetref.TargetConfigPresence;
import com.calvitra.targetref.TargetDetailPresence;
import com.calvitra.targetref.TargetEntityStates;
import com.calvitra.targetref.TargetRow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ActivityTargetEnricher {

    private final TargetEntityStates targetEntityStates;
    private final TargetDetailPresence targetDetailPresence;
    private final TargetConfigPresence targetConfigPresence;

    /** Missing and archived flags of a row's target. */
    public record TargetState(boolean missing, boolean archived) {
    }

    /** The state of every row, keyed by row id. */
    public Map<Long, TargetState> enrich(int workspaceId, List<TargetRow> rows) {
        if (rows.isEmpty()) {
            return Map.of();
        }
        TargetEntityStates.Resolution entities = targetEntityStates.resolve(workspaceId, rows.stream()
                .map(row -> new TargetEntityStates.EntityKey(row.entityType(), row.entityId()))
                .toList());
        Set<Long> missingDetails = targetDetailPresence.findRowsWithMissingDetail(workspaceId, rows);
        Set<String> missingConfigs = targetConfigPresence.findMissingConfigRefs(workspaceId, rows.stream()
                .map(TargetRow::targetRef)
                .filter(Objects::nonNull)
                .distinct()
                .toList());

        Map<Long, TargetState> states = new HashMap<>();
        for (TargetRow row : rows) {
            boolean missing = entities.missing(row.entityType(), row.entityId())
                    || missingDetails.contains(row.rowId())
                    || (row.targetRef() != null && missingConfigs.contains(row.targetRef()));
            states.put(row.rowId(), new TargetState(missing, entities.archived(row.entityType(), row.entityId())));
        }
        return states;
    }
}
