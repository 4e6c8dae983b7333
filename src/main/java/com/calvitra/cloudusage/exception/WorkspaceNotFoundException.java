/*
 * The workspace asked for in a Customer Success view does not exist; answered as 404.
 */
package com.calvitra.cloudusage.exception;

import com.calvitra.exception.GenericNotFoundException;

public class WorkspaceNotFoundException extends GenericNotFoundException {

    public WorkspaceNotFoundException(int workspaceId) {
        super("Workspace not found: " + workspaceId);
    }
}
