/*
 * Turns workspaces rows into the Workspace objects the web app lists.
 */
package com.calvitra.common.service;

import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;
import com.calvitra.usermanagement.Workspace;

import java.util.List;

import org.springframework.stereotype.Service;

@Service("CommonWorkspaceService")
public class WorkspaceService {

    /**
     * Builds one Workspace per row, in the rows' order. An empty list gives an empty list, and the
     * result of Stream.toList cannot be modified.
     */
    public List<Workspace> populateWorkspaceFromRecordAsList(List<WorkspacesRecord> records) {
        return records.stream().map(WorkspaceService::toWorkspace).toList();
    }

    private static Workspace toWorkspace(WorkspacesRecord row) {
        Workspace workspace = new Workspace();
        workspace.setWorkspaceId(row.getId());
        workspace.setWorkspaceName(row.getWorkspaceName());
        workspace.setWorkspaceNotes(row.getNotes());
        // A null active column is treated as inactive rather than raising an error on unboxing.
        workspace.setActive(Boolean.TRUE.equals(row.getActive()));
        return workspace;
    }
}
