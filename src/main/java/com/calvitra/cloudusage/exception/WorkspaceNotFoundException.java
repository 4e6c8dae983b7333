/*
 * The workspace asked for in a Customer Success view does not exist; answered as 404.
 */
package com.calvitra.cloudusage.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class WorkspaceNotFoundException extends RuntimeException {

    public WorkspaceNotFoundException(int workspaceId) {
        super("Workspace not found: " + workspaceId);
    }
}
