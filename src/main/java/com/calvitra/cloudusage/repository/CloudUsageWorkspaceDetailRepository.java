/*
 * Reads the workspace facts the Customer Success workspace view starts from: its name and whether
 * it is active. An unknown id gives an empty result.
 */
package com.calvitra.cloudusage.repository;

import static com.calvitra.documentstore.db.Tables.WORKSPACES;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class CloudUsageWorkspaceDetailRepository {

    private final DSLContext dslContext;

    /** Name and active flag of one workspace. */
    public record WorkspaceSummary(String workspaceName, boolean active) {
    }

    public Optional<WorkspaceSummary> findWorkspaceSummary(int workspaceId) {
        return dslContext.select(WORKSPACES.WORKSPACE_NAME, WORKSPACES.ACTIVE)
                .from(WORKSPACES)
                .where(WORKSPACES.ID.eq(workspaceId))
                .fetchOptional(row -> new WorkspaceSummary(row.value1(), Boolean.TRUE.equals(row.value2())));
    }
}
