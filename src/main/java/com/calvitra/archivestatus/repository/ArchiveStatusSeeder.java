/*
 * Inserts the default system archive statuses for a new workspace, covering every archive status
 * entity type. For each type it builds one insert per default name, marks the rows as system-owned
 * by the system user and unlocked, and sends them together as a batch. Conflicting rows are
 * skipped, so running it twice is harmless.
 */
package com.calvitra.archivestatus.repository;

import com.calvitra.archivestatus.ArchiveStatusDefaults;
import com.calvitra.archivestatus.ArchiveStatusEntityType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Query;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ArchiveStatusSeeder {

    private final DSLContext dslContext;

    /**
     * Seeds each entity type in turn, each with its own batch.
     */
    public void seedSystemStatuses(int workspaceId) {
        for (ArchiveStatusEntityType entityType : ArchiveStatusEntityType.values()) {
            seedList(entityType, workspaceId);
        }
    }

    private void seedList(ArchiveStatusEntityType entityType, int workspaceId) {
        ArchiveStatusTableDescriptor descriptor = entityType.getDescriptor();
        // Taken once so all rows seeded for this type share one timestamp.
        OffsetDateTime now = OffsetDateTime.now();
        List<Query> inserts = entityType.getDefaultNames().stream()
                .map(name -> dslContext.insertInto(descriptor.statusTable())
                        .set(descriptor.workspaceId(), workspaceId)
                        .set(descriptor.name(), name)
                        .set(descriptor.isSystem(), true)
                        .set(descriptor.createdBy(), ArchiveStatusDefaults.SYSTEM_USER)
                        .set(descriptor.updatedBy(), ArchiveStatusDefaults.SYSTEM_USER)
                        .set(descriptor.lastUpdated(), now)
                        .set(descriptor.locked(), false)
                        .onConflictDoNothing())
                .map(Query.class::cast)
                .toList();
        // All inserts for this type go to the database in a single batch rather than one round
        // trip each.
        dslContext.batch(inserts).execute();
    }
}
