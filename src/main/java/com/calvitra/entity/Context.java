/*
 * The per-thread request context: who is calling, in which workspace, and the request details
 * that error reports print. ContextManager keeps one per thread; ContextFilter fills it for each
 * web request and background jobs fill it through initContext before they run.
 */
package com.calvitra.entity;

import com.calvitra.usermanagement.Workspace;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Context {

    private String username;

    private Integer workspaceId;

    private String workspaceName;

    /**
     * The workspace row, when the context was built from one (ContextManager.initContext with a
     * Workspace, or a lookup by id); its id always equals workspaceId.
     */
    private Workspace workspaceDetails;

    /** Id that ties the log lines and error reports of one request or job together. */
    private String debugRequestId;

    /** Date-time of the current event, in XML Schema form (CommonUtils.getEventDate). */
    private String eventDate;

    private String requestURI;

    private String requestParams;

    public Context(String username, Integer workspaceId) {
        this.username = username;
        this.workspaceId = workspaceId;
    }
}
