/*
 * One card to plot on the Timeline as read from its entity: id, title, subtitle (buyer or
 * customer), the date its timeline starts, its deadline, and the column and stage it is in now.
 */
package com.calvitra.nextgen.kanbanstages.repository;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public record TimelineEntityRow(long entityId, String title, String subtitle, Instant anchor, Instant deadline,
                                Integer currentColumnId, String currentStageName) {

    /** The rows whose entity id is among the requested ids, in the rows' own order. */
    public static List<TimelineEntityRow> keepRequested(List<TimelineEntityRow> rows, Collection<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        Set<Long> wanted = ids.stream().filter(java.util.Objects::nonNull).map(Integer::longValue)
                .collect(Collectors.toSet());
        return rows.stream().filter(row -> wanted.contains(row.entityId())).toList();
    }
}
