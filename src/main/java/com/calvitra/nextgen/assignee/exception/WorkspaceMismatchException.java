/*
 * Checked exception for a workspace user that belongs to another workspace than the record being
 * assigned.
 */
package com.calvitra.nextgen.assignee.exception;

public class WorkspaceMismatchException extends Exception {

    public WorkspaceMismatchException(int workspaceUserId, int workspaceId) {
        super("Workspace user " + workspaceUserId + " does not belong to workspace " + workspaceId);
    }
}
