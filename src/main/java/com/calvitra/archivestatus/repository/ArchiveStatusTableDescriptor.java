/*
 * Names the columns of one entity kind's archive status table, and the archive columns of the
 * entity table that points at it, so one set of queries serves every archivable entity.
 */
package com.calvitra.archivestatus.repository;

import java.time.OffsetDateTime;

import org.jooq.Field;
import org.jooq.Table;

public record ArchiveStatusTableDescriptor(
        Table<?> statusTable,
        Field<Integer> id,
        Field<Integer> workspaceId,
        Field<String> name,
        Field<Boolean> isSystem,
        Field<String> createdBy,
        Field<String> updatedBy,
        Field<OffsetDateTime> lastUpdated,
        Field<Boolean> locked,
        Table<?> entityTable,
        Field<Integer> entityWorkspaceId,
        Field<Integer> entityArchiveStatusId,
        Field<OffsetDateTime> entityArchivedAt) {
}
