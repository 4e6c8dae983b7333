/*
 * Keeps the request context (user, workspace, request id) of the current thread. The static
 * methods are used where no bean is at hand (reports, filters, async tasks); the bean methods
 * initializeContext and destroyContext do the same for injected callers. A context built for a
 * workspace id also carries the workspace's name and details, read from the workspaces table.
 */
package com.calvitra.common;

import com.calvitra.entity.Context;
import com.calvitra.usermanagement.Workspace;
import com.calvitra.utils.CommonUtils;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Record2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.calvitra.documentstore.db.tables.Users.USERS;
import static com.calvitra.documentstore.db.tables.Workspaces.WORKSPACES;

@Slf4j
@Component
public class ContextManager {

    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    /** Set when the bean is created; used by the static initContext to look up workspace rows. */
    private static volatile DSLContext dsl;

    @Autowired
    public ContextManager(DSLContext dslContext) {
        setDsl(dslContext);
    }

    private static void setDsl(DSLContext dslContext) {
        dsl = dslContext;
    }

    /** The context of the current thread, or null when none was set. */
    public static Context getContext() {
        return CONTEXT.get();
    }

    public static void setContext(Context context) {
        CONTEXT.set(context);
    }

    public static void clearContext() {
        CONTEXT.remove();
    }

    /** A context for the user with no workspace. */
    public static Context initContext(String username) {
        Context context = new Context(username, null);
        context.setDebugRequestId(newRequestId());
        context.setEventDate(CommonUtils.getEventDate());
        CONTEXT.set(context);
        return context;
    }

    /** A context for the user in the workspace; name and details come from the workspaces row. */
    public static Context initContext(String username, Integer workspaceId) {
        Context context = initContext(username);
        if (workspaceId != null) {
            context.setWorkspaceId(workspaceId);
            context.setWorkspaceDetails(loadWorkspace(workspaceId));
            if (context.getWorkspaceDetails() != null) {
                context.setWorkspaceName(context.getWorkspaceDetails().getWorkspaceName());
            }
        }
        return context;
    }

    /** A context for the user in an already loaded workspace, keeping the caller's request id. */
    public static Context initContext(String username, Workspace workspace, String debugRequestId) {
        Context context = initContext(username);
        if (workspace != null) {
            context.setWorkspaceId(workspace.getWorkspaceId());
            context.setWorkspaceName(workspace.getWorkspaceName());
            context.setWorkspaceDetails(workspace);
        }
        if (debugRequestId != null) {
            context.setDebugRequestId(debugRequestId);
        }
        return context;
    }

    public Context initializeContext(String username) {
        return initContext(username);
    }

    public Context initializeContext(String username, Integer workspaceId) {
        return initContext(username, workspaceId);
    }

    /** A context for the user in the user's current workspace (users.default_workspace). */
    public Context initializeDefaultContext(String username) {
        return initContext(username, loadDefaultWorkspaceId(username));
    }

    public void destroyContext() {
        clearContext();
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    private static Integer loadDefaultWorkspaceId(String username) {
        if (dsl == null || username == null) {
            return null;
        }
        return dsl.select(USERS.DEFAULT_WORKSPACE)
                .from(USERS)
                .where(USERS.USER_NAME.equalIgnoreCase(username))
                .fetchOne(USERS.DEFAULT_WORKSPACE);
    }

    private static Workspace loadWorkspace(int workspaceId) {
        if (dsl == null) {
            return null;
        }
        try {
            Record2<Integer, String> row = dsl.select(WORKSPACES.ID, WORKSPACES.WORKSPACE_NAME)
                    .from(WORKSPACES)
                    .where(WORKSPACES.ID.eq(workspaceId))
                    .fetchOne();
            if (row == null) {
                return null;
            }
            Workspace workspace = new Workspace();
            workspace.setWorkspaceId(row.value1());
            workspace.setWorkspaceName(row.value2());
            return workspace;
        } catch (Exception e) {
            log.warn("Could not read workspace {} for the request context: {}", workspaceId, e.getMessage());
            return null;
        }
    }
}
